/*
 * Keeps a local SQLite library of books, their content fragments and the folders that group them,
 * and maps rows to and from Book objects. Three tables are used: a book table keyed by a unique
 * bookID, a fragment table with many rows per bookID, and a folder table of folderName/bookID
 * pairs with no uniqueness. Most public static methods open their own helper from a Context, run
 * one operation and close the database. The overloads that take an SQLiteDatabase do the row work
 * and let the schema upgrade reuse it on the database it is handed. The static isNewVersion flag
 * picks which fragment-table layout is created, written and read, so every one of those paths must
 * agree on it.
 */
package com.zenvator.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.utilities.Env;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Schema version 13 makes the framework call onUpgrade for any existing file with a lower version,
 * or onCreate for a new file.
 */
public class DB extends SQLiteOpenHelper {
	
	static private final int DATABASE_VERSION = 13;
	
	static private final String DATABASE_NAME = "reader24.db";
	
	static private final String classTag = "Database";
	
	/**
	 * Shared switch for the richer fragment layout (viewerType, pageNumber, imageKey, epubKey);
	 * onCreate, onUpgrade, insertFragment and getFragment all branch on it, so changing it changes
	 * the schema and the row format together.
	 */
	static private boolean isNewVersion = true;

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		// bookID is UNIQUE, so SQLiteDatabase.insert of a second row with the same id fails,
		// returns -1 and leaves the first row in place.
		db.execSQL("CREATE TABLE " + Constants.BOOK_TABLE + "( " +
			"bookID TEXT UNIQUE, " +
			"title TEXT, " +
			"author TEXT, " +
			"publisher TEXT, " +
			"coverLink TEXT, " +
			"flipMode INTEGER, " +
			"lastDate DATE, " +
			"offlineCnt INTEGER, " + 
			"importDate DATE" + 
			");");
		// Fragment rows link to books only by bookID text; nothing in the schema removes them when
		// a book row goes, which is why removeBook deletes from each table.
		if (isNewVersion)
			db.execSQL("CREATE TABLE " + Constants.FRAGMENT_TABLE + "( " +
			"bookID TEXT, " +
			"name TEXT, " +
			"pKey TEXT, " +
			"md5 TEXT, " +
			"viewerType TEXT, " +
			"pageNumber INTEGER, " +
			"imageKey TEXT, " +
			"epubKey TEXT" +
			");");
		else
			db.execSQL("CREATE TABLE " + Constants.FRAGMENT_TABLE + "( " +
			"bookID TEXT, " +
			"name TEXT, " +
			"pKey TEXT, " +
			"md5 TEXT" +
			");");
		// Folder membership is a plain pair table, so one book can sit in several folders and the
		// same pair can be stored twice.
		db.execSQL("CREATE TABLE " + Constants.FOLDER_TABLE + "( " +
			"folderName TEXT, " +
			"bookID TEXT" +
			");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onUpgrade() @ " +
			oldVersion + " -> " + newVersion);
		
