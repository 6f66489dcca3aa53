/*
 * Runs the bookstore landing screen. It shows a paging banner strip fed by AdvertisementManager,
 * feature tabs and a matching spinner built from Env.features, and, for the chosen feature, a list
 * of categories with their books, plus a category selector, hot tags and search entry points.
 * Worker threads fetch features, category book lists, the dictionary and hot tags. They post
 * numbered codes to the updateUI and loadBookhandler handlers, which change views on the main
 * thread. The usual path is onResume loading features, then code 1001 picking a feature and
 * calling loadCategoryBookList, whose success posts 7001, 1002, 5001 and 5003 in that order. The
 * featureID string, currentSelectedFeatureID, the featureCategoryBookList cache and the static
 * bookIDList of stored books are shared across these steps.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.BookCategoryListAdapterV2;
import com.zenvator.tabletlib.adapter.CategorySelectorListAdapter;
import com.zenvator.tabletlib.adapter.HotTagListAdapter;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.BannerAdvConfig;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.Feature;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.Base64;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.LoadingIndicator;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.TutorialManager;
import com.zenvator.utilities.TutorialManagerFullScreen;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.ViewHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.MyActionButton;
import com.zenvator.view.OnlyVerticalSwipeRefreshLayout;
import com.zenvator.view.TutorialTarget.VisibleTarget;
import com.zenvator.view.components.PagingView;
import com.zenvator.view.components.PagingViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as its own region, full-screen tutorial and book list callback, and passes itself to
 * RegionSelector, TutorialManagerFullScreen and each BookCategoryListAdapterV2 it creates.
 */
public class BookStoreListV2 extends BaseActivity implements RegionSelector.RegionSelectorCallback, TutorialManagerFullScreen.TutorialManagerCallback, BookCategoryListAdapterV2.BookCategoryListCallback {

    // simulate coverflow by recyclerview
    public interface MyCoverFlowCallback {
        /**
         * Fired from onBindViewHolderR each time a banner page is bound, so a page can report
         * being displayed many times as the pager rebinds it.
         */
        void MyCoverFlowAdapterDidDisplayed(View child, int position);

        /**
         * Fired from the click listener set on the page's root layout, with the position captured
         * at bind time.
         */
        void MyCoverFlowAdapterDidClicked(View child, int position);
    }

    /**
     * Supplies one page per entry of AdvertisementManager's banner list. The item count and the
     * bound data both read that list at call time, so a reloaded list shows after a refresh
     * without building a new adapter.
     */
    public class MyCoverFlowAdapter extends PagingViewAdapter<MyCoverFlowAdapter.ViewHolder> {

        MyCoverFlowCallback callback;
        /**
         * Page height used on phones, scaled so the image keeps the 400 by 200 dp shape at the
         * current screen width.
         */
        int height = 0;

        float targetWidth = 0;
        float targetHeight = 0;

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgView;

            public ViewHolder(View itemView) {
                super(itemView);
                imgView = (ImageView) itemView.findViewWithTag("image1");
            }
        }

        public MyCoverFlowAdapter(MyCoverFlowCallback callback) {
            targetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
            targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            // The density cancels out, so height is always half the width. For example, with an
            // update width of 1080 px and density 2.0, targetWidth is 800, targetHeight is 400,
            // and height = 400 * 1080 / 800 = 540.
            height = (int) ((targetHeight * ((float) Device.getUpdateWidth(BookStoreListV2.this))) / targetWidth);

            this.callback = callback;
        }

