/*
 * Shows one user's profile: avatar, nickname, email, description and a paged list of that user's
 * comments. When the viewed user is the signed-in user, it also shows counts of local books, cloud
 * books, bookmarks and subscribed channels, and lets them edit the nickname, description and
 * avatar. Network and database work runs on short-lived threads, which post numbered messages to
 * the updateUI Handler so that every view change happens on the main thread. Comment paging state
 * (loadingPage, page, commentListVersion) is shared between the main thread and the worker threads
 * and is read and written under synchronized on the activity.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.api.CommentAPI;
import com.zenvator.bookmark.BookmarkDB;
import com.zenvator.bookmark.BookmarkManager;
import com.zenvator.config.Constants;
import com.zenvator.tabletlib.adapter.CommentListAdapterV2;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.Comment;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.view.CustomImageView;
import com.zenvator.view.EndlessRecyclerViewScrollListener;
import com.zenvator.view.cropimg.CropImageUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountDetails extends AppCompatActivity {
    /**
     * Prefix for log lines, which are only written when Constants.keepLog is set.
     */
    private static final String classTag = AccountDetails.class.getSimpleName();
	
	/**
	 * Profile being shown. For the signed-in user it is replaced by User.getInfo(). It is then
	 * passed to API.getUserProfile, and its userID selects whose comments are loaded.
	 */
	private User.SocialUserInfo userInfo = new User.SocialUserInfo();
	/**
	 * Set to true in onCreate only when the intent's USER_ID equals User.getUserID(). It gates the
	 * avatar upload, the nickname dialog and the description dialog.
	 */
	private boolean editable = false;
	/**
	 * Taken from the intent extra "USER_ID". It is null when the extra is absent, so every equals
	 * call on it is made on the other side or after a null check.
	 */
	private String targetUserID = "";
	
	/**
	 * topBar and mainLine get the blurred avatar backgrounds drawn by message 2002.
	 */
	private RelativeLayout topBar;
	private View mainLine;
	private ImageView avatarImage;
	private TextView mainTitle;
	private TextView subTitle;
	private TextView userDescription;
    private CustomImageView descriptionArrow;

	/**
	 * The refresh gesture only clears the spinner; nothing is reloaded.
	 */
	SwipeRefreshLayout refreshLayout;
	RelativeLayout myBookLayout;
	RelativeLayout myCloudLayout;
	RelativeLayout myBookmarkLayout;
	RelativeLayout myChannelLayout;
	/**
	 * Hidden for other users by loadUserProfile, and made visible by message 5000 only for the
	 * signed-in user.
	 */
	LinearLayout personalInfoLayout;
	
	TextView myBookTV;
	TextView myCloudTV;
	TextView myBookmarkTV;
	TextView myChannelTV;
	TextView myCommentTV;
	
    RecyclerView commentListView;
    CommentListAdapterV2 commentAdapter;
    List<Comment> commentList = new ArrayList<Comment>();
    EndlessRecyclerViewScrollListener scrollListener;
    LinearLayoutManager layoutMgr;

    /**
     * Server-reported comment total, stored on each successful load. onLoadMore stops requesting
     * pages once the adapter holds this many items.
     */
    int totalCommentCount = 0;
    /**
     * loadingPage is the last page requested and page is the last page appended. They differ only
     * while a next-page request is in flight, which blocks further requests. Both are reset to 1
     * by loadCommentList.
     */
    int loadingPage = 1;
    int page = 1;
    /**
     * Page size sent to the server; onLoadMore also divides the item count by it.
     */
    int perPage = 10;
    // Bumped on every full reload, so a next-page reply from before the reload is dropped.
    int commentListVersion = 0;

	/**
	 * Written by the loadPersonalInfo worker thread and displayed by message 5000.
	 */
	int numOfMyBook = 0;
	int numOfCloudBook = 0;
	int numOfBookmark = 0;
	int numOfSubscriptedChannel = 0;

    /**
     * Handler for UI update
     */
    @SuppressLint("NewApi")
	Handler updateUI = new Handler() {
        public void handleMessage(Message msg){
            switch (msg.what) {
                // Force reload screen
                case 1000:
                    // Sent 200 ms after a successful profile update or avatar upload.
                    BaseActivity.forceReloadActivity();
                    break;
                // Update user profile
                case 2000:
					
					// Update avatar image
					if ((userInfo.userAvator!=null) && (userInfo.userAvator.length()>0)) {

						// The image loads asynchronously. The callback posts the same bitmap as
						// 2001 and 2002, so the circle crop and both blurs run on the handler. A
						// failed load leaves the avatar and backgrounds as they were.
						ImageLoader.getInstance().displayOtherImage(userInfo.userAvator,
								avatarImage, new ImageLoader.ImageLoaderCallback() {
							@Override
							public void ImageDidLoaded(String imageUrl, Bitmap loadedImage, ImageView view) {
                                // Update avatar
                                Message avatarMsg = new Message();
                                avatarMsg.what = 2001;
                                avatarMsg.obj = loadedImage;
                                updateUI.sendMessage(avatarMsg);

                                // Update background
                                Message bgMsg = new Message();
                                bgMsg.what = 2002;
                                bgMsg.obj = loadedImage;
                                updateUI.sendMessage(bgMsg);
                            }

							@Override
							public void ImageLoadFailed() {

							}
						});
					} else {

						// With no avatar URL, the app icon is used for the avatar only. No 2002 is
						// sent, so the backgrounds are not redrawn.
						Bitmap desBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

                        // Update avatar
                        Message avatarMsg = new Message();
                        avatarMsg.what = 2001;
                        avatarMsg.obj = desBm;
                        updateUI.sendMessage(avatarMsg);
					}
					
					// Update title text
					if ((userInfo.nickname!=null) && (userInfo.nickname.length()>0)) {
						mainTitle.setText(userInfo.nickname);
					} else {
                        // An empty nickname shows an input prompt to the signed-in user and a
                        // default name to everyone else.
                        if (User.getUserID().equals(userInfo.userID)) {
                            mainTitle.setText(R.string.account_input_nickname);
                        } else {
                            mainTitle.setText(R.string.comment_default_nickname);
                        }
					}
					
					// Update sub title text
					if (userInfo.emailInfo != null) {
						// Without emailInfo the subtitle is cleared rather than left showing
						// earlier text.
						subTitle.setText(userInfo.emailInfo.username);
					} else {
						subTitle.setText("");
					}
					
					// Update user description
					if ((userInfo.userDescription!=null) && (userInfo.userDescription.length()>0)) {
						userDescription.setText(userInfo.userDescription);
                        // The arrow appears only for a non-empty description, which lets
                        // descriptionArrowClicked toggle its line limit.
                        descriptionArrow.setVisibility(View.VISIBLE);
					} else {
						userDescription.setText(R.string.account_input_description);
                        descriptionArrow.setVisibility(View.GONE);
                        // An empty description shows an input prompt to the editor and is hidden
                        // for anyone else.
                        if(editable) {
                            userDescription.setVisibility(View.VISIBLE);
                        } else {
                            userDescription.setVisibility(View.GONE);
                        }
					}

                    // Hide progress dialog
					updateUI.sendEmptyMessage(3001);
                    
                    // The 3001 posted just above closes the loading dialog after every profile
                    // redraw, including the one sent before the server reply.
                    break;
				// Update avatar image
				case 2001:
					// The avatar is shown circle-cropped; 2001 carries either the loaded image or
					// the app icon.
					Bitmap desAvatarBm = ImageUtil.getCircleCutBitmap((Bitmap)msg.obj);
					avatarImage.setImageBitmap(desAvatarBm);
					break;
				// Update blurred backgrounds
				case 2002:

					// Desire size
					int desSize = 120;

					Bitmap originBm = (Bitmap)msg.obj;

					// Top area bitmap
					Bitmap bmDest = Bitmap.createScaledBitmap(originBm, desSize, desSize, false);
					float topBrightness = ImageUtil.getImageBrightness(bmDest);
					// A bright image is darkened for the top bar. For example, a brightness of 180
					// is above 120, so adjustBrightness receives -80. A brightness of 90 is used
					// as is.
					if (topBrightness > 120) {
						bmDest = ImageUtil.adjustBrightness(bmDest, -80);
					}
					// Radius 20 blur of the 120x120 copy. The drawable is then stretched over the
					// top bar.
					Bitmap blurBm = ImageUtil.fastblur(bmDest, 20);
					BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), blurBm);
					// setBackgroundDrawable below API 16 (JELLY_BEAN), setBackground from API 16
					// on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						topBar.setBackgroundDrawable(bgDrawable);
					} else {
						topBar.setBackground(bgDrawable);
					}

					// Main area bitmap
					int mainSize = 120;
					Bitmap mainBm = Bitmap.createScaledBitmap(originBm, mainSize, mainSize, false);
					float mainBrightness = ImageUtil.getImageBrightness(mainBm);
					// The main area goes the other way from the top bar: a brightness below 200 is
					// lightened by 150. For example, 120 is lightened, and 230 is left alone.
					if (mainBrightness < 200) {
						mainBm = ImageUtil.adjustBrightness(mainBm, 150);
					}
					Bitmap mainBlurBm = ImageUtil.fastblur(mainBm, 20);
					BitmapDrawable mainDrawable = new BitmapDrawable(getResources(), mainBlurBm);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						mainLine.setBackgroundDrawable(mainDrawable);
					} else {
						mainLine.setBackground(mainDrawable);
					}
					break;
					
				//-------------------------------------------
				// Update personal data
				//-------------------------------------------
				case 5000:
					// Another user's profile keeps the section hidden (loadUserProfile).
					if (User.getUserID().equals(targetUserID)) personalInfoLayout.setVisibility(View.VISIBLE);
					myBookTV.setText(String.format(getString(R.string.account_mybook_count), numOfMyBook));
					myCloudTV.setText(String.format(getString(R.string.account_mycloud_count), numOfCloudBook));
					myBookmarkTV.setText(String.format(getString(R.string.account_mybookmark_count), numOfBookmark));
					myChannelTV.setText(String.format(getString(R.string.account_mychannel_count), numOfSubscriptedChannel));
					// The comment count comes from totalCommentCount, so it refreshes after each
					// comment load that posts 5000.
					myCommentTV.setText(String.format(getString(R.string.account_comment_count), totalCommentCount));
					// Closes the dialog opened in loadPersonalInfo. The same dismiss runs on every
					// 5000.
					LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
					break;
					
					
				//----------------------------------------------------
				// Comment actions
				//----------------------------------------------------
				// Show page 1 of comments
				case 4001:
					// Page 1 replaces the whole list. The adapter holds this same list object, so
					// notifyDataSetChanged is enough to redraw.
					commentList.clear();
					List<Comment> data = (List<Comment>)msg.obj;
					commentList.addAll(data);
					commentAdapter.notifyDataSetChanged();
					break;
				// Append next page of comments
				case 4002:
					List<Comment> data2 = (List<Comment>)msg.obj;
					// Later pages are appended in arrival order. Only loadNextPage posts this
					// code.
					commentList.addAll(data2);
					commentAdapter.notifyDataSetChanged();
					break;
				// Network issue
				case 4003:
					// A Connection_Error result shows a network-error toast; the paging rollback
					// is done by the posting thread.
					Toast.makeText(AccountDetails.this, R.string.error_network, Toast.LENGTH_LONG).show();
					break;
				// General issue
				case 4004:
					Toast.makeText(AccountDetails.this, R.string.error_general, Toast.LENGTH_LONG).show();
					break;
					
				//-----------------------------------------------------
				// Network loading
				//-----------------------------------------------------
                case 3000:
                    // Posted from worker threads before each profile request. It is closed by
                    // 3001, either directly or through 2000.
                    LoadingDialog.show(AccountDetails.this, LoadingDialog.DialogType.networkLoading);
                    break;
                case 3001:
                    LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
                    break;
            }
        }
    };

    //-------------------------------------------
    // Life circle
    //-------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);
        if( Constants.keepLog ) Log.v( Constants.logTag, classTag + ": onCreate");
        // A window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.account_details_v2);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The title and action bar are hidden; the layout's own top bar replaces them.
        getSupportActionBar().hide();

        topBar = (RelativeLayout)findViewById(R.id.topbar);
        mainLine = findViewById(R.id.main_line);
		avatarImage = (ImageView)findViewById(R.id.avatar_img);
		mainTitle = (TextView)findViewById(R.id.main_title_text);
		subTitle = (TextView)findViewById(R.id.sub_title_text);
		userDescription = (TextView)findViewById(R.id.user_description);
        descriptionArrow = (CustomImageView)findViewById(R.id.user_description_arrow);
		personalInfoLayout = (LinearLayout)findViewById(R.id.news_fixed_layout);
		
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
    	// The pull-to-refresh gesture only turns the indicator off, so the screen never reloads
    	// from it.
    	refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

				refreshLayout.setRefreshing(false);

            }
        });

		myBookLayout = (RelativeLayout)findViewById(R.id.mybook_layout);
		myCloudLayout = (RelativeLayout)findViewById(R.id.mycloud_layout);
		myBookmarkLayout = (RelativeLayout)findViewById(R.id.bookmark_layout);
		myChannelLayout = (RelativeLayout)findViewById(R.id.channel_layout);
		
		myBookTV = (TextView)findViewById(R.id.mybook_tv);
		myCloudTV = (TextView)findViewById(R.id.mycloud_tv);
		myBookmarkTV = (TextView)findViewById(R.id.mybookmark_tv);
		myChannelTV = (TextView)findViewById(R.id.mychannel_tv);
		myCommentTV = (TextView)findViewById(R.id.mycomment_tv);
		
		// Each count row opens its list screen through the matching goto method.
		myBookLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoMyBook(view);
			}
		});
		
		myCloudLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoMyCloud(view);
			}
		});
		
		myBookmarkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoBookmark(view);
			}
		});
		
		myChannelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoChannel(view);
			}
		});
		
		// Check current user
        Intent intent = getIntent();
        targetUserID = intent.getStringExtra("USER_ID");
        
        // The null check comes first because getStringExtra returns null for a missing extra.
        if ((targetUserID != null) && targetUserID.equals(User.getUserID())) {
        	editable = true;
        }
        
        // With no USER_ID, no profile is fetched, and the comment list is requested with the
        // default userInfo's userID.
        if ((targetUserID!=null) && (targetUserID.length()>0)) {
            // This runs before loadCommentList so that userInfo.userID is set before the comment
            // thread reads it.
            loadUserProfile();
        }

        descriptionArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionArrowClicked(view);
            }
        });

        // Init list view
        commentListView = (RecyclerView)findViewById(R.id.comment_list);
        // The scroll listener below casts getLayoutManager back to LinearLayoutManager, which
        // holds because this manager is set here.
        layoutMgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentListView.setLayoutManager(layoutMgr);
        commentListView.setHasFixedSize(true);

        // Add scroll loading listener
        scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager)commentListView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                int total = 0;
                if (commentListView.getAdapter() != null) {
                    total = commentListView.getAdapter().getItemCount();
                }
                // The page argument shadows the page field. Integer division only matches when
                // every loaded page is full: with perPage 10, 20 items give 2, but 15 give 1. A
                // load also needs fewer items than totalCommentCount.
                if ((total / AccountDetails.this.perPage == page) && (total < totalCommentCount)) {
                    // loadNextPage makes its own in-flight check, so repeated scroll events do not
                    // request twice.
                    loadNextPage();
                }
            }
        };
        // The listener is attached before the adapter, so pages load only once items exist and the
        // user scrolls.
        commentListView.addOnScrollListener(scrollListener);

        // Create and store adapter
        commentAdapter = new CommentListAdapterV2(this, this, commentList);
        // Cannot edit
        commentAdapter.setEditable(false);
        commentAdapter.setCanClickAvatar(false);
        // The adapter gets the viewed user's ID, not the signed-in user's.
        commentAdapter.setCurrentUserID(targetUserID);
        commentListView.setAdapter(commentAdapter);

        // Load comments
        loadCommentList();
	}
	
	@Override
    public void onStart(){
        super.onStart();
        if( Constants.keepLog ) Log.v( Constants.logTag, classTag + ": onStart()");
        // Phones are locked to sensor portrait on every start. Tablets keep their default
        // orientation.
        if(Device.isTablet(this) == false){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
    }

    /**
     * These lifecycle overrides only call super; running threads and queued handler messages are
     * left as they are.
     */
    @Override
    public void onStop(){
        super.onStop();
    }
    
    public void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    // Load user profile from server
    public void loadUserProfile() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadUserProfile()");

        // For the signed-in user, the cached info is drawn at once with 2000 and the counts are
        // loaded. The thread below then refreshes the profile from the server in every case.
        userInfo.userID = targetUserID;
        if (User.getUserID().equals(targetUserID)) {
            userInfo = User.getInfo();
            updateUI.sendEmptyMessage(2000);

			// Also load personal data
			loadPersonalInfo();
        } else {
			// Other users never see the personal counts.
			personalInfoLayout.setVisibility(View.GONE);
		}
        
        Thread loadThread = new Thread() {
            public void run() {
                updateUI.sendEmptyMessage(3000);
                // The profile is passed to API.getUserProfile. On Success, 2000 redraws from
                // userInfo and closes the dialog. Any other result only closes it.
                switch (API.getUserProfile(userInfo, new APIResult())) {
                    case Success:
                        updateUI.sendEmptyMessage(2000);
                        break;
                    default:
                        updateUI.sendEmptyMessage(3001);
                        break;
                }
            }
        };
        loadThread.start();
    }

	public void loadPersonalInfo() {
		// Called on the main thread, so the dialog is shown directly. Every later 5000 dismisses
		// it.
		LoadingDialog.show(AccountDetails.this, LoadingDialog.DialogType.networkLoading);
		Thread loadThread = new Thread() {
			public void run() {

				// Update channel
				Env.initChannel(false);

				// Update my book
				numOfMyBook = DB.getNumOfBooks(AccountDetails.this);

				// Update bookmark
				BookmarkDB bookmarkDB = new BookmarkDB(AccountDetails.this);
				// Local book and bookmark counts come from the device databases, not the server.
				numOfBookmark = bookmarkDB.getTotalNumOfBookmark(AccountDetails.this);

				// Update subscripted channel list
				numOfSubscriptedChannel = Env.getSubscriptedChannelList().size();

				// Get count of cloud books
				APIResult result = new APIResult();
				ArrayList<Book> bookList = new ArrayList<Book>();
				// Only result.listCnt is used, as the cloud total; bookList is discarded. On
				// failure numOfCloudBook keeps its previous value, 0 on first load.
				switch (API.getCloudBookList(1, 1, bookList, result)) {
					case Success:
						numOfCloudBook = result.listCnt;
						break;
					default:
						break;
				}

				// Update UI
				updateUI.sendEmptyMessage(5000);
			}
		};
		loadThread.start();
		// This immediate 5000 shows the section at once with the current counts (zeros on first
		// open) and closes the dialog. The thread's own 5000 later fills in the real numbers.
		updateUI.sendEmptyMessage(5000);
	}

    public void loadCommentList(){

        if( Constants.keepLog ) Log.v( Constants.logTag, classTag + ": loadCommentList() - userID " + userInfo.userID);

        // The reset and version bump are atomic with respect to loadNextPage, so a next-page reply
        // started earlier fails its version check and is dropped.
        synchronized (this) {
            loadingPage = 1;
            page = 1;
            commentListVersion++;
        }

        new Thread() {
            public void run() {
                APIResult result = new APIResult();
                ArrayList<Comment> datalist = new ArrayList<Comment>();
				// Success sets the total, replaces the list with 4001, and refreshes the count
				// text with 5000. Failures only show a toast.
				switch (CommentAPI.getUserCommentList(userInfo.userID, datalist, page, perPage, result)) {
                    case Success:

                        // Update comment count
                        totalCommentCount = result.listCnt;

                        // Show page 1 of comment list
                        Message msg1 = new Message();
                        msg1.what = 4001;
                        msg1.obj = datalist;
                        updateUI.sendMessage(msg1);

						// Update main data
						updateUI.sendEmptyMessage(5000);

                        break;
                    case Connection_Error:

                        updateUI.sendEmptyMessage(4003);
                        break;
                    default:

                        updateUI.sendEmptyMessage(4004);
                        break;
                }
            }
        }.start();
    }

    /**
     * Requests page + 1 and appends it. The reply is applied only if no full reload happened in
     * between; a failure re-arms the same page.
     */
    public void loadNextPage() {

        if( Constants.keepLog ) Log.v( Constants.logTag, classTag + ": loadNextCommentPage() - userID " + userInfo.userID);


        final int requestPage;
        final int requestVersion;
        synchronized (this) {
            // Check whether current page has already loaded
            if (loadingPage != page) {
                return;
            }

            Toast.makeText(AccountDetails.this, R.string.comments_loading, Toast.LENGTH_LONG).show();
            // Advancing loadingPage marks the request as in flight until the reply sets page or
            // rolls loadingPage back. With page 2, this requests page 3.
            loadingPage = loadingPage + 1;
            requestPage = loadingPage;
            // The page and version are copied into finals so the worker thread compares against
            // the values of this request.
            requestVersion = commentListVersion;
        }

        new Thread() {
            public void run() {

                APIResult result = new APIResult();
                ArrayList<Comment> datalist = new ArrayList<Comment>();
				switch (CommentAPI.getUserCommentList(userInfo.userID, datalist, requestPage, perPage, result)) {
                    case Success:
                        synchronized (AccountDetails.this) {
                            if (requestVersion == commentListVersion) {
                                // Update comment count
                                totalCommentCount = result.listCnt;

                                // Append next page to comment list
                                Message msg1 = new Message();
                                msg1.what = 4002;
                                msg1.obj = datalist;
                                updateUI.sendMessage(msg1);

                                // Setting page equal to loadingPage again lets the next scroll
                                // request the following page.
                                page = requestPage;
                            }
                        }
                        break;
                    case Connection_Error:

                        updateUI.sendEmptyMessage(4003);
                        synchronized (AccountDetails.this) {
                            // Rolling back re-arms the same page. For example, a failed page 3
                            // sets loadingPage back to 2, which equals page, so the next scroll
                            // retries page 3.
                            if (requestVersion == commentListVersion) loadingPage = requestPage - 1;
                        }
                        break;
                    default:

                        updateUI.sendEmptyMessage(4004);
                        synchronized (AccountDetails.this) {
                            if (requestVersion == commentListVersion) loadingPage = requestPage - 1;
                        }
                        break;
                }
            }
        }.start();
    }

    // Update user profile and reload activity
    public void updateUserProfile() {
        if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": updateUserProfile(" + targetUserID + ")");

        // Only the signed-in user's own profile is sent. For anyone else the call does nothing.
        if (User.getUserID().equals(targetUserID)) {
            Thread loadThread = new Thread() {
                public void run() {
                    updateUI.sendEmptyMessage(3000);
                    // On Success, the cached user is synced, the header is redrawn, and the
                    // comment list is reloaded so the comments carry the new profile. The activity
                    // is then reloaded after 200 ms. Other results only close the dialog.
                    switch (API.updateUserProfile(userInfo, new APIResult())) {
                        case Success:
                            if(User.getUserID().equals(userInfo.userID)) {
                                User.updateUsingUserInfo(userInfo);
                            }
                            updateUI.sendEmptyMessage(2000);

                            // Update all show comments with avatar
                            loadCommentList();

                            updateUI.sendEmptyMessageDelayed(1000, 200);
                            break;
                        default:
                            updateUI.sendEmptyMessage(3001);
                            break;
                    }
                }
            };
            loadThread.start();
        }
    }
	
	/**
	 * Only the editor can pick a new avatar. CropImageUtil's callback hands back the chosen
	 * bitmap.
	 */
	public void uploadAvator(View view) {
        if (editable) {
			CropImageUtil.show(AccountDetails.this, 1, 1, new CropImageUtil.CropImageUtilCallback() {
				@Override
				public void CropImageUtilDidSelectedImage(Bitmap desBitmap) {
					
					// The crop is scaled with filtering to 200x200 before upload, whatever size
					// was selected.
					final Bitmap newBm = Bitmap.createScaledBitmap(desBitmap, 200, 200, true);
					
					// Show progress dialog
					updateUI.sendEmptyMessage(3000);
					
					// Upload avater image to server
					Thread newThread = new Thread() {
						public void run() {
							// Success follows the same steps as updateUserProfile: sync the cached
							// user, redraw, reload comments, then reload the activity after 200
							// ms.
							switch( API.uploadAvator( newBm, userInfo, new APIResult())) {
								case Success:
									if (User.getUserID().equals(userInfo.userID)) {
										User.updateUsingUserInfo(userInfo);
									}
									updateUI.sendEmptyMessage(2000);

									// Update all show comments with avatar
                                    loadCommentList();

                                    updateUI.sendEmptyMessageDelayed(1000, 200);
									break;
								default:
                                    updateUI.sendEmptyMessage(3001);
									break;
							}
						}
					};
					newThread.start();
				}
				
				@Override
				public void CropImageUtilDidCancel() {

				}
			});
        }
    }

    public void mainTitleChange(View view) {

		if (editable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.account_input_nickname);
			
			final EditText nicknameView = new EditText(this);
			nicknameView.setSingleLine(true);
			nicknameView.setLines(1);
			// The dialog starts with the current nickname, which may be null and so leave the
			// field empty.
			nicknameView.setText(userInfo.nickname);
			nicknameView.setPadding(15, 0, 15, 0);

			builder.setView(nicknameView);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					String nickname = nicknameView.getText().toString();
					// A nickname needs at least 3 characters and no character that
					// Env.isSpecialCharacterExist rejects. For example, "ab" is refused with a
					// toast, and the dialog closes either way.
					if ((nickname.length() >= 3) &&
							(Env.isSpecialCharacterExist(nickname) == false)) {
						// userInfo is changed before updateUserProfile, because that method sends
						// userInfo as it stands.
						userInfo.nickname = nickname;
						updateUserProfile();
					} else {
						Toast.makeText(AccountDetails.this, R.string.account_nickname_no_special_character,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }

	public void descriptionChanged(View view) {
		if (editable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.account_input_description);
			final EditText userDescriptionView = new EditText(this);
			userDescriptionView.setSingleLine(false);
			userDescriptionView.setLines(5);
			userDescriptionView.setPadding(15, 0, 15, 0);
			userDescriptionView.setText(userInfo.userDescription);
			builder.setView(userDescriptionView);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					String description = userDescriptionView.getText().toString();
					// A description needs at least 10 characters. For example, "too short" has 9
					// and is refused.
					if (description.length() >= 10) {
						userInfo.userDescription = description;
						updateUserProfile();
					} else {
						Toast.makeText(AccountDetails.this, R.string.account_description_error,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
            // Toggle the description length when the arrow is shown
            if (descriptionArrow.getVisibility() == View.VISIBLE) {
                // Non-editors toggle the description by tapping it, but only when the arrow is
                // shown.
                descriptionArrowClicked(view);
            }
        }
    }

    public void descriptionArrowClicked(View view) {
        // When getPrevResID reports arrow_up_w, the text collapses to 3 lines and the arrow
        // becomes arrow_down_w. Any other value expands it to Integer.MAX_VALUE lines and shows
        // arrow_up_w.
        if (descriptionArrow.getPrevResID() == R.drawable.arrow_up_w) {
            descriptionArrow.setImageResource(R.drawable.arrow_down_w);
            userDescription.setMaxLines(3);
        } else {
            descriptionArrow.setImageResource(R.drawable.arrow_up_w);
            userDescription.setMaxLines(Integer.MAX_VALUE);
        }
    }

	/**
	 * These navigation methods start their screens without extras, so each shows the signed-in
	 * user's own data, whichever profile is being viewed.
	 */
	public void gotoMyBook(View view) {
		Intent intent = new Intent(AccountDetails.this, MyBooksNew.class);
		startActivity(intent);
	}
	
	public void gotoMyCloud(View view) {
		Intent intent = new Intent(AccountDetails.this, CloudBooks.class);
		startActivity(intent);
	}
	
	public void gotoBookmark(View view) {
		Intent intent = new Intent(AccountDetails.this, BookmarkManager.class);
		startActivity(intent);
	}
	
	public void gotoChannel(View view) {
		Intent intent = new Intent(AccountDetails.this, ChannelListDetails.class);
		startActivity(intent);
	}

    /**
     * Empty reload hook: calls to it change nothing on this screen.
     */
    public void onReload(boolean isVisible) {

    }
}