		// Versions up to 9 had extra book columns (onDevice, pKey), so the table is renamed aside,
		// rebuilt in the current layout and only rows with onDevice = 1 are copied back, newest
		// import first.
		if (oldVersion <= 9) {
			
			db.execSQL("ALTER TABLE " + Constants.BOOK_TABLE + " RENAME TO " + Constants.TEMP_TABLE);
			
			// A failure anywhere in the copy is logged and swallowed, and the temp table below is
			// still dropped, so rows not yet copied are lost instead of blocking the upgrade.
			try {
				db.execSQL("CREATE TABLE " + Constants.BOOK_TABLE + "( " +
					"bookID TEXT UNIQUE, " +
					"title TEXT, " +
					"author TEXT, " +
					"publisher TEXT, " +
					"coverLink TEXT, " +
					"flipMode INTEGER, " +
					"lastDate DATE, " +
					"offlineCnt INTEGER, " + 
					"importDate DATE" + 
					");");
				
				Cursor cursor = db.rawQuery("SELECT * FROM " + Constants.TEMP_TABLE +
					" WHERE onDevice = 1 ORDER BY importDate DESC", null);
				
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Book book = new Book();
						
						book.bookID = cursor.getString(cursor.getColumnIndex("bookID"));
						book.title = cursor.getString(cursor.getColumnIndex("title"));
						book.author = cursor.getString(cursor.getColumnIndex("author"));
						book.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
						
						Book.Cover c = book.new Cover();
						c.cover_s = cursor.getString(cursor.getColumnIndex("coverLink"));
						book.cover.add(c);
						
						book.flipMode = cursor.getInt(cursor.getColumnIndex("flipMode"));
						
						// In the old layout the per-book key lived on the book row; when present
						// it becomes one Fragment with only pKey set, and the loop below writes it
						// to the fragment table.
						if (cursor.getString(cursor.getColumnIndex("pKey")) != null) {
							Book.Fragment f = book.new Fragment();
							f.pKey = cursor.getString(cursor.getColumnIndex("pKey"));
							book.fragment.add(f);
						}
						
						book.offlineCnt = cursor.getInt(cursor.getColumnIndex("offlineCnt"));
						
						try {
							book.lastDate = dateFormat.parse(
								cursor.getString(cursor.getColumnIndex("lastDate")));
						} catch (Exception e) {
							Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
						}
						
						try {
							book.importDate = dateFormat.parse(
								cursor.getString(cursor.getColumnIndex("importDate")));
						} catch (Exception e) {
							Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
						}
						
						// insertBook writes the current time to both lastDate and importDate and
						// zero to offlineCnt, so the dates and count parsed above stay only on
						// this in-memory Book.
						insertBook(db, book);
						// The fragment table still has the old layout here, so only its columns
						// are written. The next step copies these rows into the new layout.
						for (Book.Fragment fr : book.fragment) {
							ContentValues fValues = new ContentValues();
							fValues.put("bookID", book.bookID);
							fValues.put("name", fr.link);
							fValues.put("pKey", fr.pKey);
							fValues.put("md5", fr.md5);
							db.insert(Constants.FRAGMENT_TABLE, null, fValues);
						}
						
					} while(cursor.moveToNext());
				}
				cursor.close();
				
			} catch (Exception e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}
			
			db.execSQL("DROP TABLE IF EXISTS " + Constants.TEMP_TABLE);
		}
		
		// Runs after the block above when upgrading from 9 or lower, so fragments just written in
		// the old layout are migrated here along with older ones.
		if (oldVersion <= 10 && isNewVersion) {
			db.execSQL("ALTER TABLE " + Constants.FRAGMENT_TABLE + " RENAME TO " + Constants.FRAGMENT_TEMP_TABLE);
			
			try {
				if (isNewVersion) {
					db.execSQL("CREATE TABLE " + Constants.FRAGMENT_TABLE + "( " +
					"bookID TEXT, " +
					"name TEXT, " +
					"pKey TEXT, " +
					"md5 TEXT, " +
					"viewerType TEXT, " +
					"imageKey TEXT, " +
					"pageNumber INTEGER, " +
					"epubKey TEXT" +
					");");
					Log.d(Constants.logTag, "created fragment table");
				} else
					db.execSQL("CREATE TABLE " + Constants.FRAGMENT_TABLE + "( " +
					"bookID TEXT, " +
					"name TEXT, " +
					"pKey TEXT, " +
					"md5 TEXT" +
					");");
				
				// Each old row becomes a one-fragment Book so insertFragment can be reused; it
				// writes the new columns only because isNewVersion is true in this branch.
				Cursor cursor = db.rawQuery("SELECT * FROM " + Constants.FRAGMENT_TEMP_TABLE, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Book book = new Book();
						book.bookID = cursor.getString(cursor.getColumnIndex("bookID"));
						
						Book.Fragment f = book.new Fragment();
						f.link = cursor.getString(cursor.getColumnIndex("name"));
						f.pKey = cursor.getString(cursor.getColumnIndex("pKey"));
						f.md5 = cursor.getString(cursor.getColumnIndex("md5"));
						// getOptionalString and the pageIndex check tolerate a source table
						// without the newer columns, reading null or leaving pageNumber at its
						// default instead of failing on index -1.
						f.epubKey = getOptionalString(cursor, "epubKey");
						f.imageKey = getOptionalString(cursor, "imageKey");
						int pageIndex = cursor.getColumnIndex("pageNumber");
						if (pageIndex >= 0)
							f.pageNumber = cursor.getInt(pageIndex);
						f.viewerType = getOptionalString(cursor, "viewerType");
						
						book.fragment.add(f);
						
						insertFragment(db, book);
					} while(cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(Constants.logTag, e.getMessage(), e);
			}
			db.execSQL("DROP TABLE IF EXISTS " + Constants.FRAGMENT_TEMP_TABLE);
		}
		
	}
	
	/**
	 * One shared formatter both writes and parses the date columns; its fixed-width,
	 * most-significant-first pattern makes text order equal time order, which the ORDER BY
	 * lastDate clauses rely on.
	 */
	static private SimpleDateFormat
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	// quotes a value as an SQL string literal
	static private String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	// reads a text column, or null when the cursor has no such column
	static private String getOptionalString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
	
	/**
	 * Writes the book row and then its fragments on one connection; a duplicate bookID makes the
	 * book insert fail quietly while the fragment rows are still added.
	 */
	static public void insertBook(Context c, final Book book) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		DB.insertBook(dba, book);
		DB.insertFragment(dba, book);
		
		dba.close();
	}
	
	static public void insertBook(final SQLiteDatabase dba, final Book book) {
		// insert book in DB
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": insertBook() @ " +
			book.bookID);
		ContentValues values= new ContentValues();
		values.put("bookID", book.bookID);
		values.put("title", book.title);
		values.put("author", book.author);
		values.put("publisher", book.publisher);
		// Only the first cover is stored; a book with no covers leaves coverLink null.
		if (book.cover.size() > 0)
			values.put("coverLink", book.cover.get(0).cover_s);
		values.put("flipMode", book.flipMode);
		// Both dates get the same stamp, which is how getLatestBook and the VIEWING sort recognise
		// a book that has not been opened since import.
		String stamp = dateFormat.format(new Date());
		values.put("lastDate", stamp);
		values.put("offlineCnt", 0);
		values.put("importDate", stamp);
		dba.insert(Constants.BOOK_TABLE, null, values);
	}
	
	static public void insertFragment(final SQLiteDatabase dba, final Book book) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": insertFragment() @ " +
			book.bookID);
		
		//insert fragment
		ContentValues fValues = new ContentValues();
		// The same ContentValues is reused for every fragment; each pass overwrites the same keys
		// before the insert, so each row carries this fragment's values.
		for (Book.Fragment f : book.fragment) {
			fValues.put("bookID", book.bookID);
			fValues.put("name", f.link);
			fValues.put("pKey", f.pKey);
			fValues.put("md5", f.md5);
			if (isNewVersion) {
				fValues.put("epubKey", f.epubKey);
				fValues.put("imageKey", f.imageKey);
				// Put after imageKey under the same key, so the imageKey column holds mcKey;
				// getFragment reads that column back into both fields.
				fValues.put("imageKey", f.mcKey);
				fValues.put("pageNumber", f.pageNumber);
				fValues.put("viewerType", f.viewerType);
			}
			dba.insert(Constants.FRAGMENT_TABLE, null, fValues);
		}
	}
	/**
	 * Sets the viewer type on every fragment row of the book, not on a single fragment.
	 */
	static public void updateViewerType(Context c, String bookID, String viewerType) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("viewerType", viewerType);
		dba.update(Constants.FRAGMENT_TABLE, values, "bookID=" + quote(bookID), null);
		dba.close();
	}
	

	static public void insertFolder(Context c,
		final String folderName, final String bookID) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		DB.insertFolder(dba, folderName, bookID);
		
		dba.close();
	}
	
	/**
	 * Adds bookID[i] to the folder for each checked index i; bookID must be at least as long as
	 * checkset, and unchecked entries are skipped.
	 */
	static public void insertFolder(Context c,
		final String folderName, final String[] bookID, final boolean[] checkset) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		for (int i = 0; i < checkset.length; i++)
			if (checkset[i])
				DB.insertFolder(dba, folderName, bookID[i]);
		
		dba.close();
	}
	
	/**
	 * Same pattern with the roles swapped: one book is added to each checked folder folderName[i].
	 */
	static public void insertFolder(Context c,
		final String[] folderName, final String bookID, final boolean[] checkset) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		for (int i = 0; i < checkset.length; i++)
			if (checkset[i])
				DB.insertFolder(dba, folderName[i], bookID);
		
		dba.close();
	}

	static public String getParentFolder(Context c, String bookID) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		try {
			return getParentFolder(dba, bookID);
		} finally {
			dba.close();	
		}
	}
	
	/**
	 * Returns the folder name from the last row the cursor yields, or an empty string when the
	 * book is in no folder.
	 */
	static public String getParentFolder(final SQLiteDatabase dba, final String bookID) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getParentFolder() @ " + bookID);
		String ret = "";
		Cursor cursor = dba.rawQuery("SELECT folderName FROM " + Constants.FOLDER_TABLE +
			" WHERE bookID = " + quote(bookID), null);
		if (cursor != null && cursor.moveToFirst()) {
			do{
				ret = cursor.getString(cursor.getColumnIndex("folderName"));
			} while (cursor.moveToNext()) ;
		}
		cursor.close();
		dba.close();
		return ret;
	}
	
	static public void insertFolder(final SQLiteDatabase dba,
		final String folderName, final String bookID) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": insertFolder() @ " +
			folderName + " -> " + bookID);
		
		ContentValues values = new ContentValues();
		values.put("folderName", folderName);
		values.put("bookID", bookID);
		dba.insert(Constants.FOLDER_TABLE, null, values);
	}
	
	/**
	 * The text _NONE means list every folder; any other value is left out of the list, so a move
	 * dialog can hide the current folder.
	 */
	static public List<Book> getFolders(Context c, String excludeFolderName) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		String filter = excludeFolderName.equals("_NONE") ? "" :
			" WHERE folderName <> " + quote(excludeFolderName);
		List<Book> folderList = getFolders(dba, filter);
		
		dba.close();
		
		return folderList;
	}
	
	static public List<Book> getFolders(final SQLiteDatabase dba, String filter) {
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getFolders()");
		
		List<Book> folderList = new ArrayList<Book>();
		
		// DISTINCT collapses repeated folder rows, so a folder holding many books, or a pair
		// stored twice, is listed once.
		Cursor cursor = dba.rawQuery("SELECT DISTINCT folderName FROM " + Constants.FOLDER_TABLE +
			filter + " ORDER BY folderName ASC", null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Book book = new Book();
				// Folders come back as Book objects marked Folder, with the folder name in both
				// bookID and title, so a list can mix them with books.
				book.state = Enumeration.BookState.Folder;
				book.bookID = cursor.getString(cursor.getColumnIndex("folderName"));
				book.title = cursor.getString(cursor.getColumnIndex("folderName"));
				folderList.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		dba.close();
		
		return folderList;
	}
	
	static public int getNumOfBooks(Context c) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
		": getNumOfBooks() " + " ");
		
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		int bookNum = 0;
		// COUNT over the book table gives 0 for an empty table, and bookNum stays 0 if the cursor
		// has no row.
		Cursor bookNumCursor = dba.rawQuery("SELECT COUNT(1) AS BOOKNUM FROM " +
			Constants.BOOK_TABLE, null);
		if (bookNumCursor != null && bookNumCursor.moveToFirst()) {
			bookNum = bookNumCursor.getInt(bookNumCursor.getColumnIndex("BOOKNUM"));
		}
		bookNumCursor.close();
		dba.close();
		return bookNum;
	}
	
	static public List<Book> getBooks(Context c, String excludeFolderName) {
		return getBooks(c, excludeFolderName, "");
	}
	static public List<Book> getBooks(Context c, String excludeFolderName, String sortBy) {
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		// _ALL means no filter; the ROOT_FOLDER value, checked before the underscore rule, picks
		// books in no folder; an underscore prefix excludes a folder, so _Comics keeps books not
		// in Comics; any other name keeps only books in that folder.
		String filter = excludeFolderName.equals("_ALL") ? "" :
			(excludeFolderName.equals(Constants.ROOT_FOLDER) ? " WHERE bookID NOT IN (SELECT bookID FROM " +
				Constants.FOLDER_TABLE + ")" :
			(excludeFolderName.startsWith("_") ? " WHERE bookID NOT IN (SELECT bookID FROM " +
				Constants.FOLDER_TABLE + " WHERE folderName = " +
				quote(excludeFolderName.substring(1)) + ")" :
			" WHERE bookID IN (SELECT bookID FROM " +
				Constants.FOLDER_TABLE + " WHERE folderName = " +
				quote(excludeFolderName) + ")"));
		
		List<Book> bookList = getBooks(dba, filter, sortBy);
		
		dba.close();
		
		//move books not opened since import to the bottom
		if (Env.myBookSorting == Enumeration.BookListSorting.VIEWING) {
			// Stable split: books whose importDate equals lastDate keep their relative order but
			// go after all opened books.
			List<Book> viewingList = new ArrayList<Book>(bookList);
			bookList.clear();
			List<Book> viewingBottomList = new ArrayList<Book>();
			
			for (Book b : viewingList) {
				// importDate may be null when parsing failed in getInfo, and such books stay in
				// the upper part.
				if (b.importDate != null &&
					b.importDate.getTime() == b.lastDate.getTime()) { 
					viewingBottomList.add(b);
				} else {
					bookList.add(b);
				}
			}
			bookList.addAll(viewingBottomList);
		}
		
		return bookList;
	}
	
	static public List<Book> getBooks(final SQLiteDatabase dba, final String filter) {
		return getBooks(dba, filter, "");
	}
	
	/**
	 * sortBy is placed into the SQL as given, so it must be a valid ORDER BY term; empty or null
	 * falls back to most recently opened first. The caller owns and closes the database.
	 */
	static public List<Book> getBooks(final SQLiteDatabase dba, final String filter, final String sortBy) {
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": getBooks()");
		
		List<Book> bookList = new ArrayList<Book>();
		
		Cursor bookCursor = dba.rawQuery("SELECT * FROM " + Constants.BOOK_TABLE +
			filter + " ORDER BY " + (sortBy != null && sortBy.length() != 0 ? sortBy : "lastDate DESC"), null);
		if (bookCursor != null && bookCursor.moveToFirst()) {
			do {
				Book book = new Book();
				getInfo(book, bookCursor);
				
				// One fragment query per book, each with its own cursor closed before the next
				// book is read.
				Cursor fragmentCursor = dba.rawQuery("SELECT * FROM " + Constants.FRAGMENT_TABLE +
					" WHERE bookID = " + quote(book.bookID), null);
				if (fragmentCursor != null && fragmentCursor.moveToFirst())
					do {
						getFragment(book, fragmentCursor);
					} while (fragmentCursor.moveToNext());
				fragmentCursor.close();
				bookList.add(book);
				
			} while (bookCursor.moveToNext());
		}
		bookCursor.close();
		
		return bookList;
	}
	
	/**
	 * Returns null when no row has this bookID; otherwise the book with all its fragment rows.
	 */
	static public Book getBook(Context c, String bookID) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": getBook() @ " + bookID);
		
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		Book book = null;
		Cursor bookCursor = dba.rawQuery("SELECT * FROM " + Constants.BOOK_TABLE +
			" WHERE bookID = " + quote(bookID), null);
		if (bookCursor != null && bookCursor.moveToFirst()) {
			book = new Book();
			getInfo(book, bookCursor);
			Cursor fragmentCursor = dba.rawQuery("SELECT * FROM " + Constants.FRAGMENT_TABLE +
				" WHERE bookID = " + quote(bookID), null);
			if (fragmentCursor != null && fragmentCursor.moveToFirst())
				do {
					getFragment(book, fragmentCursor);
				} while (fragmentCursor.moveToNext());
			fragmentCursor.close();
		}
		bookCursor.close();
		dba.close();
		return book;
	}
	
	static public Book getLatestBook(Context c) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": getLatestBook() ");
		
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		Book book = null;
		// Picks the most recently opened book, skipping any never opened since import because
		// insertBook stamps both dates alike; returns null if none qualifies.
		Cursor bookCursor = dba.rawQuery("SELECT * FROM " + Constants.BOOK_TABLE +
			" WHERE lastDate <> importDate ORDER BY lastDate DESC LIMIT 1", null);
		if (bookCursor != null && bookCursor.moveToFirst()) {
			book = new Book();
			getInfo(book, bookCursor);
			Cursor fragmentCursor = dba.rawQuery("SELECT * FROM " + Constants.FRAGMENT_TABLE +
				" WHERE bookID = " + quote(book.bookID), null);
			if (fragmentCursor != null && fragmentCursor.moveToFirst())
				do {
					getFragment(book, fragmentCursor);
				} while (fragmentCursor.moveToNext());
			fragmentCursor.close();
		}
		bookCursor.close();
		dba.close();
		return book;
	}

	/**
	 * Reads the current cursor row without moving it, so callers drive the iteration.
	 */
	static public void getInfo(Book book, Cursor bookCursor) {
		book.bookID
			= bookCursor.getString(bookCursor.getColumnIndex("bookID"));
		book.title
			= bookCursor.getString(bookCursor.getColumnIndex("title"));
		book.author
			= bookCursor.getString(bookCursor.getColumnIndex("author"));
		book.publisher
			= bookCursor.getString(bookCursor.getColumnIndex("publisher"));
		
		// A Cover is always added, even when coverLink is null, so callers can read cover.get(0)
		// for any book loaded here.
		Book.Cover c = book.new Cover();
		c.cover_s = bookCursor.getString(bookCursor.getColumnIndex("coverLink"));
		book.cover.add(c);
		
		book.flipMode
			= bookCursor.getInt(bookCursor.getColumnIndex("flipMode"));
		
		book.offlineCnt
			= bookCursor.getInt(bookCursor.getColumnIndex("offlineCnt"));

		// A null or malformed stored date throws inside parse; it is logged and the field keeps
		// its previous value.
		try {
			book.lastDate = dateFormat.parse(
				bookCursor.getString(bookCursor.getColumnIndex("lastDate")));
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
		}
		
		try {
			book.importDate = dateFormat.parse(
				bookCursor.getString(bookCursor.getColumnIndex("importDate")));
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + " " + e.getMessage(), e);
		}
		
		book.state = Enumeration.BookState.OnDevice;
	}
	
	/**
	 * Appends one Fragment per call, built from the current fragment-cursor row.
	 */
	static public void getFragment(Book book, Cursor fragmentCursor) {
		Book.Fragment f = book.new Fragment();
		f.link = fragmentCursor.getString(fragmentCursor.getColumnIndex("name"));
		f.pKey = fragmentCursor.getString(fragmentCursor.getColumnIndex("pKey"));
		f.md5 = fragmentCursor.getString(fragmentCursor.getColumnIndex("md5"));
		if (isNewVersion) {
			f.epubKey = fragmentCursor.getString(fragmentCursor.getColumnIndex("epubKey"));
			f.imageKey = fragmentCursor.getString(fragmentCursor.getColumnIndex("imageKey"));
			// mcKey comes from the imageKey column, matching how insertFragment stores it.
			f.mcKey = fragmentCursor.getString(fragmentCursor.getColumnIndex("imageKey"));
			f.pageNumber = fragmentCursor.getInt(fragmentCursor.getColumnIndex("pageNumber"));
			f.viewerType = fragmentCursor.getString(fragmentCursor.getColumnIndex("viewerType"));
		}
		book.fragment.add(f);
	}
	
	/**
	 * Also refreshes lastDate, so saving the offline count counts as opening the book for ordering
	 * and getLatestBook.
	 */
	static public void setOfflineCnt(Context c, Book book) {
		Log.v(Constants.logTag, classTag + ": setOfflineCnt()");
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("UPDATE " + Constants.BOOK_TABLE + " SET " +
			"offlineCnt = " + book.offlineCnt + ", " + 
			"lastDate = " + "'" + dateFormat.format(new Date()) + "' " +
			"WHERE bookID = " + quote(book.bookID));
		dba.close();
	}
	
	/**
	 * Moving lastDate past importDate takes the book out of the never-opened group and to the top
	 * of the default order.
	 */
	static public void updateOpenBookDate(Context c, String bookID) {
		Log.v(Constants.logTag, classTag + ": updateOpenBookDate()");
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		dba.execSQL("UPDATE " + Constants.BOOK_TABLE + " SET " +
			"lastDate = " + "'" + dateFormat.format(new Date()) + "' " +
			"WHERE bookID = " + quote(bookID));
		dba.close();
	}
	
	/**
	 * Removes the book from all three tables, since no schema link cascades between them.
	 */
	static public void removeBook(Context c, String bookID) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": deleteBook() @ " + bookID);
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("DELETE FROM " + Constants.BOOK_TABLE + " WHERE bookID = " + quote(bookID));
		dba.execSQL("DELETE FROM " + Constants.FRAGMENT_TABLE + " WHERE bookID = " + quote(bookID));
		dba.execSQL("DELETE FROM " + Constants.FOLDER_TABLE + " WHERE bookID = " + quote(bookID));
		
		dba.close();
	}
	
	/**
	 * Drops only the book and fragment tables, then reopens the database and runs onCreate to
	 * rebuild the schema; any exception from that rebuild is logged.
	 */
	static public void removeALLBookAndKeepFolder(Context c) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": deleteBook and keep folder()");
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		/* Drop Book and Fragment Table*/
		dba.execSQL("DROP TABLE " + Constants.BOOK_TABLE);
		dba.execSQL("DROP TABLE " + Constants.FRAGMENT_TABLE);
		dba.close();
		
		try {
			db = new DB(c);
			dba = db.getWritableDatabase();
			/*Re- Create book and fragment table*/
			db.onCreate(dba);
			
		} catch (Exception error) {
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": removeALLBookAndKeepFolder() error " , error);
				
		} finally {
			dba.close();
		}
	}
	
	/**
	 * Drops all three tables, then onCreate rebuilds them empty.
	 */
	static public void removeALLBookAndFolder(Context c) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": delete Books and folders()");
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		/* Drop Book, Fragment and Folder Table*/
		dba.execSQL("DROP TABLE " + Constants.BOOK_TABLE);
		dba.execSQL("DROP TABLE " + Constants.FRAGMENT_TABLE);
		dba.execSQL("DROP TABLE " + Constants.FOLDER_TABLE);
		dba.close();
		
		try {
			db = new DB(c);
			dba = db.getWritableDatabase();
			/*Re- Create all tables*/
			db.onCreate(dba);
			
		} catch (Exception error) {
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": removeALLBookAndKeepFolder() error " , error);
				
		} finally {
			dba.close();
		}
	}
	
	static public void removeFolder(Context c, String folderName) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": removeFolder() @ " + folderName);
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("DELETE FROM " + Constants.FOLDER_TABLE +
			" WHERE folderName = " + quote(folderName));
		dba.close();
	}
	
	/**
	 * No uniqueness on folder names, so renaming onto an existing folder merges the two
	 * memberships under the new name.
	 */
	static public void renameFolder(Context c, String oldFolder, String newFolder) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": renameFolder() @ " + oldFolder + "->" + newFolder);
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("UPDATE " + Constants.FOLDER_TABLE +
			" SET folderName = " + quote(newFolder) +
			" WHERE folderName = " + quote(oldFolder));
		dba.close();
	}
	
	static public void removeFromFolder(Context c, String folderName, String bookID) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": removeFromFolder() @ " + folderName + "->" + bookID);
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("DELETE FROM " + Constants.FOLDER_TABLE +
			" WHERE folderName = " + quote(folderName) + " AND bookID = " + quote(bookID));
		dba.close();
	}
	
	/**
	 * Only moves a book already listed in oldFolder; if it is not there, no row matches and
	 * nothing changes.
	 */
	static public void moveToFolder(Context c, String bookID, String oldFolder, String newFolder) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag +
			": moveToFolder() @ " + bookID + ": " + oldFolder + "->" + newFolder);
		DB db = new DB(c);
		SQLiteDatabase dba = db.getWritableDatabase();
		
		dba.execSQL("UPDATE " + Constants.FOLDER_TABLE +
			" SET folderName = " + quote(newFolder) +
			" WHERE folderName = " + quote(oldFolder) +
			" AND bookID = " + quote(bookID));
		dba.close();
	}
}
