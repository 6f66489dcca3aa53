/*
 * Keeps a bookmark store in SQLite: a tree of folders linked by parentFolderID and bookmark rows
 * that point at a folder, plus a Gson export and import of both tables. Most methods that take a
 * Context open a fresh connection through a new helper instance and close it before returning. The
 * overloads that take an SQLiteDatabase let a caller reuse an open connection, but addFolder
 * closes the one it is given. The root folder is any folder whose parent is -1, and initialize
 * creates it once. Timestamps are written as text through one shared formatter and parsed back
 * when rows are read; a parse failure is only logged and leaves the date unset.
 */
package com.zenvator.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.bookmark.unit.Folder;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The database name passed to the helper is a path built from Device.baseDir(), so the file sits
 * in a bookmark subdirectory of that base directory.
 */
public class BookmarkDB extends SQLiteOpenHelper {
	/**
	 * Prefixed to the messages of date-parse errors logged by the read methods.
	 */
	private static final String classTag = "BookMarkDatabase";
	private static final String DATABASE_NAME = "bookmark.sqlite";
	/**
	 * Raising this makes the helper call onUpgrade, which leaves the existing schema as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String BOOKMARK_FOLDER_TABLE_NAME = "bookmark_folder";
	private static final String BOOKMARK_RECORD_TABLE_NAME = "bookmark_record";
	/**
	 * Shared by every instance, both to write modifyDate strings and to parse them back.
	 * SimpleDateFormat holds mutable state, so format and parse calls on it must not overlap
	 * across threads.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public BookmarkDB(Context context) {		
		super(context, Device.baseDir() + "bookmark/" + DATABASE_NAME, null, DATABASE_VERSION);
		
		
	}

	/**
	 * Runs only when the database file is first created. Both primary keys are INTEGER PRIMARY
	 * KEY, so SQLite assigns the next rowid whenever an insert leaves the ID out. The DATE columns
	 * actually hold text produced by dateFormat.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: onCreate()");
		
		db.execSQL("CREATE TABLE " + BOOKMARK_FOLDER_TABLE_NAME + "( folderID INTEGER PRIMARY KEY, parentFolderID INTEGER, folderName TEXT, modifyDate DATE);");
		db.execSQL("CREATE TABLE " + BOOKMARK_RECORD_TABLE_NAME + "( bookmarkID INTEGER PRIMARY KEY, folderID INTEGER, bookID TEXT, name TEXT, pageNum INTEGER, comment TEXT, modifyDate DATE);");
  	}
	
	/**
	 * Does nothing, so a version change keeps the current tables and data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Bookmarks are read through the Context overload, which opens and closes its own connection.
	 * Folders are read on the connection opened here, which is closed before serializing. The
	 * result is one JSON object whose keys are the field names of BookmarkJSONClass.
	 */
	public String exportAsJSON(Context c) {
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();		
		Gson gson = new GsonBuilder().create();
		BookmarkJSONClass bjsonc = new BookmarkJSONClass();
		bjsonc.bookmarkList = getAllBookmarkList(c);
		bjsonc.folderList = getAllFolderList(db);
		db.close();
		String json = gson.toJson(bjsonc);

		return json;
	}
	
	/**
	 * A null or empty string returns without touching the database. Otherwise both tables are
	 * emptied first and the data is re-inserted. Folders keep their positive IDs, so
	 * parentFolderID and folderID links still match. Bookmarks get new IDs because addBookmark
	 * never writes bookmarkID. Every modifyDate is reset to the import time.
	 */
	public void importFromJSON(Context c, String JSON) {
		if(JSON != null && JSON.length() > 0) {
			Gson gson = new GsonBuilder().create();
			BookmarkJSONClass bjsonc = gson.fromJson(JSON, BookmarkJSONClass.class);
			clearAllTables(c);
			
			// Folders go in before bookmarks so that each bookmark's folder row exists when the
			// bookmark is inserted.
			for(Folder f : bjsonc.folderList) {
				addFolder(c, f);
			}
			
			for(BookMark b : bjsonc.bookmarkList) {
				addBookmark(c, b);
			}
		}		
	}
	
	/**
	 * Gson target for export and import. The two field names are the JSON keys.
	 */
	class BookmarkJSONClass {
		public List<Folder> folderList;
		public List<BookMark> bookmarkList;
	}
	
