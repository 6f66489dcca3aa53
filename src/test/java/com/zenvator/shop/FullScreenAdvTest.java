/*
 * Starts the stub server with the full-screen ad switched on, launches the app in a new host and
 * waits for FullScreenAdv. It checks that the manager holds one advert, and that an early close
 * leaves the advert in front with its close control hidden. Last, a click on the image must open
 * the details page for the advertised title and finish the advert.
 */
package com.zenvator.shop;

import android.app.Activity;
import android.view.View;

import com.zenvator.tabletlib.BookDetailsV3;
import com.zenvator.tabletlib.FullScreenAdv;
import com.zenvator.tabletlib.R;
import com.zenvator.utilities.AdvertisementManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J17: the full-screen advert shows once when the app opens (its own process: the app checks once per process). */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdvTest {
    @Test
    public void fullScreenAdvertOpensAtStartAndItsClickOpensTheAdvertisedBook() throws Exception {
        AndroidHost.startServer().setAdConfig("full_ad_enable", "1");
        AndroidHost host = new AndroidHost();
        host.launch();
        Activity adv = host.runUntil(FullScreenAdv.class, 60000);
        assertTrue(String.valueOf(adv), adv instanceof FullScreenAdv);
        assertEquals(1, AdvertisementManager.getInstance().getFullAdvList().size());
        host.steps(2);
        ((FullScreenAdv) adv).close(null); // refused: the 5 s countdown has not run out
        host.steps(2);
        assertTrue(host.front() == adv && adv.findViewById(R.id.fullscreen_close).getVisibility() == View.GONE);
        adv.findViewById(R.id.fullscreen_img).performClick();
        Activity details = host.runUntil(BookDetailsV3.class, 20000);
        host.steps(10);
        // shows is ShopJobsTest's helper; if it fails, the message lists every text on the details
        // screen.
        assertTrue(AndroidHost.texts(details).toString(), ShopJobsTest.shows(details, "The Lantern Keeper"));
        assertTrue(adv.isFinishing());
    }
}
