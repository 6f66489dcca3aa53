/*
 * Decides whether a tutorial highlight can be shown inside a GridView, and where it should point.
 * It scans the grid's attached child views for a descendant with the given id that is not GONE,
 * and can skip the first match. exist() and getPoint() each repeat the scan, so every answer
 * reflects the children laid out at that moment. When no child qualifies, getPoint() falls back to
 * ShowcaseView's point for the grid itself.
 */
package com.zenvator.view.TutorialTarget;

import android.graphics.Point;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.GridView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class GridViewTarget extends MyTutorialTarget {
    private final GridView gridview;
    private final int menuItemId;

    /**
     * When true, the first matching child is skipped and the second is used. With only one match,
     * exist() is false and getPoint() returns the grid's point.
     */
    private boolean shouldIgnoreFirst = false;

    public GridViewTarget(GridView gridview, boolean shouldIgnoreFirst, @IdRes int menuItemId)
    {
        this.gridview = gridview;
        this.shouldIgnoreFirst = shouldIgnoreFirst;
        this.menuItemId = menuItemId;
    }

    @Override
    public boolean exist() {
        // Only children currently attached to the grid are checked, not every adapter item. An
        // empty grid goes straight to the fallback.
        if (gridview.getChildCount() > 0)
        {
            // Set once the first match has been skipped. It is local, so each call starts the
            // count again.
            boolean shouldIgnoreF = false;
            for (int i = 0; i< gridview.getChildCount(); i++)
            {
                View childView = gridview.getChildAt(i);
                // Only GONE is rejected, so an INVISIBLE view still counts as a match.
                if (childView.findViewById(menuItemId) != null && childView.findViewById(menuItemId).getVisibility() != View.GONE )
                {
                    if (shouldIgnoreFirst)
                    {
                        // Example: matches in children 1 and 3 with shouldIgnoreFirst set. Child 1
                        // only sets the flag, and child 3 returns true.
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
        // Reached when nothing matched, or only one match was found while skipping the first.
        return new ViewTarget(gridview).getPoint();

    }
}
