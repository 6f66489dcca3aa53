/*
 * Shows the books stored on the device, downloads in progress and user folders in a grid, and lets
 * the user open, select, delete, sort and group them into folders. loadBookList rebuilds the
 * shared bookLists from DB and passes it to the header grid adapter. At the top level that list
 * also holds folders and active downloads, and the selection is cleared each time. Nearly every
 * action ends by calling it. The field folderName holds the folder on screen and book holds the
 * item last touched, which the dialog callbacks read when confirmed. A broadcast receiver, live
 * from onStart to onStop, writes download progress into the visible cells, and the selection set
 * drives an animated control panel.
 */
package com.zenvator.tabletlib;

import android.animation.Animator;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.MyBookGridAdapter;
import com.zenvator.tabletlib.adapter.MyBookHeaderGridAdapter;
import com.zenvator.unit.Book;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.PageviewerSelection;
import com.zenvator.view.StorageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Uses onReload, initTopMenuBar, setSelectedMenuItem, hideKeyboard, menusetting and the
 * mDrawerLayout and menuSetting fields from BaseActivity.
 */
public class MyBooksNew extends BaseActivity {

    private static final String classTag = MyBooksNew.class.getSimpleName();

    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so each
     * visible period has exactly one registration.
     */
    StatusReceiver statusReceiver;

    int pos;
    /**
     * The item last clicked or long-clicked, or the book reopened in onResume or onActivityResult.
     * readBook, the folder and book dialogs and the move and copy actions all act on it, so it
     * must be set before any of them is opened.
     */
    Book book;

    PageviewerSelection pageviewerSelection;
    RecyclerView bookList;
    GridLayoutManager manager;
    MyBookHeaderGridAdapter bookAdapter;

    TextView sortingControl;
    private StorageBar storageInfo;
    RelativeLayout myBookControl;

    TextView selectedNumTextView;

    /**
     * Text box of the create or rename dialog that is currently open; each of those dialogs makes
     * a new one and stores it here so its OK button can read it.
     */
    EditText iFolderName;
    /**
     * Holds the checked name after the create dialog closes, because createFolderSelectBook reads
     * it from here rather than taking a parameter.
     */
    String newFolderName;
    int page=1;
    int perPage = 50;

    /**
     * The same list object is handed to the adapter in onCreate, so loadBookList clears and
     * refills it in place instead of replacing it. At the top level the order is folders, then
     * downloading books, then downloaded books; inside a folder it holds only that folder's
     * downloaded books.
     */
    List<Book> bookLists = new ArrayList<Book>();
    List<Book> folders = new ArrayList<Book>();
    List<Book> downloaded = new ArrayList<Book>();
    /**
     * ROOT_FOLDER means the top level. Every other value is the name of the folder being shown,
     * and isRoot compares against it.
     */
    String folderName = Constants.ROOT_FOLDER;

