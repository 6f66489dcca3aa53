/*
 * Shows a web page in a WebView where the user pays for a book or a channel, picked by the "book"
 * intent extra. onCreate posts the login body from API.loginWeb() to the site's login address.
 * When navigation later reaches Constants.baseWeb, the first arrival is sent to the purchase page
 * for Env.book or Env.channel, and any later arrival closes the activity. Only one of the two
 * WebViewClient callbacks acts on these arrivals, chosen by whichever fires first, and both share
 * the arrival counter.
 */
package com.zenvator.tabletlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.config.Constants;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;

import java.lang.reflect.Method;

public class Purchase extends BaseActivity {

	private static final String classTag = "Purchase";

	TextView title, progress;
	WebView webview;
	boolean purchaseBook;
	/**
	 * Counts arrivals at Constants.baseWeb: 1 loads the purchase page, 2 or more finish the
	 * activity.
	 */
	int mainPageTimes = 0;
	/**
	 * Starts at 0. The first WebViewClient callback to run sets it to 1 for onPageStarted or 2 for
	 * shouldOverrideUrlLoading, and from then on only that callback acts, so one navigation is not
	 * counted twice.
	 */
	int fixWebViewBug = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Device.init(this, false);
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onCreate()");

		// get purchase type
		purchaseBook = getIntent().getBooleanExtra("book", false);

		setContentView(R.layout.purchase);

		title = (TextView) findViewById(R.id.purchase);
		progress = (TextView) findViewById(R.id.purchase_progress);
		webview = (WebView) findViewById(R.id.purchase_webview);

		title.setText(purchaseBook ? R.string.title_purchase : R.string.title_purchase_channel);

        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// settings for webview
		webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        // only some WebView implementations offer setIsCacheDrawBitmap
        try {
            // getMethod throws NoSuchMethodException when the method is absent and the empty catch
            // swallows it, so the layout algorithm is set only where the call succeeded.
            Method m = webview.getClass().getMethod("setIsCacheDrawBitmap", new Class[]{Boolean.TYPE});
            if (m != null) {
                m.invoke(webview, false);
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
        } catch (Exception e) {
        }

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				showNetworkLoading(newProgress);
			}
		});

        webview.setWebViewClient(new WebViewClient(){
        	@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
            {
				// The first callback to run claims the handling; this one returns early once
				// shouldOverrideUrlLoading has claimed it.
				if(fixWebViewBug==0) {
					fixWebViewBug = 1;
				}
				else if(fixWebViewBug!=1) {
					return;
				}
				
        		if(Constants.keepLog)
					Log.v(Constants.logTag, "Web view start : " + url);
				if(url.equals(Constants.baseWeb))
        		{
        			mainPageTimes++;
        			// On the first arrival a book with payment "3" goes to the
        			// purchasesEbook3HK_confirm page and any other payment value to the other book
        			// form path. A channel goes to its page, e.g. channel 7 gives baseWeb +
        			// "purchases/purchasesChannel/channel_id/7/hiddenToolbar/1".
        			if(mainPageTimes==1)
        			{
        				String goToURL = "";
        				if(purchaseBook) 
                        {
                            if (User.getPayment().equals("3")) {
    		                    goToURL = Constants.baseWeb + "purchases/purchasesEbook3HK_confirm/book_id/"
    		                        + Env.book.bookID + "/hiddenToolbar/1";
                            } else {
                                goToURL = Constants.baseWeb + "paypal/form/book_id/"
                                    + Env.book.bookID + "/hiddenToolbar/1";
                            }
                        } else {
        					goToURL = Constants.baseWeb + "purchases/purchasesChannel/channel_id/"
        						+ Env.channel.channelID + "/hiddenToolbar/1";
                        }
        				
        				if(Constants.keepLog)
        					Log.v(Constants.logTag, "Web view REJECTED by developer");
        				// The base page load is stopped so that the purchase URL replaces it.
        				view.stopLoading();
                        								
        				view.loadUrl(goToURL);
        			}
        			else
        			{
        				// finish() this activity
        				Purchase.this.finish();
        			}
        		} 
        	}
        	
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
        		if(fixWebViewBug==0) {
					fixWebViewBug = 2;
				}
				else if(fixWebViewBug!=2) {
					return false;
				}
        		
        		if(Constants.keepLog)
					Log.v(Constants.logTag, "Web view go to : " + url);

        		// check if it is the main page
        		if(url.equals(Constants.baseWeb))
        		{
        			mainPageTimes++;
        			if(mainPageTimes==1)
        			{
        				String goToURL = "";
        				if(purchaseBook) 
                        {
                              if (User.getPayment().equals("3")) {
                                      goToURL = Constants.baseWeb + "purchases/purchasesEbook3HK_confirm/book_id/"
                                          + Env.book.bookID + "/hiddenToolbar/1";
                              } else {
            					goToURL = Constants.baseWeb + "paypal/form/book_id/"
            						+ Env.book.bookID + "/hiddenToolbar/1";
                              }
                        } else {
        					goToURL = Constants.baseWeb + "purchases/purchasesChannel/channel_id/"
        						+ Env.channel.channelID + "/hiddenToolbar/1";
                        }
        				
        				if(Constants.keepLog)
        					Log.v(Constants.logTag, "Web view go to : " + goToURL);                
        				// Returning true keeps the WebView from loading the base page, because
        				// goToURL is loaded instead.
        				view.loadUrl(goToURL);
        				// REJECTED by developer
        				return true;
        			}
        			else
        			{
        				// finish() this activity
        				Purchase.this.finish();
        			}
        		} 
        		// ACCEPT by developer
        		return false;
            }
        });
        
        // Entry point of the flow: the pages loaded after this post are the ones the callbacks
        // above check against Constants.baseWeb.
        webview.postUrl(Constants.baseWeb + "user/login_process/", API.loginWeb());
	}

	/**
	 * Fed 0–100 by onProgressChanged. Below 100 the label shows the loading text plus the percent,
	 * e.g. 42 gives "…42%", and at 100 the label is hidden.
	 */
	public void showNetworkLoading(int percent) {
		if (percent < 100) {
			progress.setText(getString(R.string.purchase_browser_loading)
					+ percent + "%");
			progress.setVisibility(View.VISIBLE);
		} else
			progress.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (Constants.keepLog)
			Log.v(Constants.logTag, classTag + ": onBackPressed()");
		
		// ask for quit
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.ui_main_wanna_quit));
		dialog.setPositiveButton(getResources().getString(
				R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setNegativeButton(getResources().getString(
				R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
}
