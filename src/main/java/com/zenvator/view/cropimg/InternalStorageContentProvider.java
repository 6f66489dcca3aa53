/*
 * openFile opens the temp photo file in the app's files directory for reading and writing,
 * creating it if absent, whatever the URI. getType always reports JPEG. The query, insert, delete
 * and update methods only return null or 0, so the provider serves nothing but that file
 * descriptor.
 */
package com.zenvator.view.cropimg;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write CropImageUtil's temp photo into the app's internal files when there is
 * no external storage. Every URI of this provider stands for that one file.
 */
public class InternalStorageContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zenvator.tablet.internalstorage/");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode arguments are not read, so every open reaches the same file with
        // read-write access.
        File file = new File(getContext().getFilesDir(), CropImageUtil.TEMP_PHOTO_FILE_NAME);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
