package com.zenvator.hotlib.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages are the given fragments in list order. The list is held, not copied.
 */
public class NewsListFragmentAdapter extends FragmentPagerAdapter {
    private static final String classTag = "NewsListFragmentAdapter";
    private List<Fragment> fragments;
    
    public NewsListFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // Every fragment needs arguments with EXTRA_MESSAGE, as NewsListFragment.newInstance sets.
        return fragments.get(position).getArguments().getString(NewsListFragment.EXTRA_MESSAGE);
    }
    
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
    
    @Override
    public int getCount() {
        return fragments.size();
    }
    
}
