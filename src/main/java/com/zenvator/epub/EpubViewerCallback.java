/*
 * Defines the hooks a host app supplies through Constants.callback. In the code shown, PageView
 * calls the view-statistics methods on resume and on page changes, and calls startShare and
 * showBookInfo from its toolbar.
 */
package com.zenvator.epub;

import android.app.Activity;

public interface EpubViewerCallback {
	public String getPostDataForWebView();
	public boolean canShowBookInfo();
	public void showBookInfo(String bookID, Activity activity);
	public boolean canShare();
	public void startShare(String bookID, Activity activity);
	public String getBaseDir();
	public boolean sendViewCount(String bookID, int bookPageNum);
	public boolean isBookmarked(Activity activity, String bookID, int bookpage);
	public void bookmark(String bookID, int page, Activity activity);
	public boolean canShowBookmark();
	public long viewStatCountInterval();
	public void viewStatResetCurrentBookStatistic(String bookID);
	public void viewStatStartBookStatisic(String bookID);
	public void viewStatSendCounts();
	public void viewStatAddCount(String bookID);
}
