/*
 * Page view for the image viewer that other page types build on; its hooks initView, loadPage and
 * stop do nothing here. It keeps a map from each overlay layout to the rich media placed on it:
 * updateRichMedia draws tappable icons from that map, displayPage hands text items to the
 * callback, and playPreLoadRichMedia starts background music. Two handlers do work on the main
 * thread: one sets a loaded page bitmap on the image view whose tag matches the task ID, the other
 * forwards page clicks to the PageCallback.
 */
package com.zenvator.imgviewer.fragments.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.fragments.PageCallback;
import com.zenvator.imgviewer.unit.AudioPlayer;
import com.zenvator.imgviewer.unit.Book;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.BookImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasePage extends LinearLayout implements BookImageLoader.BookImageLoaderCallback {
    
    /**
     * updateUIHandler finds views here by their Integer tag, which holds a task ID.
     */
    List<ImageView> imageViewList = new ArrayList<ImageView>();
    PageCallback callback;
    /**
     * Each overlay layout maps to the rich media placed on it, filled through setStaticRichMedia;
     * a layout registered twice keeps only its latest list.
     */
    Map<RelativeLayout, List<RichMedia>> layoutRMMap = new HashMap<RelativeLayout, List<RichMedia>>();
    
    Context mContext;
    
    public BasePage(PageCallback callback, Context context) {
        super(context);
        this.mContext = context;
        this.callback = callback;
    }
    
    public Handler updateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // arg1 carries the loader task ID and arg2 the page index; only the first view whose tag
          // equals the task ID is updated, and a null bitmap leaves it unchanged.
          int taskID = msg.arg1;
          int pageIndex = msg.arg2;
          
          for(ImageView imgView : imageViewList) {
              if(((Integer) imgView.getTag()) != taskID)
                  continue;
              
              // The bitmap is read again from the Book rather than taken from the message.
              Bitmap bitmap = Book.getInstance().getContent(mContext, pageIndex, false);
              if(bitmap != null)
                    imgView.setImageBitmap(bitmap);
              
              break;
          }
        }
    };
    
    /**
     * DoublePageFragment calls initView when it installs the page and loadPage each time its view
     * is created; PageFragment calls stop when it stops.
     */
    public void loadPage() {}
    
    public List<RichMedia> loadRM(int page) {
        List<RichMedia> rmList = new ArrayList<RichMedia>();
        Book book = Book.getInstance();
        // Returns an empty list unless the book has rich media and Env.s_richmedia is on;
        // otherwise it returns every item whose page equals the given page.
        if(book.haveRM() && Env.s_richmedia) {
            for(RichMedia rm: book.getRmContent()) {
                if(rm.page == page)
                    rmList.add(rm);
            }
        }
        
        return rmList;
    }
    
    public void playPreLoadRichMedia(AudioPlayer audioPlayer) {
        Book book = Book.getInstance();
        
        if(layoutRMMap.size() > 0) {
            for(List<RichMedia> rmList: layoutRMMap.values()) {
                for(RichMedia rm: rmList) {
                    // Only display-triggered items start music; bgm and bgm_ctrl are handled the
                    // same way, passing the continue flag and then the playback count.
                    if(rm.trigger.equals("display")) {
                        if(rm.mediaType.equals("bgm")) {
                            audioPlayer.playBGM(book.getAudioPath(rm.path), rm.continuePlay);
                            audioPlayer.setPlaybackCount(rm.playbackCount);
                        } else if(rm.mediaType.equals("bgm_ctrl")) {
                            audioPlayer.playBGM(book.getAudioPath(rm.path), rm.continuePlay);
                            audioPlayer.setPlaybackCount(rm.playbackCount);
                        }
                    }
                }
            }
        }
    }
    
    public void displayPage() {
        // Text items from all registered layouts go into one list, and the callback is called only
        // when there is at least one.
        if(layoutRMMap.size() > 0) {
            List<RichMedia> textRM = new ArrayList<RichMedia>();
            for(List<RichMedia> rmList: layoutRMMap.values()) {
                for(RichMedia rm: rmList) {
                    if(rm.mediaType.equals("text"))
                        textRM.add(rm);
                }
            }
            
            if(callback != null && textRM.size() > 0)
                callback.PageCallbackUpdateTextMode(textRM);
        }
    }
    
    public void stop() {}
    
    public void initView() {}
    
    public void updateRichMedia() {
        if(layoutRMMap.size() > 0) {
            for(RelativeLayout layout: layoutRMMap.keySet()) {
                List<RichMedia> rmList = layoutRMMap.get(layout);
                // Each layout is cleared first, so a repeated call redraws its icons rather than
                // adding copies.
                layout.removeAllViews();
                for(final RichMedia rm: rmList) {
                    
                    boolean show = false;
                    // Icons are drawn for display-triggered video and animation items and for
                    // every touch-triggered item; other items get no icon.
                    if(rm.trigger.equals("display")) {
                        if(rm.mediaType.equals("embedded_video") || rm.mediaType.equals("stream_video") ||
                                rm.mediaType.equals("animation"))
                            show = true;
                    } else if(rm.trigger.equals("touch"))
                        show = true;
                    
                    if(!show)
                        continue;
                    
                    Point newPoint = rm.getIconSize(mContext.getResources());
                    
                    // Scale relative to a 768x1024 base page
                    float scale = Math.min(layout.getWidth() / 768.0f,
                            layout.getHeight() / 1024.0f);
                    
                    // Example: a 1536x1024 layout gives min(2.0, 1.0) = 1.0. Width and height come
                    // from the laid-out layout, so before layout they are 0 and icons get size 0.
                    // When w and h are both set they also multiply the icon size; -1 in either
                    // leaves both out.
                    int width, height;
                    if(rm.w != -1 && rm.h != -1) {
                        width = (int) (scale * rm.w * rm.scaleX * newPoint.x);
                        height = (int) (scale * rm.h * rm.scaleY * newPoint.y);
                    } else {
                        width = (int) (scale * rm.scaleX * newPoint.x);
                        height = (int) (scale * rm.scaleY * newPoint.y);
                    }
                    
                    ImageView iconView = new ImageView(mContext);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    // rm.x and rm.y are fractions of the layout size: x 0.5 on a 1000-wide layout
                    // puts the anchor point at 500.
                    params.leftMargin = (int) (rm.x * layout.getWidth());
                    params.topMargin = (int) (rm.y * layout.getHeight());
                    
                    // The first letter of iconAlig picks the horizontal anchor: L keeps the point
                    // at the icon's left edge, R at its right edge, anything else centres; the
                    // last letter does the same vertically with U, D and centre. Continuing the
                    // example, a centred 100-wide icon gets leftMargin 500 - 50 = 450.
                    if(!rm.iconAlig.startsWith("L")) {
                        if(rm.iconAlig.startsWith("R"))
                            params.leftMargin -= width;
                        else
                            params.leftMargin -= width / 2;
                    }
                    if(!rm.iconAlig.endsWith("U")) {
                        if(rm.iconAlig.endsWith("D"))
                            params.topMargin -= height;
                        else
                            params.topMargin -= height / 2;
                    }
                    
                    iconView.setImageBitmap(rm.getIcon(mContext.getResources()));
                    layout.addView(iconView, params);
                    iconView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes this page and the item to the callback; with no callback the
                            // tap does nothing.
                            if(callback != null)
                                callback.PageCallbackTriggerRM(BasePage.this, rm);
                        }
                    });
                }
            }
        }
    }
    
    protected void setStaticRichMedia(List<RichMedia> rmList, RelativeLayout parent) {
        layoutRMMap.put(parent, rmList);
    }
    
    @Override
    public void BookImageLoaderDidLoaded(Bitmap bitmap, BookImageLoader.LoadImageTask loadImageTask) {
        
    }
    
    public Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1000 reports a single page from arg1 and 1001 a left and right page from arg1
            // and arg2; both are dropped when there is no callback.
            switch (msg.what) {
            case 1000:
                if(callback != null) {
                    int page = msg.arg1;
                    callback.PageCallbackDidClick(page);
                }
                break;
            case 1001:
                if(callback != null) {
                    int left = msg.arg1;
                    int right = msg.arg2;
                    
                    callback.PageCallbackDoublePageDidClick(left, right);
                }
                break;
            }
        }
    };
}
