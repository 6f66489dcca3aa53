/*
 * Stores per-book reading progress and bookmarks in a local SQLite database. Table last_read holds
 * at most one row per bookID (UNIQUE), with its page and a timestamp. Table bookmark_read can hold
 * many rows per book, one per bookmarked page, duplicates included. Each static helper builds a
 * new DB helper, opens the writable database, runs one read or write and closes it, so callers
 * need no setup and share no connection. Dates are stored as "yyyy-MM-dd HH:mm:ss" text from one
 * shared formatter.
 */
package com.zenvator.epub.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvator.epub.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "epubreader.db";
    private static final int DATABASE_VERSION = 1;
    private static final String classTag = "Database";


    private static final String LAST_READ_TABLE_NAME = "last_read";
    private static final String BOOKMARK_TABLE_NAME = "bookmark_read";


    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Opens or creates epubreader.db at schema version 1; onCreate runs on the first
     * getWritableDatabase call when the file does not exist yet.
     */
    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onCreate()");

        // bookID is UNIQUE here, which is why updateLastReadPage looks for a row before inserting;
        // an insert for a book that already has a row breaks the constraint, and insert returns
        // -1.
        String CREATE_LAST_READ_TABLE = "CREATE TABLE " + LAST_READ_TABLE_NAME + "( "
                + "bookID TEXT UNIQUE, " // Unique
                + "pagenum INTEGER, "
                + "modifyDate DATE);";
        db.execSQL(CREATE_LAST_READ_TABLE);

        // No unique key, so the same book and page can be stored more than once.
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + BOOKMARK_TABLE_NAME + "( "
                + "bookID TEXT, "
                + "pagenum INTEGER, "
                + "modifyDate DATE);";
        db.execSQL(CREATE_BOOKMARK_TABLE);

    }

    /**
     * Left empty: raising DATABASE_VERSION calls this and does nothing, so existing tables keep
     * the version-1 schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Upserts by hand: it looks up the book's row, and if one is found it updates pagenum and then
     * modifyDate in two separate statements; otherwise it inserts a new row with both.
     */
    public static void updateLastReadPage(Context context, int id, int p) {

        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": updateLastRead() @ " + id);
        SQLiteDatabase db = new DB(context).getWritableDatabase();

        String query = "SELECT pagenum FROM " + LAST_READ_TABLE_NAME + " WHERE bookID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

        if (cursor != null && cursor.moveToFirst()) {
            // Have read data before
            db.execSQL("UPDATE last_read SET pagenum = " + p + " WHERE bookID = " + id);
            ContentValues values = new ContentValues();
            values.put("modifyDate", dateFormat.format(new Date()));
            db.update(LAST_READ_TABLE_NAME, values, "bookID = " + id, null);
        } else {
            ContentValues values = new ContentValues();
            values.put("bookID", id);
            values.put("pagenum", p);
            values.put("modifyDate", dateFormat.format(new Date()));
            db.insert(LAST_READ_TABLE_NAME, null, values);
        }

        cursor.close();
        db.close(); // Closing database connection
    }


    /**
     * Returns the stored page for the book, or 0 when there is no row; the loop keeps the last row
     * read, which is the only one because bookID is UNIQUE.
     */
    public static int getLastReadPage(Context context, int id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getLastReadPage()");
        SQLiteDatabase db = new DB(context).getWritableDatabase();

        String query = "SELECT pagenum FROM " + LAST_READ_TABLE_NAME + " WHERE bookID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});


        int q = 0;
        if (cursor != null && cursor.moveToFirst()) {
            // Have read data before
            do {
                q = (cursor.getInt(cursor.getColumnIndex("pagenum")));
            } while (cursor.moveToNext());

        }
        cursor.close(); // Dont forget to close your cursor
        db.close(); // AND your Database!
        return q;
    }

    /**
     * Deletes the book's last_read row, so a later getLastReadPage returns 0.
     */
    public static void removeLastReadPage(Context context, int id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": removeLastReadPage() @ " + id);
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        // Deletes the history of last Page Read
        db.execSQL("DELETE FROM " + LAST_READ_TABLE_NAME + " WHERE bookID = " + id);
        db.close();

    }

    /**
     * Returns the book's bookmarked pages in the order the query yields them. The list is empty
     * when there are none, and a page appears twice if it was added twice.
     */
    public static List<Integer> getBookmark(Context context, int id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": getLastReadPage()");
        SQLiteDatabase db = new DB(context).getWritableDatabase();

        List<Integer> bookmarks = new ArrayList<Integer>();

        String query = "SELECT pagenum FROM " + BOOKMARK_TABLE_NAME + " WHERE bookID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

        if (cursor != null && cursor.moveToFirst()) {
            // Have read data before
            do {
                bookmarks.add(cursor.getInt(cursor.getColumnIndex("pagenum")));
            } while (cursor.moveToNext());

        }
        cursor.close(); // Dont forget to close your cursor
        db.close(); // AND your Database!
        return bookmarks;
    }

    /**
     * Inserts without checking for an existing row, so adding the same page twice stores two rows.
     */
    public static void addBookmark(Context context, int id, int p) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": removeLastReadPage() @ " + id);
        SQLiteDatabase db = new DB(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bookID", id);
        values.put("pagenum", p);
        values.put("modifyDate", dateFormat.format(new Date()));

        db.insert(BOOKMARK_TABLE_NAME, null, values);
        db.close();

    }

    /**
     * Deletes every row that matches both the book and the page, duplicates included.
     */
    public static void removeBookmark(Context context, int id, int p) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": removeLastReadPage() @ " + id);
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        // Deletes a bookmark
        db.execSQL("DELETE FROM " + BOOKMARK_TABLE_NAME + " WHERE bookID = " + id + " AND pagenum = " + p);
        db.close();

    }

    /**
     * Clears all of the book's bookmarks; its last_read row stays as it is.
     */
    public static void removeAllBookmark(Context context, int id) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": removeLastReadPage() @ " + id);
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        // Deletes all bookmarks of the book
        db.execSQL("DELETE FROM " + BOOKMARK_TABLE_NAME + " WHERE bookID = " + id);
        db.close();
    }
}
