package com.brarezo.myfirstsliderinvaders;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the game under Robolectric and does a phone's part. It gives the activity a
 * 720x1280 surface through the display stand-in, then performs the steps of the system property
 * "play", separated by ';', printing one line a step. The tests drive the game with the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;
    /**
     * Every raw sound is registered with a 60 s duration and no preparation delay, so the shadow
     * player has media info for each.
     */
    private static final int MUSIC_MS = 60000;
    /**
     * 86,400,000 ms. It is a long, so n * DAY_MS stays a long; 4 days is 345,600,000 ms.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    public ActivityController<MyFirstSlider> controller;
    public MyFirstSlider activity;
    public ScreenSwitcher switcher;
    private boolean mDestroyed;
    private Toast mLastToast;

    @Test
    public void play() throws Exception {
        start();
        // An unset property gives one empty step, which isBlank skips.
        for (String step : System.getProperty("play", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println(step(step.trim()));
            }
        }
        destroy();
    }

    /** Launches the activity and gives it its surface; the raw sounds can be played as music. */
    public void start() throws Exception {
        for (Field f : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + R.class.getPackage().getName() + "/" + f.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(MUSIC_MS, 0));
        }
        launch();
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MyFirstSlider.class).setup();
        activity = controller.get();
        switcher = activity.findViewById(R.id.switcher);
        // Reset on every launch, so destroy works again after a restart.
        mDestroyed = false;
        // The surface appears only after setup, once the game has added its holder callbacks.
        surface().show(WIDTH, HEIGHT);
        // Nobody taps a screen that shows nothing yet.
        surface().awaitFrame();
    }

    public ShadowDisplay.Surface surface() {
        return ((ShadowDisplay) Shadow.extract(switcher)).getSurface();
    }

    /** Performs one step and tells what a phone would show after it. */
    public String step(String step) throws Exception {
        String[] w = step.split("\\s+");
        switch (w[0]) {
            case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
            case "back": back(); break;
            case "wait": waitMs(Long.parseLong(w[1])); break;
            case "shot": shot(w[1]); break;
            case "days": days(Integer.parseInt(w[1])); break;
            case "dialog": dialog(w[1]); break;
            case "restart": restart(); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // Posted work such as dialogs, toasts and broadcasts runs before shows() reads the state.
        shadowOf(getMainLooper()).idle();
        return step + " -> " + shows();
    }

    public void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time and one point, so the game sees a tap with no movement.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        switcher.dispatchTouchEvent(down);
        switcher.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A frame is drawn, the clock moves on, and a frame is drawn at the new time. */
    public void waitMs(long ms) throws InterruptedException {
        // This frame is drawn at the old time. Without it, the clock could jump before the game
        // has drawn the current state.
        surface().awaitFrame();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        surface().awaitFrame();
    }

    public void shot(String name) throws Exception {
        Bitmap frame = surface().copyFrame();
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        frame.recycle();
    }

    /** The phone's calendar moves on: the stored install date is moved back instead. */
    public void days(int n) {
        SharedPreferences prefs = activity.getPreferences(0);
        // A missing date is read as 0, so it goes negative. commit() writes at once, so the game
        // reads the moved date on its next check.
        prefs.edit().putLong("InstallDate", prefs.getLong("InstallDate", 0) - n * DAY_MS).commit();
    }

    public void dialog(String button) {
        // "yes" is positive and "no" is neutral. Anything else, such as "later", is negative.
        int which = button.equals("yes") ? DialogInterface.BUTTON_POSITIVE
                : button.equals("no") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE;
        // If no dialog has been shown, this throws NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** The activity is closed and started again; its preferences stay. */
    public void restart() throws InterruptedException {
        destroy();
        launch();
    }

    public void destroy() {
        // Both a test's own destroy and the @After close call this method. The guard keeps the
        // activity from being torn down twice.
        if (!mDestroyed) {
            controller.pause().stop().destroy();
            mDestroyed = true;
        }
    }

    /** The current screen, then what shows beyond the surface. */
    public String shows() {
        StringBuilder s = new StringBuilder(switcher.getCurrentScreen().getClass().getSimpleName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = Shadow.extract(dialog);
            s.append(" | dialog: ").append(shadow.getTitle()).append(": ").append(shadow.getMessage());
        }
        Toast toast = ShadowToast.getLatestToast();
        // Only a toast not yet reported is printed, so each toast appears once.
        if (toast != null && toast != mLastToast) {
            mLastToast = toast;
            s.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        // Each started activity is consumed as it is read, so it is printed once.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            s.append(" | started: ").append(i.getAction()).append(' ').append(i.getData());
        }
        if (activity.isFinishing()) {
            s.append(" | finishing");
        }
        return s.toString();
    }
}
