package com.zenvator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container that zooms its content between 1x and the maximum zoom (2x unless set): pinch to zoom,
 * double tap to toggle between 1x and the maximum, drag to pan while zoomed. The children are
 * scaled and moved with their own scale and translation, so their touch areas follow the picture.
 * While zoomed or pinched, the parent (pager or scroll view) may not take the gesture.
 */
public class ZoomView extends FrameLayout {

    /**
     * zoom is the level when the gesture starts, while it changes and when it ends; x and y are
     * the gesture's focus in this view.
     */
    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);

        void onZooming(float zoom, float zoomx, float zoomy);

        void onZoomEnded(float zoom, float zoomx, float zoomy);
    }

    private float zoom = 1f;
    private float maxZoom = 2f;
    // Where the content's top-left corner is drawn, between the view size times (1 - zoom) and 0.
    private float panX = 0f, panY = 0f;
    private ZoomViewListener listener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomView(Context context) {
        super(context);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (listener != null)
                    listener.onZoomStarted(zoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                if (listener != null)
                    listener.onZooming(zoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null)
                    listener.onZoomEnded(zoom, detector.getFocusX(), detector.getFocusY());
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null)
                    listener.onZoomStarted(zoom, e.getX(), e.getY());
                zoomTo(zoom > 1f ? 1f : maxZoom, e.getX(), e.getY());
                if (listener != null)
                    listener.onZoomEnded(zoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f || scaleDetector.isInProgress())
                    return false;
                panTo(panX - distanceX, panY - distanceY);
                return true;
            }
        });
    }

    public void setListener(ZoomViewListener listener) {
        this.listener = listener;
    }

    /**
     * A zoom above the new maximum is brought down to it at once.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        if (zoom > maxZoom)
            zoomTo(maxZoom, 0f, 0f);
    }

    // The content point under the focus stays under it.
    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1f, Math.min(newZoom, maxZoom));
        float ratio = newZoom / zoom;
        zoom = newZoom;
        panTo(focusX - (focusX - panX) * ratio, focusY - (focusY - panY) * ratio);
    }

    private void panTo(float x, float y) {
        panX = Math.min(0f, Math.max(x, getWidth() * (1f - zoom)));
        panY = Math.min(0f, Math.max(y, getHeight() * (1f - zoom)));
        applyZoom();
    }

    private void applyZoom() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0f);
            child.setPivotY(0f);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(panX + child.getLeft() * (zoom - 1f));
            child.setTranslationY(panY + child.getTop() * (zoom - 1f));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        panTo(panX, panY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if ((zoom > 1f || ev.getPointerCount() > 1) && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    // A second finger makes the gesture a pinch, so the children no longer get it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getPointerCount() > 1;
    }

    // Touches no child takes stay here, so the detectors see the whole gesture.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
