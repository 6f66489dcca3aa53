/*
 * Base fragment that holds a BasePage and stops it in onStop before the fragment's own stop; with
 * the no-argument constructor the page stays null and nothing is stopped.
 */
package com.zenvator.imgviewer.fragments;

import android.support.v4.app.Fragment;

import com.zenvator.imgviewer.fragments.page.BasePage;

public class PageFragment extends Fragment {
    protected BasePage page;
    
    public PageFragment() {
    }
    
    public PageFragment(BasePage page) {
        this.page = page;
    }
    
    public BasePage getPage() {
        return page;
    }
    
    @Override
    public void onStop() {
        if (page != null) {
            page.stop();
        }
        super.onStop();
    }
 
}
