/*
 * Backs a vertical list whose first row is a banner web view and whose other rows each show a
 * category title above a horizontally scrolling strip of book covers. Row order and count come
 * from Env.getCategoryList(featureID), and each entry is matched by categoryID to a key of lists
 * to find its books. getView reuses or inflates a row, initializeScrollView gives each new row
 * sixteen placeholder slots, makeBookListScrollView wires the "more" button and scroll snapping,
 * and putBookIntoBookListLinearView binds books into slots. Covers can be held in a static
 * byte-sized LruCache shared by every instance. Background threads and scroll listeners hand UI
 * work back to the updateUI handler through message codes 1000, 1001, 1002 and 5002.
 */
package com.zenvator.tabletlib.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.BookSearch;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Book;
import com.zenvator.unit.Category;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.ViewHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.CustomBannerWebView;
import com.zenvator.view.CustomHorizontalScrollView;
import com.zenvator.view.CustomImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the ImageLoader callback for covers requested with this adapter as listener, and
 * ImageDidLoaded is what adds bitmaps to the shared cover cache.
 */
public class BookCategoryListAdapter extends BaseAdapter implements ImageLoader.ImageLoaderCallback {
    private static final String classTag = BookCategoryListAdapter.class.getSimpleName();
    /**
     * Number of cover slots each freshly inflated row gets before any book is bound;
     * putBookIntoBookListLinearView adds more when a category has more books.
     */
    final int BUFFER_IMAGEVIEW_NUM = 16;
    BaseActivity mActivity;
    /**
     * Caller-owned list that tracks the books in bound rows: binding a row first removes one
     * occurrence of each old slot's ID, then adds every new book's ID. A book shown in two rows
     * therefore appears twice.
     */
    List<String> allDisplayingBookIDList;
    /**
     * Filled from DB.getBooks(_ALL) by the constructor and by update(); each slot's button reads
     * it to choose between Open and Download.
     */
    public List<String> bookIDList;        //本地都有那些書
    /**
     * Static, so it is shared by every adapter instance. It is created by the first constructor
     * only and never replaced, and all reads and writes on the binding path lock on the cache
     * object itself.
     */
    static LruCache<String, Bitmap> bookCoverMap;    //圖片快取暫存
    /**
     * getView searches these keys by categoryID instead of calling get with the Env category, so a
     * key only needs the matching categoryID.
     */
    Map<Category, List<Book>> lists;
    LayoutInflater mInflater;
    BookCategoryListCallback callback;
    WebView banner;
    /**
     * When true, row 0 is the banner and every category row is shifted down by one. The
     * constructor always ends up setting it to true.
     */
    boolean shouldShowBanner;
    /**
     * Selects which Env category list defines the rows, and is sent as request_id when the "more"
     * button opens the full list.
     */
    String featureID;

    /**
     * new Handler() binds to the Looper of the calling thread, so the adapter must be built on the
     * UI thread or the handler's UI work runs elsewhere. The banner is sized and the device's book
     * IDs are loaded here.
     */
    public BookCategoryListAdapter(BaseActivity act, Map<Category, List<Book>> list, String featureID, CustomBannerWebView banner, BookCategoryListCallback listener, List<String> allDisplayingBookIDList) {
        shouldShowBanner = false;
        bookIDList = new ArrayList<String>();
        // Only the first instance sizes the cache from memory figures; later instances reuse it
        // whatever memory they see.
        if (bookCoverMap == null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // A quarter of the free memory, but no more than a quarter of this app's heap, which
            // the covers live in. A non-positive result falls back to 60 MiB (62914560 bytes).
            int cacheSize = (int) (Math.min(mi.availMem, Runtime.getRuntime().maxMemory()) / 4);
            if (cacheSize <= 0) {
                cacheSize = 1024 * 1024 * 60;
            }
            Log.v(Constants.logTag, classTag + " - cacheSize : " + cacheSize);
            // sizeOf makes the cache count bytes, so entries are evicted least-recently-used once
            // their summed bitmap sizes exceed cacheSize.
            bookCoverMap = new LruCache<String, Bitmap>(cacheSize) {
                @SuppressLint("NewApi")
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in bytes rather than number of items.
                    int result = 0;
                    Integer version = Build.VERSION.SDK_INT;
                    // getByteCount exists from API 12. Before that, rowBytes times height gives
                    // the same count: a 200x300 ARGB_8888 cover has 800 row bytes times 300 rows,
                    // which is 240000 bytes.
                    if (version.intValue() >= 12) {
                        result = value.getByteCount();
                    } else {
                        result = value.getRowBytes() * value.getHeight();
                    }
                    return result;
                }
            };
        }

