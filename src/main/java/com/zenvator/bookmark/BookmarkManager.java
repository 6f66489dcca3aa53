/*
 * Shows a bookmark folder tree next to the bookmarks of one folder, and lets the user add, rename
 * and remove folders, delete or edit bookmarks, search, and upload or restore all bookmarks
 * through the API. rootFolder, selectedFolder, the flattened folder list mFolderList, the shown
 * bookmarks mBookmarkList and the checked bookmarks selectedBookMarkList are shared with the two
 * list adapters, which call back into this activity on taps and checks. onCreate needs the
 * database before the tree is loaded and both adapters before setSelectedFolder runs, because that
 * method notifies bmListAdapter. Upload and download run on worker threads that post result codes
 * to the dialogMsg handler, which shows toasts and, after a download, imports the data and
 * rebuilds the tree.
 */
package com.zenvator.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.bookmark.adapter.BookmarkFolderListAdapter;
import com.zenvator.bookmark.adapter.BookmarkListAdapter;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.bookmark.unit.Folder;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.unit.DownloadBookmark;
import com.zenvator.utilities.UniqueArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both adapter callback interfaces so the adapters can report folder taps, bookmark
 * checks and bookmark taps here. The layout has a folder panel and a bookmark panel; moreClicked
 * shows the bookmark panel, while backClicked and the back key return to the folder panel.
 */
public class BookmarkManager extends Activity implements BookmarkListAdapter.BookmarkItemCallback, BookmarkFolderListAdapter.BookmarkFolderItemCallback{
	
	private static final String classTag = "BookmarkManager";
	
	/**
	 * Request code for starting AddBookmarkView from the edit button; onActivityResult only acts
	 * on this code.
	 */
	public static final int bookmarkResult = 1122;
	
	ListView bookmarkFolderListView;
	ListView bookmarkListView;
	
	Button addFolderBtn;
	Button removeFolderBtn;
	Button editFolderBtn;
	
	Button editBookmarkBtn;
	Button moveBookmarkBtn;
	Button removeBookmarkBtn;
	
	Button backToFolderBtn;
	
	TextView saveBookmarkBtn;
	TextView restoreBookmarkBtn;
	
	EditText searchBox;
	
	BookmarkFolderListAdapter listAdapter;
	BookmarkListAdapter bmListAdapter;
	
	/**
	 * Root plus every loaded descendant in depth-first order, used as the folder adapter's data.
	 * It is refilled in place with clear and add so the adapter keeps the same list object.
	 */
	List<Folder>mFolderList = new ArrayList<Folder>();
	
	/**
	 * Holds either the selected folder's bookmarks or search results, refilled in place because
	 * bmListAdapter was given this same list.
	 */
	List<BookMark>mBookmarkList = new ArrayList<BookMark>();
	BookmarkDB db;
	
	Folder rootFolder = null;
	/**
	 * The folder whose bookmarks setSelectedFolder last loaded; add, rename and remove act on it.
	 */
	Folder selectedFolder = null;
	
	/**
	 * Bookmarks the user has checked, cleared whenever mBookmarkList is reloaded. Its size decides
	 * whether the bookmark tool bar and the edit button are visible.
	 */
	List<BookMark>selectedBookMarkList = new UniqueArrayList<BookMark>();
	
	/**
	 * Text accepted by the add or rename dialog, read by addNewFolder and updateFolderName, which
	 * take no argument.
	 */
	String folderName;

