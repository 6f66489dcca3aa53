/*
 * Drives a home-screen widget showing up to three recommended book covers plus search, scan and
 * more buttons. Both onUpdate and loadNextPage start UpdateService. Its onStart builds the
 * RemoteViews, pushes them at once, and starts a thread that fetches one page of books. The book
 * list and then each decoded cover return to the service's Handler as messages 1000 and 1001; 1000
 * sets click intents and hides empty slots, and each 1001 pushes the shared RemoteViews again.
 * page, appWidgetManager and thisWidget are static and shared between the provider and the
 * service.
 */
package com.zenvator.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Advertisement;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;

import java.util.ArrayList;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

	private static final String classTag = "Widget";
	
	/**
	 * Page number sent to the book-list request; loadNextPage advances it.
	 */
	static int page = 1;
	
    static int appWidgetIds[];
    protected static AppWidgetManager appWidgetManager;
    protected static ComponentName thisWidget;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Constants.keepLog)
	        Log.v(Constants.logTag, classTag + ": onUpdate() " + page);
        Device.init(context, true);
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
        WidgetProvider.appWidgetManager = appWidgetManager;
    }
    
    public void loadNextPage(Context context) {
    	// Cycles through the five values 0 to 4, for example 1, 2, 3, 4, 0, 1.
    	page = (page + 1) % 5;
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
    }

    
    public static class UpdateService extends Service {

    	public class ViewThread extends Thread {
    		public RemoteViews rviews;
    		public Context context;
    		
    		public ViewThread(RemoteViews rviews, Context context) {
    			this.rviews = rviews;
    			this.context = context;
    		}
    	}
    	
    	/**
    	 * One thread per cover; i is the slot index into obj.bookImgID.
    	 */
    	public class BookThread extends Thread {
    		public Book book;
    		public ViewPassObj obj;
    		public int i;
    		
    		public BookThread(Book book, ViewPassObj obj, int i) {
    			this.book = book;
    			this.obj = obj;
    			this.i = i;
    		}
    	}
    	
    	/**
    	 * Payload of message 1000: the shared RemoteViews, the slot view ids and the fetched
    	 * books.
    	 */
    	public class ViewPassObj {
    		public RemoteViews rviews;
    		public Context context;
    		public int[] bookImgID;
    		public List<Book> bookList;
    	}

    	/**
    	 * Payload of message 1001: one decoded cover and the slot it belongs to.
    	 */
    	public class BookViewObj {
    		public RemoteViews rviews;
    		public Bitmap bitmap;
    		public int viewID;
    	}
    	
    	/**
    	 * Built without a Looper argument on the service's thread, so messages sent from the
    	 * worker threads are handled one at a time there.
    	 */
    	Handler updateUI = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			case 1000:	/* Received book list for the widget */
					ViewPassObj vb = (ViewPassObj) msg.obj;
        			// There are always three slots. With two books, i = 2 hides book_3. An empty
        			// list hides book_2 and book_3 but leaves book_1 visible, as buildUpdate set
        			// it.
        			for (int i = 0; i < 3; i++) {
        				if (vb.bookList.size() > i) {
        					Book b = vb.bookList.get(i);
        					new BookThread(b, vb, i) {
        						@Override
        			    		public void run() {
        							// The cover fetch and decode run on this worker thread, not on
        							// the handler's. A null bitmap leaves the slot unchanged, and
        							// no message is sent.
        							Bitmap bitmap = BitmapFactory.decodeFile(book.downloadCover(Enumeration.ResourceType.cover_m));
        							if (bitmap != null) {
        								BookViewObj bo = new BookViewObj();
        								bo.bitmap = bitmap;
        								bo.rviews = obj.rviews;
        								bo.viewID = obj.bookImgID[i];
        						    	Message msg = new Message();
        						    	msg.what = 1001;	// 1001: bookView update
        						    	msg.obj = bo;
        						    	updateUI.sendMessage(msg);
        							}
        			    		}
        			    	}.start();
        			    	// Click Action
                            Intent sIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(Constants.URI_PREFIX + "://bookdetail?bookID="+b.bookID));
                            // Each book's Intent has a different data Uri, so the three
                            // PendingIntents stay distinct even though they share request code 0.
                            PendingIntent bookIDIntent = PendingIntent.getActivity(vb.context,0, sIntent, 0);
                            vb.rviews.setOnClickPendingIntent(vb.bookImgID[i],bookIDIntent); //a single id
        				} else {
							if (i==1) {vb.rviews.setInt(R.id.book_2, "setVisibility", View.INVISIBLE);}
							if (i==2) {vb.rviews.setInt(R.id.book_3, "setVisibility", View.INVISIBLE);}
						}
					}
        			break;
    			case 1001:	/* Update Bitmap on screen */
        			BookViewObj b = (BookViewObj) msg.obj;
    				// The same RemoteViews object carries every earlier action, so each cover
    				// update also delivers the click intents set under message 1000.
    				b.rviews.setImageViewBitmap(b.viewID, b.bitmap);
                    if (appWidgetManager != null && 
                    		thisWidget != null && b.rviews != null)
                    	appWidgetManager.updateAppWidget(thisWidget, b.rviews);
        			break;
    			}
    		}
    	};
    	
		@Override
		public void onStart(Intent intent, int startId) {
	        if (Constants.keepLog)
		        Log.v(Constants.logTag, classTag + ": onStart()");
	
	        // buildUpdate returns before the book fetch finishes; covers arrive later through the
	        // handler.
	        RemoteViews updateViews = buildUpdate(this);
	        // Update the widget via the service
	        thisWidget = new ComponentName(this, WidgetProvider.class);
	        // Both statics are set here on the handler's thread before onStart returns, so they
	        // are in place before message 1001 is handled.
	        appWidgetManager = AppWidgetManager.getInstance(this);
	        appWidgetManager.updateAppWidget(thisWidget, updateViews);
		}

		@Override
	    public IBinder onBind(Intent intent) {
	        // We don't need to bind to this service
	        return null;
	    }
		
	    public RemoteViews buildUpdate(Context context) {
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

			// All three slots start visible; the handler hides the ones without a book.
			updateViews.setInt(R.id.book_1, "setVisibility", View.VISIBLE);
			updateViews.setInt(R.id.book_2, "setVisibility", View.VISIBLE);
			updateViews.setInt(R.id.book_3, "setVisibility", View.VISIBLE);
			
			new ViewThread(updateViews, context) {
				@Override
				public void run() {
	    	    	Device.init(context, true);
	    	        // Makes up to three attempts and stops at the first Success. If all three
	    	        // fail, no message is sent and the widget keeps only its buttons.
	    	        for (int i=0; i<3; i++) {	// retry loop
	        			ArrayList<Book> recommandedBooks = new ArrayList<Book>();
	        	        ArrayList<Advertisement> advertisements = new ArrayList<Advertisement>();
	        	        APIResult result = new APIResult();
	
	        			// Asks for page number page with a count of 3; the books are written into
	        			// recommandedBooks.
	        			Enumeration.Status ResultStatus = API.getBookList("11", "4", "558", page, 3, recommandedBooks, advertisements, result, false);
	        			if (ResultStatus == Enumeration.Status.Success) {
	        				// Get 3 books id from server
		    		    	int[] bookImgID = {R.id.book_1, R.id.book_2, R.id.book_3};
		    		    	ViewPassObj vb = new ViewPassObj();
		    				vb.bookImgID = bookImgID;
		    				vb.context = context;
		    				vb.rviews = this.rviews; 
		    				vb.bookList = recommandedBooks; 
	
		    		    	Message msg = new Message();
		    		    	msg.what = 1000;	// 1000 : viewBooks update
		    		    	msg.obj = vb;
	    		    		updateUI.sendMessage(msg);
	    		    		break;
		    		    }
	    	        }
				}
			}.start();
			
	        // Create Search bar: Search button
            PendingIntent searchIntent = PendingIntent.getActivity(context,0,new Intent(Intent.ACTION_VIEW,Uri.parse(Constants.URI_PREFIX + "://search")),0);
            updateViews.setOnClickPendingIntent(R.id.widget_search, searchIntent);
	        // Create Search bar: Scan button
	        try {
	        	// The same presence check as in ScanQR; the scan button is shown only when the
	        	// scanner is installed.
	        	getPackageManager().getPackageInfo("com.google.zxing.client.android", 0);
	        	updateViews.setViewVisibility(R.id.widget_scan, View.VISIBLE);
	        	Intent intent = new Intent(Intent.ACTION_MAIN);
	        	intent.setClassName(context.getPackageName(), "com.zenvator.widget.ScanQR");
	        	PendingIntent scanIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        	updateViews.setOnClickPendingIntent(R.id.widget_scan, scanIntent);
	        } catch (PackageManager.NameNotFoundException e) {
	        	updateViews.setViewVisibility(R.id.widget_scan, View.GONE);
	        } 
            // Create Search bar: More button
            PendingIntent moreIntent = PendingIntent.getActivity(context, 0, new Intent(context, UpdateWidget.class), 0);
            updateViews.setOnClickPendingIntent(R.id.widget_more, moreIntent);

            if (Constants.keepLog)
    	        Log.v(Constants.logTag, classTag + ": buildUpdate() finished");
	        return updateViews;
	    }
	}
}
