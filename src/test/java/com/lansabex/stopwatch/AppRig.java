package com.lansabex.stopwatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.lansabex.stopwatch.timer.AlarmReceiver;
import com.lansabex.stopwatch.timer.TimerFragment;
import com.lansabex.stopwatch.timer.TimerModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the test classes share: a new process for each test, MainActivity started as the launcher
 * starts it, the main looper, taps, and timers in the app's timer table.
 */
public final class AppRig {

    private AppRig() {
    }

    /**
     * What a new process starts with. Robolectric keeps the app's statics from one test to the
     * next (the billing manager, the open timer database, the invalid-click guard, the ringing
     * timers, the Timer page's timer, the file provider's folders, which name the last test's
     * cache) and the stand-in store's test purchase.
     */
    public static void newProcess() {
        BillingClient.setTestPurchase(null);
        MainActivity.billingManager = null;
        MainActivity.interstitialAd = null;
        MainActivity.openCount = 0;
        StopwatchUtils.hideInvalid = false;
        StopwatchUtils.timerStore = null;
        StopwatchUtils.timerDatabase = null;
        AlarmReceiver.vibrator = null;
        AlarmReceiver.activeTimerIds.clear();
        TimerFragment.timerData = null;
        TimerFragment.timerState = null;
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper over the next millis of the clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity started with this intent (the launcher's when null), past its delayed ad load. */
    public static ActivityController<MainActivity> startApp(Intent intent) {
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        c.setup();
        idle(1500);
        return c;
    }

    /** Runs the main looper, and lets the app's background threads hand on their work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A finger down and up at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static TimerModel timerTable() {
        return new TimerModel(StopwatchUtils.getTimerStore(ApplicationProvider.<Context>getApplicationContext()));
    }

    /** A timer not yet stored, with all its tones and vibrations on, as the add dialog makes one. */
    public static TimerModel.TimerSnapshot newTimer(String name, long seconds) {
        TimerModel.TimerSnapshot timer = new TimerModel.TimerSnapshot();
        timer.name = name;
        timer.duration = seconds;
        timer.vibrateSound = 1111;
        timer.color = 0xFF2196F3;
        return timer;
    }

    /** newTimer, stored in the app's timer table; its id is set. */
    public static TimerModel.TimerSnapshot storeTimer(String name, long seconds) {
        TimerModel.TimerSnapshot timer = newTimer(name, seconds);
        timerTable().insertTimer(timer);
        return timer;
    }

    /** The timer's row as the table holds it now; null once it is deleted. */
    public static TimerModel.TimerSnapshot storedTimer(long id) {
        Cursor cursor = timerTable().queryById(id, TimerModel.TimerSnapshot.columns, null, null, null);
        TimerModel.TimerSnapshot timer = cursor.moveToFirst() ? new TimerModel.TimerSnapshot(cursor) : null;
        cursor.close();
        return timer;
    }
}
