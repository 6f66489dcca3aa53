/*
 * Lets the user name a bookmark for one page of a book, choose its folder from a folder tree, and
 * add, rename or remove folders before saving it through BookmarkDB. onCreate wires the button and
 * list listeners, opens the database, loads the root folder and then expands the tree: in edit
 * mode along the path to the stored bookmark's folder, otherwise just the root's children.
 * mFolderList is the tree flattened depth-first and is the same list the adapter displays, so each
 * rebuild shows after notifyDataSetChanged. selectedFolder is the folder that new folders,
 * renames, removals and the saved bookmark all act on.
 */
package com.zenvator.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.bookmark.adapter.BookmarkFolderListAdapter;
import com.zenvator.bookmark.unit.BookMark;
import com.zenvator.bookmark.unit.Folder;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.List;

/**
 * 活動 - 新增書籤
 */
public class AddBookmarkView extends Activity implements BookmarkFolderListAdapter.BookmarkFolderItemCallback {
    /**
     * Tag put in front of the verbose log lines written while Constants.keepLog is on.
     */
    private static final String classTag = "AddBookmarkView";
    /** 書籍編號 */
    String bookID;
    /** 書籤頁碼 */
    int pageNum;

    Button addFolderBtn, removeFolderBtn, editFolderBtn, cancelBtn, confirmBtn;
    EditText bkname, bkdesc;

    /** 資料庫 */
    BookmarkDB db;

    /** 書籤資料 */
    BookMark bookmark;
    /**
     * 書籤存放的資料夾
     */
    List<Folder> mFolderList = new ArrayList<Folder>();
    /**
     * 根資料夾
     */
    Folder rootFolder = null;

    /**
     * 目前選取的資料夾
     */
    Folder selectedFolder = null;

    /** 資料夾列表 */
    ListView bookmarkFolderListView;

    /** 列表轉接器 */
    BookmarkFolderListAdapter listAdapter;

    TextView title;
    /** 是否為編輯書籤 */
    boolean isEditPage;
    /**
     * Intent extra key; when true, the bookmark for bookID and pageNum is loaded and updated
     * instead of a new one being added.
     */
    public static final String IS_EDIT_PAGE = "IS_EDIT_PAGE";

    /** 書籤資料夾名稱 */
    String folderName;

    /**
     * Folder IDs from the bookmark's folder up to the root, filled in edit mode; getInitEditFolder
     * removes each ID as it expands that level.
     */
    List<Integer> folderListForEdit = new ArrayList<Integer>();

