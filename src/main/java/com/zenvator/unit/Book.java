/*
 * Holds one catalogue book's metadata, pricing, entitlement flags and downloaded fragments, and
 * opens it in a reader. readBook checks access online through API.checkStatus, or counts offline
 * opens. When no fragment is present it refreshes download info and the local DB record. It then
 * picks a viewer from the files on disk, publishes the book in Env.book and starts the matching
 * activity. Cover images come from the cover list or a fallback URL built from bookID, are cached
 * under Device.cacheDir and are shown through the shared ImageLoader, optionally after a Handler
 * delay.
 */
package com.zenvator.unit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.zenvator.MCViewer.MCViewer;
import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.epub.EpubReaderActivity;
import com.zenvator.imgviewer.reader.Loading;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.tabletlib.implementation.EpubViewerCallbackImpl;
import com.zenvator.tabletlib.implementation.ImageViewerCallbackImpl;
import com.zenvator.tabletlib.implementation.MCViewerCallbackImpl;
import com.zenvator.utilities.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class Book {
	/**
	 * bookID is the identity used by equals and hashCode, by cover cache file names and by the
	 * book folder Device.bookDir() + bookID.
	 */
	public String bookID, title, author, bCodeBookID;
	
	// if type: collection
	public String collectionID, collectionName, collectionCover, collectionLabel;
	public boolean isCollectionType;
	public int bookType;
	public List<Book> collectionBookList;
	
	public String publisher, publishDate, updateText;
	public Date lastDate = null;
	public List<Cover> cover; 
	public String authorDesc;
	
	private int captionR, captionG, captionB, captionA;
	public String restricted;
	public boolean regionalRestricted;
	
	public boolean showCoinBtn;
	public boolean showPurchaseBtn;
	
	public List<Book> relatedBook;
	public List<Channel> channels;
	public List<Topic> topic;
	public List<Coin> coinList;
	
	public String source, 
					isbn, 
					description, 
					description_s,
					regionName,
					videoMode, 
					soundMode, 
					textMode, 
					bookVer, 
					remark;

	/**
	 * Starts as View, Loading for placeholder rows; Folder makes loadCover show a folder icon, and
	 * canDownload accepts only View or OnDevice.
	 */
	public Enumeration.BookState state;
	
	/**
	 * The three status strings default to "0" and are parsed as integers by canPurchase,
	 * canSubscribe and canDownload.
	 */
	public String purchaseStatus,
				  subscribeStatus, 
				  downloadStatus,
				  
				  currency,
				  price;
	public String tags;

	public String billingID;
	public String bookVersionText, labelText;
	public String latestBookText;
	public String previewPrefix, previewSuffix;
	public String prevBook, 
				  nextBook;
	public String openMsg, closeMsg;
	
	public boolean purchased, subscribed, downloadable, isChannelBook;
	public int    preview,
				  coverNum;  
	public int 	  flipMode;
	public boolean tracing;
	
	/**
	 * Only element 0 is ever read here: its keys, pageNumber and viewerType drive readBook and
	 * getTotalPageNum.
	 */
	public List<Fragment> fragment; 
	public List<DownloadSource> downloadSourceList;
	/**
	 * Starts at -1 and is changed only through setDownloadingSource.
	 */
	private int downloadingSource = -1;

	public long   fileSize;
	public boolean hasImageHQ = false;
		
	public int snsType;

	/**
	 * One ImageLoader instance shared by every Book for loadCover.
	 */
	static ImageLoader imageLoader = ImageLoader.getInstance();
	
	public Date importDate;
	public String assignID;
	public String label;
	public int status;
	private static final String classTag = "Book";
	public int facebook;

	/**
	 * readBook compares the first fragment's imageKey and epubKey with this value; a match skips
	 * the online status check and offline counting.
	 */
	public static final String PRIVATE_TEST_PASSWORD = "EHDGDIFICFGJGHHHHIBHKGBJBHEGGIIHCHCIGIHGEJAECDBFAECDBFAECDBFAEGHEJBHLDGIDEFHGIJEHHDJ==";
	
	/**
	 * Strings start empty and lists start empty, so later equals or size calls need no null
	 * checks; bookID alone stays null. Statuses of "0" make every can* check false, and
	 * showPurchaseBtn defaults to true.
	 */
	public Book() {
		collectionID 	= "" ;
		collectionName 	= "" ;
		collectionLabel = "" ;
		isCollectionType = false;
		bookType = 0;
		isbn = "";
		title = "";
		author = "";
		authorDesc = "";
		publisher = "";
		publishDate = "";
		source = "";
		description = "";
		description_s= "";
		regionName = "";
		videoMode = "";
		soundMode = "";
		textMode = "";
		bookVer = "";
		remark = "";
		
		purchaseStatus = "0";
		subscribeStatus = "0";
		downloadStatus = "0";
		
		currency = "";
		price = "";
		billingID = "";
		tags = "";

		bookVersionText = "";
		relatedBook = new ArrayList();
		channels = new ArrayList();
		topic = new ArrayList();
		collectionBookList = new ArrayList();
		coinList = new ArrayList();
		purchased = false;
		subscribed = false;
		downloadable = false;
		isChannelBook = false;
		
		preview = 0;
		coverNum = 0;
		cover = new ArrayList();
		
		fragment = new ArrayList();
		downloadSourceList = new ArrayList();
		downloadingSource=-1;
		state = Enumeration.BookState.View;

		collectionID = "";
		collectionName = "";
		collectionCover = "";
		isCollectionType = false;
		bookType = 0;
		collectionLabel = "";
		
		updateText = "";

	    captionR = 0;
	    captionG = 0;
	    captionB = 0;
	    captionA = 0;
		
	    restricted = "";
	    
	    showCoinBtn = false;
		showPurchaseBtn = true;
	}
	
	/**
	 * Copies identity, title, author, publisher, authorDesc and bCodeBookID, plus a new list
	 * holding the same Cover objects; every other field keeps its default. getServerBookType
	 * relies on this so its worker fills the copy's fragments rather than this book's.
	 */
	public Book(Book b) {
		this();
		
		this.bookID = b.bookID;
		this.title = b.title;
		this.author = b.author;
		this.publisher = b.publisher;
		this.cover = new ArrayList(b.cover);
		this.authorDesc = b.authorDesc;
		this.bCodeBookID = b.bCodeBookID;
		
		synchronized(relatedBook) {
			relatedBook.clear();
		}
		
		synchronized(channels) {
			channels.clear();
		}
		
		coinList.clear();
	}
		
	public Book(String bid, String tit) {
		this();
		
		this.bookID = bid;
		this.title = tit;
	}
	
	/**
	 * Builds a list placeholder: bookID becomes LOADING and state becomes Loading. A title equal
	 * to LOADING shows loading text; any other title is kept, and the author line becomes the
	 * reload prompt.
	 */
	public Book(Context context, String title) {
		this();
		
		this.bookID = Constants.LOADING;
		state = Enumeration.BookState.Loading;
		
		if (title.equals(Constants.LOADING)) {
			this.title = context.getString(R.string.network_loading_body);
			this.author = context.getString(R.string.network_loading_title);
		} else {
			this.title = title;
			this.author = context.getString(R.string.network_reload);
		}
	}
	
	public void log() {
		Log.e(Constants.logTag, "===================================");
		Log.e(Constants.logTag, bookID);
		Log.e(Constants.logTag, title);
		Log.e(Constants.logTag, author);
		Log.e(Constants.logTag, publisher);
		Log.e(Constants.logTag, publishDate);
		Log.e(Constants.logTag, source);
		Log.e(Constants.logTag, "===================================");		
	}
	
	// Verify if user has downloadable book
	public boolean bookDetailCollectionBookDownloadable() {
	    // fPrice stays -1 when price does not parse, so an empty or non-numeric price never counts
	    // as free.
	    float fPrice = -1.0f;
	    
	    try {
	        fPrice = Float.parseFloat(this.price);
	    } catch (Exception e) {
	        Log.v(Constants.logTag, "Book : bookDetailCollectionBookDownloadable(): " + e.getMessage() + ", price: " + this.price);
	    }
	    
	    // Downloadable when purchased, or when not region-restricted and either a subscribed
	    // channel book or a non-channel book priced exactly 0. For example, price "0.00" on an
	    // unrestricted non-channel book gives true, while price "" gives false unless purchased.
	    return (this.purchased || (!this.regionalRestricted && this.isChannelBook && this.subscribed) || (!this.regionalRestricted && !this.isChannelBook && fPrice == 0));
	}
	
	// Get base book information
	public boolean getInfo(SNSmsg sMsg, Context ct) {
		// Passes an empty nocache value to the full overload.
		return getInfo("", sMsg, ct);
	}
			
	// Get base book information
	public boolean getInfo(String nocache, SNSmsg sMsg, Context ct) {
	    // load base information;
	    return API.getBookInfo(this, nocache, sMsg, ct) == Enumeration.Status.Success;
	}
	
	public int getDownloadingSource()
	{
		return downloadingSource;
	}
	
	public void setDownloadingSource(int dsIndex)
	{
		downloadingSource = dsIndex;
	}

	// Get book download information
	public boolean getDownloadInfo() {
		// Uses cached download info; pass true to force a reload.
		return getDownloadInfo(false);
	}

	// Get book download information
	public boolean getDownloadInfo(boolean reload) {
	    // load base information;
	    return API.getDownloadInfo(this, reload) == Enumeration.Status.Success;
	}
	
	/**
	 * Returns the IDs the API call adds to sID, for product type "book"; status details are left
	 * in aResult.
	 */
	public String[] verifyPayment(String bID, String curr, Long price, APIResult aResult) {
		List<String> sID = new ArrayList();
		
		API.verifyPayment("book", this.bookID, bID, curr, price, 0, sID, aResult);
		
		return (String[])sID.toArray(new String[sID.size()]);
	}
	
	/**
	 * Checks access, fixes the stored viewer type and launches the reader for fragment 0,
	 * returning Success once an activity is started. preset_page is forwarded only when it is 0 or
	 * more.
	 */
	public Enumeration.Status readBook(Context context, int preset_page) {
	    String bviewer;
	    
	    // The access check is skipped only when a first fragment exists and its image or epub key
	    // matches PRIVATE_TEST_PASSWORD.
	    if (!(fragment.size() > 0 && (fragment.get(0).imageKey.equals(PRIVATE_TEST_PASSWORD) || fragment.get(0).epubKey.equals(PRIVATE_TEST_PASSWORD)))) {
            APIResult aResult = new APIResult();
            
            // checkStatus runs only while online; offline, aResult keeps its default resultID and
            // the offline branch below is taken.
            if (Device.isOnline(context)) {
            	API.checkStatus(this, aResult);
            }
            if (Device.isOnline(context) && aResult.resultID.equals("2000")) {

            	// A resultID of "2000" resets the offline counter and persists it.
            	offlineCnt = 0;
                DB.setOfflineCnt(context, this);
                
            	// With no fragments yet, download info is fetched with reload. The parent folder
            	// is read before removeBook and relinked after insertBook, so the reinserted row
            	// keeps its folder.
            	if (fragment.size() == 0) {
            		// Get book downloadable infomation
            		if (getDownloadInfo(true)) {
            			// keep the book in its folder after re-inserting it
            			String parentFolderID = DB.getParentFolder(context, this.bookID);
            			
            			DB.removeBook(context, this.bookID);
            			DB.insertBook(context, this);
            			if (parentFolderID != null && parentFolderID.length() > 0)
            				 DB.insertFolder(context, parentFolderID, this.bookID);
            			
            		} else {
                        // The book has no fragments and its download info could not be loaded.
                        return Enumeration.Status.First_Read_No_Auth;
            		}
            	}
                
            } else if (Device.isOnline(context) && aResult.resultID.equals("999")) {
            	// A resultID of "999" refuses access even if fragments are present.
            	return Enumeration.Status.No_Access_Right;
            } else {
                // Offline or any other resultID: the counter is incremented first. For example,
                // 199 becomes 200 and is refused without being saved. With no fragments the result
                // is First_Read_No_Auth; otherwise the new count is persisted and reading
                // continues.
                if(++offlineCnt >= 200) {
                	return Enumeration.Status.Access_Exceed_Limit;
                	
                } else if (fragment.size() == 0) {
                	return Enumeration.Status.First_Read_No_Auth;               
                } else {
                    DB.setOfflineCnt(context, this);
                }
            }
        }
	    // From here on fragment.get(0) must exist.
	    DB.updateOpenBookDate(context, this.bookID);

	    // What is on disk overrides the stored viewer type, and a mismatch is written to both the
	    // DB and the fragment.
	    bviewer = guessBookViewerType();
	    if (!bviewer.equals(fragment.get(0).viewerType)) {
	        DB.updateViewerType(context, this.bookID, bviewer);
	        fragment.get(0).viewerType = bviewer;
	    }
	    
	    // Set before any viewer starts; the epub branch reads its bookID from Env.book.
	    Env.book = this;
      
      // "3" opens the image viewer through Loading, with the table of contents enabled.
      if (fragment.get(0).viewerType.equals("3")) {
      	ImageViewerCallbackImpl.getInstance();
  			
      	Intent i = new Intent(context, Loading.class);
    		i.putExtra("bookID",bookID);
        i.putExtra("password", fragment.get(0).imageKey);
        i.putExtra("folder", Device.bookDir() + bookID + "/");
        i.putExtra("pageNumber", fragment.get(0).pageNumber);
    		i.putExtra("open_msg", openMsg);
    		i.putExtra("close_msg", closeMsg);
    		i.putExtra("flip_mode", flipMode);
    		i.putExtra("show_ttoc", true);  // Show TTOC
    		
    		if (preset_page >= 0) i.putExtra("preset_page", preset_page);
    		
			context.startActivity(i);
			
			return Enumeration.Status.Success;
      }
      else if (fragment.get(0).viewerType.equals("2")) {
      	
      	EpubViewerCallbackImpl.getInstance();
          Intent i = new Intent(context, EpubReaderActivity.class);
      	// The epub reader takes its path, key and bookID through static fields rather than intent
      	// extras.
      	EpubReaderActivity.epubBookPath = Device.bookDir() + this.bookID + "/";
      	EpubReaderActivity.epubPassword = fragment.get(0).epubKey;
      	EpubReaderActivity.bookID = Env.book.bookID;

          i.putExtra("open_msg", openMsg);
          i.putExtra("close_msg", closeMsg);
          i.putExtra("flip_mode", flipMode);        
          if(preset_page >= 0) i.putExtra("preset_page", preset_page);  
          
          context.startActivity(i);
          return Enumeration.Status.Success;
      }
      else if (fragment.get(0).viewerType.equals("4")) {
          
      	MCViewerCallbackImpl.getInstance();
  		// The MC viewer likewise receives its path and key through static fields.
  		MCViewer.mcPath = Device.bookDir() + this.bookID + "/";
  		MCViewer.mcPassword = fragment.get(0).mcKey;
  		
  		Intent i = new Intent(context, MCViewer.class);

          i.putExtra("open_msg", openMsg);
          i.putExtra("close_msg", closeMsg);
          i.putExtra("flip_mode", flipMode);          
          if(preset_page >= 0) i.putExtra("preset_page", preset_page);  
          
          context.startActivity(i);
          return Enumeration.Status.Success;
      }
      else if (fragment.get(0).viewerType.equals("1")) {
      	ImageViewerCallbackImpl.getInstance(); 
          
  			Intent i = new Intent(context, Loading.class);   
  			
  			 i.putExtra("bookID",bookID);
          i.putExtra("password", fragment.get(0).imageKey);
          i.putExtra("folder", Device.bookDir() + bookID + "/");
          i.putExtra("pageNumber", fragment.get(0).pageNumber);
      	i.putExtra("open_msg", openMsg);
      	i.putExtra("close_msg", closeMsg);
      	i.putExtra("flip_mode", flipMode);
      	if(preset_page >= 0) i.putExtra("preset_page", preset_page);	  
      	i.putExtra("prevID", prevBook);
      	i.putExtra("nextID", nextBook);
      	i.putExtra("IS_PDF", true);
      	i.putExtra("PLUG_PDF_KEY", Constants.PLUG_PDF_KEY);
	        
          context.startActivity(i);
          return Enumeration.Status.Success;
      }
      
      // Returned for any viewerType other than "1" to "4".
      return Enumeration.Status.General_Error;
  }
	
	// guess currect book display format from downloaded 
	public String guessBookViewerType() {
	    // Checks run in a fixed order: <bookID>/<bookID>.epub gives "2", then questionnaire.html
	    // or .htm gives "4". Next, a missing file named after bookID gives "3", and anything else
	    // gives "1". A folder holding only images therefore gives "3".
	    File file = new File(Device.bookDir() + this.bookID + "/" + this.bookID + ".epub");
        
	    if (file.exists()) {
	        // should be epub format;
	        return "2";
	    }
	    
        file = new File(Device.bookDir() + this.bookID + "/questionnaire.html");
        
        if (!file.exists()) {
            file = new File(Device.bookDir() + this.bookID + "/questionnaire.htm");
        }
	    
	    if (file.exists()) {
            // should be microcourse format;
	        return "4";
	    }
	    
	    file = new File(Device.bookDir() + this.bookID + "/" + this.bookID);
	    
        if (!file.exists()) {
            // should be image viewer format;
	        return "3";
        }
	    
        // should be PDF or others format;
        return "1";
	}
	
	/**
	 * Blocks the calling thread until the worker counts down the latch. Returns the server's
	 * viewer type for fragment 0, or "" when no fragment came back.
	 */
	public String getServerBookType() {
		Book nBook = new Book(this);
		
		CountDownLatch latch = new CountDownLatch(1);
		
		// retrieve the book type from server API
		GetServerBookTypeThread worker = new GetServerBookTypeThread(latch, nBook);
    	
    	worker.start();
    	
    	try {
    		latch.await();
    	} catch (InterruptedException e) {
    		Log.e(Constants.logTag, e.getMessage(), e);
    	}
    	
    	// if returned nBook.fragment.size() > 0
    	//		valid book type returned from Server.
		if (nBook.fragment.size() > 0) {
			return nBook.fragment.get(0).viewerType;
		} else {
			return "";
		}
	}

	/**
	 * Carries the delayed cover request inside Message.obj.
	 */
	class LoadImage {
		Enumeration.ResourceType type;
		ImageView im;
	    int milliSecond;
	    
	    public LoadImage (Enumeration.ResourceType type, ImageView im, int milliSecond){
	    	this.type = type;
	    	this.im = im;
	    	this.milliSecond = milliSecond; 	
	    }
	}
	
	/**
	 * Shows the placeholder at once and calls loadCover after milliSecond through a Handler bound
	 * to the calling thread's Looper.
	 */
	public void delayLoadCover(Enumeration.ResourceType type, ImageView im, int milliSecond){
		
		synchronized(im) {
			// The tag is set only for real books with cover entries; other books skip the tag
			// check later and always load.
			if ( !bookID.equals(Constants.LOADING) && cover.size()>0){
				im.setTag(bookID);
			}
			
			if (type == Enumeration.ResourceType.cover_s)
				im.setImageResource(R.drawable.book_loading_100);
			else if (type == Enumeration.ResourceType.cover_m)
				im.setImageResource(R.drawable.book_loading_300);
			else if (type == Enumeration.ResourceType.cover_l)
				im.setImageResource(R.drawable.book_loading_800);
		}
		
		LoadImage nLoadImage = new LoadImage(type, im, milliSecond);
		Message msg = new Message();
		msg.what = 1000;
		msg.obj = nLoadImage;
		
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {

		         switch (msg.what) {
		 		case 1000:
		 			LoadImage nLoad = (LoadImage)msg.obj;
		 			if ( !bookID.equals(Constants.LOADING) && cover.size()>0){
		 				// If the view's tag changed during the delay, the view was reused for
		 				// another book, so this stale load is dropped.
		 				if ( nLoad.im.getTag().equals(bookID)){
		 					loadCover(nLoad.type, nLoad.im);
		 				}
		 			}
		 			else
		 				loadCover(nLoad.type, nLoad.im);

		 			break;
		 		}	 	
			}
		};
		handler.sendMessageDelayed(msg, milliSecond);
		
	}
	
	/**
	 * Re-downloads the cached cover when it is missing, empty or older than COVER_UPDATE_SECONDS.
	 * On failure it retries the small cover into the same path. The path is returned whether or
	 * not any download succeeded.
	 */
	public String downloadCover(Enumeration.ResourceType type) {
		String cPath = Device.cacheDir(type) + bookID;
		
		File   cacheFile = new File(cPath);
		String coverURL = "";
		
		if ( !cacheFile.exists() || cacheFile.length() == 0 || //not exist 
			 (new Date().getTime() - cacheFile.lastModified()) >= COVER_UPDATE_SECONDS*1000){ // exist but time is over
			
			coverURL = cover.size()>0 ? getFinalCoverPath(type) : (this.BOOK_COVER_PATH + bookID + ".jpg");
			
			Enumeration.Status stat = API.download(coverURL, cPath);
			if(stat != Enumeration.Status.Success) { 
				if ( cover.size()>0)
					API.download(cover.get(0).cover_s, cPath);
			}
		}
		
		return cPath;
					 
	}
	
	/**
	 * 3*60*60 = 10800 seconds, multiplied by 1000 where it is compared with millisecond file ages.
	 */
	private static int COVER_UPDATE_SECONDS = 3*60*60; // 3 hours
	/**
	 * Returns "" when there are no covers. Otherwise it returns the size-matching URL from the
	 * first Cover, falling back to BOOK_COVER_PATH + bookID plus ".jpg", "_m.jpg" or "_l.jpg".
	 * Other resource types also give "".
	 */
	public String getFinalCoverPath(Enumeration.ResourceType type){
		String  coverURL = "";
		
		if (cover.size() <= 0) return coverURL; 
		
		if (type == Enumeration.ResourceType.cover_s){
			coverURL = cover.get(0).cover_s;
			if (coverURL == null || coverURL.length() == 0)
				coverURL = this.BOOK_COVER_PATH + bookID + ".jpg";
		}
		else if (type == Enumeration.ResourceType.cover_m){
			coverURL = cover.get(0).cover_m;
			if (coverURL == null || coverURL.length() == 0)
				coverURL = this.BOOK_COVER_PATH + bookID + "_m.jpg";
		}
		else if (type == Enumeration.ResourceType.cover_l){
			coverURL = cover.get(0).cover_l;
			if (coverURL == null || coverURL.length() == 0)
				coverURL = this.BOOK_COVER_PATH + bookID + "_l.jpg";
		}
		
		return coverURL;
		
	}
	
	/**
	 * Base for cover URLs built from bookID when the server supplied none.
	 */
	private final static String BOOK_COVER_PATH = "http://download.covers.example/images/bkcover/";
	public void loadCover(Enumeration.ResourceType type, ImageView im, ImageLoader.ImageLoaderCallback cb) {
		loadCover(type, im, 1024, cb);
	}
	
	public void loadCover(Enumeration.ResourceType type, ImageView im) {
		loadCover(type, im, 1024, null);
	}

	public void loadCover(Enumeration.ResourceType type, ImageView im, int size) {
		loadCover(type, im, size, null);
	}
	
	/**
	 * Sets the size placeholder first. Folders get the folder icon and an empty tag, and LOADING
	 * rows keep the placeholder. Real books are tagged with bookID and handed to the shared
	 * ImageLoader along with the cache path.
	 */
	public void loadCover(Enumeration.ResourceType type, ImageView im, int size, ImageLoader.ImageLoaderCallback cb) {
		// only apply for image view
		
		if (type == Enumeration.ResourceType.cover_s)
			im.setImageResource(R.drawable.book_loading_100);
		else if (type == Enumeration.ResourceType.cover_m)
			im.setImageResource(R.drawable.book_loading_300);
		else if (type == Enumeration.ResourceType.cover_l)
			im.setImageResource(R.drawable.book_loading_800);
		
		// if folder
		if (state == Enumeration.BookState.Folder) {
			im.setImageResource(R.drawable.mybooks_folder_100);
			im.setTag("");
			return;
		}
		
		String cPath = Device.cacheDir(type) + bookID;
		String coverURL = "";
		
		final ImageLoader loader = imageLoader;
		if ( !bookID.equals(Constants.LOADING)) {
			coverURL = cover.size()>0 ? getFinalCoverPath(type) : (this.BOOK_COVER_PATH + bookID + ".jpg");
			
			im.setTag(bookID);
			loader.displayImage(bookID, coverURL, cPath, im, cb);
		}

	}
	
	public int getFlipMode() {
		return flipMode;
	}
	
	public boolean tracing() {
		return tracing;
	}
	
	/**
	 * Each media flag counts as present only when its mode string is exactly "1".
	 */
	public boolean hasSound() {
		return soundMode.equals("1");
	}
	
	public boolean hasVideo() {
		return videoMode.equals("1");
	}
	
	public boolean hasText() {
		return textMode.equals("1");
	}
	
	public boolean hasMultiMedia() {
		return hasSound() || hasVideo() || hasText();
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public int getSNSType() {
		return this.snsType;
	}
	
	/**
	 * Per-size cover URLs; empty values make getFinalCoverPath fall back to the built URL.
	 */
	public class Cover {
		public String cover_s, cover_m, cover_l;
		
		public Cover() {
			cover_s = "";
			cover_m = "";
			cover_l = "";
		}
	}
	
	public class Topic {
		public String title, description, image, highImage, hotImage;
		
		public Topic() {
			title 		= "";
			description = "";
			image 		= "";
			highImage	= "";
			hotImage	= "";
		}
	}
	
	public class Fragment {
		public String fragmentID, link, pKey, sKey,
					  md5, epubKey, imageKey, mcKey;
		public int    pageNumber, fragmentSize;
		/**
		 * Read as "1" PDF, "2" epub, "3" image or "4" MC in readBook.
		 */
		public String viewerType;
		
		public Fragment() {
			fragmentID = "";
			link = "";
			pKey = "";
			sKey = "";
			md5 = "";
			epubKey = "";
			imageKey = "";
			mcKey = "";
			viewerType = "";
			fragmentSize = 0;
		}
	}	
	
	public class DownloadSource {
		public String sourceName;
		public String sourceBookID;
		public String sourceText;
	}
		
	/**
	 * Opens counted without a "2000" status; readBook refuses at 200 and persists the count
	 * through DB.setOfflineCnt.
	 */
	public int    offlineCnt;
	
	/**
	 * Uses fragment 0's pageNumber, or counts preview images when that is 0 or there is no
	 * fragment.
	 */
	public int getTotalPageNum() {
		int pageNum = fragment.size() > 0 ? fragment.get(0).pageNumber : 0;

		// fall back to counting the preview images
		if(pageNum == 0)
			pageNum = getNumOfPreviews();

		return pageNum;
	}
	
	public int getNumOfPreviews() {
		// Matches names such as "3-1.png" or "12-04.JPG"; both digit groups may be empty, so
		// "-.jpg" also counts.
		Pattern filePattern = Pattern.compile("([0-9]*)-([0-9]*)\\.(jpg|png)", Pattern.CASE_INSENSITIVE);
		String[] childFiles = null;
		int counter = 0;
		File fileDir = new File(Device.bookDir() + bookID + "/images/");

		if (fileDir.exists() && fileDir.isDirectory()) {

			childFiles = fileDir.list();
			for (String childFile : childFiles) {
				if (filePattern.matcher(childFile).matches()) {
					counter++;
				}
			}
		}
		
		return counter;
	}
	
	/**
	 * True only when the status parses to 2; null or empty gives false, and non-numeric text
	 * throws NumberFormatException.
	 */
	public boolean canPurchase() {
		if (this.purchaseStatus != null && this.purchaseStatus.length() > 0) {
			return Integer.parseInt(this.purchaseStatus) == 2;
		} else {
			return false;
		}
	}
	
	public boolean canSubscribe() {
		if (this.subscribeStatus != null && this.subscribeStatus.length() > 0) {
			return Integer.parseInt(this.subscribeStatus) == 2;
		} else {
			return false;
		}
	}
	
	/**
	 * Status 1 requires a non-channel book whose price string is exactly "0.00" (so "0" fails) and
	 * state OnDevice. Status 2 requires View or OnDevice, and any other status gives false.
	 */
	public boolean canDownload() {
		if (this.downloadStatus != null && this.downloadStatus.length() > 0) {
			switch(Integer.parseInt(this.downloadStatus)) {
			case 1:
				if (!this.isChannelBook && this.price.equals("0.00") && this.state == Enumeration.BookState.OnDevice) {
					return true;
				} else {
					return false;
				}
			case 2:
				if (state == Enumeration.BookState.View || state == Enumeration.BookState.OnDevice) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality uses bookID only, and two null IDs are equal.
		return (o instanceof Book) && (bookID == null ? ((Book)o).bookID == null : bookID.equals(((Book)o).bookID));
	}
	
	public int hashcode() {
		// Appending a null bookID yields "null", so null IDs hash alike, matching equals.
		return new StringBuffer().append(bookID).toString().hashCode();
	}
	
	@Override
	public int hashCode() {
		return hashcode();
	}
	
	/**
	 * Loads download info into the copied book and counts the latch down in finally, so the
	 * waiting caller is released even when the API call throws.
	 */
	private static class GetServerBookTypeThread extends Thread {
		CountDownLatch latch;
    	Book nBook;
    	
    	public GetServerBookTypeThread (CountDownLatch argLatch, Book argBook) {
    		latch = argLatch;
    		nBook = argBook;
    	}
    	
    	public void run() {
    		try {
    			API.getDownloadInfo(nBook, true);
    		} catch (Exception e) {
    		} finally {
    			latch.countDown();
    		}
    	}
	}
}
