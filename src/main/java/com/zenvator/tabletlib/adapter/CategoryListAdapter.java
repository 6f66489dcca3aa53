package com.zenvator.tabletlib.adapter;

import android.content.Context;

import com.zenvator.unit.Category;

import java.util.List;

/**
 * A channel's category list: the category selector's rows under the name the channel screens use.
 */
public class CategoryListAdapter extends CategorySelectorListAdapter {

	public CategoryListAdapter(Context context, List<Category> lists) {
		super(context, lists);
	}
}
