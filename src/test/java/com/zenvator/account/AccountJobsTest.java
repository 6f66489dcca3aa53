/*
 * Exercises account features end to end through the running app, and every test here starts it
 * with AndroidHost.startApp(). Screens are opened by calling activity handlers with a null view or
 * by clicking views. Time is then advanced with stepUntil until a toast, a dialog or User's static
 * state shows the server's answer. The helpers chain: openEmailScreen goes through openHub, and
 * register calls submit, which waits through stepUntil. Login state lives in static fields of User
 * and Account across screens, so tests reset or read these by reflection.
 */
package com.zenvator.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvator.tabletlib.Account;
import com.zenvator.tabletlib.AccountDetails;
import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.FriendList;
import com.zenvator.tabletlib.MyBooksNew;
import com.zenvator.tabletlib.OtherManagement;
import com.zenvator.tabletlib.R;
import com.zenvator.tabletlib.SocialAccount;
import com.zenvator.Tap;
import com.zenvator.config.Enumeration;
import com.zenvator.unit.Device;
import com.zenvator.unit.User;
import com.zenvator.utilities.Env;
import com.zenvator.utilities.URIHandler;
import com.zenvator.utilities.actionlogger.ActionLogger;
import com.zenvator.view.cropimg.CropImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20-J23, J27: device login, e-mail account, Facebook stand-in, profile and other settings, from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a control sized by its text has its real size
public class AccountJobsTest {

    /**
     * Calls the front activity's account handler with a null view, then waits up to 20 s of app
     * time for the social account hub. The cast requires the front activity to be a BaseActivity.
     */
    static SocialAccount openHub(AndroidHost host) throws Exception {
        ((BaseActivity) host.front()).account(null);
        return (SocialAccount) host.runUntil(SocialAccount.class, 20000);
    }

    static Account openEmailScreen(AndroidHost host) throws Exception {
        // Clicking the e-mail link on the hub starts the e-mail account screen, which is awaited
        // the same way as the hub.
        openHub(host).findViewById(R.id.email_link_text).performClick();
        return (Account) host.runUntil(Account.class, 20000);
    }

