/*
 * Holds one channel's listing, subscription and cover data, and builds placeholder rows for a
 * network load that is pending or has failed. Channels are filled either from server data or by
 * copying a matching entry from Env's channel list. Categories come from API.getCategoryList into
 * cate, which the lookup methods read, and covers go through one shared ImageLoader keyed by
 * channelID.
 */
package com.zenvator.unit;

import android.content.Context;
import android.widget.ImageView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.List;

public class Channel {

	public String channelID = "";
	public String name = "";
	public String currency;
	public String price;
	public String billingID = "";
	public String start_date;
	public String expire_date;
	public String payment;
	public String status;
	public String status_desc = "";
	public String volume = "0";
	public String coverLink = "";
	public String bkCoverLink = "";
	public String description = "";
	public List<Category> cate = new ArrayList<Category>();
	/**
	 * Sent with verifyPayment, but no constructor or loadFromList sets it, so it stays 0 unless a
	 * caller assigns it.
	 */
	public int subscribingDays = 0;

	static ImageLoader imageLoader = ImageLoader.getInstance();

	public Channel() {

	}

	/**
	 * Placeholder row: a channelID of Constants.LOADING makes internalLoadCover show the loading
	 * drawable. A LOADING error shows the loading texts; any other error text becomes the name,
	 * with the reload prompt as status.
	 */
	public Channel(Context context, String error) {
		channelID = Constants.LOADING;
		volume = "";
		if (error.equals(Constants.LOADING)) {
			name = context.getString(R.string.network_loading_body);
			status_desc = context.getString(R.string.network_loading_title);
		} else {
			name = error;
			status_desc = context.getString(R.string.network_reload);
		}
	}

	/**
	 * cate is shared by reference, not copied, and subscribingDays is not carried over.
	 */
	public Channel(Channel channel) {
		channelID = channel.channelID;
		name = channel.name;
		currency = channel.currency;
		price = channel.price;

		billingID = channel.billingID;
		start_date = channel.start_date;
		expire_date = channel.expire_date;
		payment = channel.payment;
		status = channel.status;
		status_desc = channel.status_desc;
		volume = channel.volume;
		coverLink = channel.coverLink;
		bkCoverLink = channel.bkCoverLink;
		description = channel.description;
		cate = channel.cate;
	}

	public Channel(String _id) {
		channelID = _id;
	}

	/**
	 * Copies from the first entry with the same channelID and leaves everything unchanged if none
	 * matches; billingID, bkCoverLink and cate are not copied.
	 */
	public void loadFromList() {
		for (Channel channel : Env.getChannelList()) {
			if (channel.channelID.equals(channelID)) {
				name = channel.name;
				price = channel.price;
				currency = channel.currency;
				start_date = channel.start_date;
				expire_date = channel.expire_date;
				payment = channel.payment;
				status = channel.status;
				status_desc = channel.status_desc;
				volume = channel.volume;
				coverLink = channel.coverLink;
				description = channel.description;
				break;
			}
		}
	}

	/**
	 * API.verifyPayment fills rsltList, which is handed back as an array.
	 */
	public String[] verifyPayment(String itemId, String signedData, Long signatureAlgorithm, APIResult apiResult) {
		List<String> rsltList = new ArrayList<String>();
		API.verifyPayment("channel", channelID, itemId, signedData, signatureAlgorithm, subscribingDays,
				rsltList, apiResult);
		return rsltList.toArray(new String[rsltList.size()]);
	}

	// 自动判断
	public void loadCoverAuto(ImageView imageView) {
		if (Device.isTablet()) {
			loadCover(imageView, Enumeration.ResourceType.cover_m);
		} else {
			loadCover(imageView, Enumeration.ResourceType.cover_s);
		}
	}

	// 没有size
	public void loadCover(ImageView imageView) {
		internalLoadCover(imageView, coverLink);
	}

	// 有size
	public void loadCover(ImageView imageView, Enumeration.ResourceType coverSize) {
		// Without bkCoverLink, coverLink is used for every size; otherwise a suffix picks the
		// size, e.g. "abc" with cover_m loads "abc_m.png". Any other size loads nothing.
		if (bkCoverLink == null || bkCoverLink.length() == 0)
			internalLoadCover(imageView, coverLink);
		else if (coverSize == Enumeration.ResourceType.cover_s)
			internalLoadCover(imageView, bkCoverLink + "_s.png");
		else if (coverSize == Enumeration.ResourceType.cover_m)
			internalLoadCover(imageView, bkCoverLink + "_m.png");
		else if (coverSize == Enumeration.ResourceType.cover_l)
			internalLoadCover(imageView, bkCoverLink + "_l.png");
	}

	private void internalLoadCover(ImageView imageView, String link) {
		if (channelID.equals(Constants.LOADING)) {
			imageView.setImageResource(R.drawable.book_loading_100);
		} else {
			String file = Device.cacheDir(Enumeration.ResourceType.channel) + channelID;
			imageView.setTag(channelID);
			imageLoader.displayImage(channelID, link, file, imageView);
		}
	}

	public Enumeration.Status getCategory() {

		ArrayList<Category> cl = new ArrayList<Category>();
		// Fetches into a temporary list, then clears and refills cate in place, so copies sharing
		// the list see the new categories too.
		Enumeration.Status rslt = API.getCategoryList("2", channelID, cl);
		if (cate == null) {
			cate = new ArrayList<Category>();
		}
		cate.clear();
		cate.addAll(cl);
		return rslt;
	}

	public String getCategoryName(String categoryID) {
		for (Category category : cate) {
			if (category.categoryID.equals(categoryID)) {
				return category.getName();
			}
		}
		return "";
	}

	public int getCategoryCnt(String categoryID) {

		// "0" means the whole channel, e.g. a volume of "12" gives 12; a placeholder's empty
		// volume makes parseInt throw NumberFormatException.
		if (categoryID.equals("0")) {
			return Integer.parseInt(volume);
		}

		for (Category category : cate) {
			if (category.categoryID.equals(categoryID)) {
				return category.getBookNum();
			}
		}
		return 0;
	}

	public List<Category> getCategoryList() {
		return cate;
	}
}
