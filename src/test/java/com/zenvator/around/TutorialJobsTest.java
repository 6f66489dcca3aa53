package com.zenvator.around;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.OtherManagement;
import com.zenvator.tabletlib.BookStoreListV2;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.Tutorial;
import com.zenvator.unit.Device;
import com.zenvator.utilities.TutorialManager;

import org.apache.commons.io.FileUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J49: the guided tutorial of the store home and the in-book tutorial (own process: the tutorial state is app-wide). */
// Fixed order: the guided tutorial runs first: a showcase left open keeps the app from showing another in the same process.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TutorialJobsTest {

    static ShowcaseView showcase(Activity a) {
        View content = a.findViewById(android.R.id.content);
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
            View child = ((ViewGroup) content).getChildAt(i);
            if (child instanceof ShowcaseView) return (ShowcaseView) child;
        }
        return null;
    }

    @Test
    public void guidedTutorialShownAtFirstRunHiddenOnTouchNotShownAgain() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        host.steps(5);
        ShowcaseView showcase = showcase(host.front());
        assertEquals(View.VISIBLE, showcase.getVisibility());
        assertTrue(AndroidHost.texts(host.front()).contains(RuntimeEnvironment.getApplication().getString(R.string.tutorial_actionbtn_title)));
        long now = SystemClock.uptimeMillis();
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        showcase.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.GONE, showcase.getVisibility());
        String saved = FileUtils.readFileToString(new File(Device.cacheDir(Enumeration.ResourceType.tutorial), "info.dat"));
        assertTrue(saved, saved.contains("\"finished\":true"));

        // the store home opened again (pushed to front anew) shows no tutorial; a new process reads it back from file
        host.start(new Intent(RuntimeEnvironment.getApplication(), BookStoreListV2.class));
        host.steps(5);
        ShowcaseView again = showcase(host.front());
        assertTrue(again == null || again.getVisibility() != View.VISIBLE);
        TutorialManager.loadData(true);
        assertTrue(new TutorialManager().isTutorialFinished(BookStoreListV2.class.getCanonicalName()));

        // settings: reset tutorial forgets it, so the store home shows it again
        ((BaseActivity) host.front()).cacheManagement(null);
        OtherManagement settings = (OtherManagement) host.runUntil(OtherManagement.class, 20000);
        settings.resetTutorial(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.steps(5);
        assertFalse(new TutorialManager().isTutorialFinished(BookStoreListV2.class.getCanonicalName()));
        // the settings screen is free again: its spinner has gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inBookTutorialShownUntilDontShowIsTicked() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        BaseActivity home = (BaseActivity) host.front();
        home.openBookDialogMsg.sendEmptyMessage(1001); // as OpenBookManager reports an opened book
        Activity tutorial = host.runUntil(Tutorial.class, 5000);
        assertTrue(String.valueOf(tutorial), tutorial instanceof Tutorial);
        ((Tutorial) tutorial).understand(null);
        home = (BaseActivity) host.runUntil(BookStoreListV2.class, 5000);
        home.openBookDialogMsg.sendEmptyMessage(1001);
        tutorial = host.runUntil(Tutorial.class, 5000);
        assertTrue(String.valueOf(tutorial), tutorial instanceof Tutorial);
        ((CheckBox) tutorial.findViewById(R.id.tutorial_dont_display)).setChecked(true);
        ((Tutorial) tutorial).understand(null);
        home = (BaseActivity) host.runUntil(BookStoreListV2.class, 5000);
        home.openBookDialogMsg.sendEmptyMessage(1001);
        host.steps(5);
        assertFalse(String.valueOf(host.front()), host.front() instanceof Tutorial);
    }
}
