package com.zenvator.tabletlib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenvator.tabletlib.BaseFragment;

import java.util.List;

/**
 * Pages are the given fragments in list order. The list is held, not copied, so callers refill it
 * and call notifyDataSetChanged.
 */
public class BaseFragmentAdapter extends FragmentPagerAdapter {
    protected List<? extends Fragment> fragments;

    public BaseFragmentAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((BaseFragment) fragments.get(position)).getPageTitle();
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
