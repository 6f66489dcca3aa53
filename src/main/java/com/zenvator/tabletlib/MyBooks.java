/*
 * Shows the user's book library as one list and lets them open books, group them into folders and
 * follow downloads. Every change reloads the list through loadBookList, which rebuilds the
 * bookLists collection shared with the adapter from DB and DownloadService. The book field holds
 * the row last tapped or long-pressed, and the dialog chains started from it read that field when
 * their buttons fire. folderName tracks the open folder: list contents, menu choices and back
 * handling all depend on whether it equals Constants.ROOT_FOLDER. Download progress arrives by
 * broadcast to StatusReceiver, which is registered in onStart and unregistered in onStop.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.BookListAdapter;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the library screen. Its folder dialogs run in sequence: the name is stored first,
 * then used by the later selection step.
 */
public class MyBooks extends BaseActivity{
	private static final String classTag = "MyBooks";
	/* Book Info */
	ListView bookList;
	/**
	 * Adapter bound to the same bookLists instance, so the list is changed in place and then
	 * notifyDataSetChanged is called instead of swapping in a new list.
	 */
	BookListAdapter bookAdapter;
	/**
	 * Row chosen by the last click or long press, or the book reopened in onResume; the dialog
	 * callbacks act on this value when they run.
	 */
	Book book;
	int page = 1, perPage = 50;
	/**
	 * Rows shown on screen. At root these are active downloads, then folders, then books; inside a
	 * folder they are only the books in that folder.
	 */
	List<Book> bookLists = new ArrayList<Book>();
	List<Book> folders = new ArrayList<Book>();
	List<Book> downloaded = new ArrayList<Book>();
	/* Folder */
	String folderName = Constants.ROOT_FOLDER;
	/**
	 * Text field of whichever name dialog was built last; rename and create each replace it.
	 */
	EditText iFolderName;
	/**
	 * Validated folder name, set by the create dialog and read afterwards by
	 * createFolderSelectBook.
	 */
	String newFolderName;
	int pos;
	/* Download */
	StatusReceiver statusReceiver;
	
