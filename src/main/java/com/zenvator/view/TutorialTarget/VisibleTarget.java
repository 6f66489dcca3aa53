package com.zenvator.view.TutorialTarget;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.IdRes;
import android.view.View;

/**
 * Targets the center of a view; it exists only while the view is visible.
 */
public class VisibleTarget extends MyTutorialTarget {

    private final View mView;

    public VisibleTarget(View view) {
        mView = view;
    }

    public VisibleTarget(@IdRes int viewId, Activity activity) {
        // Activity.findViewById returns null when the id is not in the current layout; exist() and
        // getPoint() then throw.
        mView = activity.findViewById(viewId);
    }

    @Override
    public boolean exist() {
        // INVISIBLE and GONE both make the target absent.
        return mView.getVisibility() == View.VISIBLE;
    }


    @Override
    public Point getPoint() {

        // Get the location of the view on-screen
        int[] location = new int[2];
        mView.getLocationInWindow(location);

        // Window coordinates, not screen. A view at (100, 40) sized 200x80 gives (200, 80).
        int x = location[0] + mView.getWidth() / 2;
        int y = location[1] + mView.getHeight() / 2;

        return new Point(x, y);
    }
}
