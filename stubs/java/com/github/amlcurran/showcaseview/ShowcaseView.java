// Stand-in for ShowcaseView 5.x: an overlay added to the activity's content that dims the screen,
// rings the target point and shows a title and a text near it. It takes every touch: a touch
// reports onShowcaseViewTouchBlocked, and lifting the finger hides it (onShowcaseViewHide, then
// onShowcaseViewDidHide).
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
    private static final int RING_RADIUS = 90;

    private final LinearLayout textBlock;
    private final TextView titleView;
    private final TextView textView;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Target target;
    private OnShowcaseEventListener listener;

    public static class Builder {
        private final Activity activity;
        private int styleResource;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder blockAllTouches() {
            return this; // this overlay always takes every touch
        }

        public Builder setStyle(int styleResource) {
            this.styleResource = styleResource;
            return this;
        }

        /**
         * Ignored here, whereas ShowcaseView switches to its material-style showcase drawing.
         */
        public Builder withMaterialShowcase() {
            return this;
        }

        public ShowcaseView build() {
            ShowcaseView showcaseView = new ShowcaseView(activity);
            if (styleResource != 0) {
                // The style is used directly as the text appearance of the title and the text,
                // whereas ShowcaseView reads it as a showcase theme, including background, button
                // and text appearances.
                showcaseView.titleView.setTextAppearance(activity, styleResource);
                showcaseView.textView.setTextAppearance(activity, styleResource);
            }
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(showcaseView,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return showcaseView;
        }
    }

    private ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xB0000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6);
        ringPaint.setColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setPadding(40, 40, 40, 40);
        textBlock.addView(titleView);
        textBlock.addView(textView);
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTarget(Target target) {
        this.target = target;
        requestLayout();
        invalidate();
    }

    public void setContentTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setContentText(CharSequence text) {
        textView.setText(text);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
        if (listener != null) {
            listener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        if (listener != null) {
            listener.onShowcaseViewHide(this);
        }
        // There is no fade: the view goes at once and both callbacks run within this call, where
        // ShowcaseView reports the DidHide callback only after its fade-out ends.
        setVisibility(GONE);
        if (listener != null) {
            listener.onShowcaseViewDidHide(this);
        }
    }

    public void hideImmediate() {
        setVisibility(GONE);
    }

    /** The point in this view's coordinates, or null when there is no target. */
    private Point targetPoint() {
        if (target == null) {
            return null;
        }
        Point point = target.getPoint();
        int[] location = new int[2];
        getLocationInWindow(location);
        return new Point(point.x - location[0], point.y - location[1]);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes in the half of the screen away from the target.
        Point point = targetPoint();
        int height = bottom - top;
        boolean targetInUpperHalf = point != null && point.y < height / 2;
        int textTop = targetInUpperHalf ? Math.min(point.y + RING_RADIUS, height - textBlock.getMeasuredHeight()) : 0;
        textBlock.layout(0, textTop, right - left, textTop + textBlock.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point point = targetPoint();
        if (point != null) {
            canvas.drawCircle(point.x, point.y, RING_RADIUS, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onShowcaseViewTouchBlocked(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A lift anywhere hides the overlay, whereas ShowcaseView hides on an outside touch
            // only when hideOnTouchOutside is set, and otherwise through its button.
            hide();
        }
        return true;
    }
}
