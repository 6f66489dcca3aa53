package com.zenvator.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's view helpers on top of the reader's: the screen is read from the activity's display
 * metrics, since the reader's Device is not set up outside the reader.
 */
public class ViewHandler extends com.zenvator.imgviewer.utilities.ViewHandler {

	// True when the view overlaps the screen widened by the given margins on each side.
	public static boolean isOnScreen(View view, Activity act, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		int[] points = new int[2];
		view.getLocationOnScreen(points);
		DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		return points[0] + view.getWidth() >= -marginLeft
				&& points[0] <= metrics.widthPixels + marginRight
				&& points[1] + view.getHeight() >= -marginTop
				&& points[1] <= metrics.heightPixels + marginBottom;
	}

	// Every view under the group, the group included, whose id is the given one.
	public static List<View> getViewsByID(ViewGroup group, int id) {
		List<View> views = new ArrayList<View>();
		if (group.getId() == id)
			views.add(group);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				views.addAll(getViewsByID((ViewGroup) child, id));
			else if (child.getId() == id)
				views.add(child);
		}
		return views;
	}
}