	/**
	 * Creates the root only when getRootFolder finds no folder with parent -1, so repeated calls
	 * add nothing. The new root gets the fixed ID 1 and a localized name.
	 */
	public void initialize(Context c) {
		Folder rootFolder = getRootFolder(c);
			
		if(rootFolder == null) {
			rootFolder = new Folder();
			rootFolder.setFolderID(1);
			rootFolder.setFolderName(c.getString(R.string.bookmark));
			rootFolder.setModifyDate(new Date());
			rootFolder.setParentFolderID(-1);
			addFolder(c, rootFolder);
		}
	}

	/**
	 * Removes every row but keeps both tables. The two deletes run as separate statements, not in
	 * one transaction.
	 */
	public void clearAllTables(Context c) {
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		db.execSQL("DELETE FROM " + BOOKMARK_FOLDER_TABLE_NAME);
		db.execSQL("DELETE FROM " + BOOKMARK_RECORD_TABLE_NAME);
		
		db.close();
	}
			
	/**
	 * Closes the given database when done, so the caller must not use that connection afterwards.
	 * modifyDate is always set to the current time, not taken from f.
	 */
	public void addFolder(SQLiteDatabase db, Folder f) {
		ContentValues cv = new ContentValues();
		
		cv.put("parentFolderID", f.getParentFolderID());
		cv.put("folderName", f.getFolderName());
		cv.put("modifyDate", dateFormat.format(new Date()));
		
		// An ID of zero or below lets SQLite pick one; a positive ID is kept. For example, an
		// imported folder with ID 5 stays 5, so its children's parentFolderID of 5 still points at
		// it. Inserting an ID that already exists makes insert return -1 instead of adding a row.
		if(f.getFolderID() > 0) {
			cv.put("folderID", f.getFolderID());
		}
		
		db.insert(BOOKMARK_FOLDER_TABLE_NAME, null, cv);
		db.close();
	}

