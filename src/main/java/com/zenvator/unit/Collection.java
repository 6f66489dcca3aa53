/*
 * Holds one collection's listing data and loads its cover, with a placeholder form for pending or
 * failed network loads.
 */
package com.zenvator.unit;

import android.content.Context;
import android.widget.ImageView;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;

public class Collection {

	static ImageLoader imageLoader = ImageLoader.getInstance();

	public String collectionID;
	public String name;
	public String cover;
	public String description;
	public String volume;

	public Collection() {

	}

	/**
	 * Placeholder: collectionID becomes Constants.LOADING, and description carries the loading
	 * title or the reload prompt.
	 */
	public Collection(Context context, String error) {
		collectionID = Constants.LOADING;
		volume = "";
		if (error.equals(Constants.LOADING)) {
			name = context.getString(R.string.network_loading_body);
			description = context.getString(R.string.network_loading_title);
		} else {
			name = error;
			description = context.getString(R.string.network_reload);
		}
	}

	public void loadCover(ImageView imageView) {
		// Placeholders get the bundled loading image; others load the cover URL through the shared
		// loader, cached under the collection directory plus collectionID.
		if (collectionID.equals(Constants.LOADING)) {
			imageView.setImageResource(R.drawable.book_loading_100);
		} else {
			String file = Device.cacheDir(Enumeration.ResourceType.collection) + collectionID;
			imageView.setTag(collectionID);
			imageLoader.displayImage(collectionID, cover, file, imageView);
		}
	}
}
