/*
 * Fixed image-viewer settings: logging switch and tag, maximum render scales including one for
 * tablets, and a bitmap length value.
 */
package com.zenvator.imgviewer.config;

public interface Constants {
    boolean keepLog = true;
    String logTag = "ImageViewer";
    
    float MAX_RENDER_SCALE          = 3.0f;
    float MAX_RENDER_SCALE_TABLET   = 3.0f;
    
    float currentBitmapMaxLength    = 1480.0f;
}
