/*
 * Shows one book page in a zoomable view, with an overlay layout above the image for rich media.
 * initView builds the views, and loadPage queues the image if it is not yet loaded and places
 * static rich media. BookImageLoaderDidLoaded passes the bitmap to updateUIHandler, and stop
 * cancels the load, clears the views and resets the flags so the cycle can start again.
 */
package com.zenvator.imgviewer.fragments.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.fragments.PageCallback;
import com.zenvator.imgviewer.unit.RichMedia;
import com.zenvator.imgviewer.utilities.BookImageLoader;
import com.zenvator.imgviewer.view.ZoomView;

import java.util.ArrayList;
import java.util.List;

public class SinglePage extends BasePage{
    View rootView;
    ZoomView zoomView;
    List<RichMedia> rmList = new ArrayList<>();
    /**
     * pageImgLoaded stops loadPage from queuing the image twice, and rmLoaded makes
     * updateRichMedia run only on the first image arrival; stop resets both.
     */
    boolean rmLoaded = false, pageImgLoaded = false;
    int pageNum = -1;
    ImageView imgView;
    RelativeLayout imgViewRelativeLayout;
    public SinglePage(int pageNum, PageCallback callback, Context context){
        super(callback, context);
        this.pageNum = pageNum;
    }

    public Handler mUpdateUIHandler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == 1000){
                // With a single image there is nothing to pair, so the first 1000 message
                // refreshes rich media and any repeat is ignored until stop clears rmLoaded.
                if(!rmLoaded){
                    updateRichMedia();
                }
                rmLoaded = true;
            }

        }
    };

    @Override
    public void initView(){
        rootView = LayoutInflater.from(mContext).inflate(R.layout.single_page_frag, null, false);
        zoomView = (ZoomView) rootView.findViewById(R.id.zoomview);
        imgViewRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.imgview_rl);
        imgView = (ImageView)rootView.findViewById(R.id.imgview);
        // Tag 1000 is the same code placed in what and arg1 of the bitmap message.
        imgView.setTag(1000);

        imageViewList.clear();
        imageViewList.add(imgView);
        zoomView.setListener(new ZoomView.ZoomViewListener() {
            @Override
            public void onZooming(float px, float py, float previousZoom) {

            }

            @Override
            public void onZoomStarted(float pivotX, float pivotY, float originalZoom) {

            }

            @Override
            public void onZoomEnded(float finalX, float finalY, float finalZoom) {

            }
        });

        zoomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap is passed to clickHandler 600 ms after the finger lifts, with the page
                // number in arg1, and a cancelled gesture removes any pending 1000 message.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Message msg = new Message();
                    msg.what = 1000;
                    msg.arg1 = pageNum;
                    clickHandler.sendMessageDelayed(msg, 600);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    clickHandler.removeMessages(1000);
                }
                // Returning false keeps the event with the ZoomView for zooming and panning.
                return false;
            }
        });

        addView(rootView);
    }

    @Override
    public void stop(){
        BookImageLoader.getInstance().removeLoadTask(pageNum);
        imgView.setImageBitmap(null);
        imgViewRelativeLayout.removeAllViews();
        // Removing queued messages keeps a bitmap or refresh posted before stop from reaching the
        // cleared page.
        updateUIHandler.removeMessages(1000);
        mUpdateUIHandler.removeMessages(1000);
        pageImgLoaded = false;
        rmLoaded = false;
    }

    @Override
    public void loadPage(){
        if(!pageImgLoaded){
            BookImageLoader.LoadImageTask task = BookImageLoader.getInstance().new LoadImageTask(
                    pageNum, false, 0, mContext, this);
            BookImageLoader.getInstance().addLoadTask(task);
        }
        rmList = loadRM(pageNum);
        setStaticRichMedia(rmList, imgViewRelativeLayout);
    }

    @Override
    public void BookImageLoaderDidLoaded(Bitmap image, BookImageLoader.LoadImageTask task){
        // No page check is made here: every finished task reported to this page is shown as its
        // image.
        Message mgs = new Message();
        mgs.what = 1000;
        mgs.arg1 = 1000;
        mgs.arg2 = pageNum;
        mgs.obj = image;
        updateUIHandler.sendMessage(mgs);
        pageImgLoaded = true;
        mUpdateUIHandler.sendEmptyMessage(1000);
    }
}
