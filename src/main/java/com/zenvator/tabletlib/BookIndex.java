/*
 * Builds a paged index screen. loadShortcutList fetches the list of shortcut groups on a
 * background thread. updateUI then creates, for each group, a title tab in a top row and a grid
 * page one screen wide inside a horizontal scroll view. Each grid starts empty and is filled when
 * its own loadShortcutDetail thread returns. Groups are tied together by their ID through
 * indexMap, indexViewMap and indexAdapterMap, and by position through shortcutTextviewList.
 * Releasing a drag snaps to the nearest page and a fling moves one page, both highlighting the
 * matching tab; tapping a grid cell turns the entry's message uri into parameters and opens
 * BookIndexBookStore.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.BookIndexGridAdapter;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.Device;
import com.zenvator.unit.Index;
import com.zenvator.unit.IndexGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookIndex extends BaseActivity {

	private static final String classTag = "BookIndex";
	
	/**
	 * Groups from the last list request, in the order their tabs and pages are built.
	 */
	List<IndexGroup> shortcutList = new ArrayList<IndexGroup>();
	/**
	 * Tab titles in page order, so a page index selects its tab here.
	 */
	List<TextView> shortcutTextviewList = new ArrayList<TextView>();
	/**
	 * Each tab title's underline view, coloured to mark the selected tab.
	 */
	Map<TextView,View> shortcutSelectedMap = new HashMap<TextView,View>();
	/**
	 * Entries per group ID; each list is the same object the group's grid adapter was built over.
	 */
	Map<Integer,List<Index>> indexMap = new HashMap<Integer,List<Index>>();
	Map<Integer,GridView> indexViewMap = new HashMap<Integer,GridView>();
	Map<Integer,BookIndexGridAdapter> indexAdapterMap = new HashMap<Integer,BookIndexGridAdapter>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	// layout
	LinearLayout indexGridLayout;
	HorizontalScrollView indexGridScrollView;
	
	// flingview
	private GestureDetector mGestureDetector;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate()");

        setContentView(R.layout.bookindex);
        
		indexGridLayout = (LinearLayout)findViewById(R.id.indexList_layout);
		indexGridScrollView = (HorizontalScrollView)findViewById(R.id.indexList_scrollview);
		
		indexGridScrollView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// A fling recognised by the detector has already moved the page, so the snap below
				// is skipped.
				if (mGestureDetector.onTouchEvent(arg1))
					return true;
				if (arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL){
					// Snap the scroll position to the nearest page
					int scrollX = (int)indexGridScrollView.getScrollX();
					// With no pages there is no width to divide by, so the event is left to the
					// scroll view.
					if (indexGridLayout.getChildCount() == 0)
						return false;
					// With three pages in a 2400px row, each page is 800px. scrollX 1300 gives
					// 1.625; the fraction 0.625 is over half, so the view snaps to 1600 and tab 2
					// is selected. scrollX 1100 gives 1.375, which snaps back to 800 with tab 1.
					float childWidth = indexGridLayout.getMeasuredWidth() / (float)indexGridLayout.getChildCount();
					float offset2 = (float)scrollX / childWidth;
				
					float offset3 = (float)offset2 - (int)offset2;
					float offsetScroll = 0;
				if (offset3 > 0.5)
						offsetScroll = (float)((int)offset2 + 1) * childWidth;
				else
						offsetScroll = (float)((int)offset2) * childWidth;
					indexGridScrollView.scrollTo((int)offsetScroll, 0);
					selectTitleTextView((int)((double)offset2 + 0.5));
					// Returning true keeps this up or cancel event from the scroll view's own
					// onTouchEvent, so it does not start a fling of its own after the snap.
					return true;
				} else
					return false;

			}
		});
		
		// Assigned after the touch listener is attached; the listener reads it only when a touch
		// arrives, which is after onCreate has finished.
		mGestureDetector = new GestureDetector(new MyGestureDetector());
				
		loadShortcutList();
	}

	public void onStart() {
		super.onStart();
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onStart()");
	}



	public void loadShortcutList() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadShortcutList()");
		new Thread() {
			public void run() {
				
				// The shared list is cleared and filled on this thread; the UI reads it only after
				// message 1001 arrives.
				shortcutList.clear();
				
				switch (API.getShortcutList(shortcutList))
				{
				case Success:
					
						updateUI.sendEmptyMessage(1001);
					
					break;
				case Connection_Error:
						updateUI.sendEmptyMessage(4001);
					break;
				default:
						updateUI.sendEmptyMessage(4002);
					break;
					
				}
				
			}
		}.start();
	}
	
	/**
	 * A thread that carries the group ID it loads.
	 */
	class GetShortCutDetailThread extends Thread
	{
		int shortCutID;
		public GetShortCutDetailThread(int tmpShortCutID)
		{
			shortCutID = tmpShortCutID;
		}
	}
	public void loadShortcutDetail(final int shortCutID) {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": loadShortcutList()");
		// One request per group. Each result is tagged with its group ID in arg1, so results may
		// arrive in any order and still reach the right grid.
		new GetShortCutDetailThread(shortCutID) {
			public void run() {
				// A fresh list is filled here and handed to the UI thread, which copies it into
				// the list the group's grid adapter holds.
				List<Index> indexCollectionList = new ArrayList<Index>();
	 			switch (API.getShortcutDetail(indexCollectionList,shortCutID))
				{
				case Success:
					
					Message msg = new Message();
					msg.what = 2001;
					msg.arg1 = shortCutID;
					msg.obj = indexCollectionList;
					updateUI.sendMessage(msg);
					
					break;
				case Connection_Error:
						updateUI.sendEmptyMessage(4001);
					break;
				default:
						updateUI.sendEmptyMessage(4002);
					break;
					
				}
				
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	@SuppressWarnings("deprecation")
	Handler updateUI = new Handler() {
			@SuppressLint("ClickableViewAccessibility")
			public void handleMessage(Message msg) {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
				// Each grid page is made as wide as the display, so one page fills one screen.
				int itemWidth = wm.getDefaultDisplay().getWidth(); 
				
				switch(msg.what)
				{
					// Rebuilds the tab row and the page row from scratch for the groups in
					// shortcutList, then starts a detail request per group.
					case 1001:
						
						LinearLayout layoutView = (LinearLayout)findViewById(R.id.horizontal_scrollcontainer);
						layoutView.removeAllViews();
						
						indexGridLayout.removeAllViews();
						indexGridScrollView.scrollTo(0, 0);
						indexMap.clear();
						
						
						shortcutTextviewList.clear();
						shortcutSelectedMap.clear();
						
						for(int i=0; i < shortcutList.size(); i++){
							IndexGroup indexGroup = (IndexGroup) shortcutList.get(i);
							
							TextView keyWordText = new TextView(BookIndex.this);
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(5, 10, 5, 10);
						
							LinearLayout layout = new LinearLayout(BookIndex.this);
							View viewBg = new View(BookIndex.this);
							keyWordText.setText(indexGroup.getIndexName());
							keyWordText.setTextSize(18);
							
							keyWordText.setTextColor(getResources().getColor(R.color.black00));
							keyWordText.setGravity(Gravity.CENTER);
							
							keyWordText.setPadding(0, 0, 5, 0);
							
							keyWordText.setLayoutParams(lp);
							
							// The group is stored on the tab so its click handler can find the
							// matching grid by ID.
							keyWordText.setTag(indexGroup);
							keyWordText.setOnClickListener(new View.OnClickListener()
							{
		
								@Override
								public void onClick(View arg0) {
									IndexGroup indexGroup = (IndexGroup)arg0.getTag();
									
									// Scrolls to the left edge of the group's grid, then clears
									// every tab and highlights this one.
									GridView selectedView = (GridView)indexViewMap.get(new Integer(indexGroup.getIndexID()));
									indexGridScrollView.smoothScrollTo(selectedView.getLeft(),selectedView.getTop());
									
									for (int j =0; j < shortcutTextviewList.size(); j++)
									{
										TextView view = (TextView)shortcutTextviewList.get(j);
										view.setTextColor(getResources().getColor(R.color.black00));
										View viewLine = (View)shortcutSelectedMap.get(view);
										if (viewLine != null)
											viewLine.setBackgroundColor(Color.TRANSPARENT);
									}
									TextView selectTitle = (TextView)arg0;
									selectTitle.setTextColor(getResources().getColor(R.color.menu_selected_color2));
									
									View viewLine = (View)shortcutSelectedMap.get(arg0);
									if (viewLine != null)
										viewLine.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
									
									
								}
								
							});
							
							// Whitens the tab while pressed and returns false so the view's own
							// handling goes on. The click therefore still runs after the up event
							// and re-applies the selected colour over the black set here.
							keyWordText.setOnTouchListener(new View.OnTouchListener()
							{

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
								    case MotionEvent.ACTION_DOWN:
								    	TextView textview = (TextView)v;
								    	textview.setTextColor(Color.WHITE);
								    	break;
								    case MotionEvent.ACTION_UP:
								    case MotionEvent.ACTION_CANCEL :
								    	TextView textview2 = (TextView)v;
								    	textview2.setTextColor(getResources().getColor(R.color.black00));
								    	break;
									}
									return false;
								}
							});
							
							// The first tab starts selected because the scroll view was just reset
							// to the first page.
							if (i == 0)
							{
								keyWordText.setTextColor(getResources().getColor(R.color.menu_selected_color2));
								
								
								viewBg.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
							}
							else
							{
								viewBg.setBackgroundColor(Color.TRANSPARENT);
							}
							
							// The underline is a full-width strip 10 pixels tall below the title.
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,10);
							viewBg.setLayoutParams(params);
							layout.setOrientation(LinearLayout.VERTICAL);
							layout.addView(keyWordText);
							layout.addView(viewBg);
							
							shortcutTextviewList.add(keyWordText);
							shortcutSelectedMap.put(keyWordText,viewBg);
							
							layoutView.addView(layout);
							
							// 71dp converted to pixels for the display's density is the minimum
							// column width; AUTO_FIT fits as many columns as the width allows, and
							// STRETCH_COLUMN_WIDTH spreads the rest among them.
							int dp1 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,71,getResources().getDisplayMetrics());
							List<Index> indexlist = new ArrayList<Index>();
							
							GridView gridview = new GridView(BookIndex.this);
							ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(itemWidth,ViewGroup.LayoutParams.MATCH_PARENT);
							gridview.setLayoutParams(params2);
							gridview.setColumnWidth(dp1);
							gridview.setVerticalSpacing(5);
							gridview.setHorizontalSpacing(5);
							gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
							gridview.setNumColumns(GridView.AUTO_FIT);
							gridview.setPadding(5, 10, 5, 10);
							
							// indexlist stays empty until this group's detail request returns.
							BookIndexGridAdapter gridAdapter = new BookIndexGridAdapter(BookIndex.this,indexlist);
							
							gridview.setAdapter(gridAdapter);
							
							gridview.setTag(indexGroup);
							
							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					            	
					            	// The group comes from the grid's tag and its entries from
					            	// indexMap, and position indexes that list directly.
					            	IndexGroup tmpIndexGroup = (IndexGroup)parent.getTag();
					            	List<Index> list = indexMap.get(tmpIndexGroup.getIndexID());
					            	Index selectIndex = (Index)list.get(position);
					            	
					            	Map<String,String> _parameter = new HashMap<String,String>();
					            	
					            	// Parse the query parameters of a "message" uri
					            	if (selectIndex.getUri().contains(Constants.URI_PREFIX + "://" + "message?"))
					            	{
					            	
										// The text after the prefix is split on & and each piece
										// on =. For a uri ending in message?a=1&b=2 the map
										// becomes a=1 and b=2, while a piece such as "c" or
										// "d=1=2" is skipped. Any other uri leaves the map empty.
										String param = selectIndex.getUri().substring(((Constants.URI_PREFIX + "://" + "message?")).length());
										String[] arrParam = param.split("\\&");
										
										if (arrParam != null && arrParam.length > 0)
										{
											for(int i=0; i< arrParam.length ; i++)
											{
												String[] para = arrParam[i].split("=");
												if(para.length == 2)
													_parameter.put(para[0], (String)para[1]);
											}
										}
										
					            	
					            	}
					            	
					            	// The parameters reach BookIndexBookStore through this static
					            	// field, so they must be set before that activity starts.
					            	BookIndexBookStore.getBookListParameter = _parameter;
					            	Intent intent = new Intent(BookIndex.this, BookIndexBookStore.class);
					            	intent.putExtra("getBookListParameter","");
									Intent iBookDetails = new Intent(BookIndex.this,BookIndexBookStore.class);
									startActivity(iBookDetails);
					            }
					        });
							
							indexGridLayout.addView(gridview);
							
							// The empty list must be in indexMap before loadShortcutDetail's
							// result arrives. The UI thread fetches it by ID and fills that same
							// list, which is also the list held by gridAdapter.
							indexMap.put(new Integer(indexGroup.getIndexID()), indexlist);
							indexViewMap.put(new Integer(indexGroup.getIndexID()), gridview);
							indexAdapterMap.put(new Integer(indexGroup.getIndexID()), gridAdapter);
							
							loadShortcutDetail(indexGroup.getIndexID());
						}
						break;
					
					case 2001:
					{
						// arg1 holds the group ID and obj the loaded list, as sent by
						// loadShortcutDetail.
						int shortCutID = msg.arg1;
						
						GridView gridview = (GridView)indexViewMap.get(new Integer(shortCutID));
						BookIndexGridAdapter gridAdapter = (BookIndexGridAdapter)indexAdapterMap.get(new Integer(shortCutID));
						@SuppressWarnings("unchecked")
						List<Index> loadedList = (List<Index>)msg.obj;
						List<Index> indexlist = indexMap.get(new Integer(shortCutID));
						// Copying into the existing list, rather than replacing it, keeps the
						// adapter and indexMap pointing at the same data.
						indexlist.clear();
						indexlist.addAll(loadedList);
						
						gridview.setVisibility(View.VISIBLE);
						
						// The same adapter is set again and notified so the grid redraws with the
						// new entries.
						gridview.setAdapter(gridAdapter);
						gridAdapter.notifyDataSetChanged();
						
						break;
					}
				}
			}
		};
		
		/**
		 * Turns a horizontal fling faster than 300 pixels per second into a move of exactly one
		 * page. The current page is the scroll position divided by the scroll view's width,
		 * rounded. With width 800 and scrollX 1300 that is 2, so a leftward fling (negative
		 * velocityX) goes to page 3 unless page 2 is the last, and a rightward one goes to page 1.
		 * Results are clamped to the first and last page.
		 */
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		    private int mActiveFeature = 0;
		    private static final int SWIPE_MIN_DISTANCE = 5;
		    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		        float velocityY) {
		        try {
		          if (velocityX < 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		        	int pixelWidth = indexGridScrollView.getMeasuredWidth();
		        	mActiveFeature = Math.round(indexGridScrollView.getScrollX() / (float)pixelWidth);
		        	
		            mActiveFeature = (mActiveFeature < (indexViewMap.size() - 1)) ? mActiveFeature + 1 : indexViewMap.size() - 1;
		            
		            indexGridScrollView.scrollTo(mActiveFeature * pixelWidth, 0);
		            selectTitleTextView(mActiveFeature);
		            return true;
		          } else if (velocityX > 0 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		        	int pixelWidth = indexGridScrollView.getMeasuredWidth();
		            mActiveFeature = Math.round(indexGridScrollView.getScrollX() / (float)pixelWidth);
		            mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
		            indexGridScrollView.scrollTo(mActiveFeature * pixelWidth, 0);
		            selectTitleTextView(mActiveFeature);
		            return true;
		          }
		        } catch (Exception e) {
		          // Any failure is logged and false is returned, so the touch listener falls
		          // through to the snap logic.
		          Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
		        }
		        return false;
		      }    
		    }
		
		/**
		 * Resets every tab to black with a clear underline, then marks the tab at selectID;
		 * selectID must be a valid index into shortcutTextviewList.
		 */
		void selectTitleTextView(int selectID)
		{
			for (int j =0; j < shortcutTextviewList.size(); j++)
			{
				TextView view = (TextView)shortcutTextviewList.get(j);
				view.setTextColor(getResources().getColor(R.color.black00));
				View viewLine = (View)shortcutSelectedMap.get(view);
				if (viewLine != null)
					viewLine.setBackgroundColor(Color.TRANSPARENT);
			}
			TextView selectTitle = (TextView)shortcutTextviewList.get(selectID);
			selectTitle.setTextColor(getResources().getColor(R.color.menu_selected_color2));
			
			View viewLine = (View)shortcutSelectedMap.get(selectTitle);
			if (viewLine != null)
				viewLine.setBackgroundColor(getResources().getColor(R.color.menu_selected_color2));
			
		}
		
		// optionmenu 
		
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);

			
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.menu, menu);
			return true;
		}

		public boolean onOptionsItemSelected(MenuItem item) {
			if (Constants.keepLog)
				Log.v(Constants.logTag, classTag + ": onOptionsItemSelected @ " + item.getItemId());
			// Exit sends the user to the home screen with a new-task intent; this activity is not
			// finished here.
			if (item.getItemId() == R.id.menu_exit) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			return super.onOptionsItemSelected(item);
		}
}
