/*
 * The tabs live in a LinearLayout strip inside the scroll view. setViewPager fills the strip with
 * TextViews and registers one page listener. That listener stores the current position and
 * fractional swipe offset on the strip and scrolls the view, and the strip's onDraw reads those
 * two values to slide the indicator between the current and next tab. Nothing is drawn until a
 * colorizer is set. Tab text colours are taken only while tabs are built, so setCustomTabColorizer
 * must be called before setViewPager for the text to be coloured.
 */
package com.zenvator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs for a ViewPager: one text tab per page titled by the adapter's
 * getPageTitle, an underline under the current page that follows the swipe, and dividers between
 * tabs. A tab tap selects its page. Colours come from the TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getTextColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabColorizer colorizer;
    /**
     * A single listener instance is kept so that setViewPager can remove exactly this listener
     * from the previous pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // For a swipe a quarter of the way from page 2 to page 3, this receives position 2 and
            // offset 0.25, and the strip redraws with those values.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            View tab = tabStrip.getChildAt(position);
            // This keeps the moving indicator about a third of the way in from the left: tab left
            // 400, width 200, offset 0.5 and view width 900 give scrollX 400 + 100 - 300 = 200.
            if (tab != null)
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // This makes the strip at least as wide as the view even when the tabs together are
        // narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /**
     * Binds the strip to the pager and builds one tab per page. Calling it again rebuilds the tabs
     * from the adapter's current pages.
     */
    public void setViewPager(ViewPager pager) {
        // Unhooking the old pager stops its swipes from moving this strip after a rebind.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        tabStrip.removeAllViews();
        // A null pager unbinds the strip and leaves it empty.
        if (pager == null)
            return;
        pager.addOnPageChangeListener(pageListener);
        tabStrip.selectedPosition = pager.getCurrentItem();
        tabStrip.selectionOffset = 0f;
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs, because the adapter check is part of the loop
        // condition.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = dp(16);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            if (colorizer != null)
                tab.setTextColor(colorizer.getTextColor(i));
            // A final copy is needed for the anonymous click listener; the click goes through the
            // viewPager field as it is at click time.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * On a density of 2.0, dp(16) gives 32 px; the cast truncates fractions.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class TabStrip extends LinearLayout {
        int selectedPosition;
        float selectionOffset;
        final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // A LinearLayout with no background skips onDraw by default, so this call is needed
            // for the indicator and dividers to appear.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // This covers the case where the pager's current item is past the built tabs, for
            // example before tabs exist or when the adapter is empty.
            if (count == 0 || colorizer == null || selectedPosition >= count)
                return;
            int height = getHeight();
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft(), right = selected.getRight();
            // Tab 1 spans 100 to 200 and tab 2 spans 200 to 350; at offset 0.4 the indicator spans
            // 140 to 260.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // The indicator is a 3dp bar along the bottom; each divider is 1dp wide at a tab's
            // right edge, over the middle half of the height, and the last tab gets none.
            canvas.drawRect(left, height - dp(3), right, height, paint);
            for (int i = 0; i < count - 1; i++) {
                paint.setColor(colorizer.getDividerColor(i));
                float x = getChildAt(i).getRight();
                canvas.drawRect(x, height / 4f, x + dp(1), height * 3 / 4f, paint);
            }
        }
    }
}
