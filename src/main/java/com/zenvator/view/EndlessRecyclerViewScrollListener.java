package com.zenvator.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * A ScrollListener for RecyclerView
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager mLayoutManager;
    
    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // The threshold counts items, so it scales with the span count, e.g. 5 × 3 spans = 15
        // items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * loading is left unchanged. If it is true, the next growth in item count clears it.
     */
    public void reset()
    {
    	currentPage = 0;  
    	previousTotalItemCount = 0;  
        this.startingPageIndex = 0;
    }
    
    /**
     * Returns the largest of the per-span last-visible positions, e.g. {7, 9, 8} gives 9. An empty
     * array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {  
        int maxSize = 0;  
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {  
            if (i == 0) {  
                maxSize = lastVisibleItemPositions[i];  
            }  
            else if (lastVisibleItemPositions[i] > maxSize) {  
                maxSize = lastVisibleItemPositions[i];  
            }  
        }  
        return maxSize;  
    }
    
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) 
    {
    	int totalItemCount = mLayoutManager.getItemCount();  
        int visibleItemCount = 0;
        
        if (mLayoutManager instanceof StaggeredGridLayoutManager)
        {
        	StaggeredGridLayoutManager gridLM = (StaggeredGridLayoutManager)mLayoutManager;
        	// Passing null lets the layout manager allocate the array, with one entry per span.
        	int[] lastVisibleItemPositions = gridLM.findLastVisibleItemPositions(null);
            // get maximum element within the list  
            visibleItemCount = getLastVisibleItem(lastVisibleItemPositions);
        }
        else if (mLayoutManager instanceof GridLayoutManager)
        {
        	GridLayoutManager linearLM = (GridLayoutManager)mLayoutManager;
        	visibleItemCount = linearLM.findLastVisibleItemPosition();
        }
        else if (mLayoutManager instanceof LinearLayoutManager)
        {
        	LinearLayoutManager linearLM = (LinearLayoutManager)mLayoutManager;
        	visibleItemCount = linearLM.findLastVisibleItemPosition();
        }
        // If the total item count is less than the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // This is the only place loading is cleared. If a load adds no items, onLoadMore is
            // not called again until the item count grows.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.       
        if (!loading && (visibleItemCount + visibleThreshold) > totalItemCount) {
            // The page is incremented before the call, so the first load asks for page 1.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

}
