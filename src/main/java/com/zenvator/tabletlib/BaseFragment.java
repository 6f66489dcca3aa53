/*
 * Base tab fragment that stores a page title and an icon drawable resource id for whatever builds
 * the tabs. It offers empty hooks for new intents, reloads and tab selection that subclasses
 * override; its lifecycle overrides only call through to Fragment.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    
    String pageTitle = "";
    /**
     * Stays 0 until setIconDrawable is called.
     */
    int iconDrawable = 0;
    
    /**
     * Builds a plain fragment with only the title set, so the icon stays 0.
     */
    public static BaseFragment newInstance(String pageTitle) {
        BaseFragment fragment = new BaseFragment();
        fragment.setPageTitle(pageTitle);
        return fragment;
    }
    
    public String getPageTitle() {
        return pageTitle;
    }
    
    public void setPageTitle(String title) {
        this.pageTitle = title;
    }

    public int getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(int iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    /**
     * Called when a new intent is delivered to this fragment.
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * Called when the fragment's content should be reloaded.
     */
    public void onReload(boolean showAlways) {
    }
    
    /**
     * Called when this tab is selected.
     */
    public void onSelected() {
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * True only while attached to an activity and neither detached nor being removed, so callers
     * can check it before touching the UI from late callbacks.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }
    
}
