/*
 * Supplies the EPUB viewer with host-app services through a lazily created singleton that stores
 * itself in Constants.callback when it is constructed, so getInstance must be called once before
 * the viewer reads that field. Bookmark queries open a BookmarkDB for each call and close it in
 * finally. Share and book-info requests start app activities, and view counting is handed to the
 * ViewStatistics singleton and to API.sendViewCount.
 */
package com.zenvator.tabletlib.implementation;

import android.app.Activity;
import android.content.Intent;

import com.zenvator.api.API;
import com.zenvator.bookmark.AddBookmarkView;
import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.config.Enumeration;
import com.zenvator.epub.Constants;
import com.zenvator.epub.EpubViewerCallback;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.Sharing;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.ViewStatistics;
import com.zenvator.utilities.actionlogger.ActionLogger;

public class EpubViewerCallbackImpl implements EpubViewerCallback{
	

	private static EpubViewerCallbackImpl _instance; 
	
	public static EpubViewerCallbackImpl getInstance(){
		if(_instance == null){
			_instance = new EpubViewerCallbackImpl();
		}
		return _instance;
	}

	private EpubViewerCallbackImpl (){
		Constants.callback = this;		
	}
	
	@Override
	public boolean isBookmarked(Activity activity, String bookID, int pageNum) {
		// Declared outside the try so that finally can close it; any exception from close is
		// swallowed by the empty catch.
		BookmarkDB db = null;
		try{
			db = new BookmarkDB(activity);
			BookMark b = db.getBookmark(activity, bookID, pageNum);
			// True only when getBookmark finds an entry for this exact book ID and page number.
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
		// Username and user ID must both be non-null and non-empty, otherwise the empty string is
		// returned. The values are appended as they are, e.g. user ann with ID 42 gives
		// 24reader_user_name=ann&24reader_user_id=42.
		if(User.getUsername()!=null && User.getUserID()!=null && 
			User.getUsername().length()>0 && User.getUserID().length()>0){
			return "24reader_user_name="+User.getUsername()+
			"&24reader_user_id="+User.getUserID();
		}else{return "";}


	}

	@Override
	public void startShare(String bookID, Activity activity) {
		// The book ID is not put on the intent; Sharing is started with no extras.
		Intent i = new Intent(activity, Sharing.class);
		activity.startActivity(i);
	}

	@Override
	public void showBookInfo(String bookID, Activity activity) {
		Intent i = new Intent(activity, BookDetailsV3.class);
		// The book ID is used only for the log entry written after the details screen is started.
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
		// Only a Success status maps to true, and the APIResult passed in is not read afterwards.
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
			// IS_EDIT_PAGE is added only when a bookmark already exists on this page, so
			// AddBookmarkView can tell an existing bookmark from a new one.
			if(b!=null){
				intent.putExtra("IS_EDIT_PAGE", true);
			}
			// The outcome returns to the calling activity's onActivityResult under
			// BookmarkManager.bookmarkResult. The database is closed right after launch because
			// the lookup was its only use.
			activity.startActivityForResult(intent,BookmarkManager.bookmarkResult);
		}
		finally{try{db.close();}
		catch(Exception e){}
		}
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
		return ViewStatistics.getInstance().countInterval;
	}



}
