/*
 * Host stand-in: does what Android itself does for the app when it runs under Robolectric — starts the launcher
 * activity on a device with an id and mounted storage, brings each activity the app starts to the front (and back,
 * with its result, when it finishes; the single-top, clear-top and reorder-to-front flags as Android), runs the
 * services it starts that its manifest declares, answers permission requests as the user would
 * (granting them), gives the front activity's window the focus, lets time pass on the main looper while the app's own
 * threads talk to the replacement server — frame by frame as a display does, each frame drawing the windows shown, so
 * animations and scrolls that move as their views are drawn run and end — and reads the screen (texts, a PNG
 * screenshot). The app's own classes do the rest.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {
    public static StubServer server;
    /** A display frame (60 Hz). */
    public static final long FRAME = 16;
    /** The host running the app: the windows it shows are drawn each frame. */
    private static AndroidHost current;
    /** Windows drawn once at least; another draw waits until something in them changes, as on a device. */
    private static final Set<View> drawn = Collections.newSetFromMap(new WeakHashMap<>());
    private static Bitmap frameBitmap;
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    /** Intents the app sent to other apps (browser, mail, share chooser), in order. */
    public final List<Intent> otherApps = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    /** An activity the host runs, with who started it for a result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean resumed = true;
        boolean started = true;
        boolean focused;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public AndroidHost() {
        current = this;
        // a view's animation moves as the view is drawn, and ends there (telling the view), as on a device
        ShadowView.setUseRealViewAnimations(true);
        // the display's vsync comes once a frame as time passes (Robolectric's default jumps a frame's time at each one asked for)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
    }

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
        MediaProvider.install();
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
    public Activity start(Intent intent) throws Exception {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Activity caller, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Screen existing = null;
        for (Screen screen : stack) {
            if (screen.controller.get().getClass() == cls && !screen.controller.get().isFinishing()) {
                existing = screen;
            }
        }
        int flags = intent.getFlags();
        if (existing != null && (flags & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
                    stack.get(i).controller.get().finish();
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                    existing.controller.get().finish();
                    existing = null;
                }
            } else if (existing != top) {
                if (top.resumed) {
                    focus(top, false);
                    top.controller.pause().stop();
                    top.resumed = false;
                }
                stack.remove(existing);
                stack.add(existing);
            }
            if (existing != null) {
                return newIntent(existing, intent);
            }
        } else if (top != null && top.controller.get().getClass() == cls && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return newIntent(top, intent);
        }
        if (top != null && top.resumed && !top.controller.get().isFinishing()) {
            focus(top, false);
            top.controller.pause().stop();
            top.resumed = false;
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(screen);
        // Android skips onStart/onResume (and so onPause/onStop) of an activity that finished in onCreate
        if (screen.controller.create().get().isFinishing()) {
            screen.resumed = screen.started = false;
        } else {
            screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return screen.controller.get();
    }

    /** Gives the window the focus, or takes it, once the window is laid out (its first frame). */
    private static void focus(Screen screen, boolean focus) {
        if (screen.focused != focus && screen.controller.get().getWindow().getDecorView().getViewRootImpl() != null) {
            screen.controller.windowFocusChanged(focus);
            screen.focused = focus;
        }
    }

    /** Hands a new intent to a running activity; a resumed one is paused around it, as Android does. */
    private Activity newIntent(Screen screen, Intent intent) {
        if (screen.resumed) {
            screen.controller.pause().newIntent(intent).resume();
        } else {
            screen.controller.newIntent(intent);
        }
        return screen.controller.get();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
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

    /**
     * Lets the time pass on the main looper as on a device: frame by frame, each frame running the tasks due in it
     * (a task that posts itself again at once waits for the next frame, as time passes while the main thread works)
     * and then drawing the windows shown, which moves the animations and scrolls that advance as they are drawn.
     * Between the tasks and the drawing, activities the app started come to the front and finished ones go.
     */
    public static void run(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        do {
            long frameEnd = Math.min(SystemClock.uptimeMillis() + FRAME, end);
            for (int n = 0; n < 200; n++) {
                if (main.isIdle()) {
                    long next = main.getNextScheduledTaskTime().toMillis();
                    if (next == 0 || next > frameEnd) {
                        break;
                    }
                }
                main.runOneTask();
            }
            if (SystemClock.uptimeMillis() < frameEnd) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(frameEnd - SystemClock.uptimeMillis()));
            }
            try {
                if (current != null) {
                    current.settle();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            draw();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Draws each window shown (the front activity's and the dialogs and popups over it) that changed since it was drawn. */
    private static void draw() {
        List<View> hidden = new ArrayList<>();
        for (int i = 0; current != null && i < current.stack.size() - 1; i++) {
            hidden.add(current.stack.get(i).controller.get().getWindow().peekDecorView());
        }
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<>(roots)) {
            if (hidden.contains(root) || !root.isShown() || root.getWidth() <= 0 || root.getHeight() <= 0
                    || (drawn.contains(root) && !root.isDirty())) {
                continue;
            }
            // Robolectric's own canvas (no native graphics) fills a bitmap's pixels slowly and clips nothing: a pixel will do
            boolean pixels = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
            int w = pixels ? root.getWidth() : 1, h = pixels ? root.getHeight() : 1;
            if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h) {
                frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            if (!pixels) {
                ((ShadowBitmap) Shadow.extract(frameBitmap)).setDescription("");
            }
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(frameBitmap));
            drawn.add(root);
        }
    }

    /** One step of the host: 200 ms pass (frame by frame, activities coming and going within them). */
    public void step() throws Exception {
        run(200);
        Thread.sleep(20);
    }

    /**
     * What Android does for the app between two frames: answers its permission requests, brings the activities it
     * started to the front, runs its services, and takes finished activities away (with their results to their callers).
     */
    private void settle() throws ClassNotFoundException {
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
        // Robolectric lists each start twice (started activities, and started for a result), the last one first:
        // take each once, and bring them up in the order the app started them.
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = a != null ? shadowOf(a).getNextStartedActivityForResult() : null;
            int requestCode = forResult != null && forResult.intent.filterEquals(started) ? forResult.requestCode : -1;
            starts.add(0, new ShadowActivity.IntentForResult(started, requestCode));
        }
        for (ShadowActivity.IntentForResult next : starts) {
            if (next.intent.getComponent() == null) {
                ResolveInfo own = app.getPackageManager().resolveActivity(next.intent, 0);
                if (own != null && app.getPackageName().equals(own.activityInfo.packageName)) {
                    next.intent.setClassName(app, own.activityInfo.name);
                }
            }
            if (next.intent.getComponent() != null && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                start(next.intent, a, next.requestCode);
            } else {
                otherApps.add(next.intent);
            }
        }
        runServices();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity gone = screen.controller.get();
            if (gone.isFinishing() && !gone.isDestroyed()) {
                if (screen.resumed) {
                    screen.controller.pause();
                }
                if (screen.started) {
                    screen.controller.stop();
                }
                screen.controller.destroy();
                stack.remove(i);
                if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
                }
            }
        }
        if (!stack.isEmpty() && !front().isFinishing()) {
            Screen top = stack.get(stack.size() - 1);
            if (!top.resumed) {
                top.controller.restart().resume();
                top.resumed = true;
            }
            focus(top, true);
        }
    }

    /** Creates and starts the services the app started, and destroys those it stopped, as Android does. */
    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // as Android, only a service the app's manifest declares is started
            ResolveInfo own = app.getPackageManager().resolveService(intent, 0);
            if (own == null || !app.getPackageName().equals(own.serviceInfo.packageName)) {
                continue;
            }
            intent.setClassName(app, own.serviceInfo.name);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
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
