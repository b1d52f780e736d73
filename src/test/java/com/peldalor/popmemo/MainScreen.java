package com.peldalor.popmemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.peldalor.AppState;
import com.peldalor.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Starts the app from its launcher intent and taps its views, for the main screen's tests. Not a test. */
public final class MainScreen {

    private MainScreen() {
    }

    /** Fresh static state, with the date formats the main screen reads. */
    public static void reset() {
        AppState.reset();
        Utils.initDateTimeFormat();
    }

    public static PopMemoActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.peldalor.popmemo");
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class, launch).setup().get();
        idle(500);
        return main;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap after the double-tap guard (300 ms) has passed; then lets drawers and animations end. */
    public static void click(View v) {
        idle(400);
        assertTrue(v.performClick());
        frames(v.getRootView(), 1000);
    }

    /** Draws frames for ms: drawer slides advance only while the screen is drawn. */
    public static void frames(View root, long ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            root.draw(canvas);
        }
        idle(10);
    }

    public static void back(androidx.activity.ComponentActivity a) {
        a.getOnBackPressedDispatcher().onBackPressed();
        frames(a.getWindow().getDecorView(), 1000);
    }

    /** A tap on a view whose click has no listener of its own (radio buttons, check boxes). */
    public static void tap(View v) {
        idle(400);
        v.performClick();
        frames(v.getRootView(), 300);
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** Opens the left drawer and taps one of its items. */
    public static void nav(PopMemoActivity main, int item) {
        click(main, R.id.action_nav);
        click(main, item);
    }

    public static ShadowActivity.IntentForResult next(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }
}
