/*
 * A footer advertisement bar that, while the advertisement manager's config enables footer ads,
 * shows a rotating banner image and hides itself otherwise. Two handlers do the work on the thread
 * that built the view. changeImage picks a banner by score weight, loads it through the shared
 * image loader and reschedules itself after the configured interval. refreshUI sets visibility
 * from the same config flag. init (or resume/refresh) starts the rotation, the loopStarted flag
 * keeps a second chain from starting, and pause/finish stop it; clicks and successful loads are
 * logged and clicks go to the registered callback.
 */
package com.zenvator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.adapter.ImageLoader;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.Device;
import com.zenvator.utilities.AdvertisementManager;
import com.zenvator.utilities.actionlogger.ActionLogger;

import java.util.List;
import java.util.Random;

public class AdvBar extends RelativeLayout implements
		ImageLoader.ImageLoaderCallback
{

	private static String classTag = "AdvBar";

	private TextView advText;
	private ImageView bannerImg;
	/**
	 * One loader instance is shared by every AdvBar, since the field is static.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * True while a changeImage chain is scheduled; resume and refresh test it so they never queue
	 * a second rotation alongside a running one.
	 */
	private boolean loopStarted = false;
	private boolean bannerDidLoaded = false;
	private Activity currentActivity = null;
	/**
	 * Banner picked by the latest rotation step; null until the first pick, so clicks do nothing
	 * before then.
	 */
	private BannerAdv bannerAdv;
	private ActionLogger.Source fromSource;
	private AdvBarCallback callback = null;

	public interface AdvBarCallback
	{
		public void advBarDidClicked(String uri, Activity activity);
	}

	/**
	 * Only changeImage messages are removed here; a queued refreshUI message can still run and
	 * change visibility.
	 */
	public void finish()
	{
		loopStarted = false;
		changeImage.removeMessages(1000);
	}

	/**
	 * When footer ads are disabled nothing is queued, so visibility is left as it was; when
	 * enabled the first banner is picked at once and the bar is shown 500 ms later.
	 */
	public void init(Activity currentActivity, AdvBarCallback callback,
			ActionLogger.Source fromSource)
	{
		this.currentActivity = currentActivity;
		this.callback = callback;
		this.fromSource = fromSource;
		if (AdvertisementManager.getInstance().getConfig().isFooterAdvEnable())
		{
			loopStarted = true;
			refreshUI.sendEmptyMessageDelayed(1000, 500);
			changeImage.sendEmptyMessage(1000);
		}
	}

	public void setCurrentActivity(Activity currentActivity)
	{
		this.currentActivity = currentActivity;
	}

	public AdvBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.advbar, this, true);

		// In a layout editor only the inflation runs; views, click listener and text are set up
		// only on a device.
		if (!isInEditMode())
		{
			advText = (TextView) findViewById(R.id.adv_text);
			bannerImg = (ImageView) findViewById(R.id.banner_img);
			bannerImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bannerClicked(v);
				}
			});
			advText.setText(getResources().getString(R.string.adv_bar_text));
		}
	}

	public AdvBarCallback getCallback()
	{
		return callback;
	}

	public void setCallback(AdvBarCallback callback)
	{
		this.callback = callback;
	}

	public void pause()
	{
		this.loopStarted = false;
		changeImage.removeMessages(1000);
	}

	/**
	 * Restarts rotation only when enabled and not already running, but visibility is re-checked
	 * either way, so a disabled config hides the bar on resume.
	 */
	public void resume()
	{
		if (AdvertisementManager.getInstance().getConfig().isFooterAdvEnable())
		{
			if (!loopStarted)
			{
				loopStarted = true;
				changeImage.sendEmptyMessage(1000);
			}
		}
		refreshUI.sendEmptyMessage(1000);
	}

	public void refresh()
	{
		if (AdvertisementManager.getInstance().getConfig().isFooterAdvEnable())
		{
			if (!loopStarted)
			{
				loopStarted = true;
				changeImage.sendEmptyMessage(1000);
			}
		}
		refreshUI.sendEmptyMessage(1000);
	}

	/**
	 * Both the first rotation step (if rotation was stopped) and the visibility check wait delay
	 * milliseconds.
	 */
	public void refresh(long delay)
	{
		if (AdvertisementManager.getInstance().getConfig().isFooterAdvEnable())
		{
			if (!loopStarted)
			{
				loopStarted = true;
				changeImage.sendEmptyMessageDelayed(1000, delay);
			}
		}
		refreshUI.sendEmptyMessageDelayed(1000, delay);
	}

	/**
	 * Needs both a callback and a chosen banner; the activity passed is whatever init or
	 * setCurrentActivity stored, or null if neither ran.
	 */
	public void bannerClicked(View v)
	{
		if (callback != null)
		{
			if (bannerAdv != null)
			{
				callback.advBarDidClicked(bannerAdv.getURI(), currentActivity);
				ActionLogger.logFooterAdvBannerClick(bannerAdv.getBannerID(),
						currentActivity);
			}
		}
	}

	/**
	 * Puts a newline between characters with none at the end, e.g. "abc" becomes "a\nb\nc"; an
	 * empty string comes back empty.
	 */
	public String getOneCharPerLineString(String str)
	{
		String rt = "";
		while (str.length() > 1)
		{
			rt += str.substring(0, 1) + "\n";
			str = str.substring(1);
		}
		rt += str.substring(0);
		return rt;
	}

	/**
	 * Each message picks and loads one banner and then posts the next message, so the chain keeps
	 * polling even while the banner list is empty and picks up banners that appear later.
	 */
	Handler changeImage = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			List<BannerAdv> bas = AdvertisementManager.getInstance()
					.getFooterBannerAdvList();
			if (bas.size() > 0)
			{
				// pick a banner at random, weighted by its score
				int totalWeight = 0;
				for (BannerAdv ba : bas)
				{
					totalWeight += ba.getScore();
				}
				// r runs from 1 to the score total and the first banner whose running sum reaches
				// r wins. With scores 3, 1, 6 the total is 10; r = 4 skips the first (sum 3) and
				// picks the second (sum 4), so each banner's chance is its score over the total.
				int r = new Random().nextInt(totalWeight) + 1;
				totalWeight = 0;
				for (BannerAdv ba : bas)
				{
					totalWeight += ba.getScore();
					if (r <= totalWeight)
					{
						bannerAdv = ba;
						break;
					}
				}
				// Each banner gets its own cache file, named "banner" plus its ID in the
				// advertisement cache directory.
				String filename = Device
						.cacheDir(Enumeration.ResourceType.advertisement) + "banner"
						+ bannerAdv.getBannerID();

				bannerImg.setTag(bannerAdv.getBannerID());
				imageLoader.displayImage(bannerAdv.getBannerID(),
						bannerAdv.getMediumResBanner(), filename, bannerImg,
						true, AdvBar.this);
			}
			// The config interval is multiplied by 1000 because the delay is in milliseconds, e.g.
			// an interval of 15 gives 15000 ms.
			changeImage
					.sendEmptyMessageDelayed(
							1000,
							AdvertisementManager.getInstance().getConfig()
									.getFooterAdvInterval() * 1000);
		}
	};

	/**
	 * Only what 1000 is handled; GONE rather than INVISIBLE is used so a disabled bar takes no
	 * layout space.
	 */
	Handler refreshUI = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1000 :
					if (AdvertisementManager.getInstance().getConfig()
							.isFooterAdvEnable())
					{
						AdvBar.this.setVisibility(View.VISIBLE);
					}
					else
					{
						AdvBar.this.setVisibility(View.GONE);
					}
					break;

				default :
					break;
			}
		}
	};

	/**
	 * Logs a view only when the reported key matches the current banner's ID, the key displayImage
	 * received; a load reported for any other key is ignored.
	 */
	@Override
	public void ImageDidLoaded(String uri, Bitmap bitmap, ImageView target)
	{
		if (uri.equals(bannerAdv.getBannerID()))
		{
			bannerDidLoaded = true;
			ActionLogger.logFooterAdvBannerView(uri, currentActivity);
		}
	}

	@Override
	public void ImageLoadFailed()
	{
		bannerDidLoaded = false;
	}
}