    /**
     * 建立畫面
     *
     * @param savedInstanceState Bundle型別的Activity Saved Instance狀態內容
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog) Log.v(Constants.logTag, classTag+": onCreate()");

        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setTitle(R.string.personal_bookmark);
        setContentView(R.layout.bookmark_addview);

        title = (TextView) findViewById(R.id.bookmark_folder_title);
        bookmarkFolderListView = (ListView) findViewById(R.id.bookmark_folder_listview);
        addFolderBtn = (Button) findViewById(R.id.add_folder);
        removeFolderBtn = (Button) findViewById(R.id.remove_folder);
        editFolderBtn = (Button) findViewById(R.id.edit_folder);

        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);

        bkname = (EditText) findViewById(R.id.bookmarkname);
        bkdesc = (EditText) findViewById(R.id.bookmarkdesc);

        bookID = getIntent().getStringExtra("bookID");
        // A missing extra gives page 0, and a missing bookID gives null.
        pageNum = getIntent().getIntExtra("pageNum", 0);
        // 取消
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close is wrapped so a failing close cannot stop the screen from finishing;
                // db is set to null afterwards, so the close in onDestroy throws and that empty
                // catch swallows it.
                try{
                    db.close();
                }catch(Exception ex){}
                db = null;
                Intent mIntent = new Intent();
                AddBookmarkView.this.setResult(RESULT_CANCELED, mIntent);
                AddBookmarkView.this.finish();
            }
        });
        // 確認
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = bkname.getText().toString();
                // The name must be non-empty and pass Env.isSpecialCharacterExist; otherwise only
                // a toast is shown and the screen stays open.
                if (name.length() > 0 && !Env.isSpecialCharacterExist(name)) {

                    // In edit mode the bookmark loaded in onCreate is reused, so any fields not
                    // set below keep their stored values.
                    if (bookmark == null) bookmark = new BookMark();

                    bookmark.setBookID(bookID);
                    bookmark.setComment(bkdesc.getText().toString());
                    // onCreate always ends with a folder selected, and later selections come from
                    // list rows, so selectedFolder is set here.
                    bookmark.setFolderID(selectedFolder.getFolderID());
                    bookmark.setName(name);
                    bookmark.setPageNum(pageNum);

                    // The caller can tell the two outcomes apart by the result extra, either
                    // "editBookmark" or "addedBookmark".
                    if (isEditPage) {
                        db.updateBookmark(AddBookmarkView.this, bookmark);
                        Intent intent = new Intent();
                        intent.putExtra("editBookmark", true);
                        AddBookmarkView.this.setResult(RESULT_OK, intent);

                        try{
                            db.close();
                        }catch(Exception ex){}
                        db = null;
                        AddBookmarkView.this.finish();
                    } else {
                        db.addBookmark(AddBookmarkView.this, bookmark);
                        Intent intent = new Intent();
                        intent.putExtra("addedBookmark", true);
                        AddBookmarkView.this.setResult(RESULT_OK, intent);

                        try{
                            db.close();
                        }catch(Exception ex){}
                        db = null;
                        AddBookmarkView.this.finish();

                    }

                } else {
                    Toast.makeText(AddBookmarkView.this, R.string.bookmark_name_requirment, Toast.LENGTH_LONG).show();
                }
            }
        });

        bookmarkFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The tapped folder's children are reloaded and the list rebuilt. Its row index
                // does not change, because the new children are inserted after it, so position
                // still marks it.
                setSelectedFolder(mFolderList.get(position));
                getFolder(selectedFolder);
                listAdapter.setSelectedIndex(position);
                listAdapter.notifyDataSetChanged();
            }
        });

        // 編輯資料夾名稱
        editFolderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AddBookmarkView.this);
                builder.setMessage(R.string.bookmark_edit_foldername);
                final EditText iFolderName = new EditText(AddBookmarkView.this);
                iFolderName.setPadding(15, 0, 15, 0);
                iFolderName.setLines(1);
                iFolderName.setSingleLine();
                iFolderName.setHorizontallyScrolling(true);

                // The dialog is prefilled with the current name of the selected folder.
                if (selectedFolder != null) iFolderName.setText(selectedFolder.getFolderName());

                builder.setView(iFolderName);

                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        folderName = iFolderName.getText().toString();

                        // Empty names and names starting with "_" are rejected with a toast and no
                        // update.
                        if (folderName.length() < 1 || folderName.startsWith("_")) {
                            Toast.makeText(AddBookmarkView.this, R.string.bookmark_folder_requirment, Toast.LENGTH_LONG).show();
                        } else {
                            // updateFolderName reads the folderName field that was just set from
                            // the dialog.
                            updateFolderName();
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                iFolderName.requestFocus();

            }
        });

        // 新增資料夾
        addFolderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddBookmarkView.this);
                builder.setMessage(R.string.bookmark_create_foldername);
                final EditText iFolderName = new EditText(AddBookmarkView.this);
                iFolderName.setPadding(15, 0, 15, 0);
                iFolderName.setLines(1);
                iFolderName.setSingleLine();
                iFolderName.setHorizontallyScrolling(true);
                iFolderName.setHint(R.string.bookmark_foldername);

                builder.setView(iFolderName);

                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        folderName = iFolderName.getText().toString();

                        // Same name rule as the rename dialog; addNewFolder also reads the
                        // folderName field.
                        if (folderName.length() < 1 || folderName.startsWith("_")) {
                            Toast.makeText(AddBookmarkView.this, R.string.bookmark_folder_requirment, Toast.LENGTH_LONG).show();
                        } else {
                            addNewFolder();
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                iFolderName.requestFocus();

            }
        });

        // 刪除資料夾
        removeFolderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens when no folder is selected.
                if(selectedFolder!=null)
                {
                    // The root is matched by ID and cannot be removed; its dialog has only an OK
                    // button that does nothing.
                    if (selectedFolder.getFolderID() == rootFolder.getFolderID()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(AddBookmarkView.this);
                        builder.setTitle(R.string.error_header);
                        builder.setMessage(R.string.bookmark_cannot_remove_root_folder);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });

                        builder.show();

                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(AddBookmarkView.this);
                        builder.setTitle(R.string.bookmark_confirm_delete);
                        // The "xxx" placeholder in the message text is replaced with the name of
                        // the folder being removed.
                        builder.setMessage(AddBookmarkView.this.getString(R.string.bookmark_confirm_delete_childs).replace(
                                "xxx", selectedFolder.getFolderName()));
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The parent ID is read before removal. Afterwards the parent is
                                // found in mFolderList, its children are reloaded so the removed
                                // folder drops out of the rebuilt list, and the parent becomes
                                // selected. Index i stays valid after the rebuild because only
                                // nodes after the parent change.
                                int parentID = selectedFolder.getParentFolderID();
                                db.removeFolder(AddBookmarkView.this, selectedFolder.getFolderID());

                                for (int i = 0; i < mFolderList.size(); i++) {
                                    Folder folder = mFolderList.get(i);
                                    if (folder.getFolderID() == parentID) {
                                        getFolder(folder);
                                        setSelectedFolder(folder);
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
        });

        // The database must be open before getRootFolder and the edit-mode lookups below.
        db = new BookmarkDB(this);

        getRootFolder();

        isEditPage = getIntent().getBooleanExtra(IS_EDIT_PAGE, false);
        if (isEditPage) {
            // The existing bookmark is looked up by book ID and page number.
            bookmark = db.getBookmark(this, bookID, pageNum);
            bkname.setText(bookmark.getName());
            bkdesc.setText(bookmark.getComment());
            title.setText(R.string.edit_bookmark);

            // Walks up parent IDs until a folder with parent -1 is reached. Example: bookmark in
            // folder 7, whose parent is 3, whose parent is root 1, gives [7, 3, 1].
            Folder folder = db.getFolder(this, bookmark.getFolderID());
            folderListForEdit.add(folder.getFolderID());
            while (folder.getParentFolderID() != -1) {
                folder = db.getFolder(this, folder.getParentFolderID());
                folderListForEdit.add(folder.getFolderID());
            }

            // Expands the tree from the root down along the collected path and selects the deepest
            // folder found.
            getInitEditFolder(rootFolder);
        } else {
            title.setText(R.string.add_bookmark);
            getFolder(rootFolder);
        }

        // The adapter gets the same list instance that getFolder and putFolderRecrsive rebuild in
        // place.
        listAdapter = new BookmarkFolderListAdapter(this, mFolderList, this);
        listAdapter.showMoreButton = false;
        bookmarkFolderListView.setAdapter(listAdapter);

        // 被選取書籤的背景顏色
        listAdapter.highLightColor = R.color.bookmark_green;
        if (isEditPage) {
            // If the bookmark lies directly in the root, getInitEditFolder selected nothing, so
            // the root is used; its row is then found by ID and highlighted.
            if (selectedFolder == null) setSelectedFolder(rootFolder);
            for (int i = 0; i < mFolderList.size(); i++) {
                if (selectedFolder.getFolderID() == mFolderList.get(i).getFolderID()) {
                    listAdapter.setSelectedIndex(i);
                    listAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            setSelectedFolder(rootFolder);
        }
    }


    /**
     * 於轉到前端時
     *
     */
    @Override
    public void onStart() {
        super.onStart();

        // Devices that are not tablets are held in portrait, following the sensor.
        if (!Device.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


    }
    @Override
    protected void onDestroy() {
        // After cancel or confirm, db is already null and the resulting exception is swallowed
        // here.
        super.onDestroy();
        try{
            db.close();
        }catch(Exception ex){}
        db = null;
    }

    /**
     * 取得根資料夾
     */
    public void getRootFolder() {
        // Resets the flattened list so that it holds only the root.
        mFolderList.clear();
        rootFolder = db.getRootFolder(this);
        mFolderList.add(rootFolder);
    }

    /**
     * 取得資料夾底下的所有資料夾(如果有)
     *
     * @param f 指定資料夾
     */
    public void getFolder(Folder f) {
        // Only f's children are refetched. The whole list is then rebuilt from the root using each
        // folder's cached child list, so branches expanded earlier stay open.
        f.getFolderList().clear();
        List<Folder> folderList = db.getFolderListInFolder(this, f);
        f.getFolderList().addAll(folderList);
        if (rootFolder != null) {
            mFolderList.clear();
            mFolderList.add(rootFolder);
            putFolderRecrsive(rootFolder);
        }
    }

    /**
     * Loads f's children and picks the first child whose ID is still on the edit path, then
     * rebuilds the list, selects that child and recurses into it. With [7, 3, 1] the root's child
     * 3 is chosen, then 3's child 7; 7 has no child on the path, so the recursion stops with 7
     * selected.
     */
    public void getInitEditFolder(Folder f) {
        f.getFolderList().clear();
        List<Folder> folderList = db.getFolderListInFolder(this, f);
        f.getFolderList().addAll(folderList);
        Folder temp = null;
        for (Folder parent : folderList) {
            if (folderListForEdit.contains(parent.getFolderID())) {
                temp = parent;
                break;
            }
        }

        // remove is called with the index from indexOf, because on a List<Integer> an int argument
        // is treated as a position, not a value.
        if (temp != null) folderListForEdit.remove(folderListForEdit.indexOf(temp.getFolderID()));

        if (rootFolder != null) {
            mFolderList.clear();
            mFolderList.add(rootFolder);
            putFolderRecrsive(rootFolder);
        }

        if (temp != null) {
            setSelectedFolder(temp);
            getInitEditFolder(temp);
        }
    }

    /**
     * 建立資料及資料夾樹狀結構
     *
     * @param parent 母資料夾
     */
    public void putFolderRecrsive(Folder parent) {
        // Pre-order traversal: each folder is added, followed by all of its descendants. It uses
        // the cached child lists only and makes no database calls.
        for (Folder f : parent.getFolderList()) {
            mFolderList.add(f);
            putFolderRecrsive(f);
        }

    }

    public void setSelectedFolder(Folder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    /**
     * 新增資料夾
     */
    public void addNewFolder() {
        if (folderName.length() > 0)
            if (selectedFolder != null) {
                Folder f = new Folder();
                // The new folder goes one level below the selected folder and becomes its child.
                // The selection stays on the parent, and reloading the parent's children makes the
                // new folder appear.
                f.setFolderLevel(selectedFolder.getFolderLevel() + 1);

                f.setFolderName(folderName);
                f.setParentFolderID(selectedFolder.getFolderID());

                db.addFolder(this, f);

                getFolder(selectedFolder);

                listAdapter.notifyDataSetChanged();
            }
    }

    /**
     * 更新資料夾名稱
     */
    public void updateFolderName() {
        if (folderName.length() > 0)
            if (selectedFolder != null) {
                // Renames the in-memory object, so the row updates even before the list is
                // rebuilt.
                selectedFolder.setFolderName(folderName);

                db.updateFolder(this, selectedFolder);

                getFolder(selectedFolder);

                listAdapter.notifyDataSetChanged();
            }
    }

    @Override
    public void folderOnClick(Folder f, int position) {

        // Comparison is by reference, so tapping the folder that is already selected neither
        // reloads it nor changes the highlight.
        if (selectedFolder != f) {
            setSelectedFolder(f);
            getFolder(selectedFolder);

            listAdapter.setSelectedIndex(position);
            listAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Long clicks on folders have no effect on this screen.
     */
    @Override
    public void folderOnLongClick(Folder f) {

    }

    @Override
    public void moreClicked(Folder f, int position) {

    }


}
