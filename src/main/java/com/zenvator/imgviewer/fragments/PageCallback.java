/*
 * Events a page reports to its host: a tapped rich-media item, the text items of a shown page, and
 * taps on a single or double page.
 */
package com.zenvator.imgviewer.fragments;

import com.zenvator.imgviewer.fragments.page.BasePage;
import com.zenvator.imgviewer.unit.RichMedia;

import java.util.List;

public interface PageCallback {
	public void PageCallbackTriggerRM(BasePage page, RichMedia rm);
	public void PageCallbackUpdateTextMode(List<RichMedia> textList);
	public void PageCallbackDidClick(int page);
	public void PageCallbackDoublePageDidClick(int leftPage, int rightPage);
}
