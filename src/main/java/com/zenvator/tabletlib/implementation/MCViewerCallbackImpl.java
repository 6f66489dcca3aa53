/*
 * Supplies the MCViewer with host-app services through a lazily created singleton that stores
 * itself in the epub package's Constants.mcCallback when constructed. Besides the bookmark, share,
 * book-info, view-count and statistics methods it shares with the other viewer callbacks, it
 * exposes the Device storage directories and the current user ID. It also sends typed data to the
 * server through API.submitDataToMCServer.
 */
package com.zenvator.tabletlib.implementation;

import android.app.Activity;
import android.content.Intent;

import com.zenvator.MCViewer.MCViewerCallback;
import com.zenvator.api.API;
import com.zenvator.bookmark.AddBookmarkView;
import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.config.Enumeration;
import com.zenvator.epub.Constants;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.Sharing;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.ViewStatistics;
import com.zenvator.utilities.actionlogger.ActionLogger;

public class MCViewerCallbackImpl implements MCViewerCallback{
	private static MCViewerCallbackImpl _instance; 
	public static MCViewerCallbackImpl getInstance(){
		if(_instance == null){
			_instance = new MCViewerCallbackImpl();
		}
		return _instance;
	}
	
	private MCViewerCallbackImpl(){
		// Registration happens only here, so getInstance must run once before the viewer reads
		// Constants.mcCallback.
		Constants.mcCallback = this;
	}

	@Override
	public boolean isBookmarked(Activity activity, String bookID, int pageNum) {
		// Declared outside the try so that finally can close it; any exception from close is
		// swallowed by the empty catch.
		BookmarkDB db = null;
		try{
			db = new BookmarkDB(activity);
			BookMark b = db.getBookmark(activity, bookID, pageNum);
			// True only when an entry exists for this exact book ID and page number.
			if(b!=null){return true;}
			else{return false;}
		}
		finally{try{db.close();}
		catch(Exception e){}
		}
	}

	@Override
	public boolean canShowBookmark() {
		return true;
	}

	@Override
	public boolean canShowBookInfo() {
		return true;
	}

	@Override
	public boolean canShare() {
		return true;
	}

	@Override
	public String getPostDataForWebView() {
		// Returns the empty string unless both username and ID are non-null and non-empty.
		// Otherwise it joins them unencoded, e.g. ann and 42 give
		// 24reader_user_name=ann&24reader_user_id=42.
		if(User.getUsername()!=null && User.getUserID()!=null && 
			User.getUsername().length()>0 && User.getUserID().length()>0){
			return "24reader_user_name="+User.getUsername()+
			"&24reader_user_id="+User.getUserID();
		}else{return "";}


	}

	@Override
	public void startShare(String bookID, Activity activity) {
		Intent i = new Intent(activity, Sharing.class);
		activity.startActivity(i);
	}

	@Override
	public void showBookInfo(String bookID, Activity activity) {
		Intent i = new Intent(activity, BookDetailsV3.class);
		// The book ID is used only for the in-book log entry written after the details screen
		// starts.
		i.putExtra("READONLY", true);
		activity.startActivity(i);
		ActionLogger.logGetBookDetail(bookID, ActionLogger.Source.IN_BOOK, activity);
	}

	@Override
	public String getBaseDir() {
		return Device.baseDir();
	}

	@Override
	public boolean sendViewCount(String bookID, int count) {
		return (API.sendViewCount(bookID, count, new APIResult()) == Enumeration.Status.Success);
	}

	@Override
	public void bookmark(String bookID, int pageNum, Activity activity) {
		BookmarkDB db = null;
		try{
			db = new BookmarkDB(activity);
			BookMark b = db.getBookmark(activity, bookID, pageNum);
			Intent intent = new Intent(activity, AddBookmarkView.class);
			intent.putExtra("bookID", bookID);
			intent.putExtra("pageNum", pageNum);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// IS_EDIT_PAGE is added only when a bookmark is already stored for this page.
			if(b!=null){
				intent.putExtra("IS_EDIT_PAGE", true);
			}
			// The result comes back under BookmarkManager.bookmarkResult, and the database is
			// closed right after launch.
			activity.startActivityForResult(intent,BookmarkManager.bookmarkResult);
		}
		finally{try{db.close();}
		catch(Exception e){}
		}
	}
	
	@Override
	public String baseDir() {
		return Device.baseDir();
	}

	@Override
	public String bookDir() {
		return Device.bookDir();
	}

	@Override
	public String getUserID() {
		// Passed straight through with no null or empty check, unlike getPostDataForWebView.
		return User.getUserID();
	}

	@Override
	public boolean submitDataToMCServer(String dataType,String data) {
		// dataType and data are forwarded unchanged. Only a Success status yields true, and the
		// APIResult is not read afterwards.
		return (API.submitDataToMCServer(new APIResult(), dataType, data)==Enumeration.Status.Success);
	}
	
	@Override
	public void viewStatSendCounts() {
		ViewStatistics.getInstance().sendCounts();
	}

	@Override
	public void viewStatResetCurrentBookStatistic(String bookID) {
		ViewStatistics.getInstance().resetCurrentBookStatistic(bookID);
	}

	@Override
	public void viewStatStartBookStatisic(String bookID) {
		ViewStatistics.getInstance().startBookStatisic(bookID);
	}

	@Override
	public void viewStatAddCount(String bookID) {
		ViewStatistics.getInstance().addCount(bookID);
	}

	@Override
	public long viewStatCountInterval() {
		// Reads the field directly from the shared ViewStatistics instance.
		return ViewStatistics.getInstance().countInterval;
	}
	
}
