/*
 * Fetches advertisement banners through the API on a background thread and decides when to launch
 * the FullScreenAdv activity. loadBannerList hands the API a fresh list and the shared config,
 * then on the main thread clears the three static lists, sorts each returned banner into one of
 * them by type, marks the data loaded and calls the optional callback. startAppChecking acts only
 * after that load, and then only once until resetAppChecking clears its flag. resumeAppChecking
 * reads the config every time it is called. All state is reached through the lazily created
 * getInstance object or through static fields.
 */
package com.zenvator.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvator.api.API;
import com.zenvator.tabletlib.FullScreenAdv;
import com.zenvator.unit.APIResult;
import com.zenvator.unit.BannerAdv;
import com.zenvator.unit.BannerAdvConfig;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementManager
{
    public interface AdvertisementManagerCallback
    {
        public void AdvertisementManagerConfigDidLoaded(BannerAdvConfig config);
    }


    /**
     * Static, so every instance and caller shares the same lists; the getters return these live
     * lists, and loadBannerList refills them in place.
     */
    private static List<BannerAdv> bannerAdvList = new ArrayList<BannerAdv>();
    private static List<BannerAdv> fullBannerAdvList = new ArrayList<BannerAdv>();
    private static List<BannerAdv> footerBannerAdvList = new ArrayList<BannerAdv>();
    private static BannerAdvConfig config = new BannerAdvConfig();

    private static AdvertisementManager instance;

    /**
     * Stays false until the first successful load, is set on the main thread, and startAppChecking
     * waits on it.
     */
    private boolean bannerListLoaded = false;
    public boolean doneStartAppChecking = false;

    public static AdvertisementManager getInstance()
    {
        if (instance == null)
            instance = new AdvertisementManager();
        return instance;
    }

    public BannerAdvConfig getConfig()
    {
        return config;
    }

    public List<BannerAdv> getFullAdvList()
    {
        return fullBannerAdvList;
    }

    public List<BannerAdv> getBannerAdvList()
    {
        return bannerAdvList;
    }

    public List<BannerAdv> getFooterBannerAdvList()
    {
        return footerBannerAdvList;
    }

    public boolean bannerListLoaded()
    {
        return bannerListLoaded;
    }

    public void loadBannerList(final AdvertisementManagerCallback callback)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Filled by the API call on this background thread and read only inside the posted
                // runnable, so the shared lists are never touched off the main thread.
                List<BannerAdv> list = new ArrayList<BannerAdv>();
                APIResult res = new APIResult();

                // Only Success changes anything; any other result leaves the lists, the loaded
                // flag and the callback untouched, so a failed load is silent.
                switch (API.getBannerList(list, config, res))
                {
                    case Success:
                    {
                        // The banner pager reads these lists on the main thread, so they change there.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                bannerListLoaded = true;

                                fullBannerAdvList.clear();
                                bannerAdvList.clear();
                                footerBannerAdvList.clear();

                                // Banners of any other type are dropped; e.g. a result of two
                                // full, one banner and one footer entry leaves the lists at sizes
                                // 2, 1 and 1.
                                for(BannerAdv ban: list)
                                {
                                    if(ban.getBannerType() == BannerAdv.BANNER_TYPE.BANNER_TYPE_FULL_ADV)
                                        fullBannerAdvList.add(ban);
                                    else if(ban.getBannerType() == BannerAdv.BANNER_TYPE.BANNER_TYPE_BANNER)
                                        bannerAdvList.add(ban);
                                    else if(ban.getBannerType() == BannerAdv.BANNER_TYPE.BANNER_TYPE_FOOTER_ADV)
                                        footerBannerAdvList.add(ban);
                                }

                                if (callback != null)
                                    callback.AdvertisementManagerConfigDidLoaded(config);
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
            }
        }.start();
    }

    /*
    Kiểm tra FullscreenAdv khi App được mở.
    */
    public void startAppChecking(Context context)
    {
    	if(doneStartAppChecking) return;
    	
    	// If the list hasn't loaded yet, the flag stays false and the method returns, so a later
    	// call after loading can still show the ad.
    	if(getInstance().bannerListLoaded())
        {
            if(getInstance().getConfig().isFullscreenAdvEnable())
            {
                if(getInstance().getConfig().isFullAdvAppOpen())
                {
                    //Hiển thị banner FullscreenAdv
                    Intent intent = new Intent(context, FullScreenAdv.class);
                    FullScreenAdv.setNextIntent(null);
                    context.startActivity(intent);
                }
            }
            // Set whether or not the ad was shown, so a disabled ad still ends the check for this
            // cycle.
            doneStartAppChecking = true;
        }
    }

    public void resetAppChecking()
    {
    	doneStartAppChecking = false;
    }

    /*
    Kiểm tra FullScreenAdv khi App từ Background Resume lên Foreground.
    */
    public void resumeAppChecking(Context context)
    {
        // Unlike startAppChecking, no loaded check or once-only flag applies here, so each call
        // while both config switches are on starts the activity again.
        if(getInstance().getConfig().isFullscreenAdvEnable())
        {
            if(getInstance().getConfig().isFullAdvAppResume())
            {
                //Hiển thị FullscreenAdv
                Intent intent = new Intent(context, FullScreenAdv.class);
                FullScreenAdv.setNextIntent(null);
                context.startActivity(intent);
            }
        }
    }
}
