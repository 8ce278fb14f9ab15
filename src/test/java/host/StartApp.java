package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start command: with the stand-in backend running (AppRunner), runs the app in Robolectric the
 * way Android does, launcher activity first, following each activity the app starts. It waits for
 * the main screen, prints the texts each screen shows and writes a PNG of the main screen. Services
 * the app starts are started as Android would start them.
 *
 *   mvn -q test -Dtest=StartApp [-Dstation=full] [-Dscreenshot=target/main-screen.png]
 *
 * Tests use the same host calls (launch, idle, texts).
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Stops following new activities after 30 s.
        List<Activity> screens = launch(30_000);
        // Falls back to the launcher activity when the main screen never starts.
        Activity main = screens.get(0);
        for (Activity screen : screens) {
            System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
            for (String text : texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
            // When the main screen was started more than once, the last one is used.
            if (screen.getClass().getName().equals(MAIN_SCREEN)) main = screen;
        }
        File png = new File(System.getProperty("screenshot", "target/main-screen.png"));
        writePng(main.getWindow().getDecorView(), png);
        System.out.println("Screenshot of " + main.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }

    /** The app's main screen, the one the start command shows. */
    public static final String MAIN_SCREEN = "com.telvenia.radioxdevel.MainActivity";

    /**
     * Starts the launcher activity and follows the activities the app starts from it, until none
     * has started for 1.5 seconds or the time is up. Returns every activity started, in order.
     */
    public static List<Activity> launch(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's launcher. resolveActivity gives null when the
        // app has none, which fails on the next line.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        List<Activity> started = new ArrayList<>();
        started.add(start(main));
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        // Ends after 1.5 s with no new activity, or at the deadline. For example, with a 30 s
        // limit, an activity started at 29.5 s moves the deadline to 31 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1_500) {
            idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents with no component (implicit ones) are skipped, not followed.
            if (next != null && next.getComponent() != null) {
                started.add(start(next));
                quietSince = System.currentTimeMillis();
                // an activity just started may start another: it gets its quiet time too
                end = Math.max(end, quietSince + 1_500);
            }
        }
        return started;
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, as a launch does.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as {@link #launch} does and returns its main screen. */
    public static Activity launchMain() {
        for (Activity screen : launch(60_000)) if (screen.getClass().getName().equals(MAIN_SCREEN)) return screen;
        throw new AssertionError("the main screen did not start");
    }

    /** Runs the main looper and the app's threads until the condition holds; false when the time is up. */
    public static boolean waitUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so one that already holds returns true
            // even with a zero timeout.
            if (System.currentTimeMillis() > end) return false;
            idle(50);
        }
        return true;
    }

    /** The first view under root, shown on screen, whose text equals the given text; null if none. */
    public static View findText(View root, String text) {
        // A hidden view, or one wholly off screen, stops the search of its whole subtree. Texts
        // are compared trimmed.
        if (root.getVisibility() != View.VISIBLE || !root.getGlobalVisibleRect(new Rect())) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Keyed by service class name. The test class is loaded in each method's own sandbox, so this
     * map starts empty for each test.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Starts the services the app asked for, as Android does: one instance a service, each start delivered to it. */
    private static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // Only the first start creates the service. Later starts of the same class go to that
            // same instance.
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Lets the app's own threads work for about the given time while the main looper runs, and starts the services it asks for. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The body always runs at least once, so idle(0) still does one round.
        do {
            // Each round moves the looper's clock 50 ms but sleeps only 10 ms of real time, so the
            // looper's time can run ahead of the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            runServices();
            try {
                // The real sleep gives the app's background threads time to work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The non-empty texts of the text views under a view that show on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Uses the same visibility rule as findText, so texts and findText agree on what is on
        // screen.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static void writePng(View view, File file) throws Exception {
        // Uses at least 1×1, because createBitmap throws on a zero width or height, as a view not
        // yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Uses the absolute file so that a bare file name still has a parent directory; for a
        // relative name, getParentFile gives null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