	/**
	 * Opens a connection that the db overload then closes.
	 */
	public void addFolder(Context c, Folder f) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: addFolder() @ " + f.getFolderID());
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		addFolder(db, f);
	}

	/**
	 * Changes only this folder's parent and timestamp. Its subfolders and bookmarks move with it
	 * because they still reference its ID. Both IDs are concatenated into the SQL as integers.
	 */
	public void moveFolderToFolder(Context c, int folderID, int targetFolderID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: moveFolderToFolder(folderID, targetFolderID) @ " + folderID + ", " + targetFolderID);
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		db.execSQL("UPDATE " + BOOKMARK_FOLDER_TABLE_NAME + " SET parentFolderID = " + targetFolderID + " , modifyDate = '" + dateFormat.format(new Date()) + "' WHERE folderID = " + folderID);
		
		db.close();
	}

	/**
	 * The name is bound as a parameter, so quotes in it are stored as typed. The parent and ID are
	 * integers written into the SQL text. The folder's own stored date is replaced by the current
	 * time.
	 */
	public void updateFolder(Context c, Folder f) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: updateFolder(folderID, folderName) @ " + f.getFolderID() + ", " + f.getFolderName());
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		db.execSQL("UPDATE " + BOOKMARK_FOLDER_TABLE_NAME + " SET parentFolderID = " + f.getParentFolderID() + " , folderName = ? , modifyDate = '" + dateFormat.format(new Date()) + "' WHERE folderID = " + f.getFolderID(), new Object[] { f.getFolderName() });
		
		db.close();
	}
	
	/**
	 * Deletes depth first: the folder's own bookmarks, then each child folder by recursion, then
	 * the folder row. For folder 2 with child 3, that order is bookmarks of 2, bookmarks of 3, 3's
	 * children, row 3, then row 2. Each step uses its own connection and there is no transaction,
	 * so an exception partway leaves the rows deleted so far gone.
	 */
	public void removeFolder(Context c, int folderID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: removeFolder(folderID) @ " + folderID);
		removeBookmarkInFolder(c, folderID);
		
		// getFolderListInFolder takes a Folder, so a placeholder carrying only the ID is built
		// here.
		Folder f = new Folder();
		f.setFolderID(folderID);
		
		List<Folder> folderList = getFolderListInFolder(c, f);
		
		for(Folder folder : folderList) {
			removeFolder(c, folder.getFolderID());
		}
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();		
		db.execSQL("DELETE FROM " + BOOKMARK_FOLDER_TABLE_NAME + " WHERE folderID = " + folderID);
		db.close();
	}
	
	/**
	 * Returns null when no row has this ID. folderID is the primary key, so the loop sees at most
	 * one row. The returned folder's level is not set here.
	 */
	public Folder getFolder(Context c, int folderID) {
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		Folder f = null;
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_FOLDER_TABLE_NAME + " WHERE folderID = " + folderID;
		
		Cursor results = db.rawQuery(getFolderSQL, null);
		if(results != null && results.moveToFirst()) {
			do {
				f = new Folder();
				
				f.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				f.setParentFolderID(results.getInt(results.getColumnIndex("parentFolderID")));
				f.setFolderName(results.getString(results.getColumnIndex("folderName")));
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					f.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
			} while(results.moveToNext());
		}
		
		results.close();
		db.close();
		
		return f;
	}
	
	/**
	 * Does not close db; the caller owns the connection. Every folder gets level 0 because this
	 * flat list has no parent to count from. Rows come back in no specified order.
	 */
	public List<Folder> getAllFolderList(SQLiteDatabase db) {
		List<Folder> folderList = new ArrayList<Folder>();
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_FOLDER_TABLE_NAME;
		
		Cursor results = db.rawQuery(getFolderSQL, null);
		if(results != null && results.moveToFirst()) {
			do {
				Folder f = new Folder();
				
				f.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				f.setParentFolderID(results.getInt(results.getColumnIndex("parentFolderID")));
				f.setFolderName(results.getString(results.getColumnIndex("folderName")));
				f.setFolderLevel(0);
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					f.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
				
				folderList.add(f);
			} while(results.moveToNext());
		}
		
		results.close();
		
		return folderList;
	}
	
	/**
	 * Returns only the direct children, each with level one above the parent's. For example,
	 * children of a level-0 root get level 1, and their children get level 2 when this is called
	 * again with one of them. db is left open for the caller.
	 */
	public List<Folder> getFolderListInFolder(SQLiteDatabase db, Folder parentFolder) {
		List<Folder> folderList = new ArrayList<Folder>();
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_FOLDER_TABLE_NAME + " WHERE parentFolderID = " + parentFolder.getFolderID();
		
		Cursor results = db.rawQuery(getFolderSQL, null);
		if(results != null && results.moveToFirst()) {
			do {
				Folder f = new Folder();
				
				f.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				f.setParentFolderID(results.getInt(results.getColumnIndex("parentFolderID")));
				f.setFolderName(results.getString(results.getColumnIndex("folderName")));
				f.setFolderLevel(parentFolder.getFolderLevel() + 1);
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					f.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
				
				folderList.add(f);
			} while(results.moveToNext());
		}
		
		results.close();
		
		return folderList;
	}
	
	/**
	 * Wraps the db overload with its own connection. f needs only its ID and level set.
	 */
	public List<Folder> getFolderListInFolder(Context c, Folder f) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getFolderInFolder() : " + f.getFolderID());
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		List<Folder> folderList = getFolderListInFolder(db, f);
		db.close();
		
		return folderList;
	}
	
	/**
	 * Looks for children of the placeholder ID -1, which means folders whose parentFolderID is -1.
	 * If several exist, the first row returned wins. It returns null when none exists or when any
	 * exception occurs, so callers such as initialize cannot tell the two apart.
	 */
	public Folder getRootFolder(Context c) {
		Folder rootFolder = new Folder();
		SQLiteDatabase db = null;
		
		rootFolder.setFolderID(-1);
		
		try{
			db = new BookmarkDB(c).getWritableDatabase();
			List<Folder> SubFolderList = getFolderListInFolder(db, rootFolder);
			if(SubFolderList.size() > 0) {
				rootFolder = SubFolderList.get(0);
				return rootFolder;
			} else {
				return null;
			}
		} catch(Exception e) {
			return null;
		} finally {
			// If opening the database threw, db is still null here. The resulting exception is
			// swallowed by this inner catch.
			try { db.close(); } catch(Exception e){}
		}
	}
	
	/**
	 * b.getComment() must be non-null because replace is called on it. bookmarkID is never
	 * written, so SQLite always assigns a new one. modifyDate is the current time.
	 */
	public void addBookmark(Context c, BookMark b) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: addBookmark() @ " + b.getFolderID());		
		String commentStr = b.getComment().replace("'", "'");;
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("folderID", b.getFolderID());
		cv.put("bookID", b.getBookID());
		cv.put("name", b.getName());
		cv.put("pageNum", b.getPageNum());
		cv.put("comment", commentStr);
		cv.put("modifyDate", dateFormat.format(new Date()));

		db.insert(BOOKMARK_RECORD_TABLE_NAME, null, cv);
		db.close();
	}

	/**
	 * Updates folderID, bookID, name, comment and the timestamp of the row with this bookmarkID.
	 * pageNum is not part of the statement, so a changed page number on b is not stored.
	 */
	public void updateBookmark(Context c, BookMark b) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: updateBookmark(bookmark, folderID) @ " + b.getBookmarkID() + ", " + b.getFolderID());		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		String commentStr = b.getComment().replace("'", "'");;

		db.execSQL("UPDATE " + BOOKMARK_RECORD_TABLE_NAME + " SET folderID = " + b.getFolderID() + " , bookID = ? , name = ? , comment = ? , modifyDate = '" + dateFormat.format(new Date()) + "' WHERE bookmarkID = " + b.getBookmarkID(), new Object[] { b.getBookID(), b.getName(), commentStr });
		
		db.close();
	}
	
	/**
	 * Only the folder reference and timestamp change. The target folder ID is not checked against
	 * the folder table.
	 */
	public void moveBookmarkToFolder(Context c, int bookmarkID, int targetFolderID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: moveBookmarkToFolder(bookmarkID, folderID) @ " + bookmarkID + ", " + targetFolderID);		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();

		db.execSQL("UPDATE " + BOOKMARK_RECORD_TABLE_NAME + " SET folderID = " + targetFolderID + " , modifyDate =  '" + dateFormat.format(new Date()) + "' WHERE bookmarkID = " + bookmarkID);
		
		db.close();
	}
	
	/**
	 * Deletes every bookmark on that book and page, not just one. SQLite matches column names
	 * case-insensitively, so pagenum here refers to the pageNum column.
	 */
	public void removeBookmark(Context c, int bookID, int pagenum) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: removeBookmark(bookID, pagenum) @ " + bookID + ", " + pagenum);		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		db.execSQL("DELETE FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE bookID = " + bookID + " AND pagenum = " + pagenum);
		
		db.close();
	}
		
	/**
	 * Deletes at most one row, since bookmarkID is the primary key.
	 */
	public void removeBookmark(Context c,  int bookmarkID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: removeBookmark(bookmarkID) @ " + bookmarkID);		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();

		db.execSQL("DELETE FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE bookmarkID = " + bookmarkID);
		
		db.close();
	}
	
	/**
	 * Only bookmarks stored directly in this folder are deleted; subfolders and their bookmarks
	 * stay. removeFolder handles those by recursion.
	 */
	public void removeBookmarkInFolder(Context c,  int folderID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: removeBookmarkInFolder(folderID) @ " + folderID);		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();

		db.execSQL("DELETE FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE folderID = " + folderID);
		
		db.close();
	}

	/**
	 * bookID is bound as a parameter and pageNum is concatenated. If several rows match, only the
	 * first one read is returned. It returns null when there is no match.
	 */
	public BookMark getBookmark(Context c, String bookID, int pageNum) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getBookmark() : " + bookID + ", " + pageNum);
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		BookMark bookmark = null;
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE bookID = ? AND pageNum = " + pageNum;
		
		Cursor results = db.rawQuery(getFolderSQL, new String[] { String.valueOf(bookID) });
		if(results != null && results.moveToFirst()) {
			bookmark = new BookMark();
			
			bookmark.setBookmarkID(results.getInt(results.getColumnIndex("bookmarkID")));
			bookmark.setFolderID(results.getInt(results.getColumnIndex("folderID")));
			bookmark.setBookID(results.getString(results.getColumnIndex("bookID")));
			bookmark.setName(results.getString(results.getColumnIndex("name")));
			bookmark.setPageNum(results.getInt(results.getColumnIndex("pageNum")));
			bookmark.setComment(results.getString(results.getColumnIndex("comment")));
			
			String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
			try {
				bookmark.setModifyDate(dateFormat.parse(modifyDateStr));
			} catch (ParseException e) {
				Log.e(Constants.logTag, classTag + e.getMessage(), e);
			}
		}
		
		results.close();
		db.close();
		
		return bookmark;
	}
	
	/**
	 * Matches the keyword anywhere in the name or the comment. For example, "ch" becomes the
	 * pattern %ch% and matches a name "Chapter", because SQLite's LIKE ignores ASCII case by
	 * default. Any % or _ in searchWhat act as wildcards.
	 */
	public List<BookMark> getBookmarkListWithKeyword(Context c, String searchWhat) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getBookmarkListWithKeyword() : " + searchWhat);
		List<BookMark> bookmarkList = new ArrayList<BookMark>();
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE name LIKE ? OR comment LIKE ?";
		// String concatenation turns a null searchWhat into the pattern %null%.
		String pattern = "%" + searchWhat + "%";
		
		Cursor results = db.rawQuery(getFolderSQL, new String[] { pattern, pattern });
		if(results != null && results.moveToFirst()) {
			do {
				BookMark bookmark = new BookMark();
				
				bookmark.setBookmarkID(results.getInt(results.getColumnIndex("bookmarkID")));
				bookmark.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				bookmark.setBookID(results.getString(results.getColumnIndex("bookID")));
				bookmark.setName(results.getString(results.getColumnIndex("name")));
				bookmark.setPageNum(results.getInt(results.getColumnIndex("pageNum")));
				bookmark.setComment(results.getString(results.getColumnIndex("comment")));
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					bookmark.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
				
				bookmarkList.add(bookmark);
			} while(results.moveToNext());
		}
		
		results.close();
		db.close();
		
		return bookmarkList;
	}	
	
	/**
	 * Returns every bookmark row in no specified order, or an empty list when the table is empty.
	 * exportAsJSON depends on this.
	 */
	public List<BookMark> getAllBookmarkList(Context c) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getAllBookmarkList() : ");
		List<BookMark> bookmarkList = new ArrayList<BookMark>();
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		String getBookmarkSQL = "SELECT * FROM " + BOOKMARK_RECORD_TABLE_NAME;
		
		Cursor results = db.rawQuery(getBookmarkSQL, null);
		if(results != null && results.moveToFirst()) {
			do {
				BookMark bookmark = new BookMark();
				
				bookmark.setBookmarkID(results.getInt(results.getColumnIndex("bookmarkID")));
				bookmark.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				bookmark.setBookID(results.getString(results.getColumnIndex("bookID")));
				bookmark.setName(results.getString(results.getColumnIndex("name")));
				bookmark.setPageNum(results.getInt(results.getColumnIndex("pageNum")));
				bookmark.setComment(results.getString(results.getColumnIndex("comment")));
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					bookmark.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
				
				bookmarkList.add(bookmark);
			} while(results.moveToNext());
		}
		
		results.close();
		db.close();
		
		return bookmarkList;
	}	

	/**
	 * Returns only bookmarks whose folderID equals the argument, without descending into
	 * subfolders. The list is empty when the folder has none.
	 */
	public List<BookMark> getBookmarkListInFolder(Context c, int folderID) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getBookmarkInFolder() : " + folderID);
		List<BookMark> bookmarkList = new ArrayList<BookMark>();
		
		SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
		
		String getFolderSQL = "SELECT * FROM " + BOOKMARK_RECORD_TABLE_NAME + " WHERE folderID = " + folderID;
		
		Cursor results = db.rawQuery(getFolderSQL, null);
		if(results != null && results.moveToFirst()) {
			do {
				BookMark bookmark = new BookMark();
				
				bookmark.setBookmarkID(results.getInt(results.getColumnIndex("bookmarkID")));
				bookmark.setFolderID(results.getInt(results.getColumnIndex("folderID")));
				bookmark.setBookID(results.getString(results.getColumnIndex("bookID")));
				bookmark.setName(results.getString(results.getColumnIndex("name")));
				bookmark.setPageNum(results.getInt(results.getColumnIndex("pageNum")));
				bookmark.setComment(results.getString(results.getColumnIndex("comment")));
				
				String modifyDateStr = results.getString(results.getColumnIndex("modifyDate"));
				try {
					bookmark.setModifyDate(dateFormat.parse(modifyDateStr));
				} catch (ParseException e) {
					Log.e(Constants.logTag, classTag + e.getMessage(), e);
				}
				
				bookmarkList.add(bookmark);
			} while(results.moveToNext());
		}
		
		results.close();
		db.close();
		
		return bookmarkList;
	}
	
	/**
	 * Counts the rows with COUNT(1). Any exception is logged and 0 is returned, so an empty table
	 * and a failed query give the same result.
	 */
	public int getTotalNumOfBookmark(Context c) {
		if(Constants.keepLog) Log.v(Constants.logTag, "BookMarkDatabase: getTotalNumOfBookmark() ");
		int totalNumOfBookmark = 0;
		
		try {
			SQLiteDatabase db = new BookmarkDB(c).getWritableDatabase();
			
			Cursor results = db.rawQuery("SELECT COUNT(1) AS total_count FROM " + BOOKMARK_RECORD_TABLE_NAME, null);
	
			if(results != null && results.moveToFirst()) {
				totalNumOfBookmark = results.getInt(results.getColumnIndex("total_count"));
			}
			
			results.close();
			db.close();
		} catch(Exception e) {
			Log.e(Constants.logTag, e.getMessage(), e);
		}
		
		return totalNumOfBookmark;
	}
}
