package com.zenvator;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import host.AndroidHost;

import static org.junit.Assert.assertTrue;

/** Taps a view as a user would: it must be shown, inside its window and big enough to touch; the touch goes to the window. */
public final class Tap {
    private Tap() {
    }

    /** The shown text view that says exactly the text, under root. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A first-run tutorial lying over the activity's content (it comes once the screen's action button is shown)
     *  goes on a tap, as a user taps it away. */
    public static void pastTutorial(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        for (int i = 0; i < 100 && !(top instanceof ShowcaseView && top.isShown()); i++) {
            AndroidHost.run(AndroidHost.FRAME);
            top = content.getChildAt(content.getChildCount() - 1);
        }
        if (top instanceof ShowcaseView && top.isShown()) tap(top);
    }

    /** A finger's tap on the view: shown, big enough to touch and wholly inside its window; the touch goes to the window at its centre. */
    public static void tap(View v) {
        hold(v, 0);
    }

    /** A finger on the view (checked as for a tap) held the given time while the app runs, then lifted. */
    public static void hold(View v, long millis) {
        int[] at = shown(v);
        press(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, millis);
    }

    /** Where the view is in its window, once it is checked shown, big enough to touch and wholly inside the window. */
    private static int[] shown(View v) {
        AndroidHost.run(50); // frames: pending layout is done
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        String where = v + " at " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " in " + root.getWidth() + "x" + root.getHeight();
        assertTrue(where + " is not shown", v.isShown());
        assertTrue(where + " is too small for a finger", v.getWidth() >= 8 && v.getHeight() >= 8);
        assertTrue(where + " is off the window", at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
        return at;
    }

    /** A finger's pull down on the view (as to refresh a list): down near its top, moves frame by frame over half the window's height below, up. */
    public static void pull(View v) {
        int[] at = shown(v);
        View root = v.getRootView();
        float x = at[0] + v.getWidth() / 2f, y = at[1] + 10, dy = (root.getHeight() - y) / 20f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            AndroidHost.run(AndroidHost.FRAME);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * dy, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 10 * dy, 0));
        AndroidHost.run(2 * AndroidHost.FRAME);
    }

    /** A touch at a point of the window, down and up; two frames pass (a click waits for a layout the window has asked for). */
    public static void at(View window, float x, float y) {
        press(window, x, y, 0);
    }

    private static void press(View window, float x, float y, long millis) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (millis > 0) AndroidHost.run(millis);
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + Math.max(millis, 50), MotionEvent.ACTION_UP, x, y, 0));
        AndroidHost.run(2 * AndroidHost.FRAME);
    }
}
