/*
 * Shows shortcut groups as full-screen pages in a horizontal row, with a tab strip of group names
 * above them, and lays each group's items out as image tiles in the shortest of one to three
 * columns. A background thread fetches the group list; the UI thread then swaps it in and handles
 * message 1001, which builds a tab and an empty page for each group and starts a detail fetch per
 * group. Each detail thread hands its items back through a posted runnable that fills the group's
 * list and sends 2001, which places the tiles. Only tiles near the first screen load images at
 * once; message 5000 later loads queued tiles that scroll into view and blanks loaded ones that
 * have left it. Swipes, flings and tab clicks move the row a page at a time and keep the tab
 * highlight in step.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Device;
import com.zenvator.unit.Index;
import com.zenvator.unit.IndexGroup;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.RegionSelector;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.ViewHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.CustomImageView;
import com.zenvator.view.CustomScrollView;
import com.zenvator.view.MyActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class BookIndexNew extends BaseActivity implements RegionSelector.RegionSelectorCallback {

    /**
     * Prefix for the verbose log lines, which are written only when Constants.keepLog is set.
     */
    private static final String classTag = "BookIndex";

    /**
     * Initialised in onCreate, then refreshed in onResume and after each configuration change.
     */
    MyActionButton actionBtn;

    /**
     * Assigned in onCreate after the row's touch listener that calls it is installed, so it is set
     * before any touch can be delivered.
     */
    private GestureDetector mGestureDetector;

    /**
     * Groups from the last successful fetch, changed only on the UI thread; their order gives both
     * the tab order and the page order.
     */
    List<IndexGroup> shortcutList = new ArrayList<IndexGroup>();

    /**
     * Tab labels in page order; selectTitleTextView picks one by page number.
     */
    List<TextView> shortcutTextviewList = new ArrayList<TextView>();

    /**
     * Maps each tab label to the underline view below it, which is coloured when the tab is
     * selected.
     */
    Map<TextView, View> shortcutSelectedMap = new HashMap<TextView, View>();

    /**
     * Group id to that group's item list; 1001 clears it and puts a fresh empty list for each
     * group.
     */
    Map<Integer, List<Index>> indexMap = new HashMap<Integer, List<Index>>();

    /**
     * Group id to the group's page. The tab click scrolls the row to a page's left edge, and the
     * fling code uses the map's size as the page count; 1001 overwrites entries by id without
     * clearing the map first.
     */
    Map<Integer, ScrollView> indexViewMap = new HashMap<Integer, ScrollView>();

    /**
     * Group id to the layout inside each page that holds that group's tiles and captions.
     */
    Map<Integer, RelativeLayout> indexViewLayoutMap = new HashMap<Integer, RelativeLayout>();

    /**
     * Horizontal row holding one page per group, inside indexGridScrollView.
     */
    LinearLayout indexGridLayout;

    HorizontalScrollView indexGridScrollView;

    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * One pending image request per tile, added by 2001 and cleared by 1001; the 5000 pass scans
     * it for tiles now on screen.
     */
    List<ImageToLoadRunnable> imageToLoadList = new ArrayList<ImageToLoadRunnable>();

    /**
     * Held by the list-fetch thread for the whole fetch; onConfigurationChanged checks isLocked
     * and does not rebuild while it is held.
     */
    private final ReentrantLock loadShortcutLock = new ReentrantLock();

    /**
     * Created with no looper argument while the activity is built on the main thread, so every
     * case below runs on the UI thread; the background threads reach the views only through this
     * handler.
     */
    Handler updateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Page width, read again on each message so that a rebuild after rotation uses the new
            // width.
            int deviceWidth = Device.getUpdateWidth(BookIndexNew.this);
            switch(msg.what) {
	            // Discards all tabs, pages, item lists and queued images and rebuilds them from
	            // shortcutList.
	            case 1001:
	                LinearLayout hLayout = (LinearLayout)findViewById(R.id.horizontal_scrollcontainer);
	                hLayout.removeAllViews();
	                imageToLoadList.clear();
	                indexGridLayout.removeAllViews();
	                // Back at the first page, which matches the first tab being highlighted when i
	                // is 0.
	                indexGridScrollView.scrollTo(0, 0);
	                indexMap.clear();
	                shortcutTextviewList.clear();
	                shortcutSelectedMap.clear();
	                for (int i = 0; i < shortcutList.size(); ++i) {
	                	final IndexGroup iGroup = shortcutList.get(i);
	                	
	                	LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                	tvlp.setMargins(5, 10, 5, 10);
	                	LinearLayout lllist = new LinearLayout(BookIndexNew.this);
	                	View lineView = new View(BookIndexNew.this);
	                	final TextView shortcutText = new TextView(BookIndexNew.this);
	                    shortcutText.setText(shortcutList.get(i).getIndexName());
	                    shortcutText.setTextSize(18);
	                    shortcutText.setTextColor(getResources().getColor(R.color.black00));
	                    shortcutText.setGravity(Gravity.CENTER);
	                    shortcutText.setPadding(0, 0, 5, 0);
	                    shortcutText.setLayoutParams(tvlp);
	                    // The tag carries the group, so the shared click code can find the page by
	                    // group id.
	                    shortcutText.setTag(iGroup);
	                    shortcutText.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	IndexGroup iGroup = (IndexGroup)v.getTag();
			                	ScrollView indexView = indexViewMap.get(new Integer(iGroup.getIndexID()));
			                	indexGridScrollView.smoothScrollTo(indexView.getLeft(), indexView.getTop());
			                	// Waits 500 ms so the smooth scroll has moved before the visible
			                	// tiles are checked for image loading.
			                	updateUI.sendEmptyMessageDelayed(5000, 500L);
			                	// Clears the text colour and underline of every tab, then
			                	// highlights the clicked one.
			                	for (TextView textView : shortcutTextviewList) {
                                    textView.setTextColor(getResources().getColor(R.color.black00));
                                    View selectedView = shortcutSelectedMap.get(textView);
                                    if (selectedView != null) {
                                    	selectedView.setBackgroundColor(Color.TRANSPARENT);
                                    }
	                			}
                                ((TextView)v).setTextColor(getResources().getColor(R.color.menu_selected_color2));
                                View selectedView = shortcutSelectedMap.get(v);
                                if (selectedView != null) {
                                	selectedView.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
                                }
			                }
			            });

	                    // Only whitens the text while pressed and restores it on release;
	                    // returning false lets the view's own click handling still run afterwards.
	                    shortcutText.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									((TextView)v).setTextColor(0xFFFFFFFF);
									break;
				                case MotionEvent.ACTION_UP:
				                case MotionEvent.ACTION_CANCEL:
				                	((TextView)v).setTextColor(getResources().getColor(R.color.black00));
				                	break;
				                	}
								return false;
							}
	                    });
	                    // The first tab starts selected because the row was just scrolled back to
	                    // x 0.
	                    if (i == 0) {
	                    	shortcutText.setTextColor(getResources().getColor(R.color.menu_selected_color2));
	                    	lineView.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
	                    } else {
	                    	lineView.setBackgroundColor(Color.TRANSPARENT);
	                    }
	                    // Underline 10 px high across the tab's width.
	                    lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 10));
	                    lllist.setOrientation(LinearLayout.VERTICAL);
	                    lllist.addView(shortcutText);
	                    lllist.addView(lineView);
	                    shortcutTextviewList.add(shortcutText);
	                    shortcutSelectedMap.put(shortcutText, lineView);
	                    hLayout.addView(lllist);
	                    // This empty list is stored in indexMap under the group id. The detail
	                    // results are added to it on the UI thread, and 2001 reads it back by the
	                    // same key.
	                    List<Index> iList = new ArrayList<Index>();
	                    final CustomScrollView groupScrollView = new CustomScrollView(BookIndexNew.this);
	                    // Each page is exactly one screen wide, which the snap and fling code rely
	                    // on when dividing scroll positions by the page width.
	                    groupScrollView.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, LinearLayout.LayoutParams.FILL_PARENT));
	                    RelativeLayout indexListScrollLayout = new RelativeLayout(BookIndexNew.this);
	                    indexListScrollLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	                    groupScrollView.addView(indexListScrollLayout);
	                    // On lift the page starts its scroll watcher; the listener set below then
	                    // reports scrolling or stopping.
	                    groupScrollView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
					            if(event.getAction() == MotionEvent.ACTION_UP) {
					            	groupScrollView.startScrollerTask();
					            }
								return false;
							}
	                    });
	                    // A stop sends 5000 with arg1 0, which always refreshes; ongoing scrolling
	                    // sends arg1 1, which 5000 throttles.
	                    groupScrollView.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener(){
	                        @Override
	                        public void onScrollStopped(CustomScrollView view){
	                        	updateUI.sendEmptyMessage(5000);
	                        }
	                        @Override
							public void onScrolling(CustomScrollView view) {
	                        	Message msg = new Message();
				                msg.what = 5000;
				                msg.arg1 = 1;
				                updateUI.sendMessage(msg);
							}
	                    });
	                    indexGridLayout.addView(groupScrollView);
	                    indexMap.put(new Integer(iGroup.getIndexID()), iList);
	                    indexViewMap.put(new Integer(iGroup.getIndexID()), groupScrollView);
	                    indexViewLayoutMap.put(new Integer(iGroup.getIndexID()), indexListScrollLayout);
	                    // Called only after the maps hold this group, because the detail load
	                    // looks up its list in indexMap.
	                    loadShortcutDetail(iGroup.getIndexID());
	                }
	                break;
	            // Lays out the tiles of one group, whose id comes in arg1, after its detail fetch
	            // has filled the list.
	            case 2001:
	            	int itemIndex = msg.arg1;
	                // Get the Index list from index list map
	            	List<Index> iList = indexMap.get(new Integer(itemIndex));
	            	RelativeLayout indexListScrollLayout = indexViewLayoutMap.get(new Integer(itemIndex));
	            	// Tablets get 3 columns in landscape and 2 in portrait; other devices get 1.
	            	int columnCountForLandscape = Device.isTablet(BookIndexNew.this)?(Device.getScreenOrientation(BookIndexNew.this) == Configuration.ORIENTATION_LANDSCAPE?3:2):1;
	                // Bottom edge of each column so far; every tile goes under the shortest
	                // column.
	                int[] yOffsets = new int[columnCountForLandscape];
	                for (int i = 0; i < yOffsets.length; ++i) {
	                	yOffsets[i] = 0;
	                }
	                int BookIndex_indexname_height = getResources().getDimensionPixelSize(R.dimen.bookindex_indexname_height);
	                // The columns together take 90% of the width and the rest is shared as equal
	                // gaps. With a width of 1200 and 3 columns, the tile width is 360 and each gap
	                // is (1200 - 1080) / 4 = 30, so the columns start at x 30, 420 and 810.
	                int thumbnailWidth = (int)((float)deviceWidth * 0.9f / columnCountForLandscape);
	                int thumbnailLeftPadding = (deviceWidth - (thumbnailWidth * columnCountForLandscape)) / (columnCountForLandscape + 1);
	                for (int i = 0; i < iList.size(); ++i) {
	                	Index newIndex = iList.get(i);
		                String link = newIndex.getIconURL();
		                Index.Dimension targetImage = null;
		                int footPrint = Integer.MAX_VALUE;
		                Index.Dimension widestImage = null;
		                // Keeps the narrowest variant that is at least the tile width, so the
		                // image is scaled down as little as possible. With widths 300, 400 and 800
		                // and a tile width of 360, 400 wins with a difference of 40; on equal
		                // differences the earlier entry stays, because the test is strictly
		                // less-than.
		                for (int j = 0; j < newIndex.getDimensionList().size(); ++j) {
		                	Index.Dimension testImage = (Index.Dimension) newIndex.getDimensionList().get(j);
		                	if (widestImage == null || testImage.getWidth() > widestImage.getWidth()) {
		                		widestImage = testImage;
		                	}
		                	if (testImage.getWidth() >= thumbnailWidth) {
		                		if (testImage.getWidth() - thumbnailWidth < footPrint) {
		                			footPrint = testImage.getWidth() - thumbnailWidth;
		                			targetImage = testImage;
		                		}
		                	}
		                }       
		                // When no variant is wide enough, the widest one is scaled up.
		                if (targetImage == null) {
		                	targetImage = widestImage;
		                }
		                if (targetImage != null) {
		                	// The download link names the chosen variant by appending "_" and its
		                	// name.
		                	link += "_" + targetImage.getName();
		                }
		                View rLayout = new View(BookIndexNew.this);
		                rLayout.setTag(newIndex);
		                // Tile height keeps the variant's aspect ratio: a 400×600 variant in a
		                // 360-wide tile gives 360 / 400 × 600 = 540.
		                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(thumbnailWidth, (int)((float)thumbnailWidth / (float)targetImage.getWidth() * (float)targetImage.getHeight()));
		                rLayout.setBackgroundColor(getResources().getColor(R.color.black45));
		                CustomImageView contentImageView = new CustomImageView(BookIndexNew.this);
		                // The image is 4 px smaller in each direction and offset by 2 px, so the
		                // tile's dark background shows as a 2 px frame around it.
		                RelativeLayout.LayoutParams rilp = new RelativeLayout.LayoutParams(thumbnailWidth - 4, (int)((float)thumbnailWidth / (float)targetImage.getWidth() * (float)targetImage.getHeight()) - 4);
		                TextView indexnameTextView = new TextView(BookIndexNew.this);
		                RelativeLayout.LayoutParams itlp = new RelativeLayout.LayoutParams(thumbnailWidth - 4, BookIndex_indexname_height);
		                indexnameTextView.setText(newIndex.getIndexName());
		                indexnameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		                indexnameTextView.setTextSize(19);
		                indexnameTextView.setPadding(20, 0, 0, 0);
		                // The caption background colour and alpha come from the item itself.
		                indexnameTextView.setBackgroundColor(Color.argb(newIndex.getCaptionA(), newIndex.getCaptionR(), newIndex.getCaptionG(), newIndex.getCaptionB()));
		                indexnameTextView.setTextColor(getResources().getColor(R.color.black00));
		                // A null or empty name hides the caption entirely.
		                if (newIndex.getIndexName() == null || newIndex.getIndexName().length() <= 0) {
		                	indexnameTextView.setVisibility(View.GONE);
		                }
		                // Picks the shortest column, with ties going to the lowest index: offsets
		                // {560, 300, 300} choose column 1.
		                int firstIndex = 0;
		                for (int k = 0; k < columnCountForLandscape; ++k) {
		                	if (yOffsets[k] < yOffsets[firstIndex]) {
		                		firstIndex = k;
		                	}
		                }
		                // The tile goes 20 px below the column's current bottom, at that column's
		                // left edge.
		                rlp.setMargins(thumbnailLeftPadding * (firstIndex + 1) + (thumbnailWidth * firstIndex), yOffsets[firstIndex] + 20, 0, 0);
		                // The column bottom now equals the tile's bottom edge: starting from 0,
		                // top is 20 and height 540, so the new bottom is 560.
		                yOffsets[firstIndex] += (rlp.height + 20);
		                rilp.setMargins(rlp.leftMargin + 2, rlp.topMargin + 2, 0, 0);
		                // The caption is placed against the inside bottom of the frame. In the
		                // example above, with a caption height h, it spans from 560 - h - 2 to
		                // 558, which is where the image ends (top 22, height 536).
		                itlp.setMargins(thumbnailLeftPadding * (firstIndex + 1) + (thumbnailWidth * firstIndex) + 2, yOffsets[firstIndex] - BookIndex_indexname_height - 2, 0, 0);
		                rLayout.setLayoutParams(rlp);
		                contentImageView.setLayoutParams(rilp);
		                indexnameTextView.setLayoutParams(itlp);
		                contentImageView.setTag(String.valueOf(newIndex.getIndexID()));
		                // Cache file name: the cache directory, then the item id as a folder, then
		                // id_variant.jpg.
		                String image_path = Device.cacheDir(Enumeration.ResourceType.index) + newIndex.getIndexID() + "/" + newIndex.getIndexID() + "_" + targetImage.getName() + ".jpg";
		                // The new bottom minus the tile height is the tile's top, so only tiles
		                // starting within the first screen height load now; the rest wait for a
		                // 5000 pass.
		                if (yOffsets[firstIndex] - rlp.height < Device.getUpdateHeight(BookIndexNew.this)) {
		                    imageLoader.displayImage(String.valueOf(newIndex.getIndexID()), link, image_path, contentImageView, true);
		                    synchronized (loadedCustomImage) {
		                    	loadedCustomImage.add(contentImageView);
		                    }
		                }
		                // Every tile is queued, including those loaded above; the refresh skips
		                // views that already show a bitmap.
		                imageToLoadList.add(new ImageToLoadRunnable(String.valueOf(newIndex.getIndexID()), link, image_path, contentImageView));
		                indexListScrollLayout.addView(rLayout);
		                indexListScrollLayout.addView(contentImageView);
		                indexListScrollLayout.addView(indexnameTextView);
		                // The tile background opens the item: its URI is parsed into a map, a
		                // book-list action also gets the item name as TITLE_TEXT, and the source
		                // is marked as a shortcut before dispatching.
		                rLayout.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	// Get Index object from tag
			                	Index index = (Index)v.getTag(); 
			                	Map<String, String> uriDictionary = URIHandler.getURIDictionary(index.getUri());
			                    if ("get_book_list".equals(uriDictionary.get("action"))) {
			                    	uriDictionary.put("TITLE_TEXT", index.getIndexName());
			                    }
			                    URIHandler.setFromSource(ActionLogger.Source.SHORTCUT);
			                    URIHandler.onSelectedIndex(uriDictionary, BookIndexNew.this);
			                }
			            });
		            }
	                // Each newly laid-out page starts scrolled to its top.
	                indexViewMap.get(new Integer(itemIndex)).smoothScrollTo(0, 0);
	                break;
	            // Loads images for queued tiles now on screen and blanks loaded ones that are off
	            // screen. A message with arg1 1, sent while scrolling, is dropped if a pass is
	            // running or the last one ended less than 100 ms ago; any other arg1 always runs.
	            case 5000:
	            	if (msg.arg1 != 1 || ((!loadImageRunning) && new Date().getTime() - lastRefreshEndTime.getTime() >= 100)) {
	            		synchronized(imageToLoadList) {
	            			loadImageRunning = true;
	            			refreshScrollViews();
	            			unloadLoadedCustomImage();
		            		loadImageRunning = false;
		            		lastRefreshEndTime = new Date();
	            		}
	            	}
	            	break;
	      	}
        }
    };

    /**
     * Static, so the refresh throttle is shared by every instance of this activity.
     */
    static Date lastRefreshEndTime = new Date();
    
    static boolean loadImageRunning = false;
    
    /**
     * Image views that have been given an image; both load paths add to it and
     * unloadLoadedCustomImage removes those it blanks.
     */
    List<CustomImageView> loadedCustomImage = new ArrayList<CustomImageView>();

    int refreshCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Device.init(this, false);

        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(R.layout.bookindex_new);
        
        indexGridLayout = (LinearLayout) findViewById(R.id.indexList_layout);
        indexGridScrollView = (HorizontalScrollView) findViewById(R.id.indexList_scrollview);
        // Flings go to the gesture detector first; any other lift or cancel snaps the row to the
        // nearest page.
        indexGridScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                } else {
                    if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                        // Snap to the nearest page
                        float wE = indexGridScrollView.getScrollX();
                        float eW = indexGridLayout.getChildCount();
                        float wW = indexGridLayout.getMeasuredWidth()/eW;
                        float wF = wE/wW;
                        
                        float tF = (int)wF;
                        // The Boolean cast only boxes the comparison; the test is whether the
                        // fraction is above one half.
                        if (!((Boolean)(wF - tF > 0.5))) {
                            wE = tF * wW;
                        } else {
                            wE = (int)(tF + 1f)*wW;
                        }
                        indexGridScrollView.smoothScrollTo((int)wE, 0);
                     	// Lets the smooth scroll move for 500 ms before visible images are loaded.
                     	updateUI.sendEmptyMessageDelayed(5000, 500L);
                        selectTitleTextView((int)(wF + 0.5));
        		        return true;
                    }
                }
                return false;
            }
        });
        mGestureDetector = new GestureDetector(new MyGestureDetector());
        
        loadShortcutList();

        initTopMenuBar(false, true, false, false, false, false, false);
        setSelectedMenuItem(R.id.menu_bookindex);
		
		// Registers for regionChanged callbacks; onDestroy removes the registration.
		RegionSelector.addRegionSelector(this);
		
		actionBtn = (MyActionButton)this.findViewById(R.id.action_btn);
		actionBtn.init(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		
		RegionSelector.removeRegionSelector(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		actionBtn.refresh();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Page width and column count depend on orientation, so the views are rebuilt from the
        // current list, or the list is fetched if it is empty. While a fetch holds the lock
        // nothing is done here, because that fetch sends its own 1001 when it succeeds.
        if (!loadShortcutLock.isLocked()){
            if (shortcutList.size() > 0) {
                updateUI.sendEmptyMessage(1001);
            } else {
                loadShortcutList();
            }
        }
        actionBtn.refresh();
    }

    public void loadShortcutList() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadShortcutList()");
        // Forgets the views from the previous layout before the rebuild adds new ones.
        loadedCustomImage.clear();
        Thread thread = new Thread() {
            @Override
            public void run() {
            	// Held across the fetch, so that a configuration change never rebuilds from
            	// a half-filled list.
            	loadShortcutLock.lock();
                final List<IndexGroup> loadedList = new ArrayList<IndexGroup>();
                
                // The API fills loadedList and returns a status: success swaps the list in and
                // rebuilds, a connection error sends 4001 and any other status sends 4002.
                switch(API.getShortcutList(loadedList)) {
	                case Success:
	                	// The list is swapped on the UI thread, ahead of the 1001 sent below.
	                	updateUI.post(new Runnable() {
	                		@Override
	                		public void run() {
	                			shortcutList.clear();
	                			shortcutList.addAll(loadedList);
	                		}
	                	});
	    	        	updateUI.sendEmptyMessage(1001); 
	                    break;
	                case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
                }
                // Released only after the rebuild messages are queued, so onConfigurationChanged
                // sees the lock until then.
                loadShortcutLock.unlock();
            }
        };
        thread.start();
    }
    
    /**
     * Called from 1001 once for each group, after that group's empty list has been put into
     * indexMap.
     */
    public void loadShortcutDetail(int shortCutID) {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadShortcutList()");
        // Read on the UI thread, which is the only one that changes indexMap.
        final List<Index> targetList = indexMap.get(new Integer(shortCutID));
        // The thread subclass carries the group id into run.
        GetShortCutDetailThread thread = new GetShortCutDetailThread(shortCutID) {
            @Override
            public void run() {
                Message msg;
            	// Filled here and handed over to the list in index list map on the UI thread
                final List<Index> iList = new ArrayList<Index>();
                switch(API.getShortcutDetail(iList, shortCutID)) {
	                case Success:
	                	// Ask the UI thread to lay out the loaded items
	    	            msg = new Message();
	                    msg.what = 2001;
	                    msg.arg1 = shortCutID;
	                    final Message doneMsg = msg;
	                    updateUI.post(new Runnable() {
	                    	@Override
	                    	public void run() {
	                    		// A list replaced by a later rebuild is left alone
	                    		if (indexMap.get(new Integer(doneMsg.arg1)) == targetList) {
	                    			targetList.addAll(iList);
	                    			// Sent only after the list is filled, so 2001 finds the items
	                    			// when it reads indexMap.
	                    			updateUI.sendMessage(doneMsg);
	                    		}
	                    	}
	                    });
	                    break;
	                case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4002);
						break;
                }
            }
        };
        thread.start();
    }
    
    /**
     * Only holds the group id for the anonymous run in loadShortcutDetail.
     */
    class GetShortCutDetailThread extends Thread {
    	int shortCutID;
    	public GetShortCutDetailThread(int shortCutID) {
    		this.shortCutID = shortCutID; 
    	}
    }
    
    /**
     * Moves the row exactly one page per fling, no matter how fast the fling is.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private int mActiveFeature = 0;
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

            	// A leftward fling faster than 300 px/s goes to the next page.
            	if(velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){                       
                    // right-to-left swipe
                    int width = indexGridScrollView.getMeasuredWidth();
                    // Current page = round(scrollX / page width): 1300 / 1200 rounds to 1, so the
                    // next page is 2, which is capped at the last index, one less than the page
                    // count.
                    mActiveFeature = Math.round((float)indexGridScrollView.getScrollX() / width);
                    mActiveFeature = (mActiveFeature < (indexViewMap.size() - 1))?mActiveFeature+1:indexViewMap.size()-1;
                    indexGridScrollView.smoothScrollTo(mActiveFeature*width, 0);
                    selectTitleTextView(mActiveFeature);
                 	updateUI.sendEmptyMessageDelayed(5000, 500L);
                    return true;
                
                }else if(velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){             
                    //left-to-right swipe
                    int width = indexGridScrollView.getMeasuredWidth();
                    mActiveFeature = Math.round((float)indexGridScrollView.getScrollX() / width);
                    // A rightward fling goes back a page and stops at 0.
                    mActiveFeature = (mActiveFeature > 0)?mActiveFeature-1:0;
	                indexGridScrollView.smoothScrollTo(mActiveFeature*width, 0);
                    selectTitleTextView(mActiveFeature);
                 	updateUI.sendEmptyMessageDelayed(5000, 500L);
                    return true;  
                }
            } catch (Exception e) {
                    // Falls through to return false, so the row's touch listener goes on to snap
                    // the row instead.
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Highlights one tab and its underline and clears all the others; an index beyond the last tab
     * is ignored.
     */
    void selectTitleTextView(int index) {
    	if (shortcutTextviewList.size() > index) {
	        for (TextView textView : shortcutTextviewList) {
	            textView.setTextColor(getResources().getColor(R.color.black00));
	            View selectedView =  shortcutSelectedMap.get(textView);
	            if (selectedView  != null) {
	            	selectedView.setBackgroundColor(Color.TRANSPARENT);
	            }
			}

            TextView shortcutTextView = shortcutTextviewList.get(index); 
	        shortcutTextView.setTextColor(getResources().getColor(R.color.menu_selected_color2));
            View selectedView = shortcutSelectedMap.get(shortcutTextView);
            if (selectedView != null) {
            	selectedView.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
            }
    	}
    }
    
    /**
     * Unless Env.isNoUnloadImage is set, every recorded view that is off screen and shows a bitmap
     * gets a transparent image and leaves the list; off-screen views without a bitmap stay
     * recorded.
     */
    public void unloadLoadedCustomImage() {
        if (!Env.isNoUnloadImage) {
	    	synchronized(loadedCustomImage) {
	    		// Removal is done after the loop, since removing inside a for-each over the same
	    		// list would throw ConcurrentModificationException.
	    		List<CustomImageView> ciiList = new ArrayList<CustomImageView>();
	            for(CustomImageView cii : loadedCustomImage) {
	            	if (!ViewHandler.isOnScreen(cii, this, 0, 0, 0, 0)) {
	            		if (cii.isUsingImageBitmap()) {
	            			cii.setImageResource(android.R.color.transparent);
	            			ciiList.add(cii);
	            		}
	            	}
	            }
	            loadedCustomImage.removeAll(ciiList);
	    	}
        }
    }
    
    /**
     * Returns false without doing anything when the row itself is off screen. Otherwise each
     * queued tile on screen gets a runnable posted 50 ms later, which loads the image unless a
     * bitmap is already showing and records the view either way.
     */
    public boolean refreshScrollViews() {
    	if (ViewHandler.isOnScreen(indexGridScrollView, this, 0, 0, 0, 0)) {
    		for (ImageToLoadRunnable mImageToLoad : imageToLoadList) {
    			if (ViewHandler.isOnScreen(mImageToLoad.im, this, 0, 0, 0, 0)) {
    				// The copy gives an anonymous subclass the request fields so that its run can
    				// use them.
    				mImageToLoad.im.postDelayed(new ImageToLoadRunnable(mImageToLoad) {
    	    	    	public void run() {
    		                if (!im.isUsingImageBitmap()) {
    		                    imageLoader.displayImage(id, link, path, im, true);
    		                }
    		                synchronized(loadedCustomImage) {
    		                	loadedCustomImage.add(im);
    		                }
    		    		}
    		        }, 50);
        		}
            }
    		return true;
    	}
    	return false;
    }

    @Override
    public void onReload(boolean fromLogin) {
        Log.v(Constants.logTag, "onReload(" + fromLogin + ")");
        super.onReload(fromLogin);
        if (fromLogin) {
        	loadShortcutList();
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
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());

        int itemId = item.getItemId();
        // Only the exit item acts here: it brings up the home screen in a new task. Every item is
        // then passed on to the base class.
        if (itemId != R.id.menu_refresh && itemId == R.id.menu_exit) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One tile's image request: item id, download link, cache path and target view. Its own run
     * does nothing; refreshScrollViews posts anonymous copies that override it.
     */
    private class ImageToLoadRunnable implements Runnable {
    	public ImageToLoadRunnable(String id, String link, String path, CustomImageView im) {
    		this.id = id;
    		this.link = link;
    		this.path = path;
    		this.im = im;
    	}
    	/**
    	 * The copy refers to the same view as the original.
    	 */
    	public ImageToLoadRunnable(ImageToLoadRunnable imageToLoadRunnable) {
    		this.id = imageToLoadRunnable.id;
    		this.link = imageToLoadRunnable.link;
    		this.path = imageToLoadRunnable.path;
    		this.im = imageToLoadRunnable.im;
    	}
    	public void run() {
    		
    	}
    	String id;
    	String link;
    	String path;
    	CustomImageView im;
    }
    
	@Override
	public void regionChanged(String region) {
		Log.v(Constants.logTag, "regionChanged("+region+")");
		if (getCurrentActivity() == this) {
			onReload(true);
			this.onStart();
		}
	}
}
