/*
 * Host-side hooks that the viewer calls: resource IDs for the no-image and logo pictures, sharing
 * and posting of a book or one page, view-count statistics, book info and bookmarks, and whether
 * the share dock shows. They also supply a base directory, web-view post data and a deep-colour
 * flag.
 */
package com.zenvator.imgviewer.utilities;

import android.app.Activity;
import android.content.Intent;

public interface ImageViewerCallback {

	public int getViewerNoImgResID();
	public int getViewerLogoResID();
	
	public boolean canShare();
	
	public void restartViewer( Intent intent,Activity act); 
	public void startShare(String bookId,Activity act);

	public boolean postFacebook(String bookId,Activity act);

	public boolean postTwitter(String bookId, Activity act);


	public boolean postEmail(String bookId,Activity act);

	public boolean postPage(String bookId, int page,Activity act);

	public void viewStatResetCurrentBookStatistic(String bookId);
	public void viewStatSendCounts();
	public void viewStatStartBookStatisic(String bookId);
	public void viewStatAddCount(String bookId);
 	public long   viewStatCountInterval();

	public boolean shouldDisplayShareDocking();


	public boolean canShowBookInfo();
	public boolean canShowBookmark();
	public void showBookInfo(String bookId, Activity act);
	/**
	 * Takes a page as well as the book id, so bookmark state is asked for per page.
	 */
	public boolean isBookmarked(Activity act,String bookId, int page);
	public void bookmark(String bookId, int page,Activity act);
	
	public String getPostDataForWebView();
	public boolean sendViewCount(String bookId,int page);
	public String getBaseDir();
	public boolean isDeepColor();
}
