/*
 * Holds reader-wide static state shared by the activities: the loaded book, the host callbacks,
 * the current book ID, and cached brightness and bookmark values. Brightness is read once from
 * private preferences and written straight back on change. The bookmark list is loaded from DB for
 * the current book ID and dropped whenever the ID changes or a bookmark is added or removed, so
 * the next read reloads it.
 */
package com.zenvator.epub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenvator.MCViewer.MCViewerCallback;
import com.zenvator.epub.util.DB;

import java.util.List;

import nl.siegmann.epublib.domain.Book;

public class Constants {
	
	public static EpubViewerCallback callback;

	public static boolean keepLog = true;

	public static String logTag = "EpubReader";

	private static int brightness = -1;

	private static String appName = "EpubReader";

	private static List<Integer> bookmarkList;

	public static int bookID = 1;

	public static MCViewerCallback mcCallback;

	public static Book book;

	public static int getBrightness(Activity activity) {

		// A negative value means brightness has not been loaded yet; with no saved preference it
		// becomes 0.
		if (brightness < 0) {
			brightness = activity.getSharedPreferences(appName, Activity.MODE_PRIVATE).getInt(
					"BRIGHTNESS", 0);
		}
		return brightness;
	}

	public static void setBrightness(Activity activity, int b) {
		brightness = b;
		SharedPreferences.Editor editor = activity.getSharedPreferences(appName, Activity.MODE_PRIVATE).edit();
		editor.putInt("BRIGHTNESS", brightness);
		editor.commit();
	}

	public static int getBookID() {
		return bookID;
	}

	public static void setBookID(int bookID) {
		Constants.bookID = bookID;
		// Dropping the cached list makes the next getBookmarkList call load the new book's
		// bookmarks.
		bookmarkList = null;
	}

	public static List<Integer> getBookmarkList(Context context) {
		if (bookmarkList == null) {
			bookmarkList = DB.getBookmark(context, bookID);
		}
		return bookmarkList;
	}

	public static void removeBookmark(Context context, int currentPageNum) {
		DB.removeBookmark(context, bookID, currentPageNum);
		bookmarkList = null;
		// Reloading right after the DB write means callers such as PageView.bookmark see the
		// updated list at once.
		bookmarkList = getBookmarkList(context);
	}

	public static void addBookmark(Context context, int currentPageNum) {
		DB.addBookmark(context, bookID, currentPageNum);
		bookmarkList = null;
		bookmarkList = getBookmarkList(context);
	}
}
