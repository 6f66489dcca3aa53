/*
 * Host stand-in: does what Android itself does for the app when it runs under Robolectric — starts the launcher
 * activity on a device with an id and mounted storage, brings each activity the app starts to the front, answers permission requests as the user would
 * (granting them), lets time pass on the main looper while the app's own threads talk to the replacement server,
 * and reads the screen (texts, a PNG screenshot). The app's own classes do the rest.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    public static StubServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    /** Starts the replacement server and points the app's settings at it (loopback only). */
    public static StubServer startServer() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        String base = server.baseUrl();
        com.zenvator.tablet.config.Constants.baseAPI = base;
        com.zenvator.tablet.config.Constants.baseWeb = base + "web/";
        com.zenvator.tablet.config.Constants.baseTerms = base + "web/__term";
        com.zenvator.tablet.config.Constants.actionLoggerAPI = base + "logger/";
        com.zenvator.tablet.config.Constants.baseDownload = base + "download/";
        com.zenvator.tablet.config.Constants.newsAPI = base + "news/api/API.php";
        return server;
    }

    /** Launches the manifest's MAIN/LAUNCHER activity as Android's launcher would. */
    public Activity launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
        String name = found.isEmpty() ? null : found.get(0).activityInfo.name;
        if (name == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        main.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /** Launches the app and runs it until the store home is in front, as a user opening the app would see it. */
    public static AndroidHost startApp() throws Exception {
        startServer();
        AndroidHost host = new AndroidHost();
        host.launch();
        host.runUntil(com.zenvator.tabletlib.BookStoreListV2.class, 60000);
        return host;
    }

    /** Brings the activity the intent names to the front, as Android does for startActivity. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && !front().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        return controller.get();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper, in steps of fake time, until an activity of the class is in front or the time is up. */
    public Activity runUntil(Class<?> wanted, long realMillis) throws Exception {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            step();
            Activity a = front();
            if (a != null && wanted.isInstance(a) && !a.isFinishing()) {
                return a;
            }
        }
        return front();
    }

    /** Runs the given number of host steps. */
    public void steps(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** One step of the host: time passes, started activities come to the front, finished ones go. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity a = front();
        if (a != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                stack.remove(i);
            }
        }
        if (!stack.isEmpty() && !front().isFinishing()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!top.get().getWindow().getDecorView().isShown()) {
                top.start().resume().visible();
            }
        }
        Thread.sleep(20);
    }

    /** The texts shown on the activity's screen, in view order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 800, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
