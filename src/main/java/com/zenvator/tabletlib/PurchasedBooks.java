/*
 * Lists the books the user has bought, fetched page by page. onStart resets to page 1 and
 * loadPurchasedList fetches it on a worker thread; scrolling near the end calls loadNextPage for
 * the following page. Both workers call API.getPurchasedBookList, store the reported total in
 * bookCnt and pass their rows to the updateUI Handler, which replaces or extends bookLists on the
 * main thread. Tapping a book row stores it in Env.book and opens BookDetailsV3.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.BookListAdapter;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.List;

public class PurchasedBooks extends BaseActivity {

    private static final String classTag = "PurchasedBooks";

    ListView bookList;
    BookListAdapter bookAdapter;
    /**
     * page is the last page requested and perPage the page size sent to the API; onScroll uses
     * both to tell whether the last load filled a whole page.
     */
    int page = 1, perPage = 100;
    List<Book> bookLists = new ArrayList<Book>();
    /**
     * Total the server reports in result.listCnt, written by the worker threads and compared with
     * the row count in onScroll.
     */
    int bookCnt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(R.layout.purchasedbooks);

        bookList = (ListView) findViewById(R.id.purchasedbooks_bookList);
        // The adapter is built over bookLists, so the handler's changes to that list show after
        // notifyDataSetChanged.
        bookList.setAdapter(bookAdapter = new BookListAdapter(this, bookLists));

        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows whose bookID equals Constants.LOADING are not opened.
                if (!bookLists.get(position).bookID.equals(Constants.LOADING)) {
                    Env.book = bookLists.get(position);
                    startActivity(new Intent(PurchasedBooks.this, BookDetailsV3.class));
                    ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.MYBOOK, PurchasedBooks.this);
                }
            }

        });

        bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within five of the end. With perPage 100 and
                // bookCnt 250, 100 rows give 100/100 == page 1, so page becomes 2. While that load
                // runs the count stays 100 and 100/100 != 2, so no second request is made. At 200
                // rows page becomes 3. At 250 rows 250/100 == 2 != 3, and paging stops.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) {
                    if ((totalItemCount / perPage == page)
                            && (totalItemCount < bookCnt)) {
                        page++;
                        loadNextPage();
                    }
                }
            }
        });

        initTopMenuBar(false, true, false, false, false, false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
        // Each return to the activity starts again from the first page, whose result replaces the
        // list.
        page = 1;
        loadPurchasedList();
    }

    /**
     * Created on the main thread, so the worker threads hand their pages here, where the list and
     * adapter change. 1001 replaces the list, 1002 appends a page, and 2001 and 2002 an error
     * message.
     */
    Handler updateUI = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // A fresh first page replaces every row. The adapter is set on the list again
                    // because loading and error states are also applied through setAdapter.
                    bookLists.clear();
                    bookLists.addAll((List<Book>) msg.obj);
                    bookAdapter.notifyDataSetChanged();
                    bookList.setAdapter(bookAdapter);
                    break;
                case 1002:
                    // Appended pages keep the rows already shown.
                    bookLists.addAll((List<Book>) msg.obj);
                    bookAdapter.notifyDataSetChanged();
                    break;
                case 2001:
                    // setError returns the adapter in its error state, which is then put back on
                    // the list.
                    bookList.setAdapter(bookAdapter.setError(getString(R.string.error_network)));
                    break;
                case 2002:
                    bookList.setAdapter(bookAdapter.setError(getString(R.string.error_general)));
                    break;
            }
        }
    };

    public void loadPurchasedList() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadPurchasedList()");

        // The list shows the adapter's loading state until the handler receives a result.
        bookList.setAdapter(bookAdapter.setLoading());

        new Thread() {
            @Override
            public void run() {
                APIResult result = new APIResult();
                ArrayList<Book> books = new ArrayList<Book>();

                // Success saves the total and posts the rows as 1001. Connection_Error posts
                // nothing, leaving the list as setLoading set it. Any other result posts 2002.
                switch (API.getPurchasedBookList(page, perPage, books, result)) {
                    case Success:
                        bookCnt = result.listCnt;
                        updateUI.obtainMessage(1001, books).sendToTarget();
                        break;
                    case Connection_Error:
                        break;
                    default:
                        updateUI.sendEmptyMessage(2002);
                        break;
                }
            }
        }.start();
    }

    public void loadNextPage() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadNextPage()");

        // Only a toast marks this load; the adapter is not switched to loading, so the current
        // rows stay visible.
        Toast.makeText(this, R.string.bookstore_loading, Toast.LENGTH_LONG).show();

        new Thread() {
            @Override
            public void run() {
                APIResult result = new APIResult();
                ArrayList<Book> books = new ArrayList<Book>();

                // Same request as loadPurchasedList, but for the page onScroll just advanced to.
                switch (API.getPurchasedBookList(page, perPage, books, result)) {
                    case Success:
                        bookCnt = result.listCnt;
                        // The page is appended to the list the adapter shows in the handler.
                        updateUI.obtainMessage(1002, books).sendToTarget();
                        break;
                    case Connection_Error:
                        break;
                    default:
                        updateUI.sendEmptyMessage(2002);
                        break;
                }
            }
        }.start();
    }

    public void displayMode(View v) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": displayMode");
        Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReload(boolean networkConnected) {
        super.onReload(networkConnected);
        // Reloads only when the reload reports a connection.
        if (networkConnected) {
            loadPurchasedList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.keepLog)
            Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());

        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            loadPurchasedList();
        } else if (itemId == R.id.menu_exit) {
            // Exit brings up the home screen as a new task rather than finishing this activity.
            Intent intent = new Intent(
                    Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
