/*
 * Shows category names as rows of a selector list and highlights the row whose categoryID equals
 * the stored selected ID. The selection and the list are plain fields, so a change takes effect
 * only on rows drawn after it.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.Category;

import java.util.List;

public class CategorySelectorListAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater mInflater;
	List<Category> lists;
	/**
	 * Starts as "0", so before any selection is made a category whose ID is "0" is highlighted.
	 */
	String selectedCategoryID = "0";

	public CategorySelectorListAdapter(Context context, List<Category> lists) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	/**
	 * Swaps the list reference without notifying observers; the view shows the new list only after
	 * notifyDataSetChanged or another redraw.
	 */
	public void updateList(List<Category> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	public String getSelectedCategoryID() {
		return selectedCategoryID;
	}

	public void setSelectedCategoryID(String selectedCategoryID) {
		this.selectedCategoryID = selectedCategoryID;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category category = lists.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_category, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.category_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both backgrounds are set explicitly so a recycled row does not keep the previous
		// highlight.
		if (selectedCategoryID.equals(category.categoryID)) {
			holder.name.setBackgroundResource(R.drawable.leftmenu_selected);
		} else {
			holder.name.setBackgroundResource(R.drawable.leftmenu_normal);
		}
		holder.name.setText(category.getName());

		return convertView;
	}

	static class ViewHolder {
		TextView name;
	}
}
