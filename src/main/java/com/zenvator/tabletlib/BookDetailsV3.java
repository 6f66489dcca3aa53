/*
 * Shows one store book's detail screen: the cover or preview strip, its metadata, channels,
 * related books, the first page of comments, and download, read and purchase buttons whose state
 * comes from the book's price, channels, ownership, region and download status. The book arrives
 * through the shared Env.book. onStart registers a download-progress receiver and calls
 * loadBookDetails, which fetches fresh details and comments on two background threads. Those
 * threads post to the updateBook and updateUI handlers, which rebuild the views on the main
 * thread. Purchases go through PurchasePanel and the billing callbacks, which track the book in
 * PurchaseSecurity and reload the details when billing ends.
 */
package com.zenvator.tabletlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.api.API;
import com.zenvator.api.CommentAPI;
import com.zenvator.billing.BillingManager;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.service.DownloadService;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Book;
import com.zenvator.unit.BookPayment;
import com.zenvator.unit.Channel;
import com.zenvator.unit.ChannelPayment;
import com.zenvator.unit.Comment;
import com.zenvator.unit.DB;
import com.zenvator.unit.Device;
import com.zenvator.unit.SNSmsg;
import com.zenvator.unit.User;
import com.zenvator.utilities.DevicePerformanceSelector;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.ImageUtil;
import com.zenvator.utilities.LoadingDialog;
import com.zenvator.utilities.OpenBookManager;
import com.zenvator.utilities.PurchasePanel;
import com.zenvator.utilities.PurchaseSecurity;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.HorizontalImageViewer;
import com.zenvator.view.MyActionButton;
import com.zenvator.view.SharingPanel;
import com.zenvator.view.StorageBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the billing, purchase panel and image loader callbacks so those helpers can report
 * back to this screen.
 */
public class BookDetailsV3 extends BaseActivity implements BillingManager.BillingMgrCallback, PurchasePanel.PurchasePanelCallback, ImageLoader.ImageLoaderCallback{
    private final static String classTag = "BookDetailsV3";
	/**
	 * Being static, it is shared by every instance of this activity, so the 350 ms skip in
	 * loadBookDetails also applies when one details screen opens another.
	 */
	public static Date loadedTime = null;	// time of the last details load
	/**
	 * Replaced as a whole by the details thread in loadBookDetails when a fetch succeeds. Worker
	 * threads, handlers and click listeners all read whichever Book is current at that moment.
	 */
	public Book book = null;
	StatusReceiver statusReceiver;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Holds the page of comments on screen. The 5003 message in updateUI replaces it, and
	 * sendComment empties it before posting.
	 */
	List<Comment> commentList = new ArrayList<Comment>();
	/**
	 * Server-side total from APIResult.listCnt, written on a worker thread. For example, with a
	 * total of 12 and 5 comments shown, the "more comments" link is shown.
	 */
	int totalCommentCount = 0;
	/**
	 * Page size for the first comment fetch and for trimming the list returned after posting a
	 * comment.
	 */
	private static final int PER_PAGE = 5;
	/**
	 * Threshold in megabytes for the large-file toast after a download starts. For example, a
	 * fileSize of 60 × 1024 × 1024 divides down to 60, which is above 50, so the toast shows.
	 */
	private static final int oversizeMB = 50;
	/**
	 * Cached payment data for the purchase panel. purchaseBook reuses it only when both this field
	 * and paymentList are non-null, and otherwise fetches it again.
	 */
	BookPayment bookPayment;
	List<ChannelPayment> paymentList;
	/**
	 * Set from the READONLY intent extra. When true, the action buttons stay hidden and download,
	 * channel and related-book clicks do nothing.
	 */
	boolean readonlyMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		
		// Without a shared book there is nothing to show. Calling finish() inside onCreate makes
		// Android skip onStart and onResume, so no view field is read afterwards.
		if (Env.book == null) {
			finish();
			Log.e(Constants.logTag, "ERROR - Env.Book = null");
			Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate() - " + Env.book.bookID);
    	
		// The screen works on its own Book built from Env.book. loadBookDetails later swaps in the
		// fetched copy.
		book = new Book(Env.book);
		// Book IDs starting with "-" are also kept in bCodeBookID. loadBookDetails repeats this
		// step after the fetched book replaces this one.
		if (Env.book.bookID != null && Env.book.bookID.startsWith("-")) {
			book.bCodeBookID = Env.book.bookID;
		}
		
		// Only the layout is set and the views bound here; the network load starts in onStart.
		setContentView(R.layout.bookdetails_v3);
		setupAndLoadDetails();
	}
	
	/**
	 * this is extracted so that an orientation change can re-call it.
	 */
	public void setupAndLoadDetails() {
		//Key classes
		details = (ScrollView)findViewById(R.id.details);
		// Every view field is bound again on each call because onConfigurationChanged inflates a
		// fresh layout. Handlers and listeners read these fields, so they must refer to the new
		// views.
		showDetails = ((TextView)findViewById(R.id.details_showDetails));
		coverBar = ((RelativeLayout)findViewById(R.id.details_coverBar));
		descBar = ((LinearLayout)findViewById(R.id.details_descBar));
		channelBar = (LinearLayout)findViewById(R.id.details_channelsBar);
		downloadBtn = ((Button)findViewById(R.id.details_download));
		purchaseBtn = ((Button)findViewById(R.id.details_purchase));
		collectionBtn = ((Button)findViewById(R.id.bookdetails_collections));
		bookID = (TextView)findViewById(R.id.details_bookid);
		title = (TextView)findViewById(R.id.details_title);
		author2 = (TextView)findViewById(R.id.details_author2);
		authorDesc2= (TextView)findViewById(R.id.details_author_desc2);
		publisher2 = (TextView)findViewById(R.id.details_publisher2);
		sourceText = (TextView)findViewById(R.id.details_source);
		storageInfo = (StorageBar) findViewById(R.id.device_storge_info);
		relatedBookBar = (LinearLayout)findViewById(R.id.details_releatedBar);
		coverListImgViewer = (HorizontalImageViewer)findViewById(R.id.horizontal_imgviewer);
		
		// The cover strip is a plain, non-zoomable row. Tapping a page opens the preview at that
		// page index.
		coverListImgViewer.setZoomable(false);
		coverListImgViewer.setTitleDisplay(false);
		coverListImgViewer.setPageNumDisplay(false);
		coverListImgViewer.setCallback(new HorizontalImageViewer.HorizontalImageViewerCallback() {
			
			@Override
			public void HorizontalImageViewerDidClick(int pageIdx) {
				previewBook(null, pageIdx);
			}
		});
	
		// Shows whatever the incoming book already has while details load. The author description
		// is blanked here and filled by updateBook only when present.
		bookID.setText(book.bookID);
		title.setText(book.title);
		author2.setText(book.author);
		authorDesc2.setText("");
		publisher2.setText(book.publisher);
		sourceText.setText(book.source);
		// The ImageView is not added to any layout. The activity is passed as the loader callback,
		// and its ImageDidLoaded turns the small cover into the blurred page background.
		ImageView cover = new ImageView (this);
		book.loadCover(Enumeration.ResourceType.cover_s, cover, this);
	
		storageInfo.setCurrentActivity(this);
	
		/* Initial layout */	
		descBar.setVisibility(View.VISIBLE);
		
		//Initial top bar
		initTopMenuBar(false, true, false, false, false, false, false);
		setSelectedMenuItem(R.id.menu_bookstore);
		
		//Read-only mode from intent extras
		Bundle lastInstance=getIntent().getExtras();
		// Extras come from the starting intent, so readonlyMode is set again on every call,
		// including after a rotation.
		if(lastInstance!=null){
			readonlyMode=lastInstance.getBoolean("READONLY");
		}
		
		// The billing callback is registered only for an interactive screen. In read-only mode
		// both action buttons are hidden at once, before any details arrive.
		if(!readonlyMode){
			//Register in app billing
			BillingManager.getInstance().registerCallback(this);
		}else{
			//Set to readonly mode 
			purchaseBtn.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
		}
		
		// share button and hide button
		actionBtn = (MyActionButton) findViewById(R.id.action_btn);
		// The action button is bound and initialised against this activity on each layout;
		// onResume and onConfigurationChanged refresh it.
		actionBtn.init(this);
		
		// sharing panel
		ViewGroup viewGroup = (ViewGroup)findViewById(android.R.id.content);
		// Builds the sharing panel over the window's content view with the comment, go-to-book and
		// font controls hidden. onResume sets the book on it again, since book can be replaced
		// after a reload.
		sharingPanel = new SharingPanel(this)
		.setCurrentActivity(this, viewGroup)
		.setCommentVisible(false)					// hide comment btn
		.setGotoBookVisible(false)					// hide goto Book btn		
		.setFontSizeVisible(false)					// hide font size change btn
		.setFontSizeSeekVisible(false, 100)			
		.setBook(book);								// set shared book
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": onStart()");
		// onConfigurationChanged calls onStart directly while a receiver is still registered.
		// Unregistering the old one first keeps each download broadcast from being delivered
		// twice.
		if (statusReceiver != null) unregisterReceiver(statusReceiver);
		statusReceiver = new StatusReceiver();
		IntentFilter f = new IntentFilter();
		// Listens only for the download service's broadcast action. StatusReceiver then filters
		// those broadcasts by bookID.
		f.addAction(Constants.DOWNLOAD_SERVICE_KEY);
		registerReceiver(statusReceiver, f);		
		
