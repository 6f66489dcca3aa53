package com.zenvator.hotlib.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenvator.tabletlib.adapter.BaseFragmentAdapter;

import java.util.List;

/**
 * Pages are the given fragments in list order. The list is held, not copied. Titles come from
 * the fragments' arguments.
 */
public class NewsListFragmentAdapter extends BaseFragmentAdapter {
    private static final String classTag = "NewsListFragmentAdapter";
    
    public NewsListFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // Every fragment needs arguments with EXTRA_MESSAGE, as NewsListFragment.newInstance sets.
        return fragments.get(position).getArguments().getString(NewsListFragment.EXTRA_MESSAGE);
    }
    
}
