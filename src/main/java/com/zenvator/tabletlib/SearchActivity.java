/*
 * Search screen that keeps recent queries and a list of hot tags, both shown through
 * SearchHintsAdapter. History is read from SharedPreferences as a comma-joined string, held in a
 * LinkedHashSet and written back by savePrefs. Hot tags are fetched into searchResult, and the
 * updateUI Handler refreshes the adapter on the main thread. A query from the keyboard, a hint tap
 * or the top-bar button goes through search(), which starts BookSearch, moves the query to the
 * front of the history, saves it and closes this screen.
 */
package com.zenvator.tabletlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.SearchHintsAdapter;
import com.zenvator.utilities.Base64;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchActivity extends BaseActivity {

    private static final String classTag = "SearchActivity";
    /**
     * Cap applied by resizeHistory when history is read back. search() does not trim, so five
     * entries plus a new query are saved as six until the next onCreate.
     */
    private static final int HISTORY_MAX_COUNT = 5;
    private static String PREFS_SEARCH_HISTORY = "PREFS_SEARCH_HISTORY";
    private static String PREFS_BOOK_SEARCH_HISTORY = "PREFS_BOOK_SEARCH_HISTORY";

    ListView searchHotListView;
    EditText bookSearch;
    /**
     * Keeps entries unique and in insertion order, so the first entry is the most recent query.
     */
    LinkedHashSet<String> bookSearchHistory = new LinkedHashSet<String>();
    SearchHintsAdapter searchHintsAdapter;
    List<String> searchResult = new ArrayList<String>();
    TextView backBtn;
    private SharedPreferences settings;
    /**
     * Set once a worker has filled searchResult; loadHotTag reads it to choose where the fetch
     * runs.
     */
    private boolean loadedHotTag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(R.layout.search_activity);

        searchHotListView = (ListView) findViewById(R.id.search_hot_list);
        bookSearch = (EditText) findViewById(R.id.book_search);
        backBtn = (TextView) findViewById(R.id.topbar_leftBtn1);

        settings = getSharedPreferences(PREFS_SEARCH_HISTORY, 0);

        // read cached search history
        String hints = settings.getString(PREFS_BOOK_SEARCH_HISTORY, "");
        // TextUtils.split returns an empty array for an empty string, so the first run starts with
        // no history.
        bookSearchHistory.addAll(new ArrayList<String>(Arrays.asList(TextUtils
                .split(hints, ","))));
        resizeHistory();

        searchHintsAdapter = new SearchHintsAdapter(SearchActivity.this, searchResult,
                bookSearchHistory, new SearchHintsAdapter.SearchHintsAdapterCallback() {
            @Override
            public void SearchHintsAdapterDidClickedRemoveBtn(SearchHintsAdapter.SearchTag tag) {
                // After confirmation the remove button clears the whole history, not only the tag
                // passed in. setCancelable(false) means only the two buttons close the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(R.string.search_result_clear_confirm);
                dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        bookSearchHistory.clear();
                        savePrefs();
                        searchHintsAdapter.update();
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            }

        });

        // initialize search hint listview
        searchHotListView.setAdapter(searchHintsAdapter);
        searchHotListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Title rows are ignored; any other row's text fills the box and is
                        // searched at once.
                        if (!searchHintsAdapter.isTitle(position)) {
                            bookSearch.setText(searchHintsAdapter.getTextAtPosition(position));
                            search(view);
                        }
                    }

                });

        bookSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only on the key-down event of a search or IME_NULL action; if the keyboard
                // reports the action with a null event, nothing happens here. Returning false
                // leaves the default handling in place.
                if (event != null
                        && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    search(v);
                }

                return false;
            }

        });

        bookSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden whenever the box loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        bookSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Typing "a" keeps the old filter, while "ab" or a single non-Latin character
                // updates it. Deleting "ab" back to "a" therefore keeps the "ab" filter.
                if (s.toString().length() == 1 && isLatinLetter(s.toString().charAt(0))) {
                    // a single Latin letter does not update the filter
                    return;
                }

                searchHintsAdapter.setCurrentFilterText(s.toString());
            }
        });

        // refresh is true here, so the tags are fetched on a worker thread.
        loadHotTag(true);
    }

    /**
     * The set is stored joined with commas in its current order; commit writes synchronously.
     */
    private void savePrefs() {
        SharedPreferences mPrefs = getSharedPreferences(PREFS_SEARCH_HISTORY, 0);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(PREFS_BOOK_SEARCH_HISTORY,
                TextUtils.join(",", bookSearchHistory));
        ed.commit();
    }

    public void dismiss(View v) {
        finish();
    }

    public void search(View v) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": searchBook()");
        // An empty box only shows a toast and returns, so the history code below runs only with a
        // non-empty query.
        if (bookSearch.getText().toString().length() == 0) {
            Toast.makeText(this, R.string.search_enterNothing, Toast.LENGTH_SHORT).show();
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(bookSearch.getWindowToken(), 0);
            Intent i = new Intent(SearchActivity.this, BookSearch.class);
            i.putExtra("Search", bookSearch.getText().toString());
            i.putExtra("IS_SEARCH", true);
            // The static parameter collection on BookSearch is emptied before the new search
            // starts.
            BookSearch.getBookListParameter.clear();
            startActivity(i);

            // The query is logged as Base64 of its bytes, with any line breaks from
            // Base64.encodeBytes removed.
            ActionLogger.logSearchKeyword(Base64.encodeBytes(bookSearch.getText().toString().getBytes()).replace("\n", ""), ActionLogger.Source.CATEGORY, SearchActivity.this);
        }

        if (bookSearch.getText().toString() != null
                && bookSearch.getText().toString().length() > 0) {
            // put the query at the front of the history
            ArrayList<String> bookSearchHistoryTmp = new ArrayList<String>(bookSearchHistory);
            bookSearchHistory.clear();
            bookSearchHistory.add(bookSearch.getText().toString());
            bookSearchHistory.addAll(bookSearchHistoryTmp);
        }

        savePrefs();
        finish();
    }

    /**
     * Keeps the first HISTORY_MAX_COUNT entries, e.g. seven entries become the five most recent.
     */
    public void resizeHistory() {
        if (bookSearchHistory.size() > HISTORY_MAX_COUNT) {
            List<String> tmpStringList = new ArrayList<String>(bookSearchHistory);
            bookSearchHistory.clear();
            bookSearchHistory.addAll(tmpStringList.subList(0, HISTORY_MAX_COUNT));
        }
    }

    public void loadHotTag(boolean refresh) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadHotTag()");
        // With refresh set, or before the first load, the tags are fetched on a worker thread;
        // otherwise on the calling thread. Either way message 6001 refreshes the adapter on the
        // main thread.
        if (refresh || !loadedHotTag) {
            new Thread() {
                @Override
                public void run() {
                    String[] tmpTags = Env.getHotTags(true);
                    searchResult.clear();
                    for (String tag : tmpTags) {
                        searchResult.add(tag);
                    }
                    updateUI.sendEmptyMessage(6001);
                    // Set only after message 6001 has been posted.
                    loadedHotTag = true;
                }
            }.start();
        } else {
            if (loadedHotTag) {
                String[] tmpTags = Env.getHotTags(true);
                searchResult.clear();
                for (String tag : tmpTags) {
                    searchResult.add(tag);
                }
                updateUI.sendEmptyMessage(6001);
            }
        }
    }

    public void onTopBarBtnClicked(View v) {
        if (v.getId() == R.id.topbar_leftBtn1) {
            finish();
        } else if (v.getId() == R.id.topbar_rightBtn1) {
            search(v);
        }
    }

    /**
     * Only ASCII A–Z and a–z count; accented letters such as 'é' return false.
     */
    static public boolean isLatinLetter(char ch) {
        return ch >= 'A' && ch <= 'Z'
                || ch >= 'a' && ch <= 'z';
    }

    /**
     * Created with the activity on the main thread, so 6001 updates the adapter there after
     * searchResult has been refilled.
     */
    Handler updateUI = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6001:
                    searchHintsAdapter.update();
                    break;
            }
        }
    };

}