		//Disable button clicks at very beginning ...
		purchaseBtn.setClickable(false);
		downloadBtn.setClickable(false);
		purchaseBtn.setVisibility(View.INVISIBLE);
		
		// Starts the details and comment fetches, unless another load ran within the last 350 ms.
		loadBookDetails();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BillingManager.getInstance().resume();
		// Screens opened from here, such as a related book's details, overwrite Env.book.
		// Restoring it on resume keeps the shared state pointing at the book shown here.
		Env.book = book;
		targetBookID = book.bookID;
		// Storage and action-button state may have changed while another screen was in front, so
		// both are refreshed.
		storageInfo.refresh();
		actionBtn.refresh();
		sharingPanel = sharingPanel.setBook(book);		// set shared book
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		// The field is set to null so the check in the next onStart does not unregister the same
		// receiver twice.
		unregisterReceiver(statusReceiver);
		statusReceiver = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Billing results are only wanted while the screen is in front. onDestroy repeats the
		// unregister call.
		BillingManager.getInstance().unregisterCallback(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		BillingManager.getInstance().unregisterCallback(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//Refresh the Comment loaded ...
		// -- if have added more comment or post comment
		if((resultCode==8992) 
			|| (resultCode==7992)){
			new Thread() {
				public void run() {
					ArrayList<Comment> list = new ArrayList<Comment>();
					APIResult APIResult = new APIResult();
					switch (CommentAPI.getCommentList(book.bookID, list, 1, PER_PAGE, APIResult)) {
					case Success:
						// The total is stored before the page is posted, so the 5003 handler can
						// compare it with the new list's size.
						totalCommentCount = APIResult.listCnt;
						updateUI.obtainMessage(5003, list).sendToTarget();
						break;
					case Connection_Error:
						updateUI.sendEmptyMessage(4001);
						break;
					default:
						updateUI.sendEmptyMessage(4001);
						break;
					}
				}
			}.start();
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// reload layout
		setContentView(R.layout.bookdetails_v3);
		setupAndLoadDetails();
		this.onStart();
		
		actionBtn.refresh();
		// The superclass call comes only after the new layout and views are in place.
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Synchronized on the activity, so two callers cannot both pass the time check before
	 * loadedTime is updated at the end.
	 */
	public synchronized void loadBookDetails() {
		/** prevent re-load within 350 ms */
		
		long timeDistance = 1000;
		if(loadedTime!=null){
			timeDistance = new Date().getTime() - loadedTime.getTime();
		}
				
		// For example, a load at time t followed by a refresh at t+200 ms is skipped, while a
		// refresh at t+400 ms runs.
		if(timeDistance<350){
			if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadBookDetails() repeated within 350 ms, skip it - "+book.bookID);
			return;
		}
		
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": loadBookDetails() - "+ book.bookID + ", time diff: " + timeDistance + ", ref: " + this);
		
		/* Downloading UI first */
		purchaseBtn.setText(R.string.details_loading);
		downloadBtn.setText(R.string.details_loading);
		downloadBtn.setVisibility(View.VISIBLE);
		downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
		purchaseBtn.setVisibility(View.GONE);
		purchaseBtn.setClickable(false);
		/* */
		
		//Start downloading the detail information 
		new Thread() {
			public void run() {
				Book tempBook = new Book(book);	// load into a copy, replace the book only on success
				// A finishing activity gets no swap; it only receives the 2001 message.
				if(!isFinishing()) {
					// getInfo fills tempBook, and only a true result swaps it in. On failure the
					// previous book stays on screen and 2001 shows the network error.
					if (tempBook.getInfo(new SNSmsg("1"), BookDetailsV3.this)) {
						book = tempBook;
						// This reads Env.book before the next step overwrites it, so the original
						// "-" ID still carries over to the fetched book.
						if (Env.book.bookID != null && Env.book.bookID.startsWith("-")) {
							book.bCodeBookID = Env.book.bookID;
						}
						Env.book = tempBook;
						targetBookID = book.bookID;
						// A local database record means the file is already on the device, so
						// updateBook will offer Read instead of Download.
						if(DB.getBook(BookDetailsV3.this, book.bookID) != null){
			            	book.state = Enumeration.BookState.OnDevice;
			            }
			            // updateBook ignores the message code and always rebuilds the full screen
			            // from book.
			            updateBook.sendEmptyMessage(1001);
					}
					else {
		               updateUI.sendEmptyMessage(2001);
		            }
				}
				else {
					updateUI.sendEmptyMessage(2001);
				}
			}
		}.start();
		
		
	   
	    //Retrieve the comments
       	new Thread() {
			public void run() {
				ArrayList<Comment> list = new ArrayList<Comment>();
				APIResult APIResult = new APIResult();
				// book.bookID is read when this thread runs, which may still be the book as it was
				// before the details thread swaps it.
				switch (CommentAPI.getCommentList(book.bookID, list, 1, PER_PAGE, APIResult)) {
				case Success:
					totalCommentCount = APIResult.listCnt;
					updateUI.obtainMessage(5003, list).sendToTarget();
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(4001);
					break;
				default:
					updateUI.sendEmptyMessage(4001);
					break;
				}
			}
		}.start();
		
		
		
		// The timestamp marks when the fetches started, not when they finished, so the 350 ms
		// window counts from each started load.
		loadedTime = new Date();
	}

	/* UI Variable */
	ScrollView details;
	/**
	 * Bound in setupAndLoadDetails and bound again on every layout inflate.
	 */
	TextView showDetails, bookID, title, 
				                                    author2, authorDesc2, publisher2, sourceText;
	RelativeLayout coverBar;
	LinearLayout descBar, relatedBookBar, channelBar; 						//area of description and related books
	Button downloadBtn, purchaseBtn, collectionBtn;
	private StorageBar storageInfo;
	HorizontalImageViewer coverListImgViewer;
	MyActionButton actionBtn;
	SharingPanel sharingPanel;
	/* */
	
	/* Call From UI Widget */
	public void previewBook(View v) {
		// Tapping the plain preview control passes -1 as the start index, while the cover strip
		// passes the tapped page.
		previewBook(v, -1);
	}
	public void previewBook(View v, int start){
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": previewBook");
        // As in every navigation here, Env.book and targetBookID are set to this book before the
        // next screen starts.
        Env.book = book;
        targetBookID = book.bookID;
 		
 		Intent intent = new Intent(BookDetailsV3.this, BookPreview.class);
 		//pass the page index to start the preview from
 		intent.putExtra(BookPreview.TARGET_START_INDEX, start);
 		startActivity(intent);
	}
	/** go to view includes the book on the book collections */
	public void goToCollections(View v) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": goToCollections");
		Env.book = book;
		targetBookID = book.bookID;
		Intent intent = new Intent(this, BookCollection.class);
		startActivity(intent);
		// The collection visit is logged after the screen is started, with this book's
		// collectionID and the book source.
		ActionLogger.logGetCollectionList(book.collectionID, ActionLogger.Source.BOOK, this);
	}	
	
	public void downloadBook(View v) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": downloadBook");
		
		// Read-only screens never start a download or open the reader from here.
		if(readonlyMode) {
			return;
		}
		// A book already on the device opens in the reader, with -1 passed as the position
		// argument.
		if(book.state==Enumeration.BookState.OnDevice){
			OpenBookManager.getInstance().readBook(BookDetailsV3.this, 
					book, 
					-1);
        }else if (book.downloadable) {
            // The download needs a connection. When offline, only a toast is shown and no state
            // changes.
            if (!Device.isOnline(this)) {
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                // If the download service already holds this book, the user is sent to My Books
                // instead of queuing a second download.
                List<Book> books = DownloadService.getDownloading();
                for (Book b : books) {
                    if (b.bookID.equals(book.bookID)) {
                        Log.e(Constants.logTag, classTag + ": Already downloading " + book.bookID);
                        Intent intent = new Intent(BookDetailsV3.this, MyBooksNew.class);
                        startActivity(intent);
                        return;
                    }
                }
                
                // With zero or one download source, -1 is passed as the source index. With
                // several, the chooser's tapped position is used, and it matches the order of
                // downloadSourceList; for example, tapping the second of three qualities passes 1.
                if(book.downloadSourceList.size()<=1){
                	book.state = Enumeration.BookState.Downloading;
                	Env.book = book;
                	DownloadService.addDownload(Env.book, this, -1);
                    //Send to mybook for downloading ...
                    Intent intent = new Intent(BookDetailsV3.this, MyBooksNew.class);
                    startActivity(intent);
                    
                    // Shown after My Books has been started, as a warning only; the download is
                    // already queued.
                    if ((book.fileSize / 1024 / 1024) > oversizeMB) {
                    	Toast.makeText(BookDetailsV3.this, R.string.details_filesize_large, Toast.LENGTH_LONG).show();
                    }
                }else{
                	List<String> downloadSource = new ArrayList<String>();
                	for(Book.DownloadSource ds:book.downloadSourceList){
                		downloadSource.add(ds.sourceText);
                	}
                	CharSequence [] cs = downloadSource.toArray(new CharSequence[downloadSource.size()]);
                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                	builder.setTitle(R.string.please_choose_quality);
                	builder.setItems(cs, new DialogInterface.OnClickListener() {
            		    public void onClick(DialogInterface dialog, int selectedIndex) {
            		    	book.state = Enumeration.BookState.Downloading;
                        	Env.book = book;
                        	DownloadService.addDownload(Env.book, BookDetailsV3.this, selectedIndex);
                            //Send to mybook for downloading ...
                            Intent intent = new Intent(BookDetailsV3.this, MyBooksNew.class);
                            startActivity(intent);
                            
                            if ((book.fileSize / 1024 / 1024) > oversizeMB) {
                            	Toast.makeText(BookDetailsV3.this, R.string.details_filesize_large, Toast.LENGTH_LONG).show();
                            }
            		    }
            		});
                	builder.show();
                }
            }
        }else{
        	// A book that is not downloadable but has preview pages only gets a placeholder toast.
        	// Otherwise the tap does nothing.
        	if(book.preview>0){
        		// preview book
        		Toast.makeText(this, "This feature is coming soon.", Toast.LENGTH_SHORT).show();
        	}
        }
	}
	
	public void purchaseBook(View v) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": purchaseBook");
		
		// A book still marked as being purchased in PurchaseSecurity does not open a new panel.
		// The user either waits or clears every pending record.
		if(PurchaseSecurity.getInstance().isPurchasing(PurchaseSecurity.TYPE_BOOK, book.bookID)){
			// prompt alert to leave the purchase/
			// the one press continue, remove it from order list
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_header);
			// replace the xxx to number of order
			builder.setMessage(getString(R.string.purchase_processing_forcepay).replaceAll("xxx", String.valueOf(PurchaseSecurity.getInstance().numberOfPurchasingRecord())));
			builder.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// clear the order list
					PurchaseSecurity.getInstance().finishAllPurchase();
					dialog.dismiss();
					// Now that every pending record is cleared, this second call passes the check
					// above and goes on to the panel.
					purchaseBook(null);	// proceed to purchase this book
				}
			});
			builder.setNegativeButton(getString(R.string.button_wait), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// close this view
					// so user can wait the bg puchase request
					dialog.dismiss();
					return;
				}
			});
			builder.show();
			return;
		}
		
		// before show purchase view, log the click operation
		PurchaseSecurity.getInstance().logClickPurchaseBook(book.bookID);
		
		// check if we are given bookPayment before
		// pull again if it is null
		if (bookPayment != null && paymentList != null) {
			updateUI.sendEmptyMessage(5002);
		}
		else {
			new Thread() {
				public void run() {
					// Both fields are filled by the API call on this worker thread. Only a Success
					// status posts 5002, so a failed fetch shows no panel and no message.
					bookPayment = new BookPayment();
					bookPayment.bookID = book.bookID;
					paymentList = new ArrayList<ChannelPayment>();
					if (API.getPaymentList(book.bookID, bookPayment, paymentList, new APIResult(), false) == Enumeration.Status.Success) {
						updateUI.sendEmptyMessage(5002);
					}
				}
			}.start();
		}
	}
	
	public void shareBook(View v) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": shareBook");
		// The panel was built in setupAndLoadDetails, and onResume sets the current book on it.
		sharingPanel.open();
	}
	
	public void addCollection(View v) {
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": addCollection");
		// A book already being traced only gets a toast, with no network call.
		if (book.tracing) {
			Toast.makeText(this, R.string.details_traced, Toast.LENGTH_SHORT).show();
			return;
		}
		// The loading dialog is shown here and dismissed on the worker thread once the API call
		// returns, whatever the result.
		LoadingDialog.show(this, LoadingDialog.DialogType.networkLoading);
		new Thread() {
			public void run() {
				switch (API.addTracing(book.collectionID)) {
				case Success:
					// The flag is set only on success, so a later tap after a failure tries again.
					book.tracing = true;
					updateUI.sendEmptyMessage(3001);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(4001);
					break;
				default:
					updateUI.sendEmptyMessage(4002);
					break;
				}
				LoadingDialog.dismiss(LoadingDialog.DialogType.networkLoading);
			}
		}.start();
	}
	
	public void addToCloud(View v) {
		new Thread() {
			public void run() {
				// Success shows a confirmation and a connection error shows the network toast. Any
				// other status shows nothing.
				switch (API.addCloudBook(book, new APIResult())) {
				case Success:
					updateUI.sendEmptyMessage(3002);
					break;
				case Connection_Error:
					updateUI.sendEmptyMessage(4001);
					break;
				default:
					break;
				}
			}
		}.start();
	}
	
	public void sendComment(View v) {
		final EditText textbox = (EditText)findViewById(R.id.details_comment_edittext);
		final String content = textbox.getText().toString();
		
		// Only an empty field is rejected; text made only of spaces still has a length above zero
		// and is sent.
		if(content!=null && content.length()>0){
			// Emptying the list first means a later 5003 with a null object would show the "no
			// comment" text.
			commentList.clear();
			new Thread() {
				public void run() {
					List<Comment> list = new ArrayList<Comment>();
					
					switch (CommentAPI.insertComment(book.bookID, content, list, new APIResult())) {
					case Success:
						// Only the first PER_PAGE returned comments are kept, e.g. 5 of 7; they
						// replace commentList in the handler. totalCommentCount is not updated here.
						if (list.size() > PER_PAGE) {
							list = list.subList(0, PER_PAGE);
						}
						
						// The confirmation toast is queued before the trimmed list, so both arrive
						// in that order on the main thread.
						updateUI.sendEmptyMessage(3003);
						updateUI.obtainMessage(5003, list).sendToTarget();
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
			
			//Hide the soft keyboard
		    InputMethodManager imm = (InputMethodManager)BookDetailsV3.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden and the field is cleared right after the send starts, before
			// the server answers.
			imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
			textbox.setText("");
		}
		else{
			Toast.makeText(this, R.string.comment_length_error, Toast.LENGTH_LONG).show();
		}
	}
	
	public void showDescription(View v) {
		// Each tab control maps to one panel through selectedDetailTab.
		selectedDetailTab(R.id.bookdetails_description);
	}
	public void addCloud(View v) {
		selectedDetailTab(R.id.bookdetails_addcloud);
	}
	public void addComment(View v) {
		selectedDetailTab(R.id.bookdetails_comment);
	}
	
	/**
	 * Works out whether a tab is selected from its background alone, by comparing drawable
	 * constant states. A button using the selected tab drawable counts as selected, and an ID not
	 * among the five tab buttons returns false.
	 */
	public boolean isSelected(int id) {
		boolean result = false;
		
		Button mDescription = (Button)findViewById(R.id.bookdetails_description);
		Button mComment = (Button)findViewById(R.id.bookdetails_comment);
		Button mShare = (Button)findViewById(R.id.bookdetails_share);
		Button mAddCloud = (Button)findViewById(R.id.bookdetails_addcloud);
		Button mCollection = (Button)findViewById(R.id.bookdetails_collections);
		
		List<Button> mList = new ArrayList<Button>();
		mList.add(mDescription);
		mList.add(mComment);
		mList.add(mShare);
		mList.add(mAddCloud);
		mList.add(mCollection);
		
		for (Button item : mList) {
			if (item.getId() == id) {
				if (item.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.bookdetail_tab_selected).getConstantState())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * All three panels are hidden first and at most one is shown again. Share or collections IDs
	 * show no panel but are still highlighted as the selected tab.
	 */
	public void selectedDetailTab(int id) {
		Button mDescription = (Button)findViewById(R.id.bookdetails_description);
		Button mComment = (Button)findViewById(R.id.bookdetails_comment);
		Button mShare = (Button)findViewById(R.id.bookdetails_share);
		Button mAddCloud = (Button)findViewById(R.id.bookdetails_addcloud);
		Button mCollection = (Button)findViewById(R.id.bookdetails_collections);
		
		List<Button> mList = new ArrayList<Button>();
		mList.add(mDescription);
		mList.add(mComment);
		mList.add(mShare);
		mList.add(mAddCloud);
		mList.add(mCollection);
		
		TextView mAddCloudLayout = (TextView)findViewById(R.id.details_cloud_btn);
		LinearLayout mDescplayout = (LinearLayout)findViewById(R.id.details_descBar);
		LinearLayout mCommentlayout = (LinearLayout)findViewById(R.id.details_comment_area);
		
		/* UI swift */
		mAddCloudLayout.setVisibility(View.GONE);
		mDescplayout.setVisibility(View.GONE);
		mCommentlayout.setVisibility(View.GONE);
		if (id == R.id.bookdetails_description) {
			mDescplayout.setVisibility(View.VISIBLE);
		}
		else if (id == R.id.bookdetails_addcloud) {
			mAddCloudLayout.setVisibility(View.VISIBLE);
		}else if (id == R.id.bookdetails_comment) {
			mCommentlayout.setVisibility(View.VISIBLE);
		}
		/* */
		
		for (Button item : mList) {
			// Exactly one matching tab gets the selected background and text color; the rest are
			// reset, so tapping another tab moves the highlight.
			if (item.getId() == id) {
				item.setBackgroundResource(R.drawable.bookdetail_tab_selected);
				item.setTextColor(getResources().getColor(R.color.black65));
			}
			else {
				item.setBackgroundResource(R.drawable.bookdetail_tab_unselected);
				item.setTextColor(getResources().getColor(R.color.black00));
			}
		}
		// In landscape the detail page scrolls back to the top when the tab changes.
		if (Device.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
			details.scrollTo(0, 0);
		}
	}
	
	public void moreComment(View v) {
		Env.book = book;
		targetBookID = book.bookID;
		
		Intent intent = new Intent(this, MoreComments.class);
		intent.putExtra("BOOK_ID", book.bookID);
		// The result of this request is handled in onActivityResult, which reloads the first page
		// of comments for the two refresh codes.
		startActivityForResult(intent, 7991);
	}
	
	
	/* Callback */
	//Purchase view related
	@Override
	public void finishBilling() {
		/** remove the book/bookID in pruchasing record **/
		PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_BOOK, book.bookID);
		
		/** reload the book details ... **/
		loadBookDetails();
		
		/** force reload other book store views! **/
		BaseActivity.forceReloadActivity();
		// The shared cache is cleared after other store screens are told to reload, so they fetch
		// fresh ownership data.
		Env.clearAllCache();
	}
	@Override
	public void updateUI() {
		// The billing manager's refresh request is just a details reload, subject to the 350 ms
		// window.
		loadBookDetails();
	}
	/**
	 * Cancel and error both clear this book's purchasing record, so the next tap on purchase does
	 * not show the pending-purchase dialog. Details are not reloaded here.
	 */
	@Override
	public void paymentError(boolean isCancel) {
		/** remove the book/bookID in pruchasing record **/
		PurchaseSecurity.getInstance().finishPurchase(PurchaseSecurity.TYPE_BOOK, book.bookID);
	}
	
	/* UI Updating */
	Handler updateBook = new Handler() {
		// Rebuilds the whole screen from book after a successful load. Each later block below can
		// override the button text, look, visibility and clickability set by earlier ones, so the
		// order of the blocks decides the final state.
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			
			if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": updateBook - " + book.bookID);
			// skip the update if the activity is already finishing
			if(BookDetailsV3.this.isFinishing()){
				if (Constants.keepLog) Log.v(Constants.logTag, classTag + ": updateBook fail - "+book.bookID+", BookDetails finishing...");
				return;
			}
			
			// Both buttons are made visible first; later blocks hide whichever one does not apply.
			if (!readonlyMode) {
				purchaseBtn.setVisibility(View.VISIBLE);
				downloadBtn.setVisibility(View.VISIBLE);
			}
			
			TextView addCollection = (TextView)findViewById(R.id.details_addCollection);
			TextView description = (TextView)findViewById(R.id.details_desc);
			TextView publishDate = (TextView)findViewById(R.id.details_publish_date);
			TextView tag = (TextView)findViewById(R.id.details_tag);
		    
		    String coverType = "_s";
			Enumeration.ResourceType type = Enumeration.ResourceType.cover_s;
			// The cover strip's measured width picks the image size. For example, 500 px gives
			// "_m" and cover_m, 900 px gives "_l", and an unmeasured width of 0 keeps "_s".
			if (coverListImgViewer.getMeasuredWidth() >= 300 && coverListImgViewer.getMeasuredWidth() < 800) {
				coverType = "_m";
				type = Enumeration.ResourceType.cover_m;
				
			}
			else if (coverListImgViewer.getMeasuredWidth() >= 800) {
				coverType = "_l";
				type = Enumeration.ResourceType.cover_l;
			}
		    List<String> fileNameList = new ArrayList<String>();
		    
		    //Add book cover / previews
		    if(book.preview>0){		
		    	// With preview set to 3, the names are prefix + "001" + suffix + coverType, then
		    	// "002" and "003".
		    	for(int i=0;i<book.preview;i++){
		    		fileNameList.add(book.previewPrefix + String.format("%03d", i+1) + book.previewSuffix + coverType);	// plus 1, because the format started from 001
		    	}
		    }else{
		    	fileNameList.add(book.getFinalCoverPath(type));
		    }
		    
		    // The strip is re-initialised with the new list on each rebuild, keyed to this book's
		    // ID.
		    coverListImgViewer.init(BookDetailsV3.this, fileNameList, Enumeration.ResourceType.book, book.bookID);
		    coverListImgViewer.loadImage();
		    
			bookID.setText(book.bookID);
			title.setText(book.title);
			author2.setText(book.author);
			publisher2.setText(book.publisher);
			sourceText.setText(book.source);
			description.setText(book.description);
			publishDate.setText(book.publishDate);
			tag.setText(book.tags);
			
			TableRow teblerow = (TableRow) findViewById(R.id.details_author_desc_tablerow);
			// The author description row only appears when the fetched text is non-empty.
			if(book.authorDesc!=null && book.authorDesc.length()>0){
				authorDesc2.setText(book.authorDesc);
				teblerow.setVisibility(View.VISIBLE);
			}
			else{
				teblerow.setVisibility(View.GONE);
			}

			//Channels are not shown for the basic channel app
			if ((book.channels.size() > 0) && !(Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL))) 
			{
				// The container is emptied first so repeated reloads do not stack duplicate
				// channel icons.
				LinearLayout channelY = (LinearLayout)findViewById(R.id.details_channel);
				channelY.removeAllViews();
				Env.initChannel(false);
				
				if (book.channels != null && book.channels.size() > 0) {
					channelBar.setVisibility(View.VISIBLE);
				}
				else {
					channelBar.setVisibility(View.GONE);
				}

				for (final Channel channel : book.channels) {
					ImageView view = new ImageView(BookDetailsV3.this);
					view.setPadding(0, 0, 5, 0);
					
					view.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							if (!readonlyMode) {
								// Env.channel starts as a bare channel holding only the ID. It is
								// replaced by the full entry from Env.getChannelList when one
								// matches.
								String itemID = (String)v.getTag();
								Env.channel = new Channel(itemID);
								
								//Always load it from database.
								List<Channel> list = Env.getChannelList();
								
								for (Channel item : list) {
									if (item.channelID.equals(itemID)) {
										Env.channel = item;
										break;
									}
								}
								Intent intent;
								// The constant picks between the single-channel subscription
								// screen and the channel list screen.
								if(Constants.ONLY_ONE_CHANNEL){
									intent = new Intent(BookDetailsV3.this, SubscriptionDetails.class);
								}else{
									intent = new Intent(BookDetailsV3.this, ChannelListDetails.class);
								}
								intent.putExtra("LOAD_CHANNEL", true);
								startActivity(intent);
								
								ActionLogger.logGetChannelDetail(Env.channel.channelID, ActionLogger.Source.BOOK, BookDetailsV3.this);
							}
						}
					});
					// The channel ID travels in the view tag, which is how the click listener
					// knows which channel was tapped.
					view.setTag(channel.channelID);
					imageLoader.displayImage(channel.channelID, channel.coverLink, Device.cacheDir(Enumeration.ResourceType.channel) + channel.channelID, view);
					
					channelY.addView(view, new LinearLayout.LayoutParams(
							(int)getResources().getDimension(R.dimen.channeldetail_icon_width),
							(int)getResources().getDimension(R.dimen.channeldetail_icon_height)));
				}
			}
			
		    if (book.relatedBook.size() > 0) {
		    	relatedBookBar.setVisibility(View.VISIBLE);
				LinearLayout releated = (LinearLayout)findViewById(R.id.details_releated);
				// Related covers are also cleared before rebuilding, for the same reason as the
				// channel icons.
				releated.removeAllViews();
				
				for (final Book item : book.relatedBook) {
					
					ImageView view = new ImageView(BookDetailsV3.this);
					view.setPadding(0, 0, 5, 0);
					
					view.setOnClickListener(new View.OnClickListener() {						
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							if (!readonlyMode) {
								String itemID = (String)v.getTag();
								// The new details screen reads Env.book in onCreate, so it is set
								// to a stub holding the tapped book's ID and a placeholder title
								// before the activity starts.
								Env.book = new Book(itemID, BookDetailsV3.this.getString(R.string.details_title));
								targetBookID = Env.book.bookID;
								
								Intent intent = new Intent(BookDetailsV3.this, BookDetailsV3.class);
								startActivity(intent);
								ActionLogger.logGetBookDetail(Env.book.bookID, ActionLogger.Source.BOOK, BookDetailsV3.this);
							}
						}
					});
					view.setTag(item.bookID);
					
					// Low-end devices load the small cover for related books; others load the
					// medium one.
					if (DevicePerformanceSelector.isDefaultLowEndDevice()) {
						item.loadCover(Enumeration.ResourceType.cover_s, view);
					} else {
						item.loadCover(Enumeration.ResourceType.cover_m, view);
					}
					
					releated.addView(view, new LinearLayout.LayoutParams(
							(int)getResources().getDimension(R.dimen.store_book_width),
			    		    (int)getResources().getDimension(R.dimen.store_book_height)));
				}
			} else {
                relatedBookBar.setVisibility(View.GONE);
            }
			
		    // Baseline before the case analysis: download can be tapped and purchase cannot.
		    downloadBtn.setClickable(true);
		    purchaseBtn.setClickable(false);
		    
		    // A downloaded book offers Read. Purchase shows Paid when the book is free or already
		    // bought, and otherwise offers a clickable purchase.
		    if (book.state == Enumeration.BookState.OnDevice && book.downloadable) {
				downloadBtn.setText(R.string.details_read);
				downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
				
				// Free means the price string is exactly "0.00"; any other string counts as
				// priced.
				if ((book.price.equals("0.00") || book.purchased)) {
					purchaseBtn.setText(R.string.details_paid);
					purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
				}
				else {
					purchaseBtn.setVisibility(View.VISIBLE);
					purchaseBtn.setText(R.string.details_purchase);
					purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
					purchaseBtn.setClickable(true);
				}
			}
		    else {
				purchaseBtn.setVisibility(View.VISIBLE);
				if(book.downloadable){
					downloadBtn.setText(R.string.details_download);
					downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
					
					purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
					
					// With channels, a priced and unbought book offers purchase, while a free one
					// offers the channel button.
					if(book.channels.size() >0 ){
						if (!book.price.equals("0.00")) {
							if (book.purchased) {
								purchaseBtn.setText(R.string.details_paid);
							} 
							else {
								purchaseBtn.setText(R.string.details_purchase);
								purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
								purchaseBtn.setClickable(true);
							}
						}
						else {
							//Is free, but needs a channel
							purchaseBtn.setText(R.string.details_channel);
							purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
							purchaseBtn.setClickable(true);
						}
					}
					else{
						// With no channels, the purchase button only shows a Free or Paid label
						// and stays unclickable from the baseline.
						if (book.price.equals("0.00")) {
							//Is free
							purchaseBtn.setText(R.string.details_free);
						}
						else {
							purchaseBtn.setText(R.string.details_paid);
						}
					}
				}else{
					//Book with a single preview page
					if(book.preview==1){
						downloadBtn.setText(R.string.details_downloadP);
						downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
					}else{
						downloadBtn.setVisibility(View.GONE);
					}
					
					
					
					// A free book here offers the channel button and a priced one offers purchase;
					// both are clickable.
					if(book.price.equals("0.00")){
						//For channel free book, use channel btn
						purchaseBtn.setText(R.string.details_channel);
						purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
						purchaseBtn.setClickable(true);
					}else{
						purchaseBtn.setText(R.string.details_purchase);
						purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
						purchaseBtn.setClickable(true);
					}
					
				}
			}
			// For example, a priced book with one channel whose button reads the purchase label is
			// renamed to the individual-purchase label.
			if ((book.channels.size() > 0) && !book.price.equals("0.00") 
					&& purchaseBtn.getText().equals(BookDetailsV3.this.getString(R.string.details_purchase))) {
				purchaseBtn.setText(R.string.details_individual_purchase);
			}
			
			//Set book regional restriction
			if(book.regionalRestricted && 
					(purchaseBtn.getText().equals(BookDetailsV3.this.getString(R.string.details_purchase)) || 
					purchaseBtn.getText().equals(BookDetailsV3.this.getString(R.string.details_individual_purchase)) ||
					book.price.equals("0.00") ||
					(!book.price.equals("0.00") && book.downloadable)
					
					)){
				
				// A restricted book neither on the device nor bought gets only a disabled
				// restriction notice. If it was bought, it gets a single Download or Read button
				// instead.
				if (book.state != Enumeration.BookState.OnDevice
						&& !book.purchased) {
					downloadBtn.setClickable(false);
					downloadBtn.setVisibility(View.GONE);

					purchaseBtn.setText(R.string.details_regional_restricted);
					purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
					purchaseBtn.setClickable(false);
					purchaseBtn.setVisibility(View.VISIBLE);
				} 
				else {
					// purchased
					if (book.state != Enumeration.BookState.OnDevice) {
						downloadBtn.setVisibility(View.VISIBLE);
						purchaseBtn.setVisibility(View.GONE);

						downloadBtn.setText(R.string.details_download);
						downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
						downloadBtn.setClickable(true);
					}else{
						downloadBtn.setVisibility(View.VISIBLE);
						purchaseBtn.setVisibility(View.GONE);
						
						downloadBtn.setText(R.string.details_read);
						downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_normal);
						downloadBtn.setClickable(true);
					}
				}
			}
			
			// Downloadable books get a clickable download button. A free one needs at least one
			// channel for that.
			if (book.downloadable) {
				if (book.price.equals("0.00")) {
					//Only enable free book that have channel if it can be download
					if(book.channels.size() > 0){
						downloadBtn.setClickable(true);
						downloadBtn.setVisibility(View.VISIBLE);
					}
				}else{
					downloadBtn.setClickable(true);
					downloadBtn.setVisibility(View.VISIBLE);
				}
			}
			
			//Restricted books are handled above
			if(!book.regionalRestricted){
				// For unrestricted books that cannot be downloaded and are not downloading, all
				// three branches give the same result: only the purchase button, labelled as get
				// books.
				if (!book.canDownload() && book.state != Enumeration.BookState.Downloading) {
					if (book.canSubscribe()) {
						// only purchase btn is displaing
						purchaseBtn.setVisibility(View.VISIBLE);
						downloadBtn.setVisibility(View.GONE);
						purchaseBtn.setText(R.string.get_books);
					} else if (book.canPurchase()) {
						// individual purchase of book
						// only purchase btn is displaing
						purchaseBtn.setVisibility(View.VISIBLE);
						downloadBtn.setVisibility(View.GONE);
						purchaseBtn.setText(R.string.get_books);
					} else {
						// other condition is unknown
						purchaseBtn.setVisibility(View.VISIBLE);
						downloadBtn.setVisibility(View.GONE);
						
						purchaseBtn.setText(R.string.get_books);
					}
				}else{
					// downloadable, can only display downloadBtn and hide purchaseBtn
					purchaseBtn.setVisibility(View.GONE);
					downloadBtn.setVisibility(View.VISIBLE);
					
					purchaseBtn.setText(R.string.get_books);
				}
			}
			
			
            // A restricted book with a visible download button never also shows the purchase
            // button.
            if(downloadBtn.getVisibility()==View.VISIBLE
                && book.regionalRestricted){
                    purchaseBtn.setVisibility(View.GONE);
            }
		    
		    // An active download wins over everything above except read-only mode: the download
		    // button turns into a disabled "downloading" button.
		    if(DownloadService.isDownloading(book.bookID)){
				downloadBtn.setText(R.string.details_downloading);
				downloadBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
				downloadBtn.setClickable(false);
			}
		    
			// Read-only mode is applied last so no earlier block can bring the buttons back.
			if (readonlyMode) {
				purchaseBtn.setVisibility(View.GONE);
				downloadBtn.setVisibility(View.GONE);
			}
			
			 // collectionID must parse as an integer here. For example, "12" shows the collections
			 // button while "0" or an empty ID hides it.
			 if (book.isCollectionType && book.collectionID != null && book.collectionID.length() > 0 && Integer.parseInt(book.collectionID)>0) {
		        collectionBtn.setVisibility(View.VISIBLE);
		      }
			 else {
		        collectionBtn.setVisibility(View.GONE);
		      }
			 
			 
		}
	};


	@SuppressLint("NewApi")
	Handler updateUI = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 2001:
				//Prompt no network
				Toast.makeText(BookDetailsV3.this, R.string.error_network, Toast.LENGTH_LONG).show();
				// The download button shows the error text and stays unclickable as set in onStart
				// and loadBookDetails.
				downloadBtn.setText(R.string.error_network);
				break;
				
			case 3001:
				Toast.makeText(BookDetailsV3.this, R.string.details_traced, Toast.LENGTH_LONG).show();
				break;
			case 3002:
				Toast.makeText(BookDetailsV3.this, R.string.details_added_cloud, Toast.LENGTH_LONG).show();
				break;
			case 3003:
				Toast.makeText(BookDetailsV3.this, R.string.details_comment_sent, Toast.LENGTH_LONG).show();
				break;
				
			case 4001:
				Toast.makeText(BookDetailsV3.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 4002:
				Toast.makeText(BookDetailsV3.this, R.string.error_general, Toast.LENGTH_LONG).show();
				break;
			case 5002:
				// A new panel is built on each request from the cached payment data, with the
				// activity receiving the panel callbacks.
				new PurchasePanel(BookDetailsV3.this, paymentList, bookPayment, BookDetailsV3.this).showPurchasePanel();
				break;
			case 5003:
				// A fetched page comes as the message's list and replaces commentList here, on the main thread.
				if (message.obj != null) commentList = (List<Comment>) message.obj;
				//Prompt no comment
				TextView nocomment = (TextView)findViewById(R.id.details_nocomment_text);
				
				// An empty page shows the "no comment" text and leaves the comment container as it
				// was.
				if (commentList.size() == 0) {
					nocomment.setVisibility(View.VISIBLE);
				}
				else {
					nocomment.setVisibility(View.GONE);
					
					LayoutInflater inflater = LayoutInflater.from(BookDetailsV3.this);
					LinearLayout area = (LinearLayout)findViewById(R.id.details_comment_container);
					// Old comment boxes are removed so each page replaces the previous one instead
					// of appending to it.
					area.removeAllViews();
					
					for (final Comment comment : commentList) {
						
						LinearLayout layout =(LinearLayout)inflater.inflate(R.layout.comment_box, null);
						TextView commentbox =(TextView)layout.findViewById(R.id.comment_text);
						TextView comment_userID = (TextView)layout.findViewById(R.id.comment_nickname);
						TextView comment_time = (TextView)layout.findViewById(R.id.comment_date);
						
						commentbox.setText(comment.getContent());
						
						// Without a nickname, the fallback label depends on the author: the
						// current user's own comment shows the guest label if they are not logged
						// in, and every other case shows the standard no-nickname label.
						if ((comment.getNickName() != null) && (comment.getNickName().length() > 0)) {
							comment_userID.setText(comment.getNickName());
						}
						else {
							if (User.getUserID().equals(comment.getUserID())) {
								if(User.loggedin()){
									comment_userID.setText(getResources().getText(R.string.details_nonickname));
								}else{
									comment_userID.setText(getResources().getText(R.string.details_nonickname_guest));
								}
							}
							else {
								comment_userID.setText(getResources().getText(R.string.details_nonickname));
							}
						}
						
						// open the commenter's profile
						comment_userID.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Tapping the name hands the commenter's profile URI to the shared
								// URI handler.
								URIHandler.handleURI(comment.getUserProfileUri(), BookDetailsV3.this);
							}
						});
						
						
						comment_time.setText(comment.getCreateDateStr());
						
						//Add to linear layout
						area.addView(layout);
						
						//set margin bottom for per-comment box
						LinearLayout.LayoutParams _params = (LinearLayout.LayoutParams) layout.getLayoutParams();
	            		// addView gave the box LinearLayout parameters, so the cast holds. The 10
	            		// is in raw pixels.
	            		_params.bottomMargin = 10;
	            		layout.setLayoutParams(_params);
   		            }
					
					TextView getMoreComment= (TextView)findViewById(R.id.details_more_comment);
					
					// For example, 5 shown out of 12 total shows the "more" link, and 5 out of 5
					// hides it.
					if (totalCommentCount > commentList.size()) {
						getMoreComment.setVisibility(View.VISIBLE);
					}
					else {
						getMoreComment.setVisibility(View.GONE);
					}
				}
				break;
			case 6000:
				// blurred cover as the page background
				Bitmap updateBitmap = (Bitmap)message.obj;
				DrawerLayout bkg = (DrawerLayout)findViewById(R.id.base_layout);
				BitmapDrawable drawable = new BitmapDrawable(getResources(), updateBitmap);
				
				// setBackground exists only from API 16, so older devices use the deprecated call.
				if (Build.VERSION.SDK_INT < 16) {
					bkg.setBackgroundDrawable(drawable);
				}
				else {
					bkg.setBackground(drawable);
				}
				break;
			default:
				break;
			}
		}
	};
	Handler updateSize = new Handler() {
		public void handleMessage(Message message) {
			// The cover bar height is its stored Integer tag scaled by message.what as a
			// percentage. For example, a tag of 400 with what=50 gives 200 px, and what=0 gives 0.
			coverBar.setLayoutParams(new LinearLayout.LayoutParams(-1, (Integer)coverBar.getTag() * message.what / 100));
			
			switch (message.what) {
			// At 0 % the cover bar collapses and hides, and the toggle switches to its close
			// state.
			case 0:
				showDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.controller_close, 0, 0, 0);
				showDetails.setText(R.string.details_close);
				coverBar.setVisibility(View.GONE);
				details.smoothScrollTo(0, 0);
				break;
			case 1:
				coverBar.setVisibility(View.VISIBLE);
				break;
			case 99:
				descBar.setVisibility(View.VISIBLE);
				break;
			// At 100 % the description and channel bars hide and the toggle switches to its open
			// state; both ends scroll back to the top.
			case 100:
			    showDetails.setCompoundDrawablesWithIntrinsicBounds(R.drawable.controller_open, 0, 0, 0);
			    showDetails.setText(R.string.details_open);
				descBar.setVisibility(View.GONE);
				channelBar.setVisibility(View.GONE);
				details.smoothScrollTo(0, 0);
				break;

			default:
				break;
			}
		}
	};
	
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			// Only broadcasts for the book shown here are handled; other books' progress is
			// ignored.
			if (book.bookID.equals((intent.getStringExtra("bookID")))) {
				boolean completed = intent.getBooleanExtra("complete", false);
				boolean failure = intent.getBooleanExtra("failure", false);
				
				// A finished or failed download triggers a reload so the buttons reflect the new
				// state. A failure also shows a general error toast.
				if (completed) {
			        loadBookDetails();
				}
				else if (failure) {
					loadBookDetails();
					Toast.makeText(context,  R.string.error_general, Toast.LENGTH_SHORT).show();
				}
				else {
					int progress = intent.getIntExtra("progress", 0);
					
					// Progress at 100 or above means the file has arrived and is being verified.
					if(progress>=100){
						downloadBtn.setText(getString(R.string.mybooks_verifying));
					}else{
						long totalLength = intent.getLongExtra("totalLen", 0);
						long downloadedLen = intent.getLongExtra("curLen", 0);
						
						// For example, progress 25 with 5,242,880 of 20,971,520 bytes shows
						// "...25%  5.00MB/20.00MB". Without both lengths, only the percentage is
						// shown.
						if ((totalLength > 0) && (downloadedLen > 0)) {
							downloadBtn.setText(BookDetailsV3.this.getString(R.string.details_downloading) + 
									"..." + progress + "%  " +  
									String.format("%.2f", (float)downloadedLen / 1024 / 1024) + "MB/" + 
                                    String.format("%.2f", (float)totalLength / 1024 / 1024) + "MB");
						}
						else {
							downloadBtn.setText(BookDetailsV3.this.getString(R.string.details_downloading) + "..." + progress +"%");
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onReload(boolean forceReload) {
		super.onReload(forceReload);
		// A reload requested through the base activity also refreshes the details, still subject
		// to the 350 ms window.
		loadBookDetails();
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
		if (Constants.keepLog) Log.v(Constants.logTag,  classTag+": onOptionsItemSelected @ " + item.getItemId());
		
		int id = item.getItemId();
		
        // Refresh reloads the details. Exit starts the home screen as a new task instead of
        // finishing this activity.
        if (id == R.id.menu_refresh) {
        	loadBookDetails();
        }
        else if(id == R.id.menu_exit) {
        	Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
        }
        
        // The superclass still gets every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void purchaseChannelDidClicked(ChannelPayment chPayment, ChannelPayment.ChannelPaymentPeriod peroid) {
		if (!readonlyMode) {
			// The basic-channel build opens the subscription page in a browser. Other builds open
			// the channel screen in subscribe mode.
			if(!(Constants.DEPLOY_APP.equals(Constants.APP_24READER_MOBILE_BASICCHANNEL))){
				boolean found = false;
				// The channel is looked up among this book's own channels; a payment for any other
				// channel opens nothing.
				for (Channel channel : book.channels) {
					if (channel.channelID.equals(chPayment.channelID)) {
						Env.channel = channel;
						found = true;
						break;
					}
				}
				// nothing to open if the book has no such channel
				if (!found) {
					return;
				}
				Intent intent;
				if(Constants.ONLY_ONE_CHANNEL){
					intent = new Intent(this, SubscriptionDetails.class);
				}else{
					intent = new Intent(this, ChannelListDetails.class);
				}
				intent.putExtra("LOAD_CHANNEL", true);
				
				// These extras tell the channel screen to start subscribing at once with the
				// chosen billing ID and period length.
				intent.putExtra("DO_SUBSCRIBE", true);
				intent.putExtra("BILLING_ID", peroid.billingID);
				intent.putExtra("SUBSCRIPTION_DAYS", peroid.validDays);
				startActivity(intent);
				
				ActionLogger.logGetChannelDetail(Env.channel.channelID, ActionLogger.Source.BOOK, this);
			}else{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.BASIC_CHANNEL_SUBSCRIPTION_LINK));
				startActivity(browserIntent);
			}
		}
	}

	@Override
	public void purchaseSingleDidClicked(BookPayment bPayment) {
		// The buttons switch to a disabled "purchasing" state before the billing flow starts, so
		// the purchase cannot be tapped twice.
		downloadBtn.setVisibility(View.GONE);
		purchaseBtn.setText(R.string.purchase_purchasing);
		purchaseBtn.setBackgroundResource(R.drawable.bookdetail_btn_disable);
		purchaseBtn.setClickable(false);
		
		//for testing ...
		if(com.zenvator.unit.User.getUsername() != null &&
				( com.zenvator.unit.User.getUsername().equals("85200000001")
						|| com.zenvator.unit.User.getUsername().equals("85200000002")
				)){
			// for testing with return products
			book.billingID = "android.test.purchased";
		}
		
		try {
			// Request code 1001 and a payload of book ID and user ID joined by a comma go to the
			// billing flow. If launching throws, a toast is shown and a reload restores the
			// buttons, and nothing is recorded.
			iabHelper.launchPurchaseFlow(this, 
					book.billingID, 
					1001, 
					mPurchaseFinishedListener, 
					book.bookID + "," + com.zenvator.unit.User.getUserID());
		}catch (Exception e) {
			if(Constants.keepLog) Log.e(Constants.logTag, classTag +": IN APP NOT SUPPORTED");
			Toast.makeText(this, R.string.marketing_not_supported, Toast.LENGTH_LONG).show();
			loadBookDetails();
			return;
		}
		
		// log the action of paying this book
		PurchaseSecurity.getInstance().logPurchaseBook(book.bookID, book.billingID);
		// syn with android local db that this book under purchasing
		PurchaseSecurity.getInstance().pruchasing(PurchaseSecurity.TYPE_BOOK, book.bookID);
		
		//Log 
		if(Constants.keepLog) Log.w(Constants.logTag, "Buying: " + book.billingID);
	}

	@Override
	public void ImageDidLoaded(String url, Bitmap updateBitmap,
			ImageView imageView) {
		// The loaded cover is scaled to 120×120, moved toward a brightness of 20 on a 0 to 255
		// scale, and blurred. For example, a measured brightness of 180 is adjusted by -160. The
		// result goes to the main thread as message 6000.
		Message msg = new Message();
		
		// shrink image size to save ram
		Bitmap b = Bitmap.createScaledBitmap(updateBitmap, 120, 120, false);
		
		// calculate brightness
		float brightness = ImageUtil.getImageBrightness(b); 
		
		// adjust brightness towards 20 (img-max 255)
		b = ImageUtil.adjustBrightness(b, (int)(20-brightness));
		
		// blur the image
		b = ImageUtil.fastblur(b, 20);
		
		//store the bitmap, and send to the UI thread
		msg.what = 6000;
		// The bitmap travels as the message object, and the 6000 case wraps it as the page
		// background.
		msg.obj = b;
		updateUI.sendMessage(msg);
	}

	@Override
	public void ImageLoadFailed() {}
}
