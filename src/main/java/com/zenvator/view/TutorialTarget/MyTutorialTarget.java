package com.zenvator.view.TutorialTarget;

import android.graphics.Point;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Base tutorial target. By default it points far outside the screen
 * and always reports that it exists.
 *
 * Targets shouldn't do heavy work on the UI thread, so specify anything you
 * need to do in the call to the constructor
 *
 */
public class MyTutorialTarget implements Target {

    /**
     * Both coordinates are far larger than any screen, so the highlight is drawn out of view.
     */
    @Override
    public Point getPoint() {
        return new Point(1000000,1000000);
    }

    /**
     * Subclasses narrow this to a real check on their view.
     */
    public boolean exist()
    {
        return true;
    }
}
