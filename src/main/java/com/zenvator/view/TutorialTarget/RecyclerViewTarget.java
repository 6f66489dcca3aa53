/*
 * Finds a tutorial highlight point inside a RecyclerView, using the same search as the grid
 * target. Each call walks the RecyclerView's attached children, looking for a descendant with the
 * given id whose visibility is not GONE, and can pass over the first such hit. exist() reports
 * whether a qualifying view was found. getPoint() returns ShowcaseView's point for that view, or
 * the RecyclerView's own point when none qualifies.
 */
package com.zenvator.view.TutorialTarget;

import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class RecyclerViewTarget extends MyTutorialTarget {
    private final RecyclerView gridview;
    private final int menuItemId;

    /**
     * If true, the first qualifying child is ignored and the second one is the target. With a
     * single hit, the target counts as absent.
     */
    private boolean shouldIgnoreFirst = false;

    public RecyclerViewTarget(RecyclerView gridview, boolean shouldIgnoreFirst, @IdRes int menuItemId)
    {
        this.gridview = gridview;
        this.shouldIgnoreFirst = shouldIgnoreFirst;
        this.menuItemId = menuItemId;
    }

    @Override
    public boolean exist() {
        // getChildCount() counts only the item views laid out now, so items scrolled off screen
        // cannot match.
        if (gridview.getChildCount() > 0)
        {
            // Records that one hit was already passed over. It is a local variable, so calls do
            // not affect each other.
            boolean shouldIgnoreF = false;
            for (int i = 0; i< gridview.getChildCount(); i++)
            {
                View childView = gridview.getChildAt(i);
                // An INVISIBLE descendant passes this test, because only GONE excludes it.
                if (childView.findViewById(menuItemId) != null && childView.findViewById(menuItemId).getVisibility() != View.GONE )
                {
                    if (shouldIgnoreFirst)
                    {
                        if (shouldIgnoreF == true)
                        return true;
                        else
                        shouldIgnoreF = true;
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    @Override
    public Point getPoint() {
        if (gridview.getChildCount() > 0)
        {
            boolean shouldIgnoreF = false;
            for (int i = 0; i< gridview.getChildCount(); i++)
            {
                View childView = gridview.getChildAt(i);
                if (childView.findViewById(menuItemId) != null && childView.findViewById(menuItemId).getVisibility() != View.GONE )
                {
                    View uiComponent = childView.findViewById(menuItemId);

                    if (shouldIgnoreFirst)
                    {
                        // Example: hits in children 0 and 2 while skipping the first. Child 0
                        // flips the flag, and child 2's point is returned.
                        if (shouldIgnoreF == true)
                            return new ViewTarget(uiComponent).getPoint();
                        else
                            shouldIgnoreF = true;
                    }
                    else
                    {
                        return new ViewTarget(uiComponent).getPoint();
                    }
                }
            }
        }
        // Fallback when the scan finds no usable hit.
        return new ViewTarget(gridview).getPoint();

    }
}