    /**
     * The set is shared with the adapter so cells can draw their selection mark. Being a set,
     * adding the same book twice leaves one entry, so the count shown never double counts.
     * Insertion order is kept, so with one element toArray()[0] is that book.
     */
    LinkedHashSet<Book> selectedBookList = new LinkedHashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this,false);
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(com.zenvator.tabletlib.R.layout.mybooks_new);

        bookList = (RecyclerView)findViewById(R.id.mybooks_bookList);
        // Five columns on tablets and three on other devices; the span lookup below depends on
        // this count.
        if(Device.isTablet(this))
            manager =  new GridLayoutManager(this, 5);
        else
            manager =  new GridLayoutManager(this, 3);
        bookList.setLayoutManager(manager);
        // A header row returns the full span count, so on a tablet it fills all 5 columns of its
        // row while each ordinary cell takes 1. The lookup reads bookAdapter, which is assigned
        // before setAdapter attaches it, and layout only runs after that.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return bookAdapter.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });

        // Only logs each touch. Returning false leaves the event unconsumed, so scrolling and item
        // clicks still work.
        bookList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("ImageViewer", classTag + " - event : " + event.getDownTime() + "," + event.getEventTime() + "," +
                        event.getAction() + "," + event.getX() + "," + event.getY() + "," + event.getMetaState());
                return false;
            }
        });

        // toolbar
        storageInfo = (StorageBar) this.findViewById(R.id.device_storge_info);
        storageInfo.setCurrentActivity(this);
        sortingControl = (TextView)findViewById(R.id.mybooks_sorting_ctrl);
        myBookControl = (RelativeLayout)findViewById(R.id.mybooks_control_panel);
        selectedNumTextView = (TextView)findViewById(R.id.mybooks_selected_num);

        // The fourth argument is null at the top level and the folder name otherwise, matching
        // what loadBookList later passes to refreshData.
        bookAdapter = new MyBookHeaderGridAdapter(this, bookLists, selectedBookList, (folderName.equals(Constants.ROOT_FOLDER) ? null : folderName), new MyBookHeaderGridAdapter.AdapterCallback() {
            @Override
            public void onItemClick(final MyBookHeaderGridAdapter.ViewHolder holder, Book dataSet) {
                MyBookHeaderGridAdapter.BookViewHolder viewHolder;
                book = dataSet;

                if (holder instanceof MyBookHeaderGridAdapter.FolderViewHolder) {
                    // Assigning folderName inside the argument keeps the field and the loaded
                    // folder in step; isRoot and later reloads read the field.
                    loadBookList(folderName = book.bookID);
                } else if (holder instanceof MyBookHeaderGridAdapter.BookViewHolder) {
                    viewHolder = (MyBookHeaderGridAdapter.BookViewHolder) holder;
                    // Only books whose state is OnDevice react to a tap; other book items do
                    // nothing.
                    if(dataSet.state == Enumeration.BookState.OnDevice){
                        // While any book is selected, a tap toggles that book's selection instead
                        // of opening it. With an empty selection the tapped book is opened through
                        // readBook with page -1.
                        if (selectedBookList.size() > 0) {
                            if (selectedBookList.contains(book)) {
                                selectedBookList.remove(book);
                            } else {
                                selectedBookList.add(book);
                            }

                            updateControlPanel();

                            // Updates only this cell's mark instead of notifying the whole
                            // adapter; the count and panel were already refreshed by
                            // updateControlPanel.
                            if (selectedBookList.contains(viewHolder.book)) {
                                ((MyBookHeaderGridAdapter.BookViewHolder) holder).selectedView.setVisibility(View.VISIBLE);
                            } else {
                                ((MyBookHeaderGridAdapter.BookViewHolder) holder).selectedView.setVisibility(View.GONE);
                            }
                        } else {
                            readBook(-1);
                        }
                    }
                }

                else if (holder instanceof MyBookHeaderGridAdapter.AddFolderViewHolder) {
                    // The add-folder cell opens the same create dialog as the folder button at the
                    // top level.
                    createFolder();
                }
            }

            @Override
            public void onItemLongClick(MyBookHeaderGridAdapter.ViewHolder holder, Book dataSet) {
                book = dataSet;

                // Long press on a folder opens the rename or remove menu. On a book that is on the
                // device it starts selection mode: the book is added, the panel appears, and all
                // cells are redrawn so their marks match the set.
                if (holder instanceof MyBookHeaderGridAdapter.FolderViewHolder) {
                    editFolder();
                }
                else if (holder instanceof MyBookHeaderGridAdapter.BookViewHolder) {
                    if(dataSet.state== Enumeration.BookState.OnDevice){
                        selectedBookList.add(book);
                        updateControlPanel();
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        bookList.setAdapter(bookAdapter);

        // loadBookList sets this flag again on every load; setting it here covers the first layout
        // before onStart loads data.
        if(isRoot()){
            bookAdapter.showFolder = true;
        }else{
            bookAdapter.showFolder = false;
        }

        pageviewerSelection = (PageviewerSelection)findViewById(R.id.landingpage_topmenu);
        // Tab 1 switches to the cloud bookshelf and finishes this screen. Tab 2 opens the bookmark
        // manager for a result and moves the highlight back to tab 0, since this screen stays
        // underneath.
        pageviewerSelection.setCurrentActivity(this, new PageviewerSelection.PageviewerSelectionCallback() {
            @Override
            public void PageviewerSelectionSelected(int position) {
                if(position==1){
                    openCloudBooks(null);
                }else if(position==2){
                    bookmark(null);
                    pageviewerSelection.setSelected(0);
                }
            }
        });

        // Titles are added in the order 0, 1, 2 that the selection callback above checks.
        List<String> list = new ArrayList<>();
        list.add((String) getResources().getText(R.string.menu_mybooks));
        list.add((String)getResources().getText(R.string.menu_cloudbooks));
        list.add((String)getResources().getText(R.string.personal_bookmark));
        pageviewerSelection.setPagerTitleList(list);

        refreshSorting();
        initTopMenuBar(false,false,false,true,false,false,false);
        setSelectedMenuItem(R.id.menu_mybooks);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");

        // Registers for the download service's broadcast action, then reloads so that books
        // finished or removed while the screen was hidden show up.
        statusReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.DOWNLOAD_SERVICE_KEY);
        registerReceiver(statusReceiver, filter);		 // 註冊BroadcastReceiver

        loadBookList(folderName);
    }

    @Override
    public void onReload(boolean fromMenu) {
        super.onReload(fromMenu);
        // Only a reload started from the menu resets the screen. It closes the settings panel when
        // there is no drawer and the panel is showing, returns to the top level and refreshes the
        // storage bar.
        if (fromMenu) {
            if(mDrawerLayout == null && menuSetting != null && menuSetting.getVisibility()!=View.GONE){
                menusetting(null);
            }

            folderName = Constants.ROOT_FOLDER;
            loadBookList(folderName);
            storageInfo.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Env.openBook asks this screen to open Env.book once it resumes. The flag is cleared
        // afterwards so a later resume does not open the book again.
        if (Env.openBook) {
            // When the book in Env has no fragments it is reloaded from DB by its ID. If that
            // lookup gives null, nothing is opened.
            if (Env.book.fragment.size()<=0)
                Env.book = DB.getBook(this, Env.book.bookID);
            if (Env.book != null) {
                book = Env.book;
                // Page comes from the launching intent's pageNum extra, with -1 when it is absent.
                int page = getIntent().getIntExtra("pageNum", -1);
                readBook(page);
            }

            Env.openBook = false;
        }

        // Restart download (service)
        startService(new Intent(this, DownloadService.class));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart.
        unregisterReceiver(statusReceiver);
    }


    @Override
    public void onBackPressed() {


        // Back works in steps: it first clears a selection, then leaves a folder for the top
        // level, and only then does the default back. For example, inside a folder with two books
        // selected, the first press clears them, the second returns to the top level and the third
        // leaves the screen.
        if (selectedBookList.size()>0) {
            selectedBookList.clear();
            bookAdapter.notifyDataSetChanged();
            updateControlPanel();
        } else if(!folderName.equals(Constants.ROOT_FOLDER)){
            loadBookList(folderName=Constants.ROOT_FOLDER);
        } else{
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(Constants.logTag, "onActivityResult");
        // Request code 1 is the one bookmark() uses. A result for a book present in DB opens it at
        // the pageNum extra, defaulting to 1. Otherwise the details screen is opened for that ID,
        // unless it equals Constants.LOADING, and the visit is logged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String bookID = data.getStringExtra("bookID");
                Book temp = DB.getBook(this, bookID);
                if (temp != null) {
                    int page = data.getIntExtra("pageNum", 1);
                    book = temp;
                    readBook(page);
                } else {
                    Env.book = new Book(bookID, "");
                    if (!Env.book.bookID.equals(Constants.LOADING)) {
                        Intent intent = new Intent(this, BookDetailsV3.class);
                        startActivity(intent);
                        ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.MYBOOK,this);
                    }
                }
            }
        }
    }

    /**
     * Shows or hides the panel of actions for the selected books, and shows the open button only
     * when exactly one book is selected. The visibility checks keep the show and hide animations
     * from restarting on every change of selection.
     */
    public void updateControlPanel(){
        ImageView openBook = (ImageView)findViewById(R.id.mybooks_openbook);
        if(selectedBookList.size()>0){
            if(myBookControl.getVisibility()!= View.VISIBLE){
                myBookControl.setVisibility(View.VISIBLE);
                // Alpha is reset because the hide path fades it to 0 and leaves it there.
                myBookControl.setAlpha(1.0f);
                // Makes the panel pop: it scales to 1.5 over 100 ms, and its end listener scales
                // it back to 1.0.
                myBookControl.animate().scaleX(1.5f).scaleY(1.5f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The listener is removed before the second animation; otherwise that
                        // animation's end would call this method again and the panel would keep
                        // bouncing.
                        myBookControl.animate().setListener(null).scaleX(1.0f).scaleY(1.0f).setDuration(100).withLayer().start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }

            // The selected count is formatted into the localized string, for example 3 becomes the
            // resource text with "3" in its placeholder.
            selectedNumTextView.setText(String.format(getString(R.string.mybooks_selected_num), String.valueOf(selectedBookList.size())));

        }else{
            if(myBookControl.getVisibility()!= View.GONE){
                // Fades out first and sets GONE only when the fade ends, so the panel does not
                // vanish abruptly.
                myBookControl.animate().alpha(0.0f).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        myBookControl.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }

        if(selectedBookList.size()==1){
            openBook.setVisibility(View.VISIBLE);
        }else{
            openBook.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the panel buttons, which are told apart by view id. Open does nothing
     * unless exactly one book is selected.
     */
    public void bookControlClick(View v){
        if(v.getId()==R.id.mybooks_openbook){
            if(selectedBookList.size()==1){
                Book theBook = (Book) selectedBookList.toArray()[0];
                OpenBookManager.getInstance().readBook(this,theBook,-1);
            }
        }else if(v.getId()==R.id.mybooks_move){
            moveAllToFolderSelectFolder();
        }else if(v.getId()==R.id.mybooks_delete){
            removeAllSelectedBook();
        }else if(v.getId()==R.id.mybooks_selectall){
            // Select all adds every item whose state is not Folder, then updates the panel and
            // redraws all cells so their marks appear.
            for(Book book: bookLists){
                if(book.state!= Enumeration.BookState.Folder)
                    selectedBookList.add(book);
            }
            updateControlPanel();
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The label is built as the localized "sorting" word, a colon, and the name of the current
     * mode; a value matching none of the three modes leaves the text unchanged.
     */
    public void refreshSorting(){
        if(Env.myBookSorting == Enumeration.BookListSorting.VIEWING){
            sortingControl.setText(getString(R.string.sorting)+":"+getString(R.string.sorting_viewing));
        }else if(Env.myBookSorting == Enumeration.BookListSorting.CREATE_DATE){
            sortingControl.setText(getString(R.string.sorting)+":"+getString(R.string.sorting_createdate));
        }else if(Env.myBookSorting == Enumeration.BookListSorting.BOOK_NAME){
            sortingControl.setText(getString(R.string.sorting)+":"+getString(R.string.sorting_bookname));
        }
    }

    /**
     * Every caller passes the field's current value, either directly or through an assignment
     * inside the argument. This matters because isRoot, used below, reads the field and not the
     * parameter. The folder button reads "create" at the top level and "parent" inside a folder,
     * matching operateFolder.
     */
    public void loadBookList(final String folderName) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadBookList() -> folderName(" + folderName + ")");
        TextView folderBtn = (TextView)findViewById(R.id.mybooks_folder);
        folderBtn.setText(getString(isRoot()?R.string.mybooks_folder_create:R.string.mybooks_folder_parent));

        // Downloaded books of this folder come from DB in the order named by the current sorting
        // setting.
        downloaded = DB.getBooks(this, folderName, Env.myBookSorting.getName());
        bookLists.clear();
        // Only the top level lists folders and active downloads, ahead of the downloaded books.
        if (folderName.equals(Constants.ROOT_FOLDER)) {
            folders = DB.getFolders(this, "_NONE");
            bookLists.addAll(folders);
            bookLists.addAll(DownloadService.getDownloading());
        }
        bookLists.addAll(downloaded);

        if(isRoot()){
            bookAdapter.showFolder = true;
        }else{
            bookAdapter.showFolder = false;
        }

        // Passes null at the top level and the folder name otherwise, as the constructor call
        // does.
        bookAdapter.refreshData(folderName.equals(Constants.ROOT_FOLDER)?null:folderName);

        bookAdapter.notifyDataSetChanged();
        // One second after the refresh, walks the attached child views. For each whose tag is a
        // grid book holder, it shows the waiting label if the service still lists that book as
        // downloading, and hides its progress bar.
        bookList.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bookList.getChildCount(); i++) {
                    if(bookList.getChildAt(i).getTag() instanceof MyBookGridAdapter.BookViewHolder) {
                        MyBookGridAdapter.BookViewHolder bookholder = (MyBookGridAdapter.BookViewHolder) bookList.getChildAt(i).getTag();
                        if (DownloadService.isDownloading(bookholder.bookID)) {
                            bookholder.price.setText(getString(R.string.mybooks_waiting));
                        }
                        bookholder.progress.setVisibility(View.GONE);
                    }
                }

            }
        }, 1000);

        // Each reload ends selection mode, so changing folder, sorting or deleting always leaves
        // nothing selected and the panel hidden.
        selectedBookList.clear();
        updateControlPanel();
    }

    /**
     * Opens the book held in the field through OpenBookManager; page -1 is what callers pass when
     * no page is known.
     */
    public void readBook(int page){
        OpenBookManager.getInstance().readBook(this,book,page);
    }

    // longClick on folder
    //rename folder,remove folder
    public void editFolder() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": editFolder() @ " + book.bookID);
        // Index 0 renames and index 1 removes, matching the order of this array.
        String[] settings = {getString(R.string.mybooks_folder_rename), getString(R.string.mybooks_folder_remove)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_folder);
        builder.setItems(settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    renameFolder();
                } else if (which == 1) {
                    removeFolder();
                }
            }
        });
        builder.create().show();
    }

    // options for a single book
    public void editBook() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": editBook() @ " + book.bookID);
        // At the top level there are three options. Inside a folder two more are appended, at
        // index 3 (remove from folder) and index 4 (copy to folders), so the which values below
        // line up with both arrays.
        String[] settings = {getString(R.string.mybooks_file_read), getString(R.string.mybooks_file_remove), getString(R.string.mybooks_file_moveto)};
        String[] notRootsettings = {getString(R.string.mybooks_file_read), getString(R.string.mybooks_file_remove), getString(R.string.mybooks_file_moveto), getString(R.string.mybooks_file_removefrom), getString(R.string.mybooks_file_copyto)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(book.title);
        builder.setItems((isRoot()?settings:notRootsettings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    readBook(-1);
                } else if (which == 1) {
                    removeBook();
                } else if (which == 2) {
                    moveToFolderSelectFolder();
                } else if (which == 3) {
                    removeFromFolder();
                } else if (which == 4) {
                    copyToFolderSelectFolders();
                }
            }
        });
        builder.create().show();
    }

    /**
     * A folder is a Book whose bookID is the folder's name, so the folder renamed is the one
     * long-pressed.
     */
    public void renameFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mybooks_folder_rename);
        iFolderName = new EditText(this);
        iFolderName.setPadding(15, 0, 15, 0);
        builder.setView(iFolderName);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                newFolderName = iFolderName.getText().toString();
                // Names shorter than 3 characters, or ones that Env.isSpecialCharacterExist flags,
                // only get a toast. For example "ab" is refused, while "abc" with no flagged
                // characters is renamed.
                if (newFolderName.length() < 3 || Env.isSpecialCharacterExist(newFolderName)) {
                    Toast.makeText(MyBooksNew.this, R.string.mybooks_folder_requirment, Toast.LENGTH_SHORT).show();
                } else {
                    DB.renameFolder(MyBooksNew.this, book.bookID, newFolderName);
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
        builder.create().show();
    }

    public void removeFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_folder_remove);
        builder.setMessage(getString(R.string.mybooks_folder_remove) + getString(R.string.mybooks_folder_remove_details));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletes the long-pressed folder by its bookID, then reloads the current view.
                DB.removeFolder(MyBooksNew.this, book.bookID);
                loadBookList(folderName);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void removeFromFolder() {
        // Runs without confirmation and takes the book out of the folder being shown.
        DB.removeFromFolder(this, folderName, book.bookID);
        loadBookList(folderName);
    }

    public void removeBook() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(book.title);
        builder.setMessage(R.string.mybooks_file_delete);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The DB row goes first and the book's directory under Device.bookDir() is deleted
                // on a background thread. The reload right after reads DB, so the list updates
                // without waiting for the files.
                DB.removeBook(MyBooksNew.this, book.bookID);
                final File bookDir = new File(Device.bookDir() + book.bookID);
                new Thread() {
                    @Override
                    public void run() {
                        Env.deleteDirectory(bookDir);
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
        builder.create().show();
    }

    public void removeAllSelectedBook() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.mybooks_file_delete_all);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The loop variable hides the field book. Each thread captures its own bookDir, so
                // every selected book's directory is deleted separately, and the reload clears the
                // selection afterwards.
                for (final Book book : selectedBookList) {
                    DB.removeBook(MyBooksNew.this, book.bookID);
                    final File bookDir = new File(Device.bookDir() + book.bookID);
                    new Thread() {
                        @Override
                        public void run() {
                            Env.deleteDirectory(bookDir);
                        }
                    }.start();
                }
                loadBookList(folderName);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * 建立資料夾的按鈕 (creat/back)
     *
     */
    public void operateFolder(View v) {
        // At the top level this creates a folder; inside a folder it returns to the top level, as
        // the button label set in loadBookList says.
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": creatDir");
        if(isRoot()){
            createFolder();
        }else{
            loadBookList(folderName=Constants.ROOT_FOLDER);
        }
    }

    /**
     * 建立資料夾
     */
    public void createFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mybooks_folder_create);
        iFolderName = new EditText(this);
        iFolderName.setPadding(15, 0, 15, 0);
        // Hides the soft keyboard when the text box loses focus.
        iFolderName.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
        builder.setView(iFolderName);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                newFolderName = iFolderName.getText().toString();
                // Same name rule as rename: at least 3 characters and nothing flagged by
                // Env.isSpecialCharacterExist. A valid name moves on to choosing books, with the
                // name kept in newFolderName.
                if (newFolderName.length() < 3 || Env.isSpecialCharacterExist(newFolderName)) {
                    Toast.makeText(MyBooksNew.this, R.string.mybooks_folder_requirment, Toast.LENGTH_SHORT).show();
                } else {
                    createFolderSelectBook();
                    dialog.dismiss();
                    hideKeyboard();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * 在新建的資料夾中選書
     *
     */
    public void createFolderSelectBook() {
        List<Book> bookss = new ArrayList<Book>();
        bookss = DB.getBooks(this, "_" + newFolderName);
        int size = bookss.size();
        final CharSequence[] books = new CharSequence[size];
        final String[] bookIDs = new String[size];
        final boolean[] addToFolder = new boolean[size];

        for (int i = 0; i < size; i++) {
            books[i] = bookss.get(i).title;
            bookIDs[i] = bookss.get(i).bookID;
            addToFolder[i] = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_files_select);
        // Each toggle is written into addToFolder. For example, with three books and only the
        // second ticked, the array becomes {false, true, false}, and OK passes it to
        // DB.insertFolder with the new name.
        builder.setMultiChoiceItems(books, addToFolder, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int whichButton, boolean check) {
                Log.e(Constants.logTag, books[whichButton] + ": " + check);
                addToFolder[whichButton] = check;
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DB.insertFolder(MyBooksNew.this, newFolderName, bookIDs, addToFolder);
                dialog.dismiss();
                loadBookList(folderName);
            }
        });
        builder.create().show();
    }

    /**
     * 移動本書至其它資料夾
     */
    public void moveToFolderSelectFolder() {

        List<Book> foldersArrayList = new ArrayList<Book>();
        // Folder choices come from DB.getFolders for the current folder. With none the user gets a
        // toast and no dialog.
        foldersArrayList = DB.getFolders(this,folderName);
        int folderSize = foldersArrayList.size();
        if (folderSize == 0) {
            Toast.makeText(this, R.string.mybooks_folder_none, Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] folders = new String[folderSize];
        for (int i = 0; i < folderSize; i++) {
            folders[i] = foldersArrayList.get(i).bookID;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_folder_select);
        builder.setItems(folders, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Inside a folder the book is moved from the current folder to the chosen one. At
                // the top level it is added to the chosen folder through single-element arrays,
                // with its flag set to true.
                if(!isRoot()) {
                    DB.moveToFolder(MyBooksNew.this, book.bookID, folderName, folders[which]);
                }else{
                    String[] bookIDs = {book.bookID};
                    boolean[] addToFolder = {true};
                    DB.insertFolder(MyBooksNew.this,folders[which], bookIDs, addToFolder);
                }
                loadBookList(folderName);
            }
        });
        builder.create().show();
    }

    /**
     * 移動所選書至其它資料夾
     *
     */
    public void moveAllToFolderSelectFolder() {

        List<Book> foldersArrayList = new ArrayList<Book>();
        foldersArrayList = DB.getFolders(this,folderName);
        int folderSize = foldersArrayList.size();
        // The extra slot for the put-back entry is counted before the empty check, so inside a
        // folder the dialog opens even when there are no other folders.
        if(!isRoot())
            folderSize++;
        if (folderSize == 0) {
            Toast.makeText(this, R.string.mybooks_folder_none, Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] folders = new String[folderSize];
        if(!isRoot())
            folders[0] = getString(R.string.mybooks_put_back_to_root);

        // Inside a folder both the start index and the lookup shift by one. For example, with two
        // other folders, folderSize is 3: entry 0 is the put-back label, entry 1 is the first
        // folder and entry 2 is the second.
        for (int i = !isRoot()?1:0; i < folderSize; i++) {
            folders[i] = foldersArrayList.get(i-(!isRoot()?1:0)).bookID;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_folder_select);
        builder.setItems(folders, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String destFolder = folders[which];

                for(Book book:selectedBookList){
                    if(!isRoot()) {
                        // Inside a folder, entry 0 means put back, which removes each book from
                        // the current folder instead of moving it.
                        if(which==0) {
                            DB.removeFromFolder(MyBooksNew.this, folderName, book.bookID);
                        }else{
                            DB.moveToFolder(MyBooksNew.this, book.bookID, folderName, destFolder);
                        }
                    }else{
                        String[] bookIDs = {book.bookID};
                        boolean[] addToFolder = {true};
                        DB.insertFolder(MyBooksNew.this,destFolder, bookIDs, addToFolder);
                    }
                }

                loadBookList(folderName);
            }
        });
        builder.create().show();
    }

    /**
     * 拷貝本書至數個資料夾
     *
     */
    public void copyToFolderSelectFolders() {
        List<Book> bookss = new ArrayList<Book>();
        bookss = DB.getFolders(this,folderName);
        int size = bookss.size();
        if (size == 0) {
            Toast.makeText(this, R.string.mybooks_folder_none, Toast.LENGTH_SHORT).show();
            return;
        }

        final String[] folders = new String[size];
        final boolean[] addToFolder = new boolean[size];
        for (int i = 0; i < size; i++) {
            folders[i] = bookss.get(i).bookID;
            addToFolder[i] = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mybooks_folders_select);
        builder.setMultiChoiceItems(folders, addToFolder, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int whichButton, boolean check) {
                addToFolder[whichButton] = check;
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DB.insertFolder(MyBooksNew.this, folders, book.bookID, addToFolder);
                dialog.dismiss();
                loadBookList(folderName);
            }
        });
        builder.create().show();
    }

    boolean isRoot() {
        return folderName.equals(Constants.ROOT_FOLDER);
    }


    /**
     * 開啟雲端書架
     *
     */

    public void openCloudBooks(View v){
        Intent intent = new Intent(MyBooksNew.this , CloudBooks.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }


    // display mode switch; not available yet
    public void displayMode(View v) {
        // Logs and shows a toast; no display mode changes.
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": displayMode");

        Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
    }

    public void bookmark(View v) {
        // Request code 1 is the one onActivityResult handles to open the chosen bookmark.
        startActivityForResult(new Intent(this, BookmarkManager.class), 1);
    }

    /**
     * 供使用者選擇書櫃排列方式
     *
     */
    public void showSortingOption(View v) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": showSortingOption() ");
        // The list index goes straight into BookListSorting.valueOf. The order here must match
        // that mapping and the three labels in refreshSorting.
        String[] settings = {getString(R.string.sorting_viewing), getString(R.string.sorting_createdate), getString(R.string.sorting_bookname)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sorting));
        builder.setItems(settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is stored through Env, then the label is updated and the list
                // reloaded in the new order.
                Env.setMyBookSorting(MyBooksNew.this, Enumeration.BookListSorting.valueOf(which));
                refreshSorting();
                loadBookList(folderName);
            }
        });
        builder.create().show();
    }

    // ========== 載入google原生menu ==========
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            loadBookList(folderName);
        } else if (itemId == R.id.menu_exit) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the download service's broadcasts. A complete or failed download reloads the list,
     * and a failure also shows an error toast. Any other broadcast is a progress update for the
     * book in the bookID extra.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aBKey = intent.getStringExtra("bookID");
            boolean complete = intent.getBooleanExtra("complete", false);
            boolean failure = intent.getBooleanExtra("failure", false);
            if (complete) {
                loadBookList(folderName);
            } else if (failure) {
                loadBookList(folderName);
                Toast.makeText(MyBooksNew.this, R.string.error_general, Toast.LENGTH_SHORT).show();
            } else {
                View view;
                MyBookHeaderGridAdapter.ViewHolder holder ;
                // Only cells attached to the RecyclerView are scanned, so a book scrolled off
                // screen gets no update until a later broadcast finds it. The loop stops at the
                // first matching cell.
                for (int i = 0; i < bookList.getChildCount(); i++) {
                    view = bookList.getChildAt(i);
                    holder = (MyBookHeaderGridAdapter.ViewHolder)bookList.getChildViewHolder(view);
                    if(holder instanceof MyBookHeaderGridAdapter.BookViewHolder) {
                        MyBookHeaderGridAdapter.BookViewHolder tmp = (MyBookHeaderGridAdapter.BookViewHolder) holder;
                        if (tmp.bookID.equals(aBKey)) {
                            tmp.progress.setVisibility(View.VISIBLE);
                            int progress = intent.getIntExtra("progress", 0);
                            tmp.progress.setProgress(progress);
                            tmp.price.setVisibility(View.VISIBLE);
                            // At 100 percent or more the cell shows the verifying text. Below that
                            // it shows megabytes, but only when both lengths are above zero.
                            if (progress >= 100) {
                                tmp.price.setText(getString(R.string.mybooks_verifying));
                            } else {
                                long totalLen = intent.getLongExtra("totalLen", 0);
                                long curLen = intent.getLongExtra("curLen", 0);
                                if (totalLen > 0 && curLen > 0) {
                                    // Bytes are divided by 1024 twice. For example, curLen
                                    // 5,242,880 and totalLen 10,485,760 give "5.00MB/10.00MB". The
                                    // format uses the default locale, so some locales show a comma
                                    // as the decimal mark.
                                    tmp.price.setText(String.format("%.2f", curLen / 1024f / 1024f) + "MB" + "/" + String.format("%.2f", totalLen / 1024f / 1024f) + "MB");
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Made with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds the activity. Each message first closes the network loading dialog, and then
     * shows nothing if the activity is finishing.
     */
    Handler dialogMsg = new Handler() {
        public void handleMessage(Message msg) {
            LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
            if (isFinishing())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(MyBooksNew.this);
            builder.setTitle(R.string.viewer_title);
            builder.setCancelable(false);
            // The download button opens Device.getViewerPath() in an outside viewer, or shows a
            // network error toast when that path is null. The builder is not cancelable, and only
            // the two viewer cases show it.
            builder.setPositiveButton(getString(R.string.button_download), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String url = Device.getViewerPath();
                    if (url != null) {
                        Toast.makeText(MyBooksNew.this, getString(R.string.version_download), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        Toast.makeText(MyBooksNew.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Any code not listed here only closes the loading dialog and shows nothing else.
            switch (msg.what) {
                case 3001:// viewer not found
                    builder.setMessage(getString(R.string.error_viewer_notfound));
                    builder.create().show();
                    break;

                case 3002:// viewer need upgrade
                    builder.setMessage(getString(R.string.error_viewer_notuptodate));
                    builder.create().show();
                    break;

                case 2002:// network error
                    Toast.makeText(MyBooksNew.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;

                case 2001:// general failure
                    Toast.makeText(MyBooksNew.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    break;

                case 4001:// no access rights
                    Toast.makeText(MyBooksNew.this, R.string.error_access_right, Toast.LENGTH_LONG).show();
                    break;

                case 4002:// access limit
                    Toast.makeText(MyBooksNew.this, R.string.error_access_limit, Toast.LENGTH_LONG).show();
                    break;

                case 4003:// offline reading for the first time
                    Toast.makeText(MyBooksNew.this, R.string.error_offline_reading_first_time, Toast.LENGTH_LONG).show();
                    break;

                case 1001:// show in-book tutorial
                    Tutorial.pushTutorial(MyBooksNew.this, Tutorial.TutorialType.Tutorial_InBook);
                    break;
            }
        }
    };

}
