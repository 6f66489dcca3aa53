/*
 * Fragment whose view is a DoublePage built from a left and right page number; the same page view
 * is reused each time the view is created.
 */
package com.zenvator.imgviewer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvator.imgviewer.fragments.page.DoublePage;

public class DoublePageFragment extends PageFragment {
    
    View rootView;
    
    public DoublePageFragment() {
    }
    
    public DoublePageFragment(int left, int right, PageCallback callback, Context context) {
        super(new DoublePage(left, right, callback, context));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With the no-argument constructor there is no page and no view.
        if (page == null)
            return null;
        // A root still in a container is detached for reuse; otherwise initView runs and the page
        // itself becomes the root, and either way the page is loaded on every call.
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