	/**
	 * Device.init runs before the layout is inflated. Taps open a folder or read a downloaded
	 * book; rows in any other state ignore taps.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(MyBooks.this, false);
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": onCreate()");
		this.setContentView(R.layout.mybooks);
		bookList = (ListView) findViewById(R.id.mybooks_bookList);
		bookList.setAdapter(bookAdapter = new BookListAdapter(MyBooks.this, bookLists));
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				book = bookLists.get(position);
				if(book.state == Enumeration.BookState.Folder) {
					// Folder rows carry the folder name in bookID, so that value becomes the
					// current folder and is loaded.
					loadBookList(folderName = book.bookID);
				} else if(book.state == Enumeration.BookState.OnDevice) {
					readBook();
				}
			}
		});
		bookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Long press opens the folder or book action menu. Returning true consumes the event,
			// so the ordinary click handler does not also fire.
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
				book = bookLists.get(position);
				if(book.state == Enumeration.BookState.Folder) {
					editFolder();
				} else if(book.state == Enumeration.BookState.OnDevice) {
					editBook();
				}
				return true;
			}
		});
	}
	
	/**
	 * Registers for download broadcasts and reloads the list each time the screen becomes visible;
	 * onStop undoes the registration.
	 */
	public void onStart() {
		super.onStart();
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": onStart()");
		statusReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
		registerReceiver(statusReceiver, filter);
		loadBookList(folderName);
	}
	
	/**
	 * Handles a book flagged for opening through Env. If its fragment list is empty, it is fetched
	 * again from DB, which may yield null, and then nothing is opened. The flag is cleared either
	 * way, so this runs once per request. The download service is started on every resume.
	 */
	public void onResume() {
		super.onResume();
		if(Env.openBook) {
			if(Env.book.fragment.size()<=0) Env.book = DB.getBook(MyBooks.this, Env.book.bookID);
			if(Env.book != null) {
				book = Env.book;
				readBook();
			}
			Env.openBook = false;
		}
		startService(new Intent(MyBooks.this, DownloadService.class));
	}
	
	public void onStop() { 
		super.onStop();
		// Pairs with the registration in onStart, so the receiver is attached only while the
		// activity is started.
		unregisterReceiver(statusReceiver);
	}
	
	/**
	 * Inside a folder, Back returns to root instead of leaving the activity.
	 */
	public void onBackPressed() {
		if (!folderName.equals(Constants.ROOT_FOLDER)) {
			loadBookList(folderName = Constants.ROOT_FOLDER);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Rebuilds the rows for the given folder. The header text comes from isRoot(), which reads the
	 * folderName field rather than this argument, so every caller either passes folderName or
	 * assigns it in the same call.
	 */
	public void loadBookList(String folder) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": loadBookList()");
		((TextView) this.findViewById(R.id.mybooks_folder)).setText(getString((isRoot())?R.string.mybooks_folder_create:R.string.mybooks_folder_parent));
		downloaded = DB.getBooks(MyBooks.this, folder);
		bookLists.clear();
		if(folder.equals(Constants.ROOT_FOLDER)) {
			// Folder rows and active downloads appear only at root, ahead of the downloaded books.
			folders = DB.getFolders(MyBooks.this, "_NONE");
			bookLists.addAll(DownloadService.getDownloading());
			bookLists.addAll(folders);
		}
		bookLists.addAll(downloaded);
		bookAdapter.notifyDataSetChanged();
		/* Update status */
		bookList.postDelayed(new Runnable() {
			public void run() {
				for(int i=0;i<bookList.getChildCount();i++) {
					BookListAdapter.ViewHolder holder = (BookListAdapter.ViewHolder) bookList.getChildAt(i).getTag();
					if (DownloadService.isDownloading(holder.bookID)) {
						holder.price.setText(getString(R.string.mybooks_waiting));
					}
					holder.progress.setVisibility(View.GONE);
				}
			}
		}, 1000);
	}
	
	/**
	 * Opens the book held in the book field through OpenBookManager, passing 0 as the last
	 * argument.
	 */
	public void readBook() {
		OpenBookManager.getInstance().readBook(MyBooks.this, book, 0);
	}
	
	/**
	 * Any message first dismisses the network loading dialog. Nothing more is shown if the
	 * activity is finishing, so no toast or dialog goes up on a closing screen. Codes without a
	 * case only get that dismissal.
	 */
	Handler dialogMsg = new Handler() {
		public void handleMessage(Message msg) {
			LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
			if(MyBooks.this.isFinishing()) return;
			AlertDialog.Builder builder;
			switch(msg.what) {
			case 1001:
				Tutorial.pushTutorial(MyBooks.this, Tutorial.TutorialType.Tutorial_InBook);
				break;
			case 2001: Toast.makeText(MyBooks.this, R.string.error_general, Toast.LENGTH_LONG).show(); break;
			case 2002: Toast.makeText(MyBooks.this, R.string.error_network, Toast.LENGTH_LONG).show(); break;
			// Codes 3001 and 3002 build the same non-cancelable viewer dialog and differ only in
			// the message.
			case 3001: 
				builder = new AlertDialog.Builder(MyBooks.this);
				builder.setTitle(R.string.viewer_title);
				builder.setMessage(getString(R.string.error_viewer_notfound));
				builder.setPositiveButton(getString(R.string.button_download), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String PACKAGE = Device.getViewerPath();
						// A null viewer path gives a network error toast; otherwise the path is
						// opened as a URI with a VIEW intent.
						if(PACKAGE != null) {
							Toast.makeText(MyBooks.this, getString(R.string.version_download), Toast.LENGTH_SHORT).show();
							startActivity(new Intent("android.intent.action.VIEW", Uri.parse(PACKAGE)));
						} else {
							Toast.makeText(MyBooks.this, R.string.error_network, Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				break;
			case 3002: 
				builder = new AlertDialog.Builder(MyBooks.this);
				builder.setTitle(R.string.viewer_title);
				builder.setMessage(getString(R.string.error_viewer_notuptodate));
				builder.setPositiveButton(getString(R.string.button_download), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String PACKAGE = Device.getViewerPath();
						if(PACKAGE != null) {
							Toast.makeText(MyBooks.this, getString(R.string.version_download), Toast.LENGTH_SHORT).show();
							startActivity(new Intent("android.intent.action.VIEW", Uri.parse(PACKAGE)));
						} else {
							Toast.makeText(MyBooks.this, R.string.error_network, Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				break;
			case 4001: Toast.makeText(MyBooks.this, R.string.error_access_right, Toast.LENGTH_LONG).show(); break;
			case 4002: Toast.makeText(MyBooks.this, R.string.error_access_limit, Toast.LENGTH_LONG).show(); break;
			case 4003: Toast.makeText(MyBooks.this, R.string.error_offline_reading_first_time, Toast.LENGTH_LONG).show(); break;
			}
		};
	};
	
	// ---------- File control ----------------------------------------------------------
	
	public void editFolder() {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": editFolder() @ "+book.bookID);
		final String[] items = { getString(R.string.mybooks_folder_rename), getString(R.string.mybooks_folder_remove) };
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(R.string.mybooks_folder);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0) {
					renameFolder();
				} else if(item == 1) {
					removeFolder();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Action menu for a downloaded book. The click index maps to the order of the arrays, so items
	 * 3 and 4 can only be reached inside a folder, where the longer array is shown.
	 */
	public void editBook() {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": editBook() @ "+book.bookID);
		final String[] items = { 
				getString(R.string.mybooks_file_read),
				getString(R.string.mybooks_file_remove), 
				getString(R.string.mybooks_file_moveto) };
		final String[] itemsInFolder = { 
				getString(R.string.mybooks_file_read),
				getString(R.string.mybooks_file_remove), 
				getString(R.string.mybooks_file_moveto), 
				getString(R.string.mybooks_file_removefrom),
				getString(R.string.mybooks_file_copyto) };
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(book.title);
		builder.setItems((!isRoot())?itemsInFolder:items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0) {
					readBook();
				} else if(item == 1) {
					removeBook();
				} else if(item == 2) {
					moveToFolderSelectFolder();
				} else if(item == 3) {
					removeFromFolder();
				} else if(item == 4) {
					copyToFolderSelectFolders();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// ---------- Folder control ---------------------------------------------------------
	
	public void renameFolder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setMessage(R.string.mybooks_folder_rename);
		iFolderName = new EditText(MyBooks.this);
		iFolderName.setPadding(15, 0, 15, 0);
		builder.setView(iFolderName);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				newFolderName = iFolderName.getText().toString();
				if(newFolderName.length()<3 || Env.isSpecialCharacterExist(newFolderName)) {
					Toast.makeText(MyBooks.this, R.string.mybooks_folder_requirment, Toast.LENGTH_SHORT).show();
				} else {
					DB.renameFolder(MyBooks.this, book.bookID, newFolderName);
					loadBookList(folderName);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Confirms and then deletes the folder named by book.bookID through DB, then reloads the
	 * current folder.
	 */
	public void removeFolder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(R.string.mybooks_folder_remove);
		builder.setMessage(getString(R.string.mybooks_folder_remove)+getString(R.string.mybooks_folder_remove_details));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DB.removeFolder(MyBooks.this, book.bookID);
				loadBookList(folderName);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/* Remove a book in folder */
	public void removeFromFolder() {
		DB.removeFromFolder(MyBooks.this, folderName, book.bookID);
		loadBookList(folderName);
	}
	
	/* Delete book file */
	public void removeBook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(book.title);
		builder.setMessage(R.string.mybooks_file_delete);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DB.removeBook(MyBooks.this, book.bookID);
				// The path is the bookID appended directly to Device.bookDir().
				final File bookFolder = new File(Device.bookDir()+book.bookID);
				new Thread() {
					public void run() {
						Env.deleteDirectory(bookFolder);
					}
				}.start();
				loadBookList(folderName);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/* ----------- Folder Control ---------------------------------------------------------- */

	public void operateFolder(View v) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": creatDir");
		if(isRoot()) {
			createFolder();
		} else {
			loadBookList(folderName = Constants.ROOT_FOLDER);
		}
	}

	/**
	 * First step of folder creation: the name is checked with the same rule as rename and stored
	 * in newFolderName before the book picker opens.
	 */
	public void createFolder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setMessage(R.string.mybooks_folder_create);
		iFolderName = new EditText(MyBooks.this);
		iFolderName.setPadding(15, 0, 15, 0);
		builder.setView(iFolderName);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				newFolderName = iFolderName.getText().toString();
				if(newFolderName.length()<3 || Env.isSpecialCharacterExist(newFolderName)) {
					Toast.makeText(MyBooks.this, R.string.mybooks_folder_requirment, Toast.LENGTH_SHORT).show();
				} else {
					createFolderSelectBook();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Second step: lists the books returned by DB.getBooks for "_" plus the new name, all
	 * unchecked. On OK, the folder is created in DB with the ticked books. titles, bookIDs and
	 * addToFolder are parallel arrays, so index i refers to the same book in each.
	 */
	public void createFolderSelectBook() {
		List<Book> bookItems = new ArrayList<Book>();
		bookItems = DB.getBooks(MyBooks.this, "_" + newFolderName);
		final int size = bookItems.size();
		final CharSequence[] titles = new CharSequence[size];
		final String[] bookIDs = new String[size];
		final boolean[] addToFolder = new boolean[size];
		for (int i = 0; i < size; i++) {
			titles[i] = bookItems.get(i).title;
			bookIDs[i] = bookItems.get(i).bookID;
			addToFolder[i] = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(R.string.mybooks_files_select);
		builder.setMultiChoiceItems(titles, addToFolder, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				Log.e(Constants.logTag, titles[which] + ": " + isChecked);
				// The multi-choice callback keeps addToFolder in step with the checkboxes;
				// insertFolder reads it when OK is pressed.
				addToFolder[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DB.insertFolder(MyBooks.this, newFolderName,bookIDs,addToFolder);
				dialog.dismiss();
				loadBookList(folderName);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Offers the folders DB.getFolders returns for the current folder. If none exist, a toast is
	 * shown and no dialog opens.
	 */
	public void moveToFolderSelectFolder() {
		List<Book> folderList = new ArrayList<Book>();
		folderList = DB.getFolders(MyBooks.this, folderName);
		final int size = folderList.size();
		if (size == 0) {
			Toast.makeText(MyBooks.this, R.string.mybooks_folder_none, Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] folders = new String[size];
		for (int i = 0; i < size; i++) {
			folders[i] = folderList.get(i).bookID;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(R.string.mybooks_folder_select);
		builder.setItems(folders, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				/* Move [book] from [current] to [folder] */
				if(!isRoot()) {
					DB.moveToFolder(MyBooks.this,
							book.bookID, 
							folderName, 
							folders[item]);
				} else {
					String[] bookIds = { book.bookID };
					boolean[] checked = {true};
					DB.insertFolder(MyBooks.this, folders[item], bookIds, checked);
				}
				loadBookList(folderName);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/* Multi-select target folders */
	public void copyToFolderSelectFolders() {
		List<Book> folderList = new ArrayList<Book>();
		folderList = DB.getFolders(MyBooks.this, folderName);
		final int size = folderList.size();
		if (size == 0) {
			Toast.makeText(MyBooks.this, R.string.mybooks_folder_none, Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] folders = new String[size];
		final boolean[] addToFolder = new boolean[size];
		for (int i = 0; i < size; i++) {
			folders[i] = folderList.get(i).bookID;
			addToFolder[i] = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MyBooks.this);
		builder.setTitle(R.string.mybooks_folders_select);
		builder.setMultiChoiceItems(folders, addToFolder, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				addToFolder[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/* Copy [book] to [folders] */
				DB.insertFolder(MyBooks.this,
						folders,
						book.bookID,
						addToFolder);
				dialog.dismiss();
				loadBookList(folderName);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * True when the current folder is the root folder. Header text, menu contents and the move
	 * behaviour all branch on this.
	 */
	boolean isRoot() {
		return folderName.equals(Constants.ROOT_FOLDER);
	}
	
	public void displayMode(View v) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": displayMode");
		Toast.makeText(MyBooks.this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Constants.keepLog) Log.v(Constants.logTag, classTag+": onOptionsItemSelected @ "+item.getItemId());
		int id = item.getItemId();
		if(id == R.id.menu_refresh) {
			loadBookList(folderName);
		} else if(id == R.id.menu_exit){
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/* ------------------------------------------------------------------------------ */
	
	private class StatusReceiver extends BroadcastReceiver {
		public void onReceive (Context context, Intent intent) {
			/* retrive arguments */
			String bookID = intent.getStringExtra("bookID");
			boolean complete = intent.getBooleanExtra("complete", false);
			boolean failure = intent.getBooleanExtra("failure", false);
			// When both extras are set, complete is checked first and wins over failure.
			if(complete) {
				loadBookList(folderName);
			} else if(!failure) {
				// Scans only rows laid out on screen. If the book's row is scrolled away, the
				// update is dropped and the next reload shows the current state.
				for(int i=0;i<bookList.getChildCount();i++) {
					BookListAdapter.ViewHolder holder = (BookListAdapter.ViewHolder) bookList.getChildAt(i).getTag();
					if (holder.bookID.equals(bookID)) {
						holder.progress.setVisibility(View.VISIBLE);
						int percent = intent.getIntExtra("progress", 0);
						holder.progress.setProgress(percent);
						// Below 100 the percent is shown as text, so 42 reads "42%"; at 100 the
						// verifying message replaces it.
						holder.price.setText((percent < 100)? percent + "%" : getString(R.string.mybooks_verifying));
						return;
					}
				}
			} else {
				loadBookList(folderName);
				Toast.makeText(MyBooks.this, R.string.error_general, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
