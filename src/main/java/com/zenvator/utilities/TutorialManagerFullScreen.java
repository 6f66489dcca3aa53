/*
 * Builds a full-screen, swipeable five-page bookstore tutorial overlay and records in
 * SharedPreferences whether it has been seen. getBookStoreTutorial gets a paged scroll view from
 * getHorizontalScrollView, fills its row with pages from addTutorialPage, wires the next and end
 * buttons, and then attaches the overlay to the caller's view. Paging is handled in two places: a
 * touch listener that snaps to the nearest page on release, and a fling listener that steps one
 * page at a time. Both find the page row through the scroll view's tag. The singleton keeps the
 * current gesture detectors in instance fields until the end button clears them.
 */
package com.zenvator.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.view.CustomHorizontalScrollView;

/**
 * This class is used for adding tutorial in full screen
 */
public class TutorialManagerFullScreen {

    //Constant and variables
    private static TutorialManagerFullScreen _instance = null;

    //Singleton class
    private TutorialManagerFullScreen() {
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards, so inTutorial
     * and the detector fields are shared by every caller.
     */
    public static TutorialManagerFullScreen sharedInstance() {
        if (_instance == null) {
            _instance = new TutorialManagerFullScreen();
        }
        return _instance;
    }

    //For store the information which tutorial is already seen by the user
    private final static String TutorialManager_Config = "TutorialManager_Config";

    //<editor-fold desc="These is the ID for different tutorial">
    private final static String BOOKSTORE_TUTORIAL = "BOOKSTORE_TUTORIAL";
    //</editor-fold>

    private boolean inTutorial = false;

    /**
     * True from the moment getBookStoreTutorial attaches the overlay until its end button is
     * pressed.
     */
    public boolean isInTutorial() {
        return inTutorial;
    }

    //Business Logic
    public interface TutorialManagerCallback {
        /**
         * Called after the overlay is removed and its seen flag has been written.
         */
        public void tutorialDidFinished();

        /**
         * Called after the overlay is added to the base view.
         */
        public void tutorialDidStarted();
    }

    /**
     * This is the special scrollview with special pageControl
     */
    public HorizontalScrollView getHorizontalScrollView(final Activity parentActivity, final int numOfPage) {
        // The scroll view holds a single horizontal row of pages, which is stored in its tag. The
        // touch listener and selectPage read that row back to measure the total width and count
        // the pages.
        final CustomHorizontalScrollView vp = new CustomHorizontalScrollView(parentActivity);
        ViewGroup.LayoutParams scrollLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vp.setLayoutParams(scrollLp);
        vp.setBackgroundColor(parentActivity.getResources().getColor(R.color.black99));

        final LinearLayout pageScrollLayout = new LinearLayout(parentActivity);
        ViewGroup.LayoutParams pagelp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pageScrollLayout.setLayoutParams(pagelp);

        vp.addView(pageScrollLayout);

        vp.setTag(pageScrollLayout);

        // The fling detector gets each event first, and a handled fling consumes it. The detector
        // fields are read when a touch arrives, not when the listener is created, so they refer to
        // the ones assigned below.
        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Pass the touch event to gesture detector
                if (mGestureDetector.onTouchEvent(event))
                    return true;
                // Snap to the nearest page when the touch ends
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Snapping example: a row 5000 wide with 5 pages gives pageWidth 1000. A
                    // scrollX of 2600 gives index 2.6, and its fraction 0.6 is above 0.5, so the
                    // view snaps to 3000 (page 3). A scrollX of 2400 gives 2.4 and snaps back to
                    // 2000. A fraction of exactly 0.5 rounds down.
                    float scrollX = v.getScrollX();
                    float numofPage = ((LinearLayout) v.getTag()).getChildCount();
                    float pageWidth = ((LinearLayout) v.getTag()).getMeasuredWidth() / numofPage;
                    float curItemIndex = scrollX / pageWidth;
                    int curIndexInt = (int) curItemIndex;
                    float difftoNextHalfPage = curItemIndex - (float) curIndexInt;
                    float targetX = 0;
                    if (difftoNextHalfPage > 0.5) {
                        targetX = (int) (curItemIndex + 1) * pageWidth;
                        curIndexInt = curIndexInt + 1;
                    } else {
                        targetX = (float) curIndexInt * pageWidth;
                    }
                    v.scrollTo((int) targetX, 0);
                    // The detector's active page is set to the same rounded index used for targetX.
                    mMyGestureDetector.setActiveFeature(curIndexInt);
                    return true;
                }
                // Pass the touch event to the parent class

                return false;
            }
        });

        // The detector's page count comes from the caller, while snapping counts the row's
        // children. The two agree only when numOfPage matches the number of pages added. Calling
        // this method again replaces both fields.
        MyGestureDetector myGestureDetector = new MyGestureDetector(numOfPage, vp);
        mMyGestureDetector = myGestureDetector;
        mGestureDetector = new GestureDetector(parentActivity, myGestureDetector);

        return vp;
    }

    /**
     * Wraps each page in a container whose width comes from Device.getUpdateWidth, so all pages
     * are equally wide. Snapping and the next-button offsets depend on this because they divide
     * the row width by the page count. Returns the inflated content so the caller can look up its
     * buttons.
     */
    public View addTutorialPage(final Activity parentActivity, int layoutID, final LayoutInflater inflater, LinearLayout pageScrollLayout) {
        LinearLayout pageLayout = new LinearLayout(parentActivity);
        ViewGroup.LayoutParams pageParam = new ViewGroup.LayoutParams(Device.getUpdateWidth(parentActivity), ViewGroup.LayoutParams.MATCH_PARENT);
        pageLayout.setLayoutParams(pageParam);
        pageLayout.setGravity(Gravity.CENTER);

        // The layout is inflated without a parent, so its root has no usable params; the
        // fill-parent params are set explicitly after it is added.
        View pageContent = inflater.inflate(layoutID, null);
        pageLayout.addView(pageContent);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pageContent.setLayoutParams(lp);

        pageScrollLayout.addView(pageLayout);

        return pageContent;
    }

    public boolean shouldShowBookStoreTutorial(Context context) {
        // The flag defaults to false when the key is absent, so the tutorial is shown until
        // readTutorial stores BOOKSTORE_TUTORIAL as true.
        return !context.getSharedPreferences(TutorialManager_Config, Context.MODE_PRIVATE).getBoolean(BOOKSTORE_TUTORIAL, false);
    }

    /**
     * Call this will set this tutorial to be seen status
     *
     * @param mContext
     * @param tutorialID
     */
    public void readTutorial(Context mContext, String tutorialID) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(TutorialManager_Config, Context.MODE_PRIVATE).edit();
        editor.putBoolean(tutorialID, true);
        // commit writes synchronously before returning, so the flag is already stored when the
        // end-button callback runs.
        editor.commit();
    }

    public void resetTutorial(Context mContext) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(TutorialManager_Config, Context.MODE_PRIVATE).edit();
        // Removes every key in this preference file, which resets the seen flag of every tutorial
        // stored there.
        editor.clear();
        editor.commit();
    }

    /**
     * Builds the overlay, adds it to baseView, marks the tutorial as in progress and fires
     * tutorialDidStarted. The returned view is already attached.
     */
    public LinearLayout getBookStoreTutorial(final Activity parentActivity, final RelativeLayout baseView, final TutorialManagerCallback callback) {
        final LayoutInflater inflater = LayoutInflater.from(parentActivity);
        final LinearLayout baseTutorialView = new LinearLayout(parentActivity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseTutorialView.setLayoutParams(lp);

        final HorizontalScrollView vp = getHorizontalScrollView(parentActivity, 5);
        baseTutorialView.addView(vp);
        final LinearLayout tutorialScrollLayout = (LinearLayout) vp.getTag();

        View page1Content;
        View page2Content;
        View page3Content;
        View page4Content;
        View page5Content;

        // Low-end devices get the "_s" layout variants. Both sets must provide next_page on the
        // first four pages and end_tutorial_btn on the fifth, because the lookups below are used
        // without a null check.
        if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
            page1Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_basicchannelmode_s, inflater, tutorialScrollLayout);
            page2Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_booktype_s, inflater, tutorialScrollLayout);
            page3Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_category_s, inflater, tutorialScrollLayout);
            page4Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_booklisthandle_s, inflater, tutorialScrollLayout);
            page5Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_region_s, inflater, tutorialScrollLayout);
        } else {
            page1Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_basicchannelmode, inflater, tutorialScrollLayout);
            page2Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_booktype, inflater, tutorialScrollLayout);
            page3Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_category, inflater, tutorialScrollLayout);
            page4Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_booklisthandle, inflater, tutorialScrollLayout);
            page5Content = addTutorialPage(parentActivity, R.layout.tutorial_bookstore_region, inflater, tutorialScrollLayout);
        }

        TextView nextpage1 = (TextView) page1Content.findViewById(R.id.next_page);
        nextpage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page width is the row width divided by 5 using integer division. Each page's
                // next button scrolls to its own index times that width; for example, a row 5000
                // wide sends page 2's button to 2000.
                float t = tutorialScrollLayout.getMeasuredWidth() / 5;
                vp.smoothScrollTo((int) t, 0);
            }
        });

        TextView nextpage2 = (TextView) page2Content.findViewById(R.id.next_page);
        nextpage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float t = tutorialScrollLayout.getMeasuredWidth() / 5;
                // The cast applies to t before the multiplication, so the offset is the truncated
                // page width times the page index.
                vp.smoothScrollTo((int) t * 2, 0);
            }
        });

        TextView nextpage3 = (TextView) page3Content.findViewById(R.id.next_page);
        nextpage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float t = tutorialScrollLayout.getMeasuredWidth() / 5;
                vp.smoothScrollTo((int) t * 3, 0);
            }
        });

        TextView nextpage4 = (TextView) page4Content.findViewById(R.id.next_page);
        nextpage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float t = tutorialScrollLayout.getMeasuredWidth() / 5;
                vp.smoothScrollTo((int) t * 4, 0);
            }
        });

        Button endTutorialBtn = (Button) page5Content.findViewById(R.id.end_tutorial_btn);
        endTutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the overlay, storing the seen flag and clearing inTutorial all happen
                // before the callback, so the callback sees the finished state.
                baseView.removeView(baseTutorialView);
                readTutorial(parentActivity, BOOKSTORE_TUTORIAL);
                inTutorial = false;
                // the singleton lets go of the finished tutorial's views and activity
                mGestureDetector = null;
                mMyGestureDetector = null;

                if (callback != null) {
                    callback.tutorialDidFinished();
                }
            }
        });

        // The overlay is attached only after every button has been wired.
        baseView.addView(baseTutorialView);

        inTutorial = true;
        if (callback != null) {
            callback.tutorialDidStarted();
        }

        return baseTutorialView;
    }

    /**
     * Tracks the current page index for flings and scrolls directly to the page it selects.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;
        private int mActiveFeature = 0;
        private int numOfPage = 0;
        private HorizontalScrollView scrollView;

        public MyGestureDetector(int curnumOfPage, HorizontalScrollView curScrollView) {
            numOfPage = curnumOfPage;
            scrollView = curScrollView;
        }

        public void setActiveFeature(int i) {
            mActiveFeature = i;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // A negative horizontal velocity (finger moving left) advances one page and a
                // positive one goes back. The speed must exceed 300 pixels per second. The index
                // is clamped to 0..numOfPage-1, so a left fling on the last of 5 pages stays at 4.
                if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mActiveFeature = (mActiveFeature < (numOfPage - 1)) ? mActiveFeature + 1 : numOfPage - 1;
                    selectPage(mActiveFeature);
                    return true;
                } else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                    selectPage(mActiveFeature);
                    return true;
                }
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }


        public void selectPage(int mActiveFeature) {

            // The row width is divided by the page count as integers before converting to float.
            // For example, 5000 / 5 gives 1000, so page 3 scrolls to 3000. scrollTo jumps there
            // without animation.
            int maxScrollX = ((LinearLayout) scrollView.getTag()).getMeasuredWidth();
            float pageWidth = maxScrollX / numOfPage;
            int targetScrollX = (int) (pageWidth * ((float) mActiveFeature));
            scrollView.scrollTo(targetScrollX, 0);
        }
    }

    /**
     * These hold the detectors belonging to the most recently built scroll view; they are set in
     * getHorizontalScrollView and set to null by the end button.
     */
    private GestureDetector mGestureDetector;
    private MyGestureDetector mMyGestureDetector;
}