    /** Types into the form and taps the screen's main button, after the 3 s double-tap guard has passed. */
    static void submit(AndroidHost host, Activity a, String mail, String password) throws Exception {
        // Setting the static lastLoginClicked to null by reflection lets several submits in one
        // test pass the guard without waiting out its interval.
        Field guard = Account.class.getDeclaredField("lastLoginClicked");
        guard.setAccessible(true);
        guard.set(null, null);
        ((EditText) a.findViewById(R.id.account_username)).setText(mail);
        ((EditText) a.findViewById(R.id.account_password)).setText(password);
        // The toast count and the latest dialog are recorded before the click, so the wait below
        // can tell a new answer from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.account_login).performClick();
        // The wait ends when a new toast has appeared, or when a different dialog is now latest. A
        // ProgressDialog shown while the request runs does not count as that answer.
        stepUntil(host, () -> ShadowToast.shownToastCount() > toasts
                || ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** Lets time pass until the condition holds (the app's network threads answer), at most 30 s of app time. */
    static void stepUntil(AndroidHost host, Callable<Boolean> done) throws Exception {
        // The condition is checked before every step, so an already-true condition costs no steps.
        // After 150 steps the loop just ends, and the caller's assertions report the failure.
        for (int i = 0; i < 150 && !done.call(); i++) {
            host.steps(1);
        }
        // Two more steps always run, so work queued by the answer, such as a dialog being shown or
        // an activity finishing, is processed before the caller checks it.
        host.steps(2);
    }

    /** Register through the terms dialog (its page has loaded); the app then logs the new user in. */
    static void register(AndroidHost host, Account account, String mail, String password) throws Exception {
        account.findViewById(R.id.account_register).performClick();
        // The terms dialog is taken as the latest alert dialog after the register click.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = (WebView) terms.findViewById(R.id.terms_webview);
        // The WebView client's onPageFinished is called directly with the last requested URL, so
        // the terms dialog treats its page as loaded before the accept button is clicked.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the accepted dialog's work run before submit types into the form.
        host.steps(1);
        submit(host, account, mail, password);
        // Waits while the latest toast still reads "Registration complete.", so the loop ends once
        // the following login has shown its own toast. If the registration was refused with a
        // dialog instead, the latest toast differs already and the wait returns after its two
        // closing steps.
        stepUntil(host, () -> !"Registration complete.".equals(ShadowToast.getTextOfLatestToast()));
    }

    static String latestDialogText() {
        // Reads the message of the most recent alert dialog as a String. Callers use it right
        // after a step that should have ended in a dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deviceLoginAtStartAndKeepAlive() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The device login done at start has already produced a non-empty user id, while no e-mail
        // account is logged in.
        String deviceUser = User.getUserIDWithoutAutoGet();
        assertTrue(deviceUser, deviceUser.length() > 0);
        assertFalse(User.emailLoggedin());
        Field last = User.class.getDeclaredField("lastLoginTime");
        last.setAccessible(true);
        // Moving lastLoginTime back 11 minutes makes the last login look older than 10 minutes, so
        // opening the hub must log in again and move the time forward.
        long elevenMinutesAgo = System.currentTimeMillis() - 11 * 60 * 1000;
        last.setLong(null, elevenMinutesAgo);
        openHub(host);
        stepUntil(host, () -> last.getLong(null) != elevenMinutesAgo);
        // The bound is the old time plus 10 minutes, which is now minus 60 000 ms. For example,
        // old = now − 660 000 ms gives bound = now − 60 000 ms, so only a fresh login passes.
        assertTrue(last.getLong(null) > elevenMinutesAgo + 10 * 60 * 1000);
        // The renewed login keeps the same device user rather than creating a new one.
        assertEquals(deviceUser, User.getUserIDWithoutAutoGet());
    }

    @Test
    public void emailScreenShowsServerRefusals() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        Account account = openEmailScreen(host);
        // Registers and then logs out, so the refusals below are tested against a known account
        // whose password is secret2.
        register(host, account, "reader2@example.com", "secret2");
        host.front().findViewById(R.id.account_logout).performClick();
        stepUntil(host, () -> "Logged out".equals(ShadowToast.getTextOfLatestToast()));

        account = openEmailScreen(host);
        // With a wrong password the server's refusal appears in a dialog and no e-mail login is
        // recorded.
        submit(host, account, "reader2@example.com", "wrong");
        assertEquals("Incorrect e-mail or password.", latestDialogText());
        assertFalse(User.emailLoggedin());

        // Registering the same address again is refused with a dialog. register still returns,
        // because its toast wait ends when the latest toast is not the completion text.
        register(host, account, "reader2@example.com", "other22");
        assertEquals("This e-mail is already registered.", latestDialogText());

        // After this click the same main button asks for a password reminder, so submit is called
        // with an empty password.
        account.findViewById(R.id.account_forgetPW).performClick();
        submit(host, account, "nobody@example.com", "");
        assertEquals("No account with this e-mail.", latestDialogText());
        submit(host, account, "reader2@example.com", "");
        // For a known address the answer is a toast and the e-mail screen finishes.
        assertEquals("The password has been sent to your email.", ShadowToast.getTextOfLatestToast());
        assertTrue(account.isFinishing());
    }

    @Test
    public void facebookSignInFailureIsShownAndFriendListOpens() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        SocialAccount hub = openHub(host);
        // Two steps after the sign-in tap an error dialog is shown, and no social login is
        // recorded.
        hub.findViewById(R.id.fb_link_btn).performClick();
        host.steps(2);
        assertEquals("Sign-in is not available", latestDialogText());
        assertFalse(User.socialLoggedin());

        // Opening the friend list while not signed in shows the same message, but the list stays
        // in front.
        hub.friends(null);
        FriendList friends = (FriendList) host.runUntil(FriendList.class, 20000);
        host.steps(5);
        assertEquals("Sign-in is not available", latestDialogText());
        assertTrue(host.front() == friends);
    }

    @Test
    public void profileEditsNicknameDescriptionAndAvatar() throws Exception {
        AndroidHost host = AndroidHost.startApp();
        // The device user id is taken before registering, so the device account's profile can be
        // opened at the end of the test.
        String deviceUser = User.getUserID();
        register(host, openEmailScreen(host), "reader3@example.com", "secret3");
        ((SocialAccount) host.front()).uploadAvatar(null);
        AccountDetails profile = (AccountDetails) host.runUntil(AccountDetails.class, 20000);
        // The profile counts as loaded once its comment count text is shown; the name check
        // follows.
        stepUntil(host, () -> AndroidHost.texts(profile).contains("Comments (0)"));
        assertTrue(AndroidHost.texts(profile).toString(), AndroidHost.texts(profile).contains("reader3"));
        assertTrue(AndroidHost.texts(profile).contains("Comments (0)"));

        // The title tap opens a dialog whose view is an EditText. OK sends the new nickname, and
        // the wait ends once User holds it.
        Tap.tap(profile.findViewById(R.id.main_title_text));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Reader Three");
        Tap.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        stepUntil(host, () -> "Reader Three".equals(User.getNickname()));
        assertEquals("Reader Three", ((TextView) profile.findViewById(R.id.main_title_text)).getText().toString());

        // For "short" the refusal toast is checked after a single step, with no wait on the
        // server.
        Tap.tap(profile.findViewById(R.id.user_description));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("short");
        Tap.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        host.steps(1);
        assertEquals("The description is not valid.", ShadowToast.getTextOfLatestToast());
        Tap.tap(profile.findViewById(R.id.user_description));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("I read comics at night.");
        Tap.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // A longer description is accepted. The wait ends once User holds a non-empty description,
        // and the nickname set earlier must be unchanged.
        stepUntil(host, () -> User.getUserDescription().length() > 0);
        assertEquals("I read comics at night.", User.getUserDescription());
        assertEquals("Reader Three", User.getNickname());

        // the my-books tile opens the shelf
        Tap.tap(profile.findViewById(R.id.mybook_layout));
        // The shelf is finished by hand, and the profile must come back to the front before the
        // avatar taps.
        Activity books = host.runUntil(MyBooksNew.class, 20000);
        assertTrue(String.valueOf(books), books instanceof MyBooksNew);
        books.finish();
        host.runUntil(AccountDetails.class, 20000);

        // avatar: the camera writes its picture at the intent's EXTRA_OUTPUT, the crop screen crops it, the profile uploads it
        Tap.tap(profile.findViewById(R.id.avatar_img));
        // Tapping the avatar opens the crop screen. Its camera button sends a capture intent out
        // of the app, which the host records at the end of otherApps.
        CropImageUtil crop = (CropImageUtil) host.runUntil(CropImageUtil.class, 20000);
        Tap.tap(crop.findViewById(R.id.take_picture));
        host.steps(1);
        Intent capture = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test acts as the camera: it writes a 400x300 red JPEG to the content URI the app put
        // in EXTRA_OUTPUT. It then delivers RESULT_OK with no data intent.
        try (OutputStream out = crop.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.RED);
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        // The upload is finished once User stores a non-empty avatar URL.
        stepUntil(host, () -> User.getUserAvator().length() > 0);
        String cameraAvatar = User.getUserAvator();
        assertTrue(cameraAvatar, cameraAvatar.contains("/img/avatar/"));
        // The stored URL is read with the JVM's URL and ImageIO. Pixel (100,100) must stay clearly
        // red, with red above 200 and green and blue below 50, which leaves room for JPEG and crop
        // changes.
        int centre = ImageIO.read(new URL(cameraAvatar)).getRGB(100, 100); // the server's avatar is the camera's red picture
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 50 && Color.blue(centre) < 50);
        assertTrue(String.valueOf(host.front()), host.front() == profile);

        // the gallery returns a picture, the crop screen crops it, the profile uploads it
        Tap.tap(profile.findViewById(R.id.avatar_img));
        crop = (CropImageUtil) host.runUntil(CropImageUtil.class, 20000);
        Tap.tap(crop.findViewById(R.id.gallery));
        host.steps(1);
        Intent pick = host.otherApps.get(host.otherApps.size() - 1);
        // The gallery answer is a PNG file in the cache dir, returned as the result intent's data
        // URI.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Success here is an avatar URL different from the camera one.
        stepUntil(host, () -> !User.getUserAvator().equals(cameraAvatar));
        assertTrue(User.getUserAvator(), User.getUserAvator().contains("/img/avatar/") && !User.getUserAvator().equals(cameraAvatar));
        assertTrue(String.valueOf(host.front()), host.front() == profile);

        // another user's profile (the device account's) shows no personal counts, also once its comments came
        URIHandler.setFromSource(ActionLogger.Source.BANNER);
        // The source is set before the URI is handled. The profile URI for the device user, given
        // the current profile as context, opens another screen, which must come to the front.
        URIHandler.handleURI("reader24://message?action=get_user_profile&user_id=" + deviceUser, profile);
        stepUntil(host, () -> host.front() != profile);
        // Fifteen steps let that profile's comments arrive; its personal counts section must stay
        // hidden after that.
        host.steps(15);
        assertFalse(host.front().findViewById(R.id.news_fixed_layout).isShown());
    }