	/**
	 * IDs of a folder and all its ancestors, filled in onActivityResult and used up by
	 * getInitEditFolder as it walks down the tree.
	 */
	List<Integer> folderListForEdit = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		// Must come before setContentView, because Android only accepts window features before the
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Constants.keepLog) Log.v(Constants.logTag, "BookmarkManager: onCreate()");
		
		setTitle(R.string.personal_bookmark);
		
		setContentView(R.layout.bookmark_manager);
		
		bookmarkFolderListView = (ListView) findViewById(R.id.bookmark_folder_listview);
		bookmarkListView = (ListView) findViewById(R.id.bookmark_record_listview);
		
		
		addFolderBtn = (Button) findViewById(R.id.add_folder);
		removeFolderBtn = (Button) findViewById(R.id.remove_folder);
		editFolderBtn = (Button) findViewById(R.id.edit_folder);
		
		editBookmarkBtn = (Button) findViewById(R.id.edit_bookmark);
		moveBookmarkBtn = (Button) findViewById(R.id.move_bookmark);
		removeBookmarkBtn = (Button) findViewById(R.id.remove_bookmark);
		saveBookmarkBtn = (TextView) findViewById(R.id.bookmark_save);
		restoreBookmarkBtn = (TextView) findViewById(R.id.bookmark_restore);
		
		searchBox = (EditText) findViewById(R.id.searchBox);
		
		backToFolderBtn = (Button) findViewById(R.id.bookmark_record_backtofolder);
		backToFolderBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				backClicked();
			}
			
		});
		
		editBookmarkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Editing only works with exactly one checked bookmark, and the button is hidden
				// for any other count. The book ID and page number identify the bookmark to
				// AddBookmarkView, and its answer arrives in onActivityResult.
				if (selectedBookMarkList.size() == 1) {
					BookMark bn = selectedBookMarkList.get(0);
					Intent intentAddBookmark = new Intent(BookmarkManager.this,AddBookmarkView.class);
					intentAddBookmark.putExtra("bookID", bn.getBookID());
					intentAddBookmark.putExtra("pageNum", bn.getPageNum());
					intentAddBookmark.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intentAddBookmark.putExtra("IS_EDIT_PAGE", true);
					startActivityForResult(intentAddBookmark,bookmarkResult);
				}
			}
			
		});
		
		moveBookmarkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}
			
		});
		
		removeBookmarkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteSelectedBookmark();
			}
			
		});
		
		saveBookmarkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ask before uploading the bookmarks
				AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManager.this);
				builder.setTitle(R.string.bookmark);
				builder.setMessage(R.string.bookmark_save_question);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (db != null) {
							// The JSON export runs on the UI thread before the worker starts, so
							// only the network call runs in the background.
							final String jsonBookmark = db.exportAsJSON(BookmarkManager.this);
							
							Thread worker = new Thread(){
								@Override
								public void run() {
									if (API.uploadBookmark(jsonBookmark) == Status.Success) {
										dialogMsg.sendEmptyMessage(1000);
									} else {
										// Code 1001 carries API.lastErrMsg as the text; dialogMsg
										// replaces a null or empty text with the network error
										// string.
										Message msg = new Message();
										msg.what = 1001;
										msg.obj = API.lastErrMsg;
										dialogMsg.sendMessage(msg);
									}
								}
							};
							worker.start();
						}
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}
			
		});
		
		restoreBookmarkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ask before restoring the bookmarks from the server
				AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManager.this);
				builder.setTitle(R.string.bookmark);
				builder.setMessage(R.string.bookmark_restore_question);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (db != null) {
							db.exportAsJSON(BookmarkManager.this);
							
							Thread worker = new Thread(){
								@Override
								public void run() {
									// On success the filled DownloadBookmark goes to dialogMsg
									// with code 2000, so the import and list rebuild run on the
									// main thread.
									DownloadBookmark downloadBm = new DownloadBookmark();
									if (API.downloadBookmark(downloadBm) == Status.Success) {
										Message msg = new Message();
										msg.what = 2000;
										msg.obj = downloadBm;
										dialogMsg.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 1001;
										msg.obj = API.lastErrMsg;
										dialogMsg.sendMessage(msg);
									}
								}
							};
							worker.start();
						}
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}
			
		});
		
		bookmarkFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
			
		});
		
		bookmarkFolderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		
		editFolderBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editFolder();
			}
		});
		
		addFolderBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookmarkManager.this);
				alertDialogBuilder.setMessage(R.string.bookmark_create_foldername);
				
				final EditText iFolderName = new EditText(BookmarkManager.this);
				//set 15px padding beside and no padding(0) on top and bottom
				iFolderName.setPadding(15, 0, 15, 0);
				iFolderName.setLines(1);
				iFolderName.setSingleLine();
				iFolderName.setHorizontallyScrolling(true);
				iFolderName.setHint(R.string.bookmark_foldername);
				alertDialogBuilder.setView(iFolderName);
				
				alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						folderName = iFolderName.getText().toString();
						// A name must be at least one character and must not start with an
						// underscore; otherwise only a toast is shown and no folder is created.
						if (folderName.length() >= 1 && !folderName.startsWith("_")) {
							addNewFolder();
							dialog.dismiss();
						} else {
							Toast.makeText(BookmarkManager.this, R.string.bookmark_folder_requirment, Toast.LENGTH_LONG).show();
						}
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				iFolderName.requestFocus();
			}
		});
		
		removeFolderBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				removeFolder();
			}
		});
		
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a search and is consumed. Every other key
				// returns false so the EditText still handles normal typing.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					EditText keywordEditor = (EditText) v;
					String keyword = keywordEditor.getText().toString();
					searchKeyword(keyword);
					return true;
				} else {
					return false;
				}
			}
		});
		
		// The database must exist before the root is loaded. The adapters must be created before
		// setSelectedFolder, which notifies bmListAdapter.
		db = new BookmarkDB(this);
		getRootFolder();
		getFolder(rootFolder);
		
		listAdapter = new BookmarkFolderListAdapter(BookmarkManager.this, mFolderList, BookmarkManager.this);
		bookmarkFolderListView.setAdapter(listAdapter);
		
		bmListAdapter = new BookmarkListAdapter(BookmarkManager.this, mBookmarkList, BookmarkManager.this);
		bookmarkListView.setAdapter(bmListAdapter);
		
		setSelectedFolder(rootFolder);
	}

	@Override
	public void onStart() {
		super.onStart();
		// On non-tablet devices the screen is held in portrait, following the sensor between
		// normal and reversed portrait.
		if (!Device.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	/**
	 * After AddBookmarkView returns, this shows a toast from its flags, then rebuilds the tree and
	 * reopens the path to the folder that was selected. Example: folder 7 with parent 3, whose
	 * parent is root 1 with parent -1, fills folderListForEdit with 7, 3 and 1; getInitEditFolder
	 * then selects 3 and afterwards 7.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.i(Constants.logTag,"BookmarkManager onActivityResult");
	    switch(requestCode){
	        case (bookmarkResult):
	            if (resultCode == Activity.RESULT_OK){
	                boolean addedBookmark = data.getBooleanExtra("addedBookmark", false);
	                if (addedBookmark) {
	                	Toast.makeText(this,getResources().getString(R.string.already_added_bookmark), Toast.LENGTH_SHORT).show();
					} else if (data.getBooleanExtra("editBookmark", false)) {
	                	Toast.makeText(this,getResources().getString(R.string.already_editeded_bookmark), Toast.LENGTH_SHORT).show();
					}
	            }
	            
	            // get current folder
				Folder selectedFolderTemp = selectedFolder;
				// A fresh copy is read from the database; null means the folder no longer exists,
				// and the else branch falls back to the root.
				Folder addedBookmarkFolder = db.getFolder(BookmarkManager.this, selectedFolderTemp.getFolderID());
				if (addedBookmarkFolder != null) {
					folderListForEdit.add(addedBookmarkFolder.getFolderID());
					// A parent ID of -1 marks the root, so the loop climbs until it has added the
					// root's ID.
					while (addedBookmarkFolder.getParentFolderID() != -1) {
						addedBookmarkFolder = db.getFolder(BookmarkManager.this, addedBookmarkFolder.getParentFolderID());
						folderListForEdit.add(addedBookmarkFolder.getFolderID());
					}
					
					// This walk changes selectedFolder as it goes and ends on the rebuilt copy of
					// the folder saved above, which is then selected again.
					getInitEditFolder(rootFolder);
					
					if(selectedFolder==null){
						setSelectedFolder(rootFolder);
					}else{
						setSelectedFolder(selectedFolder);
					}
					// The tree was rebuilt with new Folder objects, so the row to highlight is
					// found by comparing folder IDs, not references.
					for(int i = 0;i<mFolderList.size();i++){
			            	if(selectedFolder.getFolderID()==mFolderList.get(i).getFolderID()){
			            		listAdapter.setSelectedIndex(i);
			            		listAdapter.notifyDataSetChanged();
			            		break;
			            	}
			        }
				} else {
					setSelectedFolder(rootFolder);
					getFolder(rootFolder);
					listAdapter.notifyDataSetChanged();
				}
				
				// setSelectedFolder above clears selectedBookMarkList, so this block normally
				// hides the bookmark tool bar.
				LinearLayout bookmarkToolsLayout = (LinearLayout) findViewById(R.id.bookmark_bookmark_btns);
				if (selectedBookMarkList.size() <= 0) {
					bookmarkToolsLayout.setVisibility(View.GONE);
				} else {
					Button editBtn = (Button) findViewById(R.id.edit_bookmark);
					if (selectedBookMarkList.size() == 1) {
						editBtn.setVisibility(View.VISIBLE);
					} else {
						editBtn.setVisibility(View.GONE);
					}
				}
	            
	            break;
	        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from closing the database is swallowed, so destruction goes on.
			db.close();
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the folder panel is hidden, Back returns to it and is consumed instead of closing
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && ((RelativeLayout) findViewById(R.id.bookmark_folder_panel)).getVisibility() == View.GONE) {
			backClicked();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Works like the add dialog but is prefilled with the selected folder's name and, on a valid
	 * name, calls updateFolderName. The same rule applies: the name must not be empty and must not
	 * start with an underscore.
	 */
	public void editFolder() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.bookmark_edit_foldername);
		
		final EditText iFolderName = new EditText(this);
		//set 15px padding beside and no padding(0) on top and bottom
		iFolderName.setPadding(15, 0, 15, 0);
		iFolderName.setLines(1);
		iFolderName.setSingleLine();
		iFolderName.setHorizontallyScrolling(true);
		if (selectedFolder != null) iFolderName.setText(selectedFolder.getFolderName());
		alertDialogBuilder.setView(iFolderName);
		
		alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				folderName = iFolderName.getText().toString();
				if (folderName.length() >= 1 && !folderName.startsWith("_")) {
					updateFolderName();
					dialog.dismiss();
				} else {
					Toast.makeText(BookmarkManager.this, R.string.bookmark_folder_requirment, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		iFolderName.requestFocus();
	}
	
	public void removeFolder() {
		if (selectedFolder != null) {
			// The root is recognised by comparing folder IDs and is refused with an error dialog.
			if (selectedFolder.getFolderID() == rootFolder.getFolderID()) {
				// The root folder cannot be removed
				AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManager.this);
				builder.setTitle(R.string.error_header);
				builder.setMessage(R.string.bookmark_cannot_remove_root_folder);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			} else {
				// Alert to confirm delete this folder
				AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkManager.this);
				builder.setTitle(R.string.bookmark_confirm_delete);
				// The confirmation text has "xxx" replaced by the folder's name.
				builder.setMessage(getString(R.string.bookmark_confirm_delete_childs).replace("xxx", selectedFolder.getFolderName()));
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the database removal, the parent is searched for in the flattened
						// list; when found, its children are reloaded and it becomes selected. If
						// it is not found, nothing is reloaded.
						int parentFolderID = selectedFolder.getParentFolderID();
						db.removeFolder(BookmarkManager.this, selectedFolder.getFolderID());
						for (int i = 0; i < mFolderList.size(); i++) {
							Folder f = mFolderList.get(i);
							if (f.getFolderID() == parentFolderID) {
								getFolder(f);
								setSelectedFolder(f);
					            listAdapter.setSelectedIndex(i);
					            listAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * Resets the flattened list to just the root read from the database. getFolder is then needed
	 * to add the levels below it.
	 */
	public void getRootFolder() {
		mFolderList.clear();
		rootFolder = db.getRootFolder(BookmarkManager.this);
		mFolderList.add(rootFolder);
	}
	
	/**
	 * Only the given folder's direct children are read from the database. The flattened list is
	 * then rebuilt from the root through each folder's own getFolderList, so deeper levels appear
	 * only where those lists are filled.
	 */
	public void getFolder(Folder folder) {
		folder.getFolderList().clear();
		List<Folder> ls = db.getFolderListInFolder(BookmarkManager.this, folder);
		folder.getFolderList().addAll(ls);
		
		if (rootFolder != null) {
			mFolderList.clear();
			mFolderList.add(rootFolder);
			putFolderRecrsive(rootFolder);
		}
	}
	
	/**
	 * Loads the folder's children like getFolder, then descends into the first child whose ID is
	 * in folderListForEdit. That ID is removed, the child is selected and the method recurses into
	 * it. The walk stops when no child matches. The list is flattened again at each level, so the
	 * path down to the target ends up loaded and selected.
	 */
	public void getInitEditFolder(Folder folder) {
		folder.getFolderList().clear();
		List<Folder> ls = db.getFolderListInFolder(BookmarkManager.this, folder);
		folder.getFolderList().addAll(ls);
		Folder folderSelect = null;
		for (Folder f : ls) {
			if(folderListForEdit.contains(f.getFolderID())){
				folderSelect = f;
				break;
			}
		}
		if (folderSelect != null) {
			folderListForEdit.remove(Integer.valueOf(folderSelect.getFolderID()));
		}
		if (rootFolder != null) {
			mFolderList.clear();
			mFolderList.add(rootFolder);
			putFolderRecrsive(rootFolder);
		}
		if (folderSelect != null) {
			setSelectedFolder(folderSelect);
			getInitEditFolder(folderSelect);
		}
	}
	
	/**
	 * Depth-first, parent before children: root with children A, which holds A1, and B gives root,
	 * A, A1, B. Each level of nesting adds one recursive call.
	 */
	public void putFolderRecrsive(Folder folder) {
		List<Folder> fl = folder.getFolderList();
		for (Folder f : fl) {
			mFolderList.add(f);
			putFolderRecrsive(f);
		}
	}
	
	/**
	 * Reloads the shown bookmarks for the folder and clears all checks. The folder, db and
	 * bmListAdapter must not be null.
	 */
	public void setSelectedFolder(Folder folder) {
		selectedFolder = folder;
		
		synchronized (mBookmarkList) {
			mBookmarkList.clear();
			List<BookMark> ls = db.getBookmarkListInFolder(BookmarkManager.this, selectedFolder.getFolderID());
			mBookmarkList.addAll(ls);
			selectedBookMarkList.clear();
			bmListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces the shown bookmarks with database matches for the keyword, then opens the bookmark
	 * panel, empties the box and hides the keyboard. selectedFolder is not changed, so a later
	 * reload through setSelectedFolder, as after a delete, shows that folder again instead of the
	 * results.
	 */
	public void searchKeyword(String keyword) {
		synchronized (mBookmarkList) {
			mBookmarkList.clear();
			List<BookMark> ls = db.getBookmarkListWithKeyword(BookmarkManager.this, keyword);
			mBookmarkList.addAll(ls);
			selectedBookMarkList.clear();
			bmListAdapter.notifyDataSetChanged();
		}
		
		moreClicked(null, 0);
		searchBox.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}
	
	public void addNewFolder() {
		// The new folder sits one level below the selected folder, for example level 2 gives level
		// 3, with the selected folder's ID as its parent. The selected folder's children are then
		// reloaded so the new folder appears.
		if (folderName.length() > 0 && selectedFolder != null) {
			Folder f = new Folder();
			f.setFolderLevel(selectedFolder.getFolderLevel() + 1);
			f.setFolderName(folderName);
			f.setParentFolderID(selectedFolder.getFolderID());
			db.addFolder(BookmarkManager.this, f);
			getFolder(selectedFolder);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public void updateFolderName() {
		if (folderName.length() > 0 && selectedFolder != null) {
			// The name is changed on the object already in the tree before the database update, so
			// the row shows it after the reload.
			selectedFolder.setFolderName(folderName);
			db.updateFolder(BookmarkManager.this, selectedFolder);
			getFolder(selectedFolder);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds a one-entry menu titled with the bookmark's name; entry 0 goes to the delete
	 * confirmation.
	 */
	public void editBookmark(final BookMark bookmark) {
		if (Constants.keepLog) Log.v(Constants.logTag, "BookmarkManager: editBookmark() @ " + bookmark.getBookmarkID());
		String [] items = {
				getString(R.string.remove_bookmark)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(bookmark.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				if (which == 0) {
					deleteBookmark(bookmark);
				}
			}
		});
	    builder.create().show();
	}
	
	public void deleteSelectedBookmark() {
		// With exactly one bookmark checked, the named confirmation of deleteBookmark is used. Any
		// other count, zero included, gets the count message.
		if (selectedBookMarkList.size() == 1) {
			deleteBookmark(selectedBookMarkList.get(0));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bookmark_confirm_delete);
			builder.setMessage(
					getString(R.string.bookmark_confirm_delete_selected_bookmark)
					.replaceAll("xxx", selectedBookMarkList.size() + ""));
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The removed bookmarks are collected first and unchecked afterwards, because
					// bookmarkItemUnSelected removes from selectedBookMarkList. Doing that inside
					// the loop would change the list while it is being iterated.
					List<BookMark> ls = new ArrayList<BookMark>();
					for (BookMark bookmark : selectedBookMarkList) {
						db.removeBookmark(BookmarkManager.this, bookmark.getBookmarkID());
						ls.add(bookmark);
					}
					for (BookMark m : ls) {
						bookmarkItemUnSelected(m);
					}
					// The reload comes after the unchecks so the tool bar is already updated, and
					// it clears any remaining checks.
					setSelectedFolder(selectedFolder);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.show();
		}
	}

	/**
	 * Asks for confirmation with the bookmark's name in place of "xxx". On OK it removes the
	 * bookmark, reloads the folder, which clears the checks, and then unchecks it so the tool bar
	 * visibility is updated.
	 */
	public void deleteBookmark(final BookMark bookmark) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.bookmark_confirm_delete);
		builder.setMessage(
				getString(R.string.bookmark_confirm_delete_bookmark)
				.replace("xxx", bookmark.getName()));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				db.removeBookmark(BookmarkManager.this, bookmark.getBookmarkID());
				setSelectedFolder(selectedFolder);
				bookmarkItemUnSelected(bookmark);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	@Override
	public void bookmarkItemSelected(BookMark bookmark) {
		// The tool bar appears once anything is checked, and the edit button only when exactly one
		// is: checking a second bookmark hides edit.
		selectedBookMarkList.add(bookmark);
		LinearLayout bookmarkToolsLayout = (LinearLayout) findViewById(R.id.bookmark_bookmark_btns);
		if (selectedBookMarkList.size() > 0) {
			bookmarkToolsLayout.setVisibility(View.VISIBLE);
			Button editBtn = (Button) findViewById(R.id.edit_bookmark);
			if (selectedBookMarkList.size() == 1) {
				editBtn.setVisibility(View.VISIBLE);
			} else {
				editBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void bookmarkItemUnSelected(BookMark bookmark) {
		// Mirror of bookmarkItemSelected: with no checks left the tool bar is hidden, and with
		// exactly one the edit button is shown again.
		selectedBookMarkList.remove(bookmark);
		LinearLayout bookmarkToolsLayout = (LinearLayout) findViewById(R.id.bookmark_bookmark_btns);
		if (selectedBookMarkList.size() <= 0) {
			bookmarkToolsLayout.setVisibility(View.GONE);
		} else {
			Button editBtn = (Button) findViewById(R.id.edit_bookmark);
			if (selectedBookMarkList.size() == 1) {
				editBtn.setVisibility(View.VISIBLE);
			} else {
				editBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isSelected(BookMark bookmark) {
		// The adapter asks this to draw each row's check state.
		return selectedBookMarkList.contains(bookmark);
	}

	@Override
	public void onClick(BookMark bookmark) {
		// Tapping a bookmark ends the activity with RESULT_OK and hands its book ID and page
		// number back to the caller.
		Intent param = new Intent();
		param.putExtra("bookID", bookmark.getBookID());
		param.putExtra("pageNum", bookmark.getPageNum());
		setResult(RESULT_OK, param);
		finish();
	}
	
	@Override
	public void folderOnClick(Folder folder, int selectedIndex) {
		// Loads the tapped folder's bookmarks and children, highlights the row index the adapter
		// passed, and empties the search box.
		setSelectedFolder(folder);
		getFolder(selectedFolder);
		listAdapter.setSelectedIndex(selectedIndex);
		listAdapter.notifyDataSetChanged();
		searchBox.setText("");
	}
	
	@Override
	public void folderOnLongClick(Folder folder) {
	}
	
	@Override
	public void moreClicked(Folder folder, int selectedIndex) {
		// Shows the bookmark panel and hides the folder panel; onKeyDown uses the folder panel's
		// visibility to tell which panel is showing.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.bookmark_folder_panel);
		RelativeLayout rp = (RelativeLayout) findViewById(R.id.bookmark_record_panel);
		rl.setVisibility(View.GONE);
		rp.setVisibility(View.VISIBLE);
	}
	
	public void backClicked() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.bookmark_folder_panel);
		RelativeLayout rp = (RelativeLayout) findViewById(R.id.bookmark_record_panel);
		rl.setVisibility(View.VISIBLE);
		rp.setVisibility(View.GONE);
		// Resets the bookmark list's scroll so it starts at the top when shown again.
		bookmarkListView.scrollTo(0, 0);
	}
	
	/**
	 * Created with no Looper argument during construction, so it is bound to the main thread and
	 * its handling can update the UI. It handles codes 1000 for upload done, 1001 for an error
	 * text and 2000 for downloaded content.
	 */
	Handler dialogMsg = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// Bookmark upload successfully
				Toast.makeText(BookmarkManager.this, R.string.bookmark_save_success, Toast.LENGTH_LONG).show();
				break;
			case 1001:
				// Error message
				String errMsg = (String) msg.obj;
				if (errMsg == null || errMsg.length() == 0) errMsg = getString(R.string.error_network);
				Toast.makeText(BookmarkManager.this, errMsg, Toast.LENGTH_LONG).show();
				break;
			case 2000:
				// Bookmark downloaded
				DownloadBookmark downloadBm = (DownloadBookmark) msg.obj;
				
				// After the import, the whole tree is rebuilt from a fresh root and the root is
				// selected. Index 0 is highlighted because mFolderList always starts with the
				// root.
				db.importFromJSON(BookmarkManager.this, downloadBm.getContent());
				getRootFolder();
				getFolder(rootFolder);
				setSelectedFolder(rootFolder);
	            listAdapter.setSelectedIndex(0);
	            listAdapter.notifyDataSetChanged();
				bmListAdapter.notifyDataSetChanged();
				
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.bookmark_folder_panel);
				// If the bookmark panel was showing, the view returns to the folder panel so the
				// restored tree is visible.
				if (rl.getVisibility() == View.GONE) {
					backClicked();
				}
				
				Toast.makeText(BookmarkManager.this, R.string.bookmark_restore_success, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

}