        @Override
        public int getItemViewType(int position) {
            // Every page has one layout, so any recycled holder fits any position.
            return 1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout = new RelativeLayout(BookStoreListV2.this);
            ImageView imgView = new ImageView(BookStoreListV2.this);

            // Tablets get a fixed 400 by 200 dp image, while phones get the full device width and
            // the proportional height computed in the constructor.
            if (Device.isTablet(BookStoreListV2.this)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) targetWidth, (int) targetHeight);
                imgView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Device.getWidth(), height);
                imgView.setLayoutParams(params);
            }
            // The ViewHolder constructor finds the image by this tag right after creation, before
            // onBindViewHolderR replaces the tag with a per-position key.
            imgView.setTag("image1");

            layout.addView(imgView);

            ViewHolder holder = new ViewHolder(layout);
            return holder;
        }

        @Override
        public void onBindViewHolderR(ViewHolder holder, int position) {
            String imgUrl = "";
            String imgLocalPath = "";
            if (AdvertisementManager.getInstance().getBannerAdvList().size() != 0) {
                BannerAdv advs = AdvertisementManager.getInstance().getBannerAdvList().get(position);

                // Resolution is picked by the larger screen side. For example, 1080x1920 exceeds
                // 1600 and gets the high-res banner, 720x1280 exceeds only 1000 and gets the
                // medium one, and 480x800 gets the low one.
                if (Device.isTablet(BookStoreListV2.this) || Device.getWidth() > 1600 || Device.getHeight() > 1600) {
                    imgUrl = advs.getHighResBanner();
                } else if (Device.getWidth() > 1000 || Device.getHeight() > 1000) {
                    imgUrl = advs.getMediumResBanner();
                } else {
                    imgUrl = advs.getLowResBanner();
                }

                // local file
                String targetDirectory = Device.cacheDir(Enumeration.ResourceType.banner) + "LANDINGPAGE_BANNER/";

                // mkdirs runs on every bind and creates the cache directory if it is missing.
                new File(targetDirectory).mkdirs();

                // The cache file is named after the URL's last path segment. For example, a URL
                // ending in /x/top.jpg maps to LANDINGPAGE_BANNER/top.jpg under the banner cache
                // directory.
                imgLocalPath = targetDirectory + new File(imgUrl).getName();
            }

            // The per-position key replaces the creation tag, and clearing the drawable keeps a
            // recycled holder from showing the previous banner while the new one loads.
            holder.imgView.setTag("LANDINGPAGE_BANNER_" + position);
            holder.imgView.setImageDrawable(null);

            // use ImageLoader.getInstance to load pictures
            ImageLoader.getInstance().displayImage("LANDINGPAGE_BANNER_" + position, imgUrl, imgLocalPath, holder.imgView, new ImageLoader.ImageLoaderCallback() {
                @Override
                public void ImageDidLoaded(String imgFileUri, Bitmap bitmap, ImageView imageView) {
                }

                @Override
                public void ImageLoadFailed() {
                }
            });

            // The listener is set again on every bind so it carries this bind's position rather
            // than the one from when the holder was last used.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.MyCoverFlowAdapterDidClicked(view, position);
                }
            });

            // Viewing is reported on each bind; whether it is logged is decided by the callback
            // built in configCoverFlow.
            if (callback != null) callback.MyCoverFlowAdapterDidDisplayed(holder.itemView, position);
        }


        @Override

        public int getItemCountR() {
            // Read live from the shared banner list, so the page count follows each reload of
            // AdvertisementManager.
            return AdvertisementManager.getInstance().getBannerAdvList().size();
        }

    }

    static {
        // classTag is set in the static initializer. It prefixes log lines and is the key under
        // which the action-button tutorial is stored and checked.
        classTag = BookStoreListV2.class.getCanonicalName();
    }

    /**
     * Points to the most recently created instance; it is set at the start of onCreate.
     */
    public static BookStoreListV2 currentInstance;
    private static final String classTag;

    /**
     * Static, so the ratio computed in the first onCreate is kept for later instances; onCreate
     * only sets it while it is still 1.
     */
    public static float displayRatio = 1;

    public static final int onScreenBufferUp = 0;
    public static final int onScreenBufferDown = 0;

    static boolean loadImageRunning = false;
    static Date lastRefreshEndTime = new Date();

    // tutorial manager
    TutorialManager tutorialMgr;

    private static final String LINEAR_LAYOUT = "LINEAR_LAYOUT";
    private static final String BOOK_LIST = "BOOK_LIST";

    static float baseRatio = 1;

    MyCoverFlowAdapter adapter;

    private Bitmap tmpBitmap;

    LinearLayout featureList;
    View bookstoreMenuIdelPanel;
    ListView categoryBooklistView;
    ListView categoryListView;
    RelativeLayout loadingLayout;
    RelativeLayout categoryListWrapper;
    EditText searchBox;
    Spinner bookTypeSpinner;
    TextView categoryListBtn;
    TextView bookstoreShowCategoriesArrow;

    OnlyVerticalSwipeRefreshLayout swipeContainer;
    LayoutInflater mInflater;
    PagingView mCoverFlowView;
    /**
     * IDs of all books DB.getBooks returns for "_ALL". onStart, onReload and StatusReceiver clear
     * and rebuild it, and onStart compares its size before and after to detect a change.
     */
    public static List<String> bookIDList = new ArrayList<String>();

    ListView hotTagList;

    BookCategoryListAdapterV2 bookCategoryListAdapter;
    CategorySelectorListAdapter categoryListadapter;
    MyActionButton actionBtn;

    // 目前在 list 上面的 feature id
    String featureID = "1";
    // 目前在 list 上面的 category id
    String categoryID = "0";
    int page = 1;
    /**
     * Page size passed to API.getBookList in loadBookList.
     */
    int perPage = 25;


    /**
     * Starts as a one-entry placeholder. loadHotTag fetches whenever the array has one entry or
     * fewer, so a real result of a single tag is also fetched again.
     */
    String[] hotTagLists = new String[]{"Loading"};
    /**
     * Filled by API.getBookList alongside the books in loadBookList.
     */
    List<Advertisement> adLists = new ArrayList<Advertisement>();
    int bookCnt = 0;
    /**
     * Maps a feature ID string to that feature's category-to-books map. It is written by the
     * loader thread in loadCategoryBookList and read on the main thread by the suggestion source,
     * hence the synchronized wrapper. The stored values are HashMap instances, which the cast in
     * that source relies on.
     */
    Map<String, Map<Category, List<Book>>> featureCategoryBookList = Collections.synchronizedMap(new HashMap<String, Map<Category, List<Book>>>());
    /**
     * -999 means no feature has been selected yet. selectTitleTextView replaces it, and onResume
     * and code 1001 check it.
     */
    int currentSelectedFeatureID = -999;


    /**
     * Last non-zero measured width of the banner message button. Keeping the old value avoids
     * using 0 when the button has not been laid out yet.
     */
    int bannerMsgBtnWidth = 0;
    /**
     * The same list instance is handed to each new BookCategoryListAdapterV2 and cleared in 7001
     * first. StatusReceiver checks it to decide whether a finished download is on screen.
     */
    public List<String> allDisplayingBookIDList = new ArrayList<String>();

    /**
     * Carries the feature, category and target layout into the anonymous subclass whose run() is
     * defined in loadBookList.
     */
    class LoadBookListThread extends Thread {
        LinearLayout ll = null;
        protected int featureID = 0;
        protected int categoryID = 0;

        public LoadBookListThread(int fid, int cid, LinearLayout linearLayout) {
            featureID = fid;
            categoryID = cid;
            ll = linearLayout;
        }

    }

    /**
     * Carries the feature ID into the anonymous subclass whose run() is defined in
     * loadCategoryBookList.
     */
    class LoadCategoryBookListThread extends Thread {
        protected int featureID = 0;

        public LoadCategoryBookListThread(int fid) {
            featureID = fid;
        }

    }

    /**
     * Created as a field of the activity with the no-argument Handler constructor, so it runs on
     * the main thread's looper. It handles code 1003 (highlight tab at index arg1), 1000 (load one
     * book list) and 1004 (forced feature reload).
     */
    Handler loadBookhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    // arg1 is an index into Env.features, not a feature ID.
                    BookStoreListV2.this.selectTitleTextView(msg.arg1);
                    break;
                case 1000:
                    BookStoreListV2.this.loadBookList(msg.arg1, msg.arg2, (LinearLayout) msg.obj);
                    break;
                case 1004:
                    BookStoreListV2.this.loadFeatureList(true);
                    break;
            }
        }
    };
    /**
     * Main-thread dispatcher for every view change the worker threads request. Threads only send
     * message codes and never touch views themselves.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Rebuilds the tabs and the spinner from Env.features, then selects the current
                // feature if it is still listed, else the default feature. Each tab's tag is its
                // feature ID, which selectTitleTextView uses to find it.
                case 1001:
                    BookStoreListV2.this.featureList.removeAllViews();
                    float c1 = BookStoreListV2.this.getResources().getDimension(R.dimen.normalsize);
                    // Converts the pixel dimension back to dp so setTextSize with COMPLEX_UNIT_DIP
                    // renders it at its resource size. For example, 32 px at density 2.0 gives 16.
                    final float nsize = c1 / BookStoreListV2.this.getResources().getDisplayMetrics().density;
                    for (Feature f : Env.features) {
                        LinearLayout ll = new LinearLayout(BookStoreListV2.this);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Margins and padding here are raw pixels, not dp.
                        llp.setMargins(5, 5, 5, 5);
                        ll.setLayoutParams(llp);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        TextView tv = new TextView(BookStoreListV2.this);
                        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        tv.setLayoutParams(llp1);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTag(f.featureID);
                        tv.setText(f.getName());
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nsize);
                        tv.setTextColor(BookStoreListV2.this.getResources().getColor(R.color.black00));
                        tv.setPadding(10, 5, 10, 5);
                        tv.setClickable(true);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Resolves the tapped tag to its index. It starts the load at once
                                // and delays the highlight (1003) by 500 ms.
                                featureID = (String) arg0.getTag();
                                for (int i = 0; i < Env.features.size(); i++) {
                                    Feature f = Env.features.get(i);
                                    if (f.featureID.equals(featureID)) {
                                        Message msg = new Message();
                                        msg.what = 1003;
                                        msg.arg1 = i;
                                        BookStoreListV2.this.loadBookhandler.sendMessageDelayed(msg, 500);
                                        loadCategoryBookList(Integer.parseInt(featureID));
                                        break;
                                    }
                                }
                            }
                        });

                        ll.addView(tv);
                        BookStoreListV2.this.featureList.addView(ll);
                    }
                    // 加入 book type spiner
                    String[] list_of_book_type = new String[Env.features.size()];
                    for (int i = 0; i < Env.features.size(); i++) {
                        list_of_book_type[i] = Env.features.get(i).getName();
                    }

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(BookStoreListV2.this, R.layout.booktype_spinner_item, list_of_book_type);
                    bookTypeSpinner.setAdapter(arrayAdapter);
                    // selectTitleTextView calls setSelection on this spinner, which reaches this
                    // listener when the index changes, and that posts another 1003 and another
                    // loadCategoryBookList.
                    bookTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            Message msg2 = new Message();
                            msg2.what = 1003;
                            msg2.arg1 = i;
                            loadBookhandler.sendMessageDelayed(msg2, 500);

                            featureID = Env.features.get(i).featureID;
                            loadCategoryBookList(Integer.parseInt(featureID));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });


                    // While currentSelectedFeatureID is still -999, this search matches nothing
                    // unless a feature's ID is "-999", and the default feature is used instead.
                    boolean foundID = false;
                    for (int i = 0; i < Env.features.size(); i++) {
                        Feature f = Env.features.get(i);
                        if (f.featureID.equals(String.valueOf(currentSelectedFeatureID))) {
                            foundID = true;
                            featureID = f.featureID;
                            Message msg2 = new Message();
                            msg2.what = 1003;
                            msg2.arg1 = i;
                            loadBookhandler.sendMessageDelayed(msg2, 200);
                            loadCategoryBookList(currentSelectedFeatureID);
                            break;
                        }
                    }

                    // If neither the current nor the default feature is listed, no load starts
                    // here and the loading layout that loadFeatureList showed stays visible.
                    if (!foundID) {

                        for (int i = 0; i < Env.features.size(); i++) {
                            Feature f = Env.features.get(i);
                            if (f.featureID.equals(String.valueOf(Env.dfc.defaultFeatureID))) {
                                Message msg2 = new Message();
                                msg2.what = 1003;
                                msg2.arg1 = i;
                                loadBookhandler.sendMessageDelayed(msg2, 200);
                                loadCategoryBookList(Env.dfc.defaultFeatureID);
                                break;
                            }
                        }

                    }

                    break;
                case 8000:

                    // Sent only by loadDictionary, and only on tablets with a non-empty
                    // dictionary. The message bar stays hidden unless the dictionary has a
                    // "banner_message" key.
                    Map<String, String> notice = Env.getDictionary(false);
                    if (notice.get("banner_message") != null) {
                        RelativeLayout msgWrapper = (RelativeLayout) findViewById(R.id.banner_message_wrapper);
                        TextView msgText = (TextView) findViewById(R.id.banner_message);
                        TextView msgBtn = (TextView) findViewById(R.id.banner_message_btn);
                        msgWrapper.setVisibility(View.VISIBLE);

                        msgText.setText(notice.get("banner_message"));
                    }
                    break;

                case 9000:
                    // Posted by menuDisappear and forces a fresh banner fetch.
                    loadBannerList(true);
                    break;

                case 1002:
                    // Resets the selector to the categories of feature arg1, with "0" as the
                    // selected ID until the next 5001 picks a real one.
                    categoryListadapter = new CategorySelectorListAdapter(BookStoreListV2.this, Env.getCategoryList(String.valueOf(msg.arg1)));
                    categoryListadapter.setSelectedCategoryID("0");
                    categoryListView.setAdapter(categoryListadapter);

                    break;
                case 5001:


                    List<Category> categories = Env.getCategoryList(featureID);
                    // Row 0 of the book list is the banner, so row n holds category n-1.
                    int first = categoryBooklistView.getFirstVisiblePosition() - 1;

                    // Covers the banner row and the first category row, and also an empty list
                    // where the first visible position is 0. All of these highlight the first
                    // category.
                    if (first <= 0) {
                        if (categories.size() > 0) {
                            Category firstCat = categories.get(0);
                            categoryListadapter.setSelectedCategoryID(firstCat.categoryID);
                            categoryListadapter.notifyDataSetChanged();
                        }
                    } else {

                        // Rows beyond the category count, such as rows past the last category,
                        // leave the highlight unchanged.
                        if (categories.size() > first) {

                            Category firstCat = categories.get(first);
                            categoryListadapter.setSelectedCategoryID(firstCat.categoryID);
                            categoryListadapter.notifyDataSetChanged();

                            // Scrolls the selector so the highlighted category sits up to five
                            // rows below its top. For example, first visible row 13 highlights
                            // category 12 and scrolls the selector to row 7; rows below 5 clamp to
                            // 0.
                            first = first - 5;
                            if (first < 0) {
                                first = 0;
                            }
                            categoryListView.setSelection(first);
                        }
                    }
                    break;
                case 4001:
                case 4002:
                    // A failed category fetch ends the spinner and lets pull-to-refresh retry.
                    loadingLayout.setVisibility(View.GONE);
                    categoryBooklistView.setVisibility(View.VISIBLE);
                    swipeContainer.setEnabled(true);
                    // The same codes come from loadBookList. A loader exception sends 4002 with no
                    // feature ID.
                    Toast.makeText(BookStoreListV2.this, msg.what == 4001 ? R.string.error_network : R.string.error_general, Toast.LENGTH_LONG).show();
                    break;
                case 3001:
                    // Feature-load failures only toast. The loading layout that loadFeatureList
                    // showed stays up until a later load succeeds.
                    Toast.makeText(BookStoreListV2.this, R.string.error_network, Toast.LENGTH_LONG).show();
                    break;
                case 3002:
                    Toast.makeText(BookStoreListV2.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    break;

                case 6001:
                    // Packs tags two per row, joined with "___". For example, 5 tags give
                    // ceil(5/2) = 3 rows: t0___t1, t2___t3 and t4 alone.
                    String[] combinedList = new String[(int) Math.ceil((double) hotTagLists.length / 2)];

                    for (int i = 0; i < combinedList.length; ++i) {
                        if (hotTagLists.length > i * 2 + 1) {
                            combinedList[i] = hotTagLists[i * 2] + "___" + hotTagLists[i * 2 + 1];
                        } else {
                            combinedList[i] = hotTagLists[i * 2];
                        }
                    }

                    HotTagListAdapter hotTagAdapter = new HotTagListAdapter(BookStoreListV2.this, combinedList) {

                        @Override
                        public void hotClicked(int idx, boolean leftBtn) {
                            if (leftBtn) {
                                // The row index maps back to the flat array: row idx holds tags
                                // 2*idx and 2*idx+1, so the right button of row 2 searches tag 5.
                                Env.searchKey = hotTagLists[idx * 2];
                            } else {
                                Env.searchKey = hotTagLists[idx * 2 + 1];
                            }
                            searchBar(hotTagList, Env.searchKey);
                        }
                    };

                    hotTagList.setAdapter(hotTagAdapter);
                    break;

                case 6002:
                    View wrapper = findViewById(R.id.banner_hottag_wrapper);

                    // The horizontal strip is filled only when its wrapper is visible, as set by
                    // the layout.
                    if (wrapper.getVisibility() == View.VISIBLE) {
                        LinearLayout scrollView = (LinearLayout) findViewById(R.id.banner_hottag_scrollview_layout);
                        // Clearing first keeps a repeated 6002 from adding a second copy of every
                        // tag.
                        scrollView.removeAllViews();

                        for (int i = 0; i < hotTagLists.length; ++i) {
                            TextView textView = new TextView(BookStoreListV2.this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            textView.setLayoutParams(params);
                            textView.setText(hotTagLists[i]);
                            textView.setPadding(15, 5, 15, 5);

                            float c2 = BookStoreListV2.this.getResources().getDimension(R.dimen.smallsize);
                            float smallsize = c2 / BookStoreListV2.this.getResources().getDisplayMetrics().density;
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallsize);
                            textView.setTextColor(BookStoreListV2.this.getResources().getColor(R.color.black00));
                            textView.setTag(hotTagLists[i]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag text itself is the search keyword, so no index
                                    // lookup is needed.
                                    Env.searchKey = (String) v.getTag();
                                    searchBar(hotTagList, Env.searchKey);
                                }
                            });
                            scrollView.addView(textView);
                        }
                    }

                    break;

                case 5003:
                    // Posted 500 ms after a successful category load; 5004, sent at the start of
                    // the load, turns pull-to-refresh off.
                    swipeContainer.setEnabled(true);
                    swipeContainer.invalidate();
                    swipeContainer.refreshDrawableState();
                    swipeContainer.requestLayout();
                    break;

                case 5004:
                    swipeContainer.setEnabled(false);
                    break;

                case 7002:
                    // Refreshes and rebinds the existing adapter without rebuilding it from new
                    // data.
                    bookCategoryListAdapter.update();
                    categoryBooklistView.setAdapter(bookCategoryListAdapter);
                    bookCategoryListAdapter.notifyDataSetChanged();
                    break;

                case 7001:
                    Map<Category, List<Book>> tmpmap = (Map<Category, List<Book>>) msg.obj;
                    Map<Category, List<Book>> map = new HashMap<Category, List<Book>>();

                    // msg.obj is the same map stored in featureCategoryBookList. Each book list is
                    // copied into a new ArrayList so the adapter's lists are separate objects from
                    // the cached ones.
                    for (Map.Entry<Category, List<Book>> entry : tmpmap.entrySet()) {
                        map.put(entry.getKey(), new ArrayList<Book>(entry.getValue()));
                    }

                    // Cleared before the new adapter is built because the adapter receives this
                    // same list instance.
                    allDisplayingBookIDList.clear();
                    loadingLayout.setVisibility(View.GONE);
                    categoryBooklistView.setVisibility(View.VISIBLE);

                    // mCoverFlowView must already exist here; configCoverFlow creates it in
                    // onCreate, before any load can finish.
                    bookCategoryListAdapter = new BookCategoryListAdapterV2(BookStoreListV2.this, new HashMap<Category, List<Book>>(map), String.valueOf(featureID), mCoverFlowView, BookStoreListV2.this, allDisplayingBookIDList);
                    bookCategoryListAdapter.update();
                    categoryBooklistView.setAdapter(null);
                    categoryBooklistView.setAdapter(bookCategoryListAdapter);

                    bookCategoryListAdapter.notifyDataSetChanged();

                    break;


                case 11000:
                    // Builds the action-button tutorial if it is not finished, then shows it.
                    // Orientation is locked when a sequence starts and unlocked when the tutorial
                    // finishes. onResume and the action button's shown callback both post this
                    // code.
                    buildTutorial();
                    tutorialMgr.showTutorial(classTag, new TutorialManager.TutorialManagerCallback() {
                        @Override
                        public void TutorialManagerDidFinished(String key) {
                            unlockOrientationChange();
                        }

                        @Override
                        public void TutorialManagerDidStartedSeq(String key, int seqID) {
                            lockOrientationChange();
                        }

                        @Override
                        public void TutorialManagerDidFinishedSeq(String key, int seqId) {
                            // do nothing
                        }
                    });
                    break;

                case 10100:
                    // Posted after a fresh banner list arrives with at least one entry.
                    mCoverFlowView.setShouldAutoScroll(true);
                    mCoverFlowView.refresh();
                    break;
                case 10101:
                    // Posted when banners were already loaded; loadBannerList also refreshes the
                    // pager directly right after posting this.
                    mCoverFlowView.invalidate();
                    mCoverFlowView.setShouldAutoScroll(true);
                    mCoverFlowView.refresh();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the early return below, so an instance that relaunches the app still becomes
        // currentInstance.
        currentInstance = this;

        String uri = getIntent().getStringExtra("NOTIFICATION_URI");
        // The push extra wins, and the intent's data URI is used only when that extra is missing
        // or empty.
        if ((uri == null || uri.length() == 0) && getIntent().getData() != null) {
            uri = getIntent().getData().toString();
        }

        // When Constants.loadingClass is null, the launcher activity of this package is started
        // with the URI passed on, and this instance finishes at once. The return keeps the rest of
        // onCreate from running.
        if (Constants.loadingClass == null) {
            handlePushURI = false;

            if (Constants.keepLog) {
                Log.v(Constants.logTag, this.getClass().getSimpleName() + "=> onCreate() : handling - " + uri);
            }

            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (uri != null && uri.length() > 0) i.putExtra("NOTIFICATION_URI", uri);
            try {
                startActivity(i);
            } catch (Exception ex) {
                Log.e(Constants.logTag, ex.getMessage(), ex);
            }
            finish();
            return;
        } else {
            handlePushURI = true;
        }

        // Any missed push text returned here is only logged.
        String str = GCMIntentService.clearMessage(this);
        if (str != null && str.length() > 0 && Constants.keepLog) Log.v(Constants.logTag, "Missed Push Message \r\n" + str);

        // Runs before setContentView and before every other Device call below that reads screen
        // size or type.
        Device.init(this, false);
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onCreate()");
        }
        setContentView(R.layout.bookstore_list_v2);

        searchBox = (EditText) findViewById(R.id.main_searchBox);

        swipeContainer = (OnlyVerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull forces a full feature reload. The swipe spinner is stopped at once
                // because loadFeatureList shows loadingLayout as the progress view.
                loadFeatureList(true);

                swipeContainer.setRefreshing(false);
            }
        });


        bookTypeSpinner = (Spinner) findViewById(R.id.book_type_spinner);

        bookstoreMenuIdelPanel = findViewById(R.id.bookstore_menu_idle);
        bookstoreMenuIdelPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menusetting(v);
            }
        });

        bookstoreShowCategoriesArrow = (TextView) findViewById(R.id.bookstore_showCategories_arrow);
        categoryBooklistView = (ListView) findViewById(R.id.bookstore_categoryList_listview);
        categoryBooklistView.setFocusable(false);
        categoryBooklistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at -1 so the first onScroll always sends a 5001.
            int lastTimeFirstVisibleItem = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, the action buttons are hidden and a 500 ms delayed 5001
                // re-highlights the category after motion settles. The buttons return when the
                // list is idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    updateUI.sendEmptyMessageDelayed(5001, 500);

                    MyActionButton.setAllActionBtnVisibility(false);
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    MyActionButton.setAllActionBtnVisibility(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (lastTimeFirstVisibleItem != firstVisibleItem) {
                    // Sends 5001 only when the first visible row changes, not on every scroll
                    // pixel.
                    updateUI.sendEmptyMessage(5001);
                    lastTimeFirstVisibleItem = firstVisibleItem;
                }
            }
        });
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // A throwaway view carries the searchbar_search ID. searchBar(View) passes no
                    // keyword, so this path opens SearchActivity.
                    View vv = new View(BookStoreListV2.this);
                    vv.setId(R.id.searchbar_search);
                    searchBar(vv);

                    return true;
                } else {
                    return false;
                }
            }
        });

        featureList = (LinearLayout) findViewById(R.id.bookstore_featureList_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.bookstore_loading_layout);
        LoadingIndicator li = new LoadingIndicator(this);
        li.startAnimation();
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the animated indicator inside loadingLayout.
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        li.setLayoutParams(rllp);
        loadingLayout.addView(li);

        hotTagList = (ListView) findViewById(R.id.bookstore_hottag);
        hotTagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // do nothing
            }
        });

        categoryListWrapper = (RelativeLayout) findViewById(R.id.bookstore_categoryList_wrapper);
        categoryListView = (ListView) findViewById(R.id.bookstore_categoryList_text);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                try {
                    List<Category> categories = Env.getCategoryList(featureID);

                    // The book list's row 0 is the banner when shouldShowBanner is set, so
                    // category n sits at row n+1; for example, category 3 is row 4. An exception,
                    // such as no book list adapter before the first 7001, is logged.
                    Category cat = categories.get(position);
                    categoryListadapter.setSelectedCategoryID(cat.categoryID);
                    categoryListadapter.notifyDataSetChanged();

                    if (bookCategoryListAdapter.shouldShowBanner) {
                        categoryBooklistView.setSelection(position + 1);
                    } else {
                        categoryBooklistView.setSelection(position);
                    }
                    showHideCategoryList();
                    updateUI.sendEmptyMessageDelayed(5000, 1000);
                } catch (Exception ex) {
                    Log.e(Constants.logTag, classTag + ex.getMessage(), ex);
                }
            }
        });

        categoryListBtn = (TextView) findViewById(R.id.bookstore_showCategories);
        categoryListBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showHideCategoryList();
            }
        });

        mInflater = LayoutInflater.from(this);

        RegionSelector.addRegionSelector(this);

        if (Env.features.size() > 0) {
            // Emptying the features makes the size check in onResume start a fresh load.
            Env.features.clear();
        }

        BillingManager.getInstance().setActivity(this);

        if (PurchaseSecurity.getInstance().numberOfPurchasingRecord() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.purchase_header);
            // "xxx" in the message is replaced by the number of pending purchase records. Ignore
            // finishes them all, while Wait leaves them for a later launch.
            builder.setMessage(getString(R.string.purchase_processing).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
            builder.setPositiveButton(getString(R.string.button_ignore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseSecurity.getInstance().finishAllPurchase();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.button_wait), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        initTopMenuBar(false, false, true, false, false, false, true);
        setSelectedMenuItem(R.id.menu_bookstore);

        // show region selector if first time user
        Env.initHadPromptUseTablet(this);
        // The region picker pops up until the user has chosen a region once.
        if (!RegionSelector.isUserSelected(this)) {
            RegionSelector.popupRegionSelector(this, false, ActionLogger.Source.UNKNOWN);
        }

        if (TutorialManagerFullScreen.sharedInstance().shouldShowBookStoreTutorial(this) && Constants.SHOW_STARTUP_TUTORIAL) {
            RelativeLayout overlay = (RelativeLayout) findViewById(R.id.bookstore_overlay);
            // The full-screen tutorial reports back through this activity's tutorialDidStarted and
            // tutorialDidFinished.
            TutorialManagerFullScreen.sharedInstance().getBookStoreTutorial(this, overlay, this);
        }

        // baseRatio is 1, so on the first run displayRatio becomes the DPI value whenever that
        // exceeds 1.
        if (Device.getDPI() > baseRatio && displayRatio == 1)
            displayRatio = Device.getDPI() / baseRatio;

        final LinearLayout searchBar = (LinearLayout) findViewById(R.id.bookstore_searchBar);

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                // Posted so the visibility check runs after the focus change is handled. The
                // keyboard is requested only while the search bar is visible.
                searchBox.post(new Runnable() {
                    public void run() {
                        if (searchBar.getVisibility() == View.VISIBLE) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });

        // When the package named here is installed, the user is offered its removal through
        // ACTION_DELETE.
        if (Env.appInstalledOrNot("com.zenvator.android", this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.notice_title));
            builder.setMessage(getString(R.string.uninstall_old_app));
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri packageUri = Uri.parse("package:com.zenvator.android");
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivity(uninstallIntent);

                }
            });
            builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        int noticeMsgID = Env.noticeMsgID;

        // A notice shows only when its ID is newer than the stored one and it has content. Both
        // buttons store its ID so it does not show again, while dismissing the dialog by other
        // means leaves it for the next launch.
        if (Env.updateNoticeMsg != null && Env.updateNoticeMsg.msgID > noticeMsgID && Env.updateNoticeMsg.content != null && Env.updateNoticeMsg.content.length() > 0) {
            ScrollView sv = new ScrollView(this);
            TextView tv = new TextView(this);

            tv.setText(Env.updateNoticeMsg.content);
            sv.addView(tv);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice_update);
            builder.setView(sv);

            // The Open button appears only when the notice has a URI, which is then handled with
            // CATEGORY as its source.
            if (Env.updateNoticeMsg.uri != null && Env.updateNoticeMsg.uri.length() > 0) {
                builder.setNegativeButton(R.string.button_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Env.setNoticeMsgID(BookStoreListV2.this, Env.updateNoticeMsg.msgID);

                        URIHandler.setFromSource(ActionLogger.Source.CATEGORY);
                        URIHandler.handleURI(Env.updateNoticeMsg.uri, BookStoreListV2.this);

                        if (Constants.keepLog)
                            Log.v(Constants.logTag, getClass().getSimpleName() + "=> notice message handling - " + Env.updateNoticeMsg.uri);
                    }
                });
            }
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Env.setNoticeMsgID(BookStoreListV2.this, Env.updateNoticeMsg.msgID);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        MyActionButton.setSuggestBookSource(new MyActionButton.MyActionButtonSuggestBookSource() {
            @Override
            public Book MyActionButtonGetSuggestBook() {
                Book suggestionBook = null;

                // Picks a random cached feature, then a random category, then a random book. It
                // returns null if any level is empty. HashMap value order is unspecified, which
                // does not matter for a random pick.
                if (featureCategoryBookList.size() > 0) {
                    Random rand = new Random();
                    int featureIdx = rand.nextInt(featureCategoryBookList.size());
                    HashMap<Category, List<Book>> featureMap = (HashMap<Category, List<Book>>) featureCategoryBookList.values().toArray()[featureIdx];

                    if (featureMap.size() > 0) {
                        int categoryIdx = rand.nextInt(featureMap.size());
                        List<Book> categoryList = (List<Book>) featureMap.values().toArray()[categoryIdx];

                        if (categoryList.size() > 0) {
                            suggestionBook = categoryList.get(rand.nextInt(categoryList.size()));
                        }
                    }
                }

                return suggestionBook;
            }
        });

        actionBtn = (MyActionButton) findViewById(R.id.action_btn);
        actionBtn.setCallback(new MyActionButton.MyActionButtonCallback() {
            @Override
            public void MyActionButtonDidBasicChannelChecked() {
                // Switching basic channel mode disables pull-to-refresh and forces a feature
                // reload 400 ms later through code 1004.
                swipeContainer.setEnabled(false);
                loadBookhandler.sendEmptyMessageDelayed(1004, 400); // load feature again
            }

            @Override
            public void MyActionButtonDidShown() {
                updateUI.sendEmptyMessage(11000);
            }

            @Override
            public void MyActionButtonDidCollopse() {

            }

            @Override
            public void MyActionButtonDidExpand() {

            }
        });
        actionBtn.init(this);

        LinearLayout detail = (LinearLayout) findViewById(R.id.bookstore_basicchannel_detail);
        // Being clickable with an empty listener makes the panel take taps itself.
        detail.setClickable(true);
        detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // do nothing
            }
        });

        // init coverflow
        configCoverFlow();
        tutorialMgr = new TutorialManager();
        buildTutorial();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open category list and is consumed; only otherwise does default
            // back handling run.
            if (hideMenu()) return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onDestroy() {
        super.onDestroy();
        RegionSelector.removeRegionSelector(this);
        BillingManager.getInstance().destroy();
    }


    public void onResume() {
        super.onResume();

        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onResume()");
        }

        String str = GCMIntentService.clearMessage(this);
        if (str != null && str.length() > 0 && Constants.keepLog) Log.v(Constants.logTag, "Missed Push Message \r\n" + str);


        // Env.searchBook is a one-shot flag: it shows the loading dialog, hides the keyboard and
        // is cleared here.
        if (Env.searchBook) {
            LoadingDialog.show(this, LoadingDialog.DialogType.networkLoading);
            InputMethodManager imm = (InputMethodManager) getSystemService(BookStoreListV2.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            Env.searchBook = false;
        }

        BillingManager.getInstance().resume();

        loadHotTag(false);
        if (!TutorialManagerFullScreen.sharedInstance().isInTutorial()) {
            // Features are fetched only when empty and no full-screen tutorial is running;
            // tutorialDidFinished performs the same load afterwards.
            if (Env.features.size() == 0) {
                this.loadFeatureList(false);
                this.loadDictionary();
            }
            this.loadHotTag(false);
        }

        actionBtn.refresh();
        loadBannerList(false);

        // Once a feature has been chosen, every resume fetches that feature's categories and books
        // again.
        if (currentSelectedFeatureID != -999) {
            loadCategoryBookList(currentSelectedFeatureID);
        }

        updateUI.sendEmptyMessage(11000);
    }

    /**
     * Receives download service broadcasts. When a download completes or fails, it rebuilds
     * bookIDList and, if the book is on screen, refreshes the download button of each visible cell
     * showing it. The downloading count is updated on every broadcast.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isFinished = intent.getBooleanExtra("complete", false);
            boolean isFaled = intent.getBooleanExtra("failure", false);
            if (isFinished || isFaled) {
                String bookID = intent.getStringExtra("bookID");
                boolean needReload = BookStoreListV2.this.allDisplayingBookIDList.contains(bookID);

                List<Book> books = DB.getBooks(BookStoreListV2.this, "_ALL");
                bookIDList.clear();
                for (Book book : books) {
                    bookIDList.add(book.bookID);
                }

                if (needReload) {
                    // reload
                    bookCategoryListAdapter.update();

                    // Only rows currently attached to the list are walked. Rows scrolled off
                    // screen take their state from adapter.update when they are bound again.
                    for (int i = 0; i < categoryBooklistView.getChildCount(); ++i) {
                        ViewGroup g = (ViewGroup) categoryBooklistView.getChildAt(i);
                        List<View> lstView = ViewHandler.getViewsByID(g, R.id.dl_btn);
                        for (View v : lstView) {
                            if (v instanceof TextView) {
                                TextView tv = (TextView) v;

                                if (v.getTag() != null && (v.getTag() instanceof BookCategoryListAdapterV2.BookCell) && ((BookCategoryListAdapterV2.BookCell) v.getTag()).book.bookID.equals(bookID)) {
                                    bookCategoryListAdapter.configBookDownloadButton(tv);
                                }
                            }
                        }
                    }
                }
            }

            currentDownloadingCount = DownloadService.getDownloading().size();
        }
    }

    StatusReceiver statusReceiver;
    /**
     * -1 means no count has been recorded yet, so the first onStart never treats the count as
     * changed.
     */
    int currentDownloadingCount = -1;

    public void onStart() {
        super.onStart();

        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onStart()");
        }

        // onStop clears the receiver, so it is normally null here. regionChanged and onReload call
        // onStart directly while already started, and this unregister keeps the receiver from
        // being registered twice.
        if (statusReceiver != null) this.unregisterReceiver(statusReceiver);
        statusReceiver = new StatusReceiver();
        IntentFilter mIntentFiler = new IntentFilter();
        mIntentFiler.addAction(Constants.DOWNLOAD_SERVICE_KEY);
        this.registerReceiver(statusReceiver, mIntentFiler);

        //handle orientation
        if (TutorialManagerFullScreen.sharedInstance().isInTutorial()) {
            if (Device.isTablet(this)) {
                lockOrientationChange();
            }
        }

        TextView msgBtn = (TextView) findViewById(R.id.banner_message_btn);

        // Measured only after layout, so the stored width is kept whenever the button reports 0.
        if (msgBtn.getWidth() > 0) bannerMsgBtnWidth = msgBtn.getWidth();

        // For example, if the last recorded count was 2 and one download has since finished, the
        // size is 1 and the count counts as changed.
        boolean downloadingCountChanged = (currentDownloadingCount != -1 && (currentDownloadingCount != DownloadService.getDownloading().size()));
        currentDownloadingCount = DownloadService.getDownloading().size();

        int previousCount = bookIDList.size();

        List<Book> books = DB.getBooks(this, "_ALL");
        bookIDList.clear();
        for (Book book : books) {
            bookIDList.add(book.bookID);
        }

        // A full reload runs if the number of stored books or of running downloads changed;
        // otherwise one runs only while a download is still active.
        if (bookIDList.size() != previousCount || downloadingCountChanged) {
            onReload(true);
        } else if (DownloadService.isDownloading()) {
            onReload(true, false);
        }
    }

    public void onStop() {
        this.unregisterReceiver(statusReceiver);
        statusReceiver = null;
        super.onStop();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        TextView msgText = (TextView) findViewById(R.id.banner_message);
        TextView msgBtn = (TextView) findViewById(R.id.banner_message_btn);

        if (msgBtn.getWidth() > 0) bannerMsgBtnWidth = msgBtn.getWidth();

        // Leaves room for the button beside the message. For example, a width of 1200 with a 200
        // px button caps the text at 1000 px.
        msgText.setMaxWidth(Device.getUpdateWidth(this) - bannerMsgBtnWidth);

        actionBtn.refresh();
    }

    public void iabSetupSuccess() {
        super.iabSetupSuccess();

        // After billing setup succeeds, the inventory is queried with false.
        queryInventory(false);
    }

    /**
     * Synchronized because it runs from onCreate and again from each 11000 message. It adds the
     * one-step action-button sequence only while that tutorial is not finished.
     */
    public synchronized void buildTutorial() {
        if (tutorialMgr.isTutorialFinished(classTag) == false) {
            tutorialMgr.init(this);

            List<TutorialManager.TutorialItem> items = new ArrayList<TutorialManager.TutorialItem>();

            TutorialManager.TutorialItem item = new TutorialManager.TutorialItem(1);
            item.setTargetView(new VisibleTarget(R.id.action_btn_wrapper, this));
            item.setContentTitle(getString(R.string.tutorial_actionbtn_title));
            item.setContentText(getString(R.string.tutorial_actionbtn_content));
            items.add(item);

            tutorialMgr.addSequence(classTag, items);
        }
    }

    @Override
    public void onSearchBarTrigger(String keyword) {
        // searchBar gets a view with the menu_search ID and no keyword, so SearchActivity opens,
        // and the keyword is then written into the main search box.
        if (keyword == null) keyword = "";
        searchBar((ImageView) findViewById(R.id.menu_search));
        ((EditText) findViewById(R.id.main_searchBox)).setText(keyword);
    }

    public void menuAppear() {
        bookstoreMenuIdelPanel.setVisibility(View.VISIBLE);
    }

    public void menuDisappear() {
        bookstoreMenuIdelPanel.setVisibility(View.GONE);
        // Hiding the menu forces a banner reload 100 ms later through code 9000.
        updateUI.sendEmptyMessageDelayed(9000, 100);
    }

    public boolean hideMenu() {
        return hideMenu(null);
    }

    public void showHideCategoryList() {
        // Toggles the wrapper and list together. The arrow gets the "hide" text when the list
        // closes and the "show" text when it opens.
        if (categoryListWrapper.getVisibility() == View.VISIBLE) {
            categoryListWrapper.setVisibility(View.GONE);
            categoryListView.setVisibility(View.GONE);
            bookstoreShowCategoriesArrow.setText(R.string.bookstore_advance_text_hide);
        } else {
            categoryListWrapper.setVisibility(View.VISIBLE);
            categoryListView.setVisibility(View.VISIBLE);
            bookstoreShowCategoriesArrow.setText(R.string.bookstore_advance_text_show);
        }
    }

    public boolean hideMenu(View view) {
        // Returns true only when it actually closed the list, which lets onKeyDown consume the
        // back key.
        if (categoryListWrapper.getVisibility() == View.VISIBLE) {
            categoryListWrapper.setVisibility(View.GONE);
            categoryListView.setVisibility(View.GONE);
            bookstoreShowCategoriesArrow.setText(R.string.bookstore_advance_text_hide);
            return true;
        } else return false;
    }

    public void showMyFavourite(View view) {
        super.showMyFavourite(view);
    }

    public void loadDictionary() {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadDictionary()");
        }
        new Thread() {
            @Override
            public void run() {
                Env.initDictionary();
                boolean isTablet = Device.isTablet(BookStoreListV2.this);
                // The message bar is filled only on tablets and only when the dictionary loaded at
                // least one entry.
                if (isTablet && Env.getDictionary(false).size() > 0) {
                    updateUI.sendEmptyMessage(8000);
                }
            }
        }.start();
    }

    public void loadFeatureList(final boolean runForced) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadFeatureList()");
        }
        // Clears the tabs and swaps the list for the loading layout before any fetch, so stale
        // tabs never sit beside a new list.
        featureList.removeAllViews();
        loadingLayout.setVisibility(View.VISIBLE);
        categoryBooklistView.setVisibility(View.GONE);
        // As in regionChanged: the reload below empties Env.features, which the adapter counts
        // from, while SwipeRefreshLayout still lays the hidden list out; 7001 attaches a new one.
        categoryBooklistView.setAdapter(null);


        // The lock covers only the size check and the choice of path. The fetch itself runs on the
        // new thread outside it.
        synchronized (Env.features) {
            if (Env.features.size() == 0 || runForced) {
                new Thread() {
                    public void run() {
                        switch (Env.initV3Feature(runForced)) {
                            case Success:
                                // On success featureID switches to the default feature before 1001
                                // rebuilds the tabs, which takes the open feature back if it is
                                // still listed; 3001 and 3002 only show a toast.
                                BookStoreListV2.this.featureID = ("" + Env.dfc.defaultFeatureID);
                                Message msg = new Message();
                                msg.what = 1001;
                                BookStoreListV2.this.updateUI.sendMessage(msg);
                                break;
                            case Connection_Error:
                                BookStoreListV2.this.updateUI.sendEmptyMessage(3001);
                                break;
                            default:
                                BookStoreListV2.this.updateUI.sendEmptyMessage(3002);
                        }
                    }
                }.start();
            } else {
                // When features are already loaded and the reload is not forced, tabs are rebuilt
                // straight from Env.features without a network call.
                Message msg = new Message();
                msg.what = 1001;
                updateUI.sendMessage(msg);
            }
        }
    }

    public void loadCategoryBookList(int featureID) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadCategoryBookList()");
        }
        // Pull-to-refresh is disabled for the whole load and turned back on by 5003 after a
        // success.
        updateUI.sendEmptyMessage(5004);

        this.loadingLayout.setVisibility(View.VISIBLE);
        this.categoryBooklistView.setVisibility(View.GONE);

        categoryListadapter = new CategorySelectorListAdapter(BookStoreListV2.this, new ArrayList<Category>());
        categoryListadapter.setSelectedCategoryID("0");
        // An empty selector is installed at once, so the old feature's categories disappear and
        // scroll-driven 5001 messages find a non-null adapter.
        categoryListView.setAdapter(categoryListadapter);

        new LoadCategoryBookListThread(featureID) {
            public void run() {
                try {
                    APIResult r = new APIResult();
                    String fid = String.valueOf(featureID);
                    ArrayList<Category> categoryList = new ArrayList<Category>();
                    HashMap<Category, List<Book>> categoryBookmap = new HashMap<Category, List<Book>>();

                    // Fills categoryList and categoryBookmap for the feature, in basic channel
                    // mode when it is on.
                    switch (API.getFeatureBookList(fid, categoryList, categoryBookmap, r, Env.isBasicChannelMode())) {
                        case Success:
                            // save more data into features
                            for (Feature f : Env.features) {
                                if (f.featureID.equals(fid)) {
                                    f.cate.clear();
                                    f.cate.addAll(categoryList);
                                    break;
                                }
                            }
                            // store feature category book
                            featureCategoryBookList.put(fid, categoryBookmap);

                            // These codes are handled in order on the main thread. The book list
                            // adapter (7001) and the selector (1002) are both in place before 5001
                            // highlights a category, and 5003 re-enables pulling half a second
                            // later.
                            Message msgx = new Message();
                            msgx.what = 7001;
                            msgx.obj = categoryBookmap;
                            updateUI.sendMessage(msgx);

                            Message msgy = new Message();
                            msgy.what = 1002;
                            msgy.arg1 = featureID;
                            msgy.arg2 = -1;
                            updateUI.sendMessage(msgy);
                            updateUI.sendEmptyMessage(5001);
                            updateUI.sendEmptyMessageDelayed(5003, 500);
                            break;
                        case Connection_Error:
                            Message msg = new Message();
                            msg.what = 4001;
                            msg.arg1 = featureID;
                            updateUI.sendMessage(msg);
                            break;
                        default:
                            Message msg2 = new Message();
                            msg2.what = 4002;
                            msg2.arg1 = featureID;
                            updateUI.sendMessage(msg2);
                    }
                } catch (Exception ex) {
                    if (Constants.keepLog) Log.e(Constants.logTag, ex.getMessage(), ex);
                    updateUI.sendEmptyMessage(4002);
                }
            }
        }.start();
    }

    public void loadBookList(int featureID, int categoryID, LinearLayout ll) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadBookList()");
        }
        // Both lookups run before the thread starts, and their results are not kept.
        Env.getFeatureName(String.valueOf(featureID));
        Env.getCategoryName(String.valueOf(featureID), String.valueOf(categoryID));
        new LoadBookListThread(featureID, categoryID, ll) {
            public void run() {
                try {
                    APIResult r = new APIResult();
                    String fid = String.valueOf(featureID);
                    String cid = String.valueOf(categoryID);

                    ArrayList<Book> bs = new ArrayList<Book>();
                    // Requests the first page: page "1", offset 0 and perPage books. On success it
                    // sends 2001 with a map holding the books and the target layout, keyed by
                    // BOOK_LIST and LINEAR_LAYOUT.
                    switch (API.getBookList("1", fid, cid, 0, perPage, bs, adLists, r, Env.isBasicChannelMode())) {
                        case Success:
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put(BookStoreListV2.BOOK_LIST, bs);
                            map.put(BookStoreListV2.LINEAR_LAYOUT, ll);
                            Message msg = new Message();
                            msg.what = 2001;
                            msg.arg1 = featureID;
                            msg.arg2 = categoryID;
                            msg.obj = map;
                            updateUI.sendMessage(msg);

                            break;
                        case Connection_Error:
                            Message msg2 = new Message();
                            msg2.what = 4001;
                            msg2.arg1 = featureID;
                            msg2.arg2 = categoryID;
                            updateUI.sendMessage(msg2);

                            break;
                        default:
                            Message msg3 = new Message();
                            msg3.what = 4002;
                            msg3.arg1 = featureID;
                            msg3.arg2 = categoryID;
                            updateUI.sendMessage(msg3);
                    }
                } catch (Exception ex) {
                    // Exceptions here are only logged and send no message to the UI.
                    if (Constants.keepLog) {
                        Log.e(Constants.logTag, ex.getMessage(), ex);
                    }
                }
            }
        }.start();
    }

    public void loadHotTag(boolean runForced) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": loadHotTag()");
        }
        // Fetches when forced or when only the placeholder is present. 6001 fills the paired list
        // and 6002 the horizontal strip, both from the new array.
        if (runForced || hotTagLists.length <= 1) {
            new Thread() {
                public void run() {
                    hotTagLists = Env.getHotTags(true);
                    updateUI.sendEmptyMessage(6001);
                    updateUI.sendEmptyMessage(6002);
                }
            }.start();
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A search key press that was tracked and not cancelled opens SearchActivity through a
        // view carrying the menu_search ID.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled()) {
            View v = new View(this);
            v.setId(R.id.menu_search);
            searchBar(v);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void searchBar(View view) {
        searchBar(view, null);
    }

    public void searchBar(View view, String searchKey) {
        // A non-empty keyword opens BookSearch directly and clears BookSearch's shared list
        // parameters first. The keyword is logged Base64-encoded with newlines removed.
        if (searchKey != null && searchKey.length() > 0) {

            Intent intent = new Intent(this, BookSearch.class);
            intent.putExtra("Search", searchKey);
            intent.putExtra("IS_SEARCH", true);
            BookSearch.getBookListParameter.clear();
            startActivity(intent);

            String b64data = Base64.encodeBytes(searchKey.getBytes());
            ActionLogger.logSearchKeyword(b64data.replace("\n", ""), ActionLogger.Source.CATEGORY, this);
        } else {
            // With no keyword, the search screen opens without one.
            Intent intent = new Intent(this, SearchActivity.class);
            if (searchKey != null && searchKey.length() > 0) intent.putExtra("SEARCH_KEY", searchKey);
            startActivity(intent);
        }
    }

    public void bannerMsgClick(View v) {
        Map<String, String> params = new HashMap<String, String>();
        // Requests the detail of channel "1" through URIHandler, with CATEGORY as the source.
        params.put("action", "get_channel_detail");
        params.put("channel_id", "1");

        URIHandler.setFromSource(ActionLogger.Source.CATEGORY);
        URIHandler.onSelectedIndex(params, this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
        }
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            // Refresh forces a feature reload, and Exit sends the user to the home screen without
            // finishing this activity. The superclass always sees the item too.
            this.loadFeatureList(true);
        } else if (id == R.id.menu_exit) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onReload(boolean shouldRefresh) {
        onReload(shouldRefresh, false);
    }

    public void onReload(boolean shouldRefresh, boolean shouldRefreshActivity) {
        // The base reload always runs and bookIDList is rebuilt, whatever shouldRefresh is. The
        // feature, dictionary and hot tag reloads happen only when shouldRefresh is true.
        super.onReload(shouldRefresh);

        Log.v(Constants.logTag, "onReload(" + shouldRefresh + ")");

        List<Book> books = DB.getBooks(this, "_ALL");
        bookIDList.clear();
        for (Book book : books) {
            bookIDList.add(book.bookID);
        }

        if (shouldRefresh) {
            // With no drawer layout and menuSetting not gone, menusetting(null) runs before
            // reloading.
            if (mDrawerLayout == null && menuSetting != null && menuSetting.getVisibility() != View.GONE) {
                menusetting(null);
            }

            Env.features.clear();
            loadFeatureList(true);

            loadDictionary();
            loadHotTag(shouldRefresh);

            if (shouldRefreshActivity) {
                // Calling onStart again re-registers the download receiver and rechecks the stored
                // book and download counts.
                this.onStart();
            }
        }
    }

    @Override
    public void regionChanged(String currentRegion) {
        Log.v(Constants.logTag, "regionChanged(" + currentRegion + ")");
        // Acts only when this activity is the current one. Dropping the adapter first keeps the
        // list from being laid out against Env.features while it is empty.
        if (BaseActivity.getCurrentActivity() == this) {
            categoryBooklistView.setAdapter(null);

            Env.features.clear();
            loadFeatureList(true);
            loadDictionary();
            loadHotTag(true);

            this.onStart();
        }
    }

    public void tutorialDidStarted() {
    }

    public void tutorialDidFinished() {
        // Performs the feature and dictionary loads that onResume skipped while the full-screen
        // tutorial was running.
        if (Env.features.size() == 0) {
            loadFeatureList(false);
            loadDictionary();
        }
        loadHotTag(false);

        // Orientation is unlocked only if no other full-screen tutorial is still in progress.
        if (!TutorialManagerFullScreen.sharedInstance().isInTutorial()) {
            unlockOrientationChange();
        }
    }

    void selectTitleTextView(int idx) {
        try {
            // idx indexes Env.features. An index out of range after the features were cleared, or
            // a tab missing from featureList, throws and is logged by the catch below.
            this.featureID = Env.features.get(idx).featureID;
            currentSelectedFeatureID = Integer.parseInt(this.featureID);

            float c1 = BookStoreListV2.this.getResources().getDimension(R.dimen.normalsize);
            final float nsize = c1 / BookStoreListV2.this.getResources().getDisplayMetrics().density;

            for (Feature f : Env.features) {
                TextView tv = (TextView) featureList.findViewWithTag(f.featureID);
                if (f.featureID.equals(this.featureID)) {
                    // Only the selected tab gets the highlight color; the others are cleared and
                    // have their text size reset.
                    tv.setBackgroundColor(getResources().getColor(R.color.menu_selected_color));
                } else {
                    tv.setBackgroundColor(getResources().getColor(R.color.transparent));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nsize);
                }
            }

            // spinner effect
            for (int i = 0; i < Env.features.size(); ++i) {
                Feature f = Env.features.get(i);
                if (f.featureID.equals(this.featureID)) {
                    // Keeps the spinner on the same feature as the tabs.
                    bookTypeSpinner.setSelection(i);
                    break;
                }
            }

        } catch (Exception ex) {
            if (Constants.keepLog) Log.e(Constants.logTag, ex.getMessage(), ex);
        }
    }

    public void loadBannerList(boolean loadForce) {
        // Fetches banners when forced or when none are loaded. 10100 is posted only after the
        // config loads with at least one banner.
        if (loadForce || AdvertisementManager.getInstance().getBannerAdvList().size() == 0) {
            AdvertisementManager.getInstance().loadBannerList(new AdvertisementManager.AdvertisementManagerCallback() {
                @Override
                public void AdvertisementManagerConfigDidLoaded(BannerAdvConfig config) {
                    AdvertisementManager.getInstance().startAppChecking(BookStoreListV2.this);

                    if (AdvertisementManager.getInstance().getBannerAdvList().size() > 0) {
                        updateUI.sendEmptyMessage(10100);
                    }
                }
            });
        } else {
            // When banners are cached, only the app check runs and the pager refreshes, with 10101
            // refreshing it again on the main thread.
            AdvertisementManager.getInstance().startAppChecking(BookStoreListV2.this);
            updateUI.sendEmptyMessage(10101);
            mCoverFlowView.refresh();
        }
    }

    public void configCoverFlow() {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        Device.getUpdateWidth(this);

        adapter = new MyCoverFlowAdapter(new MyCoverFlowCallback() {
            @Override
            public void MyCoverFlowAdapterDidDisplayed(View child, int position) {
                String uri = AdvertisementManager.getInstance().getBannerAdvList().get(position).getURI();

                // A banner view is logged only while the app is not paused, the book list's first
                // visible row is 0 (the banner row) and the banner's URI carries a non-empty
                // banner_id.
                if (BaseActivity.isPaused == false && categoryBooklistView.getFirstVisiblePosition() == 0) {
                    Map<String, String> params = URIHandler.getURIDictionary(uri);

                    String bannerID = params.get("banner_id");
                    if (bannerID != null && bannerID.length() > 0) {

                        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ", Banner Log URI: " + uri);
                        ActionLogger.logLandingBannerView(bannerID, BookStoreListV2.this);
                    }
                }

            }

            @Override
            public void MyCoverFlowAdapterDidClicked(View child, int position) {
                // Every banner URI goes to URIHandler with BANNER as its source, and the pager
                // refreshes afterwards.
                String uri = AdvertisementManager.getInstance().getBannerAdvList().get(position).getURI();

                { // any URI
                    URIHandler.setFromSource(ActionLogger.Source.BANNER);
                    URIHandler.handleURI(uri, BookStoreListV2.this);
                    mCoverFlowView.refresh();
                }
            }
        });


        // The pager is created in code rather than taken from the layout.
        // BookCategoryListAdapterV2 receives it in 7001, so this must run before the first
        // category load finishes.
        mCoverFlowView = new PagingView(BookStoreListV2.this);
        mCoverFlowView.setAdapter(adapter);
        mCoverFlowView.setItemViewCacheSize(2);
    }

    /**
     * Required by the book list callback; selecting a book does nothing on this screen.
     */
    public void onBookSelected(Book book) {

    }
}