    @Test
    public void otherSettingsTogglesParentalControlAndClearing() throws Exception {
        // cacheManagement with a null view opens the other-settings screen.
        AndroidHost host = AndroidHost.startApp();
        ((BaseActivity) host.front()).cacheManagement(null);
        OtherManagement settings = (OtherManagement) host.runUntil(OtherManagement.class, 20000);
        // The parental control section is hidden while no e-mail account is logged in.
        assertFalse(settings.findViewById(R.id.parental_control_section).isShown());
        // The click must flip the static Env.isReceivePush, whatever its value was before.
        boolean push = Env.isReceivePush;
        ((CheckBox) settings.findViewById(R.id.receive_notification_checkbox)).performClick();
        assertEquals(!push, Env.isReceivePush);
        // A new file in the API cache dir makes the clearing visible. Confirming the dialog must
        // delete it and finish the screen.
        File apiCache = new File(Device.cacheDir(Enumeration.ResourceType.api));
        File cachedReply = new File(apiCache, "cached_reply");
        assertTrue(cachedReply.createNewFile());
        settings.clearCache(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepUntil(host, () -> settings.isFinishing());
        assertTrue(settings.isFinishing());
        assertFalse(cachedReply.getName(), cachedReply.exists());

        // After registering, the settings screen is opened anew, and clicking the parental
        // checkbox asks for the password.
        register(host, openEmailScreen(host), "reader4@example.com", "secret4");
        ((BaseActivity) host.front()).cacheManagement(null);
        OtherManagement locking = (OtherManagement) host.runUntil(OtherManagement.class, 20000);
        CheckBox parental = (CheckBox) locking.findViewById(R.id.parental_control_checkbox);
        parental.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        // The toast count is recorded before the neutral button sends the password, so the wait
        // can see the answer's toast.
        int toasts = ShadowToast.shownToastCount();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        stepUntil(host, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the box unchecked and parental control off.
        assertFalse(parental.isChecked());
        assertFalse(User.isParentControl());

        parental.performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("secret4");
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The right password turns parental control on and finishes the settings screen.
        stepUntil(host, () -> locking.isFinishing());
        assertTrue(User.isParentControl());
        assertTrue(locking.isFinishing());

        ((BaseActivity) host.front()).cacheManagement(null);
        OtherManagement cloud = (OtherManagement) host.runUntil(OtherManagement.class, 20000);
        // Emptying the cloud shelf is confirmed the same way and also finishes the screen.
        cloud.emptyCloudBook(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepUntil(host, () -> cloud.isFinishing());
        assertTrue(cloud.isFinishing());

        // logging out under parental control asks for the password first
        SocialAccount hub = openHub(host);
        // Under parental control the logout click shows a password dialog, and the user stays
        // logged in until the neutral button sends the right password.
        hub.findViewById(R.id.account_logout).performClick();
        host.steps(2);
        assertEquals("Enter your password to log out", latestDialogText());
        assertTrue(User.emailLoggedin());
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("secret4");
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        stepUntil(host, () -> !User.emailLoggedin());
        assertFalse(User.emailLoggedin());
        // A completed logout also switches parental control off.
        assertFalse(User.isParentControl());
    }
}