        mActivity = act;

        callback = listener;
        this.banner = banner;
        this.allDisplayingBookIDList = allDisplayingBookIDList;
        mInflater = LayoutInflater.from(act);
        shouldShowBanner = true;
        if (shouldShowBanner) {
            // 400dp by 200dp fixes a 2:1 ratio. Tablets get a flat 200dp height, while phones get
            // half the screen width: at density 3 and width 1080, px is 1200, py is 600 and pt is
            // 600*1080/1200, which is 540 px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, mActivity.getResources().getDisplayMetrics());
            float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, mActivity.getResources().getDisplayMetrics());
            float pt = (py * (float) Device.getUpdateWidth(mActivity)) / px;
            if (Device.isTablet(mActivity)) {
                banner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) py));
            } else {
                banner.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) pt));
            }
        }
        lists = list;
        this.featureID = featureID;
        // Code 1000 starts the download of Env.book using the cover and button passed in msg.obj.
        // Codes 1001 and 1002 show and dismiss the network loading dialog, and 5002 reloads the
        // on-screen covers of a strip whose scrolling stopped.
        updateUI = new Handler() {
            public void handleMessage(Message msg) {
                final Book book;
                switch (msg.what) {
                    case 1000:
                        // start the download of Env.book
                        book = Env.book;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> btnMap = (Map<String, Object>) msg.obj;
                        final CustomImageView iv = (CustomImageView) btnMap.get("CustomImageView");
                        final TextView v = (TextView) btnMap.get("TextView");
                        // With zero or one source the download starts at once with source index
                        // -1. With more sources the user picks a quality, and the chosen index is
                        // handed to addDownload.
                        if (book.downloadSourceList.size() <= 1) {
                            book.state = Enumeration.BookState.Downloading;
                            DownloadService.addDownload(book, mActivity, -1);
                            startDownloadAnimation(iv);
                            v.setVisibility(View.VISIBLE);
                            v.setText((int) R.string.details_downloading);
                            v.setClickable(false);
                        } else {
                            List<CharSequence> clist = new ArrayList();
                            for (Book.DownloadSource ds : book.downloadSourceList) {
                                clist.add(ds.sourceText);
                            }
                            CharSequence[] cs = (CharSequence[]) clist.toArray(new CharSequence[clist.size()]);
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                            dialog.setTitle(R.string.please_choose_quality);
                            dialog.setItems(cs, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    book.state = Enumeration.BookState.Downloading;
                                    // Env.book is set back to the captured book at the moment of
                                    // the choice, because the dialog can outlive other changes to
                                    // Env.book.
                                    Env.book = book;
                                    DownloadService.addDownload(book, mActivity, which);
                                    startDownloadAnimation(iv);
                                    v.setVisibility(View.VISIBLE);
                                    v.setText((int) R.string.details_downloading);
                                    v.setClickable(false);
                                }
                            });
                            dialog.show();
                        }
                        break;
                    case 1001:
                        LoadingDialog.show(mActivity, LoadingDialog.DialogType.networkLoading);
                        break;
                    case 1002:
                        LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
                        break;
                    case 5002:
                        refreshHorizontalScrollView((HorizontalScrollView) msg.obj);
                        break;
                }
            }
        };

        // The device's books are loaded once here so the first bind can already show Open buttons.
        List<Book> bookList = DB.getBooks(mActivity, "_ALL");

        bookIDList.clear();
        for (Book book : bookList) {
            bookIDList.add(book.bookID);
        }
    }

    /**
     * update only refreshes the ID list and redraws nothing; buttons change the next time their
     * rows are bound.
     */
    public void update() {
        List<Book> bookList = DB.getBooks(mActivity, "_ALL");

        bookIDList.clear();
        for (Book book : bookList) {
            bookIDList.add(book.bookID);
        }
    }

    /**
     * Assigned in the constructor and posted to from download threads and from scroll-stop
     * listeners.
     */
    Handler updateUI;

    /**
     * Swaps the data without notifying the list, so the caller must trigger a redraw for the new
     * categories to appear.
     */
    public void updateList(Map<Category, List<Book>> list, String featureID) {
        lists = list;
        this.featureID = featureID;
    }

    public int getCount() {
        // Rows exist only if Env has a non-empty category list for featureID that is no longer
        // than lists. For example, 5 Env categories with 5 keys give 6 rows with the banner, while
        // 6 categories with 5 keys give 0. An index past Env's list is caught in getView and
        // becomes a blank View.
        if (Env.getCategoryList(featureID) != null && Env.getCategoryList(featureID).size() > 0 && Env.getCategoryList(featureID).size() <= lists.size()) {
            if (shouldShowBanner) {
                return lists.size() + 1;
            } else {
                return lists.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns the position itself rather than a category or book, so callers get nothing more from
     * it than the index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Carries the scroll view into run; the snapping logic lives in the anonymous subclass posted
     * from makeBookListScrollView.
     */
    public static class HorizontalScrollMessageRunnable implements Runnable {

        HorizontalScrollView sView;

        public HorizontalScrollMessageRunnable(HorizontalScrollView sView) {
            this.sView = sView;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Carries a slot's view, list and resource type into run; the cover loading lives in the
     * anonymous subclass posted by refreshHorizontalScrollView.
     */
    public static class LoadImageMessageRunnable implements Runnable {
        Enumeration.ResourceType resourceType;
        CustomImageView imageView;
        int maxSize;
        List<Book> bookList;

        public LoadImageMessageRunnable(Enumeration.ResourceType resourceType, CustomImageView imageView, int maxSize, List<Book> bookList) {
            this.resourceType = resourceType;
            this.imageView = imageView;
            this.maxSize = maxSize;
            this.bookList = bookList;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Depends on two tags: the scroll view's tag is its slot layout (set in
     * makeBookListScrollView), and that layout's tag is the book list (set in getView). It returns
     * false and does nothing when the strip is off screen.
     */
    public boolean refreshHorizontalScrollView(HorizontalScrollView sv) {
        if (!ViewHandler.isOnScreen(sv, mActivity, 0, 0, 0, 0)) {
            return false;
        }
        LinearLayout ll = (LinearLayout) sv.getTag();
        List<Book> bookList = (List) ll.getTag();
        for (int i = 0; i < ll.getChildCount(); i++) {
            CustomImageView view = (CustomImageView) ll.getChildAt(i).findViewById(R.id.cover);
            // instanceof also rejects null, so slots without a cover view are skipped before
            // isOnScreen is asked.
            if ((view instanceof CustomImageView) && ViewHandler.isOnScreen(view, mActivity, 0, 0, 0, 0)) {
                Enumeration.ResourceType rt = Enumeration.ResourceType.cover_m;
                if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
                    // check low-end device
                    rt = Enumeration.ResourceType.cover_s;
                }
                // A zero delay queues the load behind the current UI-thread work instead of
                // running it inside this loop.
                view.postDelayed(new LoadImageMessageRunnable(rt, view, ll.getLayoutParams().height, bookList) {
                    @Override
                    public void run() {
                        // Slots already showing a real bitmap are left alone. Otherwise the slot's
                        // book is found in the row's list by bookID and its cover is loaded.
                        if (imageView.isUsingImageBitmap() || bookList == null) {
                            return;
                        }
                        for (Book book : bookList) {
                            if ((imageView.getBook() != null) && (book.bookID.equals(imageView.getBook().bookID))) {
                                if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
                                    // check low-end device
                                    book.loadCover(Enumeration.ResourceType.cover_s, (ImageView) this.imageView);
                                } else {
                                    book.loadCover(Enumeration.ResourceType.cover_m, (ImageView) this.imageView);
                                }
                            }
                        }
                    }
                }, 0);
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        // The banner is tagged "0" and category rows "1", so a recycled view is returned unchanged
        // only when it is the banner itself.
        if ((position) == 0 && shouldShowBanner) {
            if (convertView != null && convertView.getTag() != null && convertView.getTag().equals("0")) {
                return convertView;
            }
            banner.setTag("0");
            return banner;
        } else {
            if (shouldShowBanner) {
                // After the shift, position indexes Env's category list from 0.
                position = position - 1;
            }
        }

        View view;
        try {
            // If no key matches, cate2 stays the Env category and bookList stays null. The row
            // still gets its title and "more" button, but its strip is not filled.
            Category cate = Env.getCategoryList(featureID).get((position));
            Category cate2 = cate;
            List<Book> bookList = null;

            for (Category cate1 : lists.keySet()) {
                if (cate.categoryID.equals(cate1.categoryID)) {
                    cate2 = cate1;
                    bookList = lists.get(cate2);
                    break;
                }
            }
            if (bookList == null) {
                // The exception is created only so the log carries a stack trace; it is not
                // thrown.
                Exception e = new Exception("getView() ERROR, bookList not exist, cateID(" + cate2.categoryID + ")");
                Log.e(Constants.logTag, classTag + " - getView() ERROR, bookList not exist", e);
            }

            // A new row is inflated when there is nothing to recycle or the recycled view is the
            // banner. Any other recycled view, including one with a null tag, is reused.
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals("1"))) {
                convertView = mInflater.inflate(R.layout.bookstore_category_view, null);
                initializeScrollView(convertView);
            }
            convertView.setTag("1");
            TextView textView = (TextView) convertView.findViewById(R.id.category_text);
            // An empty highlight text hides the label; a null one throws, and the catch below
            // turns the row into a blank View.
            if (cate2.highLightText.length() > 0) {
                textView.setText(cate2.highLightText);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
            int borderColor = Color.WHITE;
            // A highlight text color of 0 counts as unset. A non-zero color is also used as the
            // badge border, which otherwise stays white.
            if (cate2.highLightColorText != 0) {
                textView.setTextColor(cate2.highLightColorText);
                borderColor = cate2.highLightColorText;
            } else {
                textView.setTextColor(mActivity.getResources().getColor(R.color.black00));
            }
            if (cate2.highLightColor != 0) {
                // Three equal colors make a solid fill, with a 5 px radius on every corner and a 1
                // px stroke.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{cate2.highLightColor, cate2.highLightColor, cate2.highLightColor});
                gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gd.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                gd.setGradientCenter(0f, 0.45f);
                gd.setStroke(1, borderColor);
                // setBackground exists from API 16; older devices use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textView.setBackgroundDrawable(gd);
                } else {
                    textView.setBackground(gd);
                }
            } else {
                textView.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
            }

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ScrollViewLayout);
            LinearLayout llTag = (LinearLayout) ll;
            // The book list is stored on the slot layout so refreshHorizontalScrollView can find
            // the books for on-screen slots later.
            llTag.setTag(bookList);
            // Runs on every bind, so listeners and tags are rewired and the strip scrolls back to
            // its start for the new category.
            makeBookListScrollView(position, convertView, cate2);
            if (ll != null && bookList != null) {
                putBookIntoBookListLinearView(ll, bookList);
            }
            view = convertView;
        } catch (Exception e) {
            if (Constants.keepLog) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
            view = new View(mActivity);
        }
        return view;
    }

    /**
     * Runs once per inflated row: it fixes the row height, stacks the "more" label vertically and
     * adds BUFFER_IMAGEVIEW_NUM placeholder slots.
     */
    protected void initializeScrollView(View convertView) {
        int bookStoreHeight = (int) mActivity.getResources().getDimension(R.dimen.store_book_height);
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, bookStoreHeight));

        TextView tv = (TextView) convertView.findViewById(R.id.more_button);
        String str = (String) mActivity.getText(R.string.bookstore_morebooks_text);
        // Every position in a string is either a word boundary or not, so this inserts a line
        // break before, between and after each character; "More" becomes \r\nM\r\no\r\nr\r\ne\r\n.
        str = str.replaceAll("\\B|\\b", "\r\n");
        tv.setText(str);
        // getDimension returns pixels, so dividing by density turns it back into dp before setting
        // it as DIP. A 16dp size at density 2 gives 32/2, which is 16.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mActivity.getResources().getDimension(R.dimen.normalsize) / mActivity.getResources().getDisplayMetrics().density);

        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ScrollViewLayout);

        int storeBookWidth = (int) mActivity.getResources().getDimension(R.dimen.store_book_width);
        for (int i = 0; i < BUFFER_IMAGEVIEW_NUM; i++) {
            View childView = mInflater.inflate(R.layout.adapter_store_new_book, null);
            CustomImageView iv = (CustomImageView) childView.findViewById(R.id.cover);
            FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(storeBookWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // Each slot has 2 px margins left and right.
            imgLayout.setMargins(2, 0, 2, 0);

            childView.setLayoutParams(imgLayout);
            childView.setPadding(2, 5, 2, 0);
            ll.addView(childView);
            iv.setImageResource(R.drawable.book_loading_300);
        }
    }

    /**
     * Maps book i to slot i. All slots are hidden and their old IDs unregistered first, then only
     * as many slots as there are books are shown. Extra slots copy slot 0's layout params, so at
     * least one slot must exist, which initializeScrollView guarantees.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void putBookIntoBookListLinearView(LinearLayout ll, List<Book> bookList) {
        // remove original book list id from all displaying book id list, all hidden books will be removed.
        for (int i = 0; i < ll.getChildCount(); i++) {
            // Hiding every slot first means slots past the end of a shorter list stay hidden.
            View childView = ll.getChildAt(i);
            childView.setVisibility(View.GONE);
            CustomImageView cv = (CustomImageView) childView.findViewById(R.id.cover);
            if (cv.getBook() != null && cv.getBook().bookID != null) {
                allDisplayingBookIDList.remove(cv.getBook().bookID);
            }
        }
        List<CustomImageView> cuList = new ArrayList<CustomImageView>();

        // maybe a better solution is to link child view i to book i and check updated.
        for (int i = 0; i < bookList.size(); i++) {
            final Book book = bookList.get(i);
            View childView = null;
            if (ll.getChildCount() > i) {
                childView = ll.getChildAt(i);
            } else {
                childView = mInflater.inflate(R.layout.adapter_store_new_book, null);
                // laid out like the buffered slots that initializeScrollView adds
                childView.setPadding(2, 5, 2, 0);
                ll.addView(childView, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) ll.getChildAt(0).getLayoutParams()));
            }
            childView.setVisibility(View.VISIBLE);

            final CustomImageView iv = (CustomImageView) childView.findViewById(R.id.cover);
            TextView bookName = (TextView) childView.findViewById(R.id.bookname);
            TextView state = (TextView) childView.findViewById(R.id.state);
            TextView bookVersion = (TextView) childView.findViewById(R.id.bookversion);
            final TextView v = (TextView) childView.findViewById(R.id.dl_btn);

            bookName.setText(book.title);
            if (book.bookVersionText.length() > 0) {
                // The expected form is "R,G,B,label" with exactly four parts: "255,0,0,HD" gives a
                // fill of argb(150,255,0,0), an opaque red stroke and the text "HD". Any other
                // part count gives translucent white and leaves the previous text. Non-numeric
                // parts throw, and getView's catch blanks the row.
                String[] versionText = book.bookVersionText.split(",");
                GradientDrawable gd = null;
                if (versionText.length == 4) {
                    int argb1 = Color.argb(150, Integer.parseInt(versionText[0]), Integer.parseInt(versionText[1]), Integer.parseInt(versionText[2]));
                    int argb2 = Color.argb(255, Integer.parseInt(versionText[0]), Integer.parseInt(versionText[1]), Integer.parseInt(versionText[2]));
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{argb1, argb1});
                    gd.setStroke(2, argb2);
                } else {
                    gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xA0FFFFFF, 0xA0FFFFFF});
                }
                gd.setCornerRadius(5);
                bookVersion.setVisibility(View.VISIBLE);
                if (versionText.length == 4) {
                    bookVersion.setText(versionText[3]);
                }
                // Reflection picks setBackground or setBackgroundDrawable by API level; any
                // failure is ignored and the badge keeps its old background.
                try {
                    Method m;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        m = bookVersion.getClass().getMethod("setBackground", Drawable.class);
                    } else {
                        m = bookVersion.getClass().getMethod("setBackgroundDrawable", Drawable.class);
                    }
                    m.invoke(bookVersion, gd);
                } catch (Exception e) {
                }
            } else {
                bookVersion.setVisibility(View.GONE);
            }
            // Status 0, 3, 4 and 6 all show the buy label. A status outside 0 to 9 sets nothing,
            // so a recycled slot keeps its previous label.
            switch (book.status) {
                case 0: case 3: case 4: case 6:
                    state.setText(R.string.booklist_buy);
                    state.setBackgroundResource(R.drawable.booktype_normal_color);
                    break;
                case 1:
                    state.setText(R.string.booklist_bought);
                    state.setBackgroundResource(R.drawable.booktype_purchased_color);
                    break;
                case 2:
                    state.setText(R.string.booklist_subscribed);
                    state.setBackgroundResource(R.drawable.booktype_subscribed_color);
                    break;
                case 5:
                    state.setText(R.string.booklist_free);
                    state.setBackgroundResource(R.drawable.booktype_free_color);
                    break;
                case 7:
                    state.setText(R.string.booklist_channel);
                    state.setBackgroundResource(R.drawable.booktype_channel_color);
                    break;
                case 8:
                    state.setText(R.string.booklist_region);
                    state.setBackgroundResource(R.drawable.booktype_regional_color);
                    break;
                case 9:
                    state.setText(R.string.booklist_basicchannel);
                    state.setBackgroundResource(R.drawable.booktype_basicchannel_color);
                    break;
            }
            int storeBookWidth = (int) mActivity.getResources().getDimension(R.dimen.store_book_width);
            iv.setBook(book);
            // Uses the same lock as ImageDidLoaded. On a cache hit with Env.isNoUnloadImage set,
            // CoverImageLoader applies the bitmap off the binding path, using the parallel pool
            // from API 11, where plain execute runs tasks one at a time.
            synchronized (bookCoverMap) {
                Bitmap bmp = bookCoverMap.get(book.bookID);
                if (Env.isNoUnloadImage && bmp != null) {
                    CoverImageLoader x = new CoverImageLoader(iv);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        x.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{book.bookID});
                    } else {
                        x.execute(new String[]{book.bookID});
                    }
                } else {
                    int sWidth = Device.getUpdateWidth(mActivity);
                    // storeBookWidth is read again for every book, so the 40 px reduction is not
                    // cumulative. With a 160 px book width and a 1080 px screen, 1080/120 is 9, so
                    // slots 0 to 8 load covers and the rest get the placeholder.
                    storeBookWidth = storeBookWidth - 40;
                    // only load covers that fit on the first screen, the rest get the placeholder
                    if (i < sWidth / storeBookWidth) {
                        if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
                            book.loadCover(Enumeration.ResourceType.cover_s, (ImageView) iv, this);
                        } else {
                            book.loadCover(Enumeration.ResourceType.cover_m, (ImageView) iv, this);
                        }
                    } else {
                        iv.setImageResource(R.drawable.book_loading_300);
                    }
                }
            }
            cuList.add(iv);

            // Pairs with the removal at the start of this method, keeping the shared list in step
            // with the visible slots.
            allDisplayingBookIDList.add(book.bookID);
            if (bookIDList.contains(book.bookID)) {
                v.setVisibility(View.VISIBLE);
                v.setText(R.string.button_open);

                //if book is already downloaded to this device, set to read button
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenBookManager.getInstance().readBook(mActivity, book, -1);
                    }
                });
            } else {
                // A book already downloading shows a disabled label. A downloadable book gets a
                // Download button, and any other book hides the button.
                if (DownloadService.isDownloading(book.bookID)) {
                    // Downloading
                    v.setVisibility(View.VISIBLE);
                    v.setText(R.string.details_downloading);
                    v.setClickable(false);
                } else if (book.bookDetailCollectionBookDownloadable()) {
                    // Need Download
                    v.setVisibility(View.VISIBLE);
                    v.setText(R.string.button_download);
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Offline taps only show a toast. isDownloading is checked again at
                            // tap time because the download state can change after binding.
                            if (Device.isOnline(mActivity)) {
                                if (!DownloadService.isDownloading(book.bookID)) {
                                    // copy of the listed book that carries the download request
                                    final Book dlBook = new Book(book.bookID, book.title);
                                    dlBook.collectionID = book.collectionID;
                                    dlBook.collectionName = book.collectionName;
                                    dlBook.collectionCover = book.collectionCover;
                                    dlBook.isCollectionType = book.isCollectionType;
                                    dlBook.bookType = book.bookType;
                                    dlBook.hasImageHQ = book.hasImageHQ;

                                    // getInfo runs on dlBook off the UI thread, and nothing here
                                    // waits for its result.
                                    new Thread((new Runnable() {
                                        public void run() {
                                            dlBook.getInfo(new SNSmsg("1"), mActivity);
                                        }
                                    })).start();

                                    // For HQ books the loading dialog is shown first. A copy is
                                    // then fetched, and on success it is stored in Env.book,
                                    // marked OnDevice if the database has it, and sent as code
                                    // 1000 with the slot's cover and button. The finally block
                                    // always sends 1002, so the dialog closes even if getInfo
                                    // fails or throws.
                                    if (dlBook.hasImageHQ) {
                                        updateUI.sendEmptyMessage(1001);
                                        new Thread((new Runnable() {
                                            public void run() {
                                                boolean success = false;
                                                try {
                                                    Book newBook = new Book(dlBook);
                                                    success = newBook.getInfo(new SNSmsg("1"), mActivity);

                                                    if (success) {
                                                        Env.book = newBook;
                                                        if (DB.getBook(mActivity, dlBook.bookID) != null) {
                                                            newBook.state = Enumeration.BookState.OnDevice;
                                                        }
                                                        Map<String, Object> btnMap = new HashMap<String, Object>();
                                                        btnMap.put("CustomImageView", iv);
                                                        btnMap.put("TextView", v);
                                                        Message msg = new Message();
                                                        msg.what = 1000;
                                                        msg.obj = btnMap;
                                                        updateUI.sendMessage(msg);
                                                    }
                                                } finally {
                                                    updateUI.sendEmptyMessage(1002);
                                                }
                                            }
                                        })).start();
                                    } else {
                                        // Books without HQ images start downloading straight away
                                        // from the UI thread with source index -1.
                                        dlBook.state = Enumeration.BookState.Downloading;
                                        DownloadService.addDownload(dlBook, mActivity, -1);
                                        startDownloadAnimation(iv);
                                        v.setVisibility(View.VISIBLE);
                                        v.setText(R.string.details_downloading);
                                        v.setClickable(false);
                                    }
                                } else {
                                    v.setVisibility(View.VISIBLE);
                                    v.setText(R.string.details_downloading);
                                    v.setClickable(false);
                                }
                            } else {
                                Toast.makeText(mActivity, R.string.error_network, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    v.setVisibility(View.GONE);
                }
            }

            // Tapping a cover copies its book into Env.book and opens the details screen, unless
            // the slot still holds the Constants.LOADING placeholder book; each opening is also
            // logged as coming from a category.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Env.book = new Book(((CustomImageView) v).getBook());
                    if (!Env.book.bookID.equals(Constants.LOADING)) {
                        mActivity.startActivity(new Intent(mActivity, BookDetailsV3.class));
                        ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.CATEGORY, mActivity);
                    }
                }
            });
        }
    }

    /**
     * Shared length in milliseconds of the translate, scale and fade animations.
     */
    static private final int DOWNLOAD_ANIMATION_DURATION = 700;
    /**
     * One flag for the whole adapter: it is set when a flight starts and cleared when it ends.
     */
    boolean isDoingDownloadAnimation = false;

    /**
     * Flies a copy of the cover into the activity's bookstore_overlay layout, which must exist.
     * Nothing happens unless the slot shows a real bitmap.
     */
    public void startDownloadAnimation(CustomImageView v) {
        if (!v.isUsingImageBitmap()) {
            return;
        }
        if (!isDoingDownloadAnimation) {
            isDoingDownloadAnimation = true;
        } else {
            //禁止在下載動畫的過程中再次產生動畫
            return;
        }

        final RelativeLayout overlay = (RelativeLayout) mActivity.findViewById(R.id.bookstore_overlay);
        final ImageView tCoverImg = new ImageView(mActivity);

        // newDrawable from the constant state gives the flying image its own drawable instance, so
        // the slot's cover is not animated with it.
        tCoverImg.setBackgroundDrawable(v.getDrawable().getConstantState().newDrawable());
        tCoverImg.setLayoutParams(new LinearLayout.LayoutParams(v.getWidth(), v.getHeight()));
        overlay.addView(tCoverImg);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // the animation ends at the right side of the screen
        float endX = Device.getUpdateWidth(mActivity) - v.getWidth() - 15;
        float endY = 49.949997f;
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(location[0], endX * 3.33f, location[1], endY);

        ta.setDuration(DOWNLOAD_ANIMATION_DURATION);
        as.addAnimation(ta);
        // Over the same duration the copy shrinks to 30% and fades to 30% opacity while it moves;
        // the set shares one interpolator.
        ScaleAnimation sa = new ScaleAnimation(1f, 0.3f, 1f, 0.3f);
        sa.setDuration(DOWNLOAD_ANIMATION_DURATION);
        as.addAnimation(sa);
        Animation aa = new AlphaAnimation(1f, 0.3f);
        aa.setDuration(DOWNLOAD_ANIMATION_DURATION);
        as.addAnimation(aa);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing the copy and clearing the flag lets the next download animate.
                tCoverImg.setVisibility(View.GONE);
                ((ViewManager) tCoverImg.getParent()).removeView(tCoverImg);
                isDoingDownloadAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        tCoverImg.startAnimation(as);
    }

    /**
     * Stores the "more" request on the button as its tag, sets the title and count, and wires
     * snapping plus the scroll-stop message. The scroll view's tag is set to the slot layout,
     * which later steps rely on.
     */
    public void makeBookListScrollView(int position, View bookListView, Category cate) {

        TextView tv = (TextView) bookListView.findViewById(R.id.more_button);
        Map<String, String> getBookListParameter = new HashMap<String, String>();
        getBookListParameter.put("action", "get_book_list");
        getBookListParameter.put("library", "lists");
        getBookListParameter.put("request_id", featureID);
        getBookListParameter.put("cate_id", cate.categoryID);
        getBookListParameter.put("cate_type", "11");
        // The list screen's title takes the form "feature name > category name".
        getBookListParameter.put("TITLE_TEXT", Env.getFeature(featureID).name + " > " + cate.name);
        tv.setTag(getBookListParameter);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> paramWithTitle = new HashMap<String, String>();
                // The tag map is copied so the map handed to BookSearch's static field is separate
                // from the button's own.
                paramWithTitle.putAll((Map<String, String>) v.getTag());
                Intent intent = new Intent(mActivity, BookSearch.class);
                intent.putExtra("IS_SEARCH", false);
                BookSearch.getBookListParameter = paramWithTitle;
                mActivity.startActivity(intent);
            }
        });

        TextView textView = (TextView) bookListView.findViewById(R.id.textView);
        // strip the "(...)" suffix from the category name, if present
        int bracketIndex = cate.getName().indexOf("(");
        String cateName = bracketIndex >= 0 ? cate.getName().substring(0, bracketIndex) : cate.getName();
        // booksNum must be numeric when non-empty; for "12", "xxx" in the template is replaced by
        // 12. Non-numeric text throws and is caught by getView.
        if (cate.booksNum != null && cate.booksNum.length() > 0 && Integer.parseInt(cate.booksNum) > 0) {
            textView.setText(cateName + mActivity.getString(R.string.booklist_total_booknum).replace("xxx", cate.booksNum));
        } else {
            textView.setText(cateName);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mActivity.getResources().getDimension(R.dimen.normalsize) / mActivity.getResources().getDisplayMetrics().density);

        LinearLayout ll = (LinearLayout) bookListView.findViewById(R.id.ScrollViewLayout);

        CustomHorizontalScrollView hl = (CustomHorizontalScrollView) bookListView.findViewById(R.id.scrollView);
        hl.setHorizontalScrollBarEnabled(false);
        hl.setTag(ll);
        // A recycled row may have been scrolled, so each bind starts at the left edge.
        hl.scrollTo(0, 0);
        hl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    CustomHorizontalScrollView customView = (CustomHorizontalScrollView) v;
                    customView.startScrollerTask();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // snap the scroll position to the nearest book
                    v.postDelayed(new HorizontalScrollMessageRunnable((HorizontalScrollView) v) {

                        @Override
                        public void run() {
                            LinearLayout pp = (LinearLayout) sView.getTag();
                            // Under 5 px the strip is treated as resting at the start and is not
                            // snapped.
                            float nowScroll = sView.getScrollX();
                            if (nowScroll < 5) {
                                return;
                            }
                            float bookcount = pp.getChildCount();
                            // Snaps to the nearest slot boundary. With 10 slots 1600 px wide,
                            // bookwidth is 160, and a scroll of 250 gives move 1.5625; its
                            // fraction is over 0.5, so the strip goes to 320.
                            float bookwidth = pp.getMeasuredWidth() / bookcount;
                            float move = nowScroll / bookwidth;
                            Float fmove = move - (int) move;
                            float goScroll = 0;
                            if (fmove > 0.5) {
                                goScroll = ((int) move + 1) * bookwidth;
                            } else {
                                goScroll = (int) move * bookwidth;
                            }
                            // Near the end of a strip wider than the view, the target becomes the
                            // content width minus one slot.
                            if (goScroll + sView.getMeasuredWidth() >= pp.getMeasuredWidth() - (bookwidth / 2) && pp.getMeasuredWidth() > sView.getMeasuredWidth()) {
                                goScroll = pp.getMeasuredWidth() - bookwidth;
                            }
                            sView.smoothScrollTo((int) goScroll, 0);
                        }
                    }, 500);
                }
                // Returning false lets the scroll view still handle the touch itself.
                return false;
            }
        });
        hl.setOnScrollStoppedListener(new CustomHorizontalScrollView.OnScrollStoppedListener() {

            @Override
            public void onScrollStopped(CustomHorizontalScrollView scrollView) {
                // Posts code 5002 so the handler reloads covers of slots that became visible.
                Message msg = new Message();
                msg.what = 5002;
                msg.obj = scrollView;
                updateUI.sendMessage(msg);
            }
        });
    }

    /**
     * Stores a bitmap only when Env.isNoUnloadImage is set, the bitmap is non-null and its key is
     * not yet cached; the key is the string the loader passes as imageURL.
     */
    public void ImageDidLoaded(String imageURL, Bitmap bitmap, final ImageView iv) {
        synchronized (bookCoverMap) {
            if (Env.isNoUnloadImage && bookCoverMap.get(imageURL) == null && bitmap != null) {
                bookCoverMap.put(imageURL, bitmap);
            }
        }
    }

    /**
     * The view is held by a weak reference, so a pending task does not keep a discarded slot
     * alive.
     */
    public class CoverImageLoader extends AsyncTask<String, Integer, Bitmap> {
        private final WeakReference<ImageView> viewReference;

        public CoverImageLoader(ImageView imageView) {
            viewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... name) {
            return bookCoverMap.get(name[0]);
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            ImageView imageView = viewReference.get();
            // A collected view or a missing bitmap leaves the slot's current image as it is.
            if (imageView != null && image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * Failures are ignored, so the slot keeps its placeholder or whatever image it had.
     */
    public void ImageLoadFailed() {

    }

    /**
     * Given to the constructor and stored in the callback field.
     */
    public interface BookCategoryListCallback {
        public void onBookSelected(Book book);
    }
}
