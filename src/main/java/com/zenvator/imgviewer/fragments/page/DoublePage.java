/*
 * Shows two book pages side by side inside one zoomable view, each page image with its own overlay
 * layout for rich media. initView must run first to build the views. loadPage then queues an image
 * load for each page not yet loaded and places static rich media. BookImageLoaderDidLoaded sends
 * each finished bitmap to the shared updateUIHandler, while mUpdateUIHandler tracks both arrivals
 * so that the rich media refresh happens once per pair. stop undoes all of this and clears the
 * loaded flags, so a later loadPage starts over.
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

public class DoublePage extends BasePage{
    View rootView;
    ZoomView zoomView;
    ImageView leftImgView, rightImgView;
    RelativeLayout leftImgViewRelativeLayout, rightImgViewRelativeLayout;
    /**
     * Both start at -1 and are set by the constructor. They key load tasks, loaded bitmaps and
     * click messages, so they tell each callback which page it belongs to.
     */
    int leftPageNum = -1, rightPageNum = -1;
    List<RichMedia> rmListLeft = new ArrayList<>(), rmListRight = new ArrayList<>();
    /**
     * The ImgLoaded flags keep loadPage from queuing a page twice, and the Rm flags record which
     * image mUpdateUIHandler has already seen; stop resets all four.
     */
    boolean leftRmLoaded = false, leftPageImgLoaded = false, rightRmLoaded = false, rightPageImgLoaded = false;
    public DoublePage(int leftPageNum, int rightPageNum, PageCallback callback, Context context){
        super(callback, context);
        this.leftPageNum = leftPageNum;
        this.rightPageNum = rightPageNum;
    }

    // Rich media is refreshed once both the left (1000) and right (1001) images have arrived
    public Handler mUpdateUIHandler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == 1000){
                // This fires only on the first left arrival while the right image is already in.
                // For example, right then left calls updateRichMedia on this message, while a
                // repeated 1000 does nothing because leftRmLoaded is already true.
                if(!leftRmLoaded && rightRmLoaded){
                    updateRichMedia();
                }
                leftRmLoaded = true;
            }else if(msg.what == 1001){
                if(!rightRmLoaded && leftRmLoaded){
                    updateRichMedia();
                }
                rightRmLoaded = true;
            }

        }
    };

    @Override
    public void initView(){
        rootView = LayoutInflater.from(mContext).inflate(R.layout.double_page_frag, null, false);
        zoomView = (ZoomView) rootView.findViewById(R.id.zoomview);
        leftImgView = (ImageView)rootView.findViewById(R.id.imgview_left);
        rightImgView = (ImageView)rootView.findViewById(R.id.imgview_right);
        leftImgViewRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.imgview_left_rl);
        rightImgViewRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.imgview_right_rl);
        // The tags match the what and arg1 codes used for the left (1000) and right (1001) bitmaps
        // in BookImageLoaderDidLoaded and in mUpdateUIHandler.
        leftImgView.setTag(1000);
        rightImgView.setTag(1001);

        imageViewList.clear();
        imageViewList.add(leftImgView);
        imageViewList.add(rightImgView);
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
                // A tap is passed to clickHandler 600 ms after the finger lifts, carrying both
                // page numbers, and a cancelled gesture removes any pending 1001 message.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Message msg = new Message();
                    msg.what = 1001;
                    msg.arg1 = leftPageNum;
                    msg.arg2 = rightPageNum;
                    clickHandler.sendMessageDelayed(msg, 600);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    clickHandler.removeMessages(1001);
                }
                // Returning false leaves the event unconsumed, so the ZoomView still handles zoom
                // and pan.
                return false;
            }
        });

        addView(rootView);
    }

    @Override
    public void stop(){
        // Asks the loader to drop the tasks for both pages. The handler messages removed below
        // keep anything already queued from drawing into a stopped page.
        BookImageLoader.getInstance().removeLoadTask(leftPageNum);
        BookImageLoader.getInstance().removeLoadTask(rightPageNum);
        leftImgView.setImageBitmap(null);
        rightImgView.setImageBitmap(null);
        leftImgViewRelativeLayout.removeAllViews();
        rightImgViewRelativeLayout.removeAllViews();
        leftPageImgLoaded = false;
        rightPageImgLoaded = false;
        leftRmLoaded = false;
        rightRmLoaded = false;
        updateUIHandler.removeMessages(1000);
        updateUIHandler.removeMessages(1001);
        mUpdateUIHandler.removeMessages(1000);
        mUpdateUIHandler.removeMessages(1001);
    }

    @Override
    public void loadPage(){
        if(!leftPageImgLoaded){
            BookImageLoader.LoadImageTask task = BookImageLoader.getInstance().new LoadImageTask(
                    leftPageNum, false, 0, mContext, this);
            BookImageLoader.getInstance().addLoadTask(task);
        }

        if(!rightPageImgLoaded){
            BookImageLoader.LoadImageTask task = BookImageLoader.getInstance().new LoadImageTask(
                    rightPageNum, false, 0, mContext, this);
            BookImageLoader.getInstance().addLoadTask(task);
        }
        // Rich media is reloaded and placed on every call, even when both images are already
        // loaded.
        rmListLeft = loadRM(leftPageNum);
        rmListRight = loadRM(rightPageNum);
        setStaticRichMedia(rmListLeft, leftImgViewRelativeLayout);
        setStaticRichMedia(rmListRight, rightImgViewRelativeLayout);
    }

    @Override
    public void BookImageLoaderDidLoaded(Bitmap image, BookImageLoader.LoadImageTask task){
        // Any task whose page is not the left page is treated as the right page.
        if(task.loadingPage == leftPageNum){
            Message mgs = new Message();
            mgs.what = 1000;
            mgs.arg1 = 1000;
            mgs.arg2 = leftPageNum;
            mgs.obj = image;
            updateUIHandler.sendMessage(mgs);
            leftPageImgLoaded = true;
            // This is sent after the image message, on a separate handler, so the pairing logic
            // records this side as arrived.
            mUpdateUIHandler.sendEmptyMessage(1000);
        }else{
            Message mgs = new Message();
            mgs.what = 1001;
            mgs.arg1 = 1001;
            mgs.arg2 = rightPageNum;
            mgs.obj = image;
            updateUIHandler.sendMessage(mgs);
            rightPageImgLoaded = true;
            mUpdateUIHandler.sendEmptyMessage(1001);
        }
    }
}
