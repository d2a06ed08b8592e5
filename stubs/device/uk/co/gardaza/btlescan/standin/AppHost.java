/*
 * Starts the app in its host here, Robolectric, as a launcher would: Bluetooth on, the app's
 * service bindable, the launcher activity started. Four controller stand-ins advertise; the
 * irrigation one is tapped and its overview opened. It prints what each screen shows and saves it
 * as a picture under target/screens. The tests start the app through the same helpers.
 * Run: mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package uk.co.gardaza.btlescan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.util.Sender;

/**
 * Drives the app under Robolectric as a user would, through static helpers the tests share and the
 * start() walk-through. prepare() must come before any activity is built: it first waits until no
 * thread has a Sender frame on its stack, then pauses the choreographer so that screen time moves
 * only when nextFrame() advances the main looper by 20 ms. runFor, tap, press, startNext and show
 * all call nextFrame; idleUntil alternates it with a 10 ms real sleep so that GATT work on other
 * threads can finish, and it gives up after ten seconds. startNext picks up the intent the
 * previous screen started last, so it must follow the tap or click that started it. waitForCard
 * treats a hub as ready once its setup view is visible and the GATT queue is idle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * What the device gives the app before it runs: Bluetooth on, LE present, and the app's own
     * service ready to bind (Robolectric creates no bound service by itself). Screen frames come
     * as the clock moves on, so that the scan screen's endless pulse does not hold the looper.
     * The app's GATT queue lives as long as the process: what an earlier run left in it goes out
     * first, as it would before a new start on a phone.
     */
    public static void prepare() {
        idleUntil(AppHost::gattQueueIdle);
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /**
     * True once no thread runs or waits in the app's GATT queue.
     */
    private static boolean gattQueueIdle() {
        return Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(Sender.class.getName())));
    }

    /**
     * Moves the clock on by one screen frame, running what falls due.
     */
    public static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Lets the screen run for that long, frame by frame, as the user watches it.
     */
    public static void runFor(long millis) {
        for (long time = 0; time < millis; time += 20) {
            nextFrame();
        }
    }

    /**
     * Runs the main looper while the GATT operations go out on their own threads, until the
     * condition holds; fails after ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            nextFrame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in ten seconds");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A finger's tap on the view, where the user sees it.
     */
    public static void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        nextFrame();
    }

    /**
     * Presses the button that shows that word.
     */
    public static void press(Activity activity, String label) {
        View button = findText(activity.getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no " + label + " button on " + screenText(activity));
        }
        button.performClick();
        nextFrame();
    }

    private static View findText(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every text the screen shows, in order.
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        nextFrame();
        System.out.println("== " + name + " ==\n" + screenText(activity));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the activity the app asked for last, as Android would, pausing the one below it.
     */
    public static <T extends Activity> ActivityController<T> startNext(ActivityController<? extends Activity> from) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        ActivityController<T> next;
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            next = Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        nextFrame();
        return next;
    }

    /**
     * The phone turns: Android makes the screen again from the state it saved.
     */
    public static <T extends Activity> ActivityController<T> turn(ActivityController<T> screen) {
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) screen.get().getClass();
        return Robolectric.buildActivity(type, screen.getIntent()).setup(state);
    }

    /**
     * The hub started as the scan screen starts it for a tapped controller, once it shows the
     * controller's readings.
     */
    public static ActivityController<DeviceControlActivity> openHub(ControllerStandIn controller) {
        BluetoothLeDevice device = new BluetoothLeDevice(controller.device(), -50, controller.scanRecord(), 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
                .putExtra("extra_device", device).putExtra("pipe_size", device.getPipeSize())
                .putExtra("controller", device.getController());
        ActivityController<DeviceControlActivity> hub = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        ViewGroup readings = (ViewGroup) hub.get().findViewById(R.id.readings);
        idleUntil(() -> readings.getChildCount() > 0);
        return hub;
    }

    /**
     * Waits until the hub shows the part of its card type, with the way to its setup screen, and
     * has every answer to its reads.
     */
    public static void waitForCard(ActivityController<DeviceControlActivity> hub) {
        idleUntil(() -> hub.get().findViewById(R.id.setup).getVisibility() == View.VISIBLE && gattQueueIdle());
        nextFrame();
    }

    @Test
    public void start() throws Exception {
        prepare();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> scan = Robolectric.buildActivity(MainActivity.class, launch).setup();
        show(scan.get(), "scanning");

        new ControllerStandIn("00:1A:7D:00:00:01", "FCD4Pump house").readings(12.5f, 0, 48000, 0, 0, 0)
                .fourTwenty(0.8f, 125, 0).advertise(-50);
        new ControllerStandIn("00:1A:7D:00:00:02", "FCR2Orchard").readings(3.2f, 0, 1500000, 0, 200, 0)
                .weekly(2000, 0b0010100, 6, 30, 18, 0).advertise(-60);
        new ControllerStandIn("00:1A:7D:00:00:03", "FCQ3Main line").readings(20, 0, 910000, 0, 0, 0)
                .pressure(new byte[9], 30, 0, 6, 0, 22, 30).advertise(-70);
        new ControllerStandIn("00:1A:7D:00:00:04", "FCH6Well").readings(40, 0, 2500000, 0, 0, 10).advertise(-80);
        runFor(8000);
        show(scan.get(), "found");

        tap(((ViewGroup) scan.get().findViewById(R.id.recycle_view)).getChildAt(1));
        ActivityController<DeviceControlActivity> hub = startNext(scan);
        waitForCard(hub);
        show(hub.get(), "controller");

        hub.get().findViewById(R.id.setup).performClick();
        ActivityController<Activity> overview = startNext(hub);
        show(overview.get(), "irrigation");
    }
}
