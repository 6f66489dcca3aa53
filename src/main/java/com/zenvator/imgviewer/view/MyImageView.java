/*
 * Shows one page bitmap through an image matrix and turns touches on it into taps, rich-media
 * hits, drags and pinch gestures. setImage records the bitmap and viewport sizes and derives two
 * fit scales, resetPos builds the matrix from one of them, and onTouch compares the matrix against
 * a snapshot taken at gesture start to choose a mode. Single taps are queued and handed to the
 * CallBack after a delay by a Handler, so a second tap within 200 ms can discard them and go to
 * max zoom instead. Pinch and double tap hand control to ScrollViewer rather than zooming inside
 * this view.
 */
package com.zenvator.imgviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvator.imgviewer.reader.ScrollViewer;
import com.zenvator.imgviewer.unit.Device;
import com.zenvator.imgviewer.unit.RichMedia;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyImageView extends ImageView implements View.OnTouchListener {
    Context mContext;
    /**
     * Values of mode; RM means the gesture began inside a rich-media rectangle.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int RM = 3;

    /**
     * Receives click and rich-media events; only the two-argument constructor fills callBack, by
     * casting the Context.
     */
    public interface CallBack {
        public void triggerControl(View v, String action, float covordinateX, float covordinateY);

        public void triggerRM(View v, RichMedia rm);

        public void leftPage(View v);

        public void rightPage(View v);
    }

    /**
     * Fraction of the shorter viewport side used for swapDist, e.g. 0.2 of 1080 gives 216 px.
     */
    float swapIndex = 0.2f;

    /**
     * Static, so it is shared by all instances; the == 1.0f check in the constructor computes it
     * once, e.g. a DPI value of 3 gives 3 / 2 = 1.5.
     */
    private static float displayRatio = 1.0f;
    private static float baseRatio = 2f;

    int mode = NONE;
    /**
     * Bitmap bounds and viewport bounds, both anchored at the origin; null before the first
     * non-null setImage and after clearCurrentBM, and resetPos and the drag branch do nothing
     * while they are null.
     */
    Rect bookRect;
    Rect viewRect;
    public List<RichMedia> list = new ArrayList<RichMedia>();
    RichMedia richmedia;

    // Bitmapインスタンス
    Bitmap currentBM;

    /**
     * matrix is what is displayed; savedMatrix is the snapshot taken at DOWN or POINTER_DOWN,
     * whose scale onTouch reads as oldZoom.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    float fitZoom;

    protected CallBack callBack;

    PointF start = new PointF();
    PointF mid = new PointF();
    float swapDist;
    float dist;

    /**
     * zoomS fits the whole page inside the viewport, zoomL fits the page width only.
     */
    float zoomS;
    float zoomL;
    boolean fullImg = false; // フルページ表示をするか否か
    public boolean enableZoom = false;
    int pageNum = 0;
    int currentImageQuality = 0;

    private static final String classTag = "ImageViewer";

    public List<PointF> triggerControlActionList = new ArrayList<PointF>();
    /**
     * Sends every queued tap as a "click"; any message finds the whole list, so later delayed
     * messages find it empty, and a double tap that clears it first suppresses the clicks.
     */
    Handler triggerControl = new Handler() {
        public void handleMessage(Message msg) {
            for (PointF pointf : triggerControlActionList)
                callBack.triggerControl(MyImageView.this, "click", pointf.x, pointf.y);
            triggerControlActionList.clear();
        }
    };

    public long lastTapTime = 0;

    public MyImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets the context, matrix scale type, touch listener and callback; if
     * the Context does not implement CallBack, the cast failure is swallowed and callBack stays
     * null.
     */
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(this);

        try {
            callBack = (CallBack) context;
        } catch (Exception e) {
        }
        if ((Device.getDPI() > baseRatio) && (displayRatio == 1.0f)) {
            displayRatio = Device.getDPI() / baseRatio;
        }
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 画像の設定
     */
    public void setImage(Bitmap bm, int imageQuality) {
        // Uses the full device size as the viewport.
        setImage(bm, Device.getWidth(), Device.getHeight(), imageQuality);
    }

    public void setImage(Bitmap bm, int maxX, int maxY, int imageQuality) {
        // 現在のビットマップ画像を保持する
        setImageBitmap(bm);
        currentBM = bm;
        currentImageQuality = imageQuality;
        richmedia = null;
        // A null bitmap clears the shown image but leaves the previous rectangles and zooms in
        // place.
        if (bm != null) {
            bookRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            viewRect = new Rect(0, 0, maxX, maxY);

            swapDist = Math.min(maxX, maxY) * swapIndex;

            // 画面に対する画像の拡大率を演算する
            float baseZoom = (float) maxY / bm.getHeight();
            // Example: a 1000x2500 page in a 1080x1920 view gives baseZoom 0.768 and width ratio
            // 1.08, so zoomS is 0.768 and zoomL is 1.08.
            zoomS = Math.min(baseZoom, (float) maxX / bm.getWidth());
            zoomL = (float) maxX / bm.getWidth();
        }
    }

    /**
     * リッチメディア情報を設定
     */
    public void setList(List<RichMedia> _list) {
        list = _list;
    }

    /**
     * currentBMの削除
     */
    public void clearCurrentBM() {
        currentBM = null;
        viewRect = null;
        bookRect = null;
        setImageBitmap(null);
    }

    public Bitmap getCurrentBM() {
        return currentBM;
    }

    /**
     * ページ遷移後の画像表示の初期化
     */
    public void resetPos() {
        resetPos(fullImg);
    }

    /**
     * Centers the scaled page, clamping each offset at 0 so a page larger than the view is pinned
     * to its top or left edge. With the 1000x2500 page in 1080x1920: full mode scales by 0.768,
     * giving xpos (1080 - 768) / 2 = 156 and ypos 0; fit mode scales by 1.08, so the page is 2700
     * px tall and ypos clamps to 0.
     */
    public void resetPos(boolean isFull) {
        if ((viewRect != null) && (bookRect != null)) {
            fullImg = isFull;
            fitZoom = isFull ? zoomS : zoomL;
            float xpos = Math.max((viewRect.right - bookRect.right * fitZoom) / 2, 0);
            float ypos = Math.max((viewRect.bottom - bookRect.bottom * fitZoom) / 2, 0);

            setMode(NONE);
            matrix.reset();

            // 画像表示の拡大率の補正
            if (isFull) {
                matrix.postScale(fitZoom, fitZoom);
            } else {
                // +0.1%をして、ちょっと大きめにする
                matrix.postScale(fitZoom * 1.001f, fitZoom * 1.001f);
            }

            matrix.postTranslate(xpos, ypos);
            setImageMatrix(matrix);
        }
    }

    /**
     * ズーム目標値算出
     */
    public float getMaxZoom() {
        float baseRatio;
        if ((mContext != null) && Device.isTablet(mContext)) {
            baseRatio = displayRatio * 3;
        } else {
            baseRatio = displayRatio * 3;
        }

        float bright = Math.max(Device.getWidth(), Device.getHeight());
        if ((baseRatio * 1480) < bright) {
            baseRatio = bright * 2.2f / 1480;
        }
        return baseRatio;
    }

    public void setEnableZoom(boolean isEnable) {
        enableZoom = isEnable;
    }

    /**
     * 2点間の距離を測定する関数
     */
    protected float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 2点間の中点を計算する
     */
    protected void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * リッチメディア上のタッチ判定
     */
    protected boolean onRM(float[] matvalue, MotionEvent event) {
        // The first matching entry wins and is kept in richmedia so ACTION_UP can test the same
        // rectangle again.
        for (RichMedia rm : list)
            if (onRM(matvalue, event, rm)) {
                richmedia = rm;
                return true;
            }
        return false;
    }

    protected boolean onRM(float[] matvalue, MotionEvent event, RichMedia rm) {
        boolean flag = false;
        try {
            // Converts the touch into page-relative fractions by removing the translation and
            // dividing by the scaled page size; e.g. translate 156, scale 0.768, width 1000, touch
            // x 540 gives (540 - 156) / 768 = 0.5.
            PointF point = new PointF((event.getX() - matvalue[2]) / (bookRect.width() * matvalue[0]),
                    (event.getY() - matvalue[5]) / (bookRect.height() * matvalue[4]));
            Log.v(classTag, point.x + "," + point.y + ": " + rm.x + " " + rm.y + " " + (rm.x + rm.w) + " " + (rm.y + rm.h));
            // Strict comparisons, so a touch exactly on a rectangle edge is not a hit.
            flag = (point.x > rm.x) && (point.y > rm.y) && (point.x < rm.x + rm.w) && (point.y < rm.y + rm.h);
            return flag;
        } catch (Exception e) {
            // Any exception, such as bookRect being null, is logged and treated as a miss.
            Log.e(classTag, classTag + " : " + e.getMessage(), e);
        }
        return flag;
    }

    /**
     * set current view mode
     */
    protected void setMode(int _mode) {
        mode = _mode;
    }

    /**
     * get page number
     */
    public int getPageNum() {
        return pageNum;
    }

    /**
     * set page number
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * get current image quality
     */
    public int getCurrentImageQuality() {
        return currentImageQuality;
    }

    /**
     * set current image quality
     */
    public void setCurrentImageQuality(int currentImageQuality) {
        this.currentImageQuality = currentImageQuality;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float[] matvalue = new float[9];

        // Read before the switch, so on DOWN oldZoom is the scale saved by the previous gesture.
        savedMatrix.getValues(matvalue);
        float oldZoom = matvalue[Matrix.MSCALE_X];

        int pointerIndex = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
        int pointerId = event.getPointerId(pointerIndex >> MotionEvent.ACTION_POINTER_ID_SHIFT);

        // 主にタッチされた状態を確認なんだわ
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from stealing the gesture until the move threshold below
                // releases it.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                savedMatrix.set(matrix);
                matrix.getValues(matvalue);
                if (onRM(matvalue, event)) {
                    setMode(RM);
                } else {
                    start.set(event.getX(), event.getY());
                    setMode(DRAG);
                }
                break;
            case MotionEvent.ACTION_UP:

                // Only a DRAG ending counts as a tap; lastTapTime is updated even when the finger
                // moved, so a quick tap after a drag can still count as a double tap.
                if (mode == DRAG) {
                    setMode(NONE);

                    long currentTime = new Date().getTime();

                    // ダブルタップ -> 最大ズーム表示
                    if ((currentTime - lastTapTime < 200) && enableZoom) {
                        ScrollViewer.sharedInstance().goIntoMaxZoomMode(currentBM, currentImageQuality, oldZoom,
                                new PointF(event.getX(), event.getY()));
                        // ダブルタップとみなしたので、今までlistに溜まってい
                        // るシングルタップを削除する
                        triggerControlActionList.clear();
                    } else {
                        savedMatrix.getValues(matvalue);
                        float d = Math.abs(event.getX() - start.x);
                        float e = Math.abs(event.getY() - start.y);
                        // Movement under 30 px on both axes is a tap, queued and delivered 400 ms
                        // later by the Handler.
                        if (d < 30 && e < 30) {
                            triggerControlActionList.add(new PointF(start.x, start.y));
                            triggerControl.sendEmptyMessageDelayed(0x3e8, 400);
                        } else if (matvalue[Matrix.MSCALE_X] == fitZoom) {
                            resetPos();
                        }
                    }
                    lastTapTime = currentTime;
                }

                if (mode == RM) {
                    matrix.getValues(matvalue);
                    // Fires only if the finger is still inside the same rich-media rectangle when
                    // lifted.
                    if (onRM(matvalue, event, richmedia))
                        callBack.triggerRM(MyImageView.this, richmedia);
                    setMode(NONE);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; the remaining finger does not resume a
                // drag.
                setMode(NONE);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                dist = spacing(event);

                // ２つ以上の指が触れられた場合処理する
                if (dist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    setMode(ZOOM);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                double dr = Math.sqrt(Math.pow(Math.abs(event.getX() - start.x), 2) + Math.pow(Math.abs(event.getY() - start.y), 2));
                // 危ないよタップとドラッグを勘違いしないように50よりも大きかったら隣のviewを触れるようにするぜ
                if ((event.getPointerCount() <= 1) && (dr > 50) && ((pointerId < event.getPointerCount()) || (pointerId <= 0))) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                savedMatrix.getValues(matvalue);

                if (mode == DRAG) {
                    // 移動操作
                    matrix.set(savedMatrix);
                    if ((bookRect == null) || (viewRect == null)) {
                        break;
                    }

                    float x = event.getX() - start.x;
                    float y = event.getY() - start.y;
                    float newX = matvalue[2] + x;
                    float newY = matvalue[5] + y;

                    // 画像とviewの端との差分
                    RectF ImageT = new RectF(newX, newY, bookRect.right * oldZoom + newX, bookRect.bottom * oldZoom + newY);
                    float deltaBottom = Math.min(viewRect.bottom - ImageT.bottom, viewRect.top - ImageT.top);
                    float deltaTop = Math.max(viewRect.bottom - ImageT.bottom, viewRect.top - ImageT.top);
                    float deltaRight = Math.min(viewRect.left - ImageT.left, viewRect.right - ImageT.right);
                    float deltaLeft = Math.max(viewRect.left - ImageT.left, viewRect.right - ImageT.right);

                } else if (mode == ZOOM) {
                    if (!enableZoom) {
                        break;
                    }

                    // ２本指を用いたズーム操作
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // Example: oldZoom 1.08, dist 200, newDist 220 gives 1.1 × 1.08 = 1.188,
                        // which reaches zoomL and hands off; pinching in to 150 gives 0.81 and
                        // does nothing.
                        float scale = newDist / dist;
                        // 最小のズーム値チェック
                        // フルページ時・フィット時の共通部分
                        if ((fullImg && ((zoomS <= scale * oldZoom))) ||
                                ((!fullImg && (zoomL <= scale * oldZoom)))) {
                            ScrollViewer.sharedInstance().goIntoZoomMode(currentBM, currentImageQuality, newDist, dist,
                                    oldZoom, mid, pageNum);
                            // Blocks further hand-offs in this view until setEnableZoom(true) is
                            // called.
                            enableZoom = false;
                        }
                    }
                }
                break;
        }
        // Applied after every event, including those that only changed mode.
        setImageMatrix(matrix);
        return true;
    }
}
