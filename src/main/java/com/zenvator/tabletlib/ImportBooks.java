/*
 * Imports books found on the device into the database while a progress bar advances, then opens
 * the book store list. With SHOULD_IMPORT_OLD_BOOK set, the ImportBook task first walks the book
 * directory for entries named with 4 to 6 digits, moves loose files into folders, and fetches and
 * inserts details for books not yet in the database; on success it records lastImport and goes on
 * to importZip. importZip moves each .zip from the import directory into the book directory,
 * extracts it into a folder named after the file and inserts a one-fragment Book, then handler
 * code 1000 opens the list.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.utilities.BookUtil;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ImportBooks extends BaseActivity
{

	ProgressBar status;
	
	private final static String classTag = "ImportBook";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
	
		setContentView(R.layout.import_book);
		
		status = (ProgressBar) findViewById(R.id.import_status);
		
		File bookFolder = new File(Device.bookDir());
	
		boolean shouldImportOldBook = getIntent().getBooleanExtra("SHOULD_IMPORT_OLD_BOOK", false);
		
		if (shouldImportOldBook)
		{
			new ImportBook().execute(bookFolder.listFiles());	
		}
		else
		{
			importZip();
		}
	}
	
	public void importZip()
	{
		new Thread()
		{
			public void run()
			{
				File[] importFiles = new File(Device.importDir()).listFiles();
				status.setProgress(0);
				status.setMax(importFiles.length);
				String extension, bookName;
				File bookfile;
				for (int i = 0; i < importFiles.length; i++)
				{
					bookfile = importFiles[i];
					extension = FilenameUtils.getExtension(bookfile.toString());
					bookName = FilenameUtils.getName(bookfile.toString());
					bookName = FilenameUtils.removeExtension(bookName);
					if (extension.toLowerCase().equals("zip"))
					{
						// Example: import/Novel.ZIP passes the lower-cased check, is moved to
						// bookDir + "Novel.ZIP", extracted into bookDir + "Novel/" and stored with
						// bookID "Novel"; bookDir is joined without a separator, so it must end
						// with one.
						File movedFile = new File(Device.bookDir() + bookName + "." + extension);
						bookfile.renameTo(movedFile);
						BookUtil.getInstance().extractFragmentRecursive(movedFile.toString(), Device.bookDir() + bookName +"/");
						Book b = new Book();
						b.bookID = bookName;
						// The inner Fragment class needs an outer Book instance; a fresh Book is
						// used for that, not b.
						Book.Fragment fragment = (new Book()).new Fragment();
						fragment.fragmentID = "1";
						// Every zip-imported fragment gets id "1", these fixed key strings and
						// viewer type "1".
						fragment.epubKey = "EHDGDIFICFGJGHHHHIBHKGBJBHEGGIIHCHCIGIHGEJAECDBFAECDBFAECDBFAEGHEJBHLDGIDEFHGIJEHHDJ==";
						fragment.imageKey = "EHDGDIFICFGJGHHHHIBHKGBJBHEGGIIHCHCIGIHGEJAECDBFAECDBFAECDBFAEGHEJBHLDGIDEFHGIJEHHDJ==";
						fragment.mcKey = "EHDGDIFICFGJGHHHHIBHKGBJBHEGGIIHCHCIGIHGEJAECDBFAECDBFAECDBFAEGHEJBHLDGIDEFHGIJEHHDJ==";
						fragment.viewerType = "1";
						b.fragment.add(fragment);
						DB.insertBook(ImportBooks.this, b);
					}
					// Progress moves on for every file, zip or not, so the bar reaches its maximum
					// when the loop ends.
					status.setProgress(i+1);
				}
				// Code 1000 is handled on the main thread, where the list activity is started.
				handler.sendEmptyMessage(1000);
			}
		}.start();
	}
	

	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1000)
			{
				if (Constants.USE_BOOK_STORE_LIST_V2)
					startActivity(new Intent(ImportBooks.this, BookStoreListV2.class));
				else
					startActivity(new Intent(ImportBooks.this, BookStoreList.class));
			}
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so the back key only logs and cannot leave the screen during
		// import.
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onBackPressed()");
	}
	
	private class ImportBook extends AsyncTask<File, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(File... params)
		{
			int number = params.length;
			status.setMax(number);

			File book;
			String bookName;
			for (int i = 0; i < number; i++)
			{
				book = params[i];
				
				bookName = book.getName();
				// The name is cut at its first dot, so "12345.epub" and "12345.a.b" both become
				// "12345"; it must then be 4 to 6 digits, so "123" or "1234567" are skipped.
				if (bookName.indexOf(".") > 0) bookName = bookName.substring(0, bookName.indexOf("."));
				if (bookName.matches("[0-9]{4,6}"))
				{
					if (book.isFile())
					{
						// A loose file moves in two steps, to <id>_updating and then into the new
						// folder as <id>/<id>; the temporary name frees the path so the folder can
						// take the file's name.
						File up = new File(Device.bookDir() + bookName + "_updating");
						book.renameTo(up);
						File folder = new File(Device.bookDir() + bookName);
						folder.mkdir();
						File f = new File(folder,bookName);
						up.renameTo(f);
					}
					// Only books missing from the database are looked up; if getInfo fails while
					// the device is offline the whole task stops with false, while a failure when
					// online just skips that book.
					if(DB.getBook(ImportBooks.this, bookName) == null)
					{
						Book b = new Book(bookName, ImportBooks.this.getString(R.string.details_title));
						if(b.getInfo(new SNSmsg("1"), ImportBooks.this))
						{
							b.getDownloadInfo(true);
							DB.insertBook(ImportBooks.this, b);
						}
						else
						{
							if(!Device.isOnline(ImportBooks.this))	// stop importing when offline
								return false;
						}
					
						publishProgress(i + 1);
					}
				}
			}
			
			// lastImport is set to the app's version code in the default preferences here, and
			// onPostExecute writes it again into the Constants.CONFIG preferences.
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ImportBooks.this).edit();
		    e.putInt("lastImport", Device.getVerCode());
		    if (e.commit())
		    {
		      Log.v(Constants.logTag, "ImportBook" + "lastImport save success!!");
		    }
		    Log.v(Constants.logTag, "ImportBook" + ", lastImport: " + PreferenceManager.getDefaultSharedPreferences(ImportBooks.this).getInt("lastImport", 0));
		    
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			status.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On false a toast is shown and the activity finishes without running importZip.
			if(result)
			{	
				getSharedPreferences(Constants.CONFIG, 0).edit().putInt("lastImport", Device.getVerCode()).commit();
				importZip();
			}
			else
			{
				Toast.makeText(ImportBooks.this, R.string.import_offline, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	
}
