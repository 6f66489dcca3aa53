/*
 * Shows one news article in a WebView and lets the user share its linked book as a QR code. The
 * article comes either from the News object already held in Env.news or, when the intent asks for
 * a network load, from a background fetch by news ID. All view changes go through the updateUI
 * handler: 1000 loads the page, 1001 shows a network error, 2000 sets the title and book-detail
 * menu entry, and 3000 builds the share dialog. The WebView's progress sets the width of a bar
 * inside a background layout, and a finished page hides the loading text and that bar.
 */
package com.zenvator.hotlib;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.Device;
import com.zenvator.unit.News;
import com.zenvator.utilities.Env;

import java.util.EnumMap;
import java.util.Map;

public class NewsDetail extends com.zenvator.tabletlib.BaseActivity{
	public static final String LOAD_FROM_NETWORK_KEY = "LOAD_FROM_NETWORK_KEY";
	public static final String NEWS_ID_KEY = "NEWS_ID_KEY";
	/**
	 * The XXXXX marker is replaced with the article's book ID when the share dialog is built.
	 */
	private static final String SHARING_24READER_LINK = "http://www.bookshare.example/" + "XXXXX" + "?sharing=true";
	private static final String classTag = NewsDetail.class.getSimpleName();
	WebView newsWebView;
	TextView loadingView;
	View progressBar;
	RelativeLayout progressBackground;
	/**
	 * Taken from Env.news in onCreate, then replaced with a fresh News holding only the ID when
	 * loading from the network.
	 */
	News news;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onCreate()");

		this.setContentView(R.layout.news_detail2);

		initTopMenuBar(false, false, false, false, false, false, false);
		this.setSelectedMenuItem(R.id.menu_newscenter);

		newsWebView = (WebView) this.findViewById(R.id.news_webview);
		loadingView = (TextView) this.findViewById(R.id.loading_text);
		progressBackground = (RelativeLayout) this.findViewById(R.id.progress_bg);
		progressBar = this.findViewById(R.id.progress_bar);
		
		news = Env.news;
		
		WebSettings webSettings = newsWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		// Zoom is off and wide viewport is off; the page width comes from the width query
		// parameter added when the URL is loaded.
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		newsWebView.setInitialScale(1);
		
		newsWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar width is that fraction of the background width; for example, a 400 px
				// background at progress 25 gives 100 px.
				int width = (int) (progressBackground.getWidth() * 1.0f * newProgress / 100);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
				params.width = width;
				progressBar.setLayoutParams(params);
			}
		});
		// Passing true also clears disk-cached files, so each opening fetches the page again.
		newsWebView.clearCache(true);
		newsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		newsWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    	Log.v(Constants.logTag,classTag + " , newsWebView error: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
		    }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.v(Constants.logTag, classTag + " , no activity for url: " + url, e);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingView.setVisibility(View.GONE);
				progressBackground.setVisibility(View.GONE);
			}
		});

		// Must run after the WebView clients are set, so that progress and page-finished callbacks
		// apply to this load.
		loadNewsDetails();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": onStart()");
	}
	
	@Override
	public void onReload(boolean website){
		super.onReload(website);
		// Reloads only when the website flag is set; other reloads just reach the base class.
		if(website){
			loadNewsDetails();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(Constants.logTag, "onActivityResult");
	}
	
	public void loadNewsDetails() {
		if(Constants.keepLog)Log.v(Constants.logTag, classTag + ": loadNewsDetails()");
		if(getIntent().getBooleanExtra(LOAD_FROM_NETWORK_KEY, false)){
			// A missing extra gives ID 0, and only positive IDs start a fetch; otherwise news
			// stays an empty News and nothing is loaded.
			final int newsID = getIntent().getIntExtra(NEWS_ID_KEY, 0);
			news = new News();
			news.setNewsID(newsID);
			if(newsID > 0){
				new Thread(){
					@Override
					public void run() {
						// The worker thread only sends messages; the handler was created with the
						// activity, so the messages are handled on the main thread in the order
						// sent, with 1000 loading the page before 2000 sets the title.
						Enumeration.Status status = NewsAPI.getNewsDetails(news, "24Reader Hot", new APIResult());
						if(status == Enumeration.Status.Success){
							updateUI.sendEmptyMessage(1000);
							updateUI.sendEmptyMessage(2000);
						}else{
							updateUI.sendEmptyMessage(1001);
						}
					}
				}.start();
			}
		}else{
			if(news != null){
				// The width is half the update width on tablets and a quarter elsewhere, with a
				// floor of 350; for example, 1000 gives 500 on a tablet but 250 on a phone, which
				// is raised to 350.
				int newsWebWidth = 350;
				if(Device.isTablet(this)){
					newsWebWidth = Device.getUpdateWidth(this)/2;
				}else{
					newsWebWidth = Device.getUpdateWidth(this)/4;
				}
				if(newsWebWidth < 350){
					newsWebWidth = 350;
				}
				newsWebView.loadUrl(news.getMobileUrl() + "?width=" + newsWebWidth);
				// The page is loaded directly here, so only the menu refresh is posted.
				updateUI.sendEmptyMessage(2000);
			}
		}
	}
	
	Handler updateUI = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000://set news webview
				// Uses the same width rule as loadNewsDetails, applied to the fetched news.
				int newsWebWidth = 350;
				if(Device.isTablet(NewsDetail.this)){
					newsWebWidth = Device.getUpdateWidth(NewsDetail.this)/2;
				}else{
					newsWebWidth = Device.getUpdateWidth(NewsDetail.this)/4;
				}
				if(newsWebWidth < 350){
					newsWebWidth = 350;
				}
				newsWebView.loadUrl(news.getMobileUrl() + "?width=" + newsWebWidth);
				break;
			case 1001://show network error message
				Toast.makeText(NewsDetail.this, R.string.error_network, Toast.LENGTH_LONG).show();
				break;
			case 2000://refresh top menu bar
				supportInvalidateOptionsMenu();
				if(getActionBar() != null){
					getActionBar().setTitle(news.getNewsTitle());
				}
				try {
					// The entry is shown only for a positive integer ID: "12" shows it, "0" or ""
					// leaves it off, and "abc" throws NumberFormatException, which is caught
					// below.
					if(news.getBookID() != null && news.getBookID().length() > 0 && Integer.parseInt(news.getBookID()) > 0){
						targetBookID = news.getBookID();
						setTopMenuBookDetail(true);
					}
				} catch (NumberFormatException e) {
					// not a book ID: the entry stays off
				}
				break;
			case 3000://share book
				try {
					// A null news gives a link with an empty ID.
					String contents = SHARING_24READER_LINK.replace("XXXXX", (news != null ? news.getBookID() : ""));
					// The side is 80% of the smaller screen dimension; for example, 800 x 1280
					// gives 640.
					int width = (int) (Math.min(Device.getUpdateWidth(NewsDetail.this), Device.getUpdateHeight(NewsDetail.this)) * 0.8f);
					QRCodeWriter writer = new QRCodeWriter();
			        Map<EncodeHintType, String> hint = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
			        try {
						hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				        BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, width);
				        // Width and height are read back from the matrix because they can differ
				        // from the requested size.
				        width = matrix.getWidth();
						int height = matrix.getHeight();
						// Row-major pixels: index y * width + x holds black for a set module and
						// white otherwise.
						int[] pixels = new int[width * height];
						for (int y = 0; y < height; y++) {
							int offset = y * width;
							for (int x = 0; x < width; x++) {
								pixels[offset + x] = matrix.get(x, y) ? Color.BLACK: Color.WHITE;
							}
						}
						Bitmap qrCodeBMP = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						qrCodeBMP.setPixels(pixels, 0, width, 0, 0, width, height);
			        	LayoutInflater inflater = LayoutInflater.from(NewsDetail.this);
			        	View qrcodeView = inflater.inflate(R.layout.share_book, null);
			        	ImageView qrcodeImageView = (ImageView) qrcodeView.findViewById(R.id.qrcode_img);
			        	TextView qrcodeTextView = (TextView) qrcodeView.findViewById(R.id.qrcode_link);
			        	View invisibleView = qrcodeView.findViewById(R.id.invisible_view);
			        	Button gotoButton = (Button) qrcodeView.findViewById(R.id.qrcode_go);
			        	qrcodeImageView.setImageBitmap(qrCodeBMP);
			        	qrcodeTextView.setText(contents);
			        	qrcodeTextView.setTextIsSelectable(true);
			        	// The link text can be selected and copied but not edited.
			        	qrcodeTextView.setKeyListener(null);
			        	gotoButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent aIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(contents));
								startActivity(aIntent);
							}
						});
			        	// A full-screen, untitled dialog with a transparent background, closed by
			        	// back or an outside touch.
			        	Dialog dialog = new Dialog(NewsDetail.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			        	dialog.setContentView(qrcodeView);
			        	dialog.setCancelable(true);
			        	dialog.show();
			        	// Puts focus on the invisible view instead of the selectable link text.
			        	invisibleView.requestFocus();
					} catch (Exception e) {
						Log.v(Constants.logTag, e.getMessage(),e);
					}
				} catch (Exception e) {
					Log.v(Constants.logTag, e.getMessage(),e);
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Raises WebView text zoom by 20 points on each call, for example from 100 to 120; zoomOut
	 * lowers it by the same step.
	 */
	public void zoomIn(View v){
		WebSettings webSettings = newsWebView.getSettings();
		Log.v(Constants.logTag,classTag + " : textzoom:" + webSettings.getTextZoom());
		Log.v(Constants.logTag,classTag + " : textsize:" + webSettings.getDefaultFontSize());
		webSettings.setTextZoom(webSettings.getTextZoom() + 20);
	}
	
	public void zoomOut(View v){
		WebSettings webSettings = newsWebView.getSettings();
		Log.v(Constants.logTag,classTag + " : textzoom:" + webSettings.getTextZoom());
		Log.v(Constants.logTag,classTag + " : textsize:" + webSettings.getDefaultFontSize());
		webSettings.setTextZoom(webSettings.getTextZoom() - 20);
	}
}
