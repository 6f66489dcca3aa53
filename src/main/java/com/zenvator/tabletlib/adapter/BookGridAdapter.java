package com.zenvator.tabletlib.adapter;

import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.unit.Book;

import java.util.List;

/**
 * The store's book grid for screens that handle item clicks themselves, so no selection callback.
 */
public class BookGridAdapter extends StoreBookGridAdapter {

	public BookGridAdapter(BaseActivity activity, List<Book> list) {
		super(activity, list, null);
	}
}
