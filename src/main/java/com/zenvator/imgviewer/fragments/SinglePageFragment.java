/*
 * Shows a single SinglePage as this fragment's view and hands back that same view object on each
 * onCreateView. The page is reloaded every time.
 */
package com.zenvator.imgviewer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvator.imgviewer.fragments.page.SinglePage;

public class SinglePageFragment extends PageFragment {
    
    View rootView;
    
    /**
     * Built this way, the fragment has no page, and onCreateView returns no view.
     */
    public SinglePageFragment() {
    }
    
    /**
     * The page view is built once here and reused for every view this fragment creates.
     */
    public SinglePageFragment(int pageNum, PageCallback callback, Context context) {
        super(new SinglePage(pageNum, callback, context));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (page == null)
            return null;
        // A view can have only one parent, so a view still attached to an earlier container is
        // detached before it is returned. initView runs whenever the view is new or currently has
        // no parent.
        if(rootView != null && rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        else {
            page.initView();
            rootView = page;
        }
        
        page.loadPage();
        return rootView;
    }
}
