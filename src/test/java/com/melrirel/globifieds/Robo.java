package com.melrirel.globifieds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Helpers that play the device for the tests: waiting for loads, reading snackbars, the server. */
final class Robo {

    /** Runs the main looper until the condition holds, while background loads finish. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper's clock run for a second, drawing the screen each frame as a device does. */
    static void frames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Holds the background loads back while the step runs, then lets them end and the main looper take their results. */
    static void heldLoads(Runnable step) {
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        step.run();
        AsyncTask.execute(() -> done.set(true));
        hold.countDown();
        until(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the last progress dialog has gone. */
    static void loaded() {
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
    }

    /** The text of the snackbar showing in the activity, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the rows that the list in the city screen shows. */
    static List<String> rows(Activity activity) {
        frames(activity);
        RecyclerView list = (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
        }
        return rows;
    }

    /** Taps the row of the list in the city screen that shows this title. */
    static void tap(Activity activity, String title) {
        RecyclerView list = (RecyclerView) activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        list.getChildAt(rows(activity).indexOf(title)).performClick();
        frames(activity);
    }

    /** Whether the analytics stand-in logged the event. */
    static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event " + event));
    }

    @SuppressWarnings("unchecked")
    static void server(boolean up) {
        ((Consumer<Boolean>) System.getProperties().get("listings.server")).accept(up);
    }

    /** Starts CityActivity with the extras MainActivity gives it, for a city of that subdomain. */
    static ActivityController<CityActivity> city(String subdomain) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityActivity.class)
                .putExtra("loc_id", "101").putExtra("loc_name", "Cairo")
                .putExtra("loc_subdomain", subdomain).putExtra("loc_latlong", "30.0444,31.2357");
        return Robolectric.buildActivity(CityActivity.class, intent).setup();
    }

    /** The activity that the activity under test started last. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
