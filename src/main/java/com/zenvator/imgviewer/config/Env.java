/*
 * Process-wide image-viewer state in public static fields that any code can read or change: render
 * scale and size, zoom limit, display and flip modes, reset flags, and rich-media icon bitmaps
 * shared by all pages.
 */
package com.zenvator.imgviewer.config;

import android.graphics.Bitmap;

public class Env {
    public static float renderScale;
    public static float swapIndex;
    public static int renderWidth;
    public static int renderHeight;
    public static float maxZoom;
    public static boolean plugPDFMode = false;
    
    public static int s_tab;
    public static int s_display;
    public static int s_flipmode;
    public static boolean s_richmedia = false;
    public static int s_rotate;
    
    public static String PLUG_PDF_KEY = "";
    
    public static boolean reset = false;
    public static int viewerReset = 0;
    
    public static Bitmap textRm, videoRm, musicOnRm, musicOffRm, linkRM, unknownRM, pauseRm;
}
