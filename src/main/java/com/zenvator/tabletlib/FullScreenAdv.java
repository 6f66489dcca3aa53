/*
 * Shows a full-screen advertisement: one banner is picked at random, weighted by its score, and
 * its image is loaded, while the close button stays hidden and closing is refused until a
 * configured number of seconds has passed. A handler ticking every 500 ms shows the seconds left
 * and reveals the close button when they run out. Static fields are shared with the launching
 * code: a callback told of closes and clicks, an optional intent to start on close, and a flag
 * that is true while the ad is up.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.Device;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class FullScreenAdv extends Activity implements ImageLoader.ImageLoaderCallback  {
	/**
	 * Implemented by the launching code; notified when the ad closes and when a banner with a
	 * non-empty URI is clicked.
	 */
	public interface FullScreenAdvCallback {
		public void FullScreenAdvDidClosed(Activity activity, BannerAdv banner);
		public void FullScreenAdvDidClicked(String uri, Activity activity, BannerAdv banner);
	}
	private static final String classTag = FullScreenAdv.class.getSimpleName();
	private ImageView fullScreenImg, fullScreenClose;
	private TextView timeRemainTextView;
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	
	BannerAdv bannerAdv = null;
	
	/**
	 * When set, started once on close and then cleared, so each assignment launches at most one
	 * activity.
	 */
	private static Intent nextIntent = null;
	private ActionLogger.FullAdvSituation situation = ActionLogger.FullAdvSituation.BOOK_OPEN;
	private String bookID = "";
	
	private Date startLoadTime;
	/**
	 * Seconds the user must wait before closing; overwritten from the advertisement config in each
	 * onCreate.
	 */
	private static int IMAGE_LOADING_WAIT_SEC = 10;

	private static FullScreenAdvCallback callback;

	/**
	 * Set true in onCreate and false at the end of close.
	 */
	private static boolean showingAdv = false;
	
	public static FullScreenAdvCallback getCallback() {
		return callback;
	}

	public static void setCallback(FullScreenAdvCallback callback) {
		FullScreenAdv.callback = callback;
	}

	public static boolean isShowingAdv() {
		return showingAdv;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onCreate()");
        }
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fullscreen_adv);
		
		fullScreenImg = (ImageView)findViewById(R.id.fullscreen_img);
		fullScreenClose = (ImageView)findViewById(R.id.fullscreen_close);
		timeRemainTextView = (TextView)findViewById(R.id.timeremain_textview);
		
		IMAGE_LOADING_WAIT_SEC = AdvertisementManager.getInstance().getConfig().getFullscreenAdvCounterSecond();
		if (!AdvertisementManager.getInstance().getConfig().isFullscreenAdvCounterDisplay()) {
			timeRemainTextView.setVisibility(View.GONE);
		}

		List<BannerAdv> bannerList = AdvertisementManager.getInstance().getFullAdvList();
		
		// Pick a banner at random, weighted by its score
		int totalScore = 0;
		// Example: scores 2, 5 and 3 give a total of 10 and a draw of 1 to 10; draws 1–2 pick the
		// first banner, 3–7 the second and 8–10 the third. A zero-score banner is never picked,
		// and an empty list or zero total leaves bannerAdv null.
		for (BannerAdv adv : bannerList) {
			totalScore += adv.getScore();
		}
		if (bannerList.size() > 0 && totalScore > 0) {
			int randomNum = new Random().nextInt(totalScore) + 1;
			int currentScore = 0;
			for (BannerAdv i : bannerList) {
				currentScore += i.getScore();
				if (randomNum <= currentScore) {
					bannerAdv = i;
					break;
				}
			}

			String cachedUrl = Device.cacheDir(Enumeration.ResourceType.advertisement) + "banner" + bannerAdv.getBannerID();
			
			// The banner ID is both the view's tag and the key passed back to ImageDidLoaded,
			// which logs a view only for the chosen banner.
			fullScreenImg.setTag(bannerAdv.getBannerID());
			imageLoader.displayImage(bannerAdv.getBannerID(), bannerAdv.getMediumResBanner(), cachedUrl, fullScreenImg, true, this);
		}
		
		// The countdown starts here, not when the image has finished loading.
		startLoadTime = new Date();
		
		fullScreenClose.setVisibility(View.GONE);
		checkTimeReach.sendEmptyMessageDelayed(TextViewUpdate, 500);
		
		showingAdv = true;
	}
	
	@Override
	protected void onDestroy() {
		// Removing pending ticks stops the handler from updating views after the activity is
		// destroyed.
		checkTimeReach.removeMessages(TextViewUpdate);
		super.onDestroy();
	}

	/**
	 * Sets the situation and book ID that the click and view logging report; they default to
	 * BOOK_OPEN and an empty string.
	 */
	public void init(ActionLogger.FullAdvSituation situation, String bookID) {
		this.situation = situation;
		this.bookID = bookID;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and ignored while the close button is still hidden.
			if (fullScreenClose.getVisibility() == View.GONE) {
				return true;
			}
			close(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void close(View view) {
		Date nowTime = new Date();
		// Repeats the time check, so a call to close before the wait has passed does nothing.
		if ((nowTime.getTime() - startLoadTime.getTime()) < (IMAGE_LOADING_WAIT_SEC*1000)) {
			return;
		}
		
		checkTimeReach.removeMessages(TextViewUpdate);
		
		if (callback != null) {
			callback.FullScreenAdvDidClosed(this, bannerAdv);
		}

		if (nextIntent == null) {
			finish();
		} else {
			startActivity(nextIntent);
			nextIntent = null;
			finish();
		}
		
		showingAdv = false;
	}

	private static final int TextViewUpdate = 1000;
	Handler checkTimeReach = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TextViewUpdate:
				Date nowTime = new Date();
				// Whole seconds elapsed are truncated: with a 10 second wait and 3400 ms elapsed,
				// 3 seconds count and 7 remain. Ticks stop once none remain.
				int remaining = IMAGE_LOADING_WAIT_SEC - (int) ((nowTime.getTime() - startLoadTime.getTime()) / 1000);
				if (remaining > 0) {
					String outputString = (String) getResources().getText(R.string.adv_waiting_time);
					// The string resource holds the placeholder "xxx", replaced with the seconds
					// left.
					outputString = outputString.replace("xxx", String.valueOf(remaining));
					timeRemainTextView.setText(outputString);
					checkTimeReach.sendEmptyMessageDelayed(TextViewUpdate, 500);
				} else {
					timeRemainTextView.setVisibility(View.GONE);
					fullScreenClose.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	public static Intent getNextIntent() {
		return nextIntent;
	}

	public static void setNextIntent(Intent nextIntent) {
		FullScreenAdv.nextIntent = nextIntent;
	}


	public void bannerClicked(View view) {
		if (callback != null) {
			// The callback is told and the click logged only when a banner was picked and it has a
			// non-empty URI.
			if (bannerAdv != null && bannerAdv.getURI() != null && bannerAdv.getURI().length() > 0) {
				callback.FullScreenAdvDidClicked(bannerAdv.getURI(), this, bannerAdv);
				ActionLogger.logFullAdvBannerClick(bannerAdv.getBannerID(), situation, bookID, this);
			}
		}
	}

	private boolean bannerDidLoaded = false;

	@Override
	public void ImageDidLoaded(String bannerID, Bitmap bitmap, ImageView v) {
		if (bannerID.equals(bannerAdv.getBannerID())) {
			bannerDidLoaded = true;
			ActionLogger.logFullAdvBannerView(bannerID, situation, bookID, this);
		}
	}

	@Override
	public void ImageLoadFailed() {
		bannerDidLoaded = false;
	}

	private static final int MSG_NETWORK_ERROR = 2001;
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NETWORK_ERROR) {
				Toast.makeText(FullScreenAdv.this, R.string.error_network, Toast.LENGTH_LONG).show();
			}
		}
	};
}
