/*
 * Drives MainActivity's stopwatch page the way a user would, through dial taps, buttons, toolbar
 * menus, sensor events and volume keys, and checks the shown time, the static
 * StopwatchFragment.stopwatchState, the "MainActivity" preferences and the services the app
 * starts. launch() must run first, since every helper reads the activity or page it sets.
 * advance() is how time moves: it moves the looper clock, then waits for the timer thread to post
 * a tick and drains it, so shown() can be compared exactly with now(). Static state such as
 * StopwatchFragment.stopwatchState, CustomViewPager.swipeEnabled and MainActivity.billingManager
 * outlives an activity, which is why each test begins with AppRig.newProcess() and ends by
 * stopping the page's tick thread.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import com.ncorti.slidetoact.SlideToActView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/**
 * The stopwatch page (page 0) as MainActivity hosts it. The app's classes are
 * instrumented so that their System.currentTimeMillis() is Robolectric's clock (ShadowSystem); the
 * ElapsedTimer thread only posts its ticks to the paused main looper, where the test runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lansabex.stopwatch")
public class StopwatchPageTest {
    /**
     * Kept so tests can pause, stop, restart, recreate or destroy the same activity; activity and
     * page have to be fetched again after recreate().
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StopwatchFragment page;

    /**
     * Builds and fully sets up the activity with frames paused, runs one frame so the pending
     * layout happens, and then finds the stopwatch page under fragment tag 0.
     */
    void launch() {
        // Frames wait for the clock instead of moving it, so only the test moves time; what waits
        // behind a frame (a view's layout, a dialog's button message) runs at the next frame().
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        frame();
        page = (StopwatchFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(0));
    }

    /**
     * Runs only what is already due on the main looper and leaves the clock where it is.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock 20 ms so that work waiting for the next paused frame runs.
     */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The same clock the app reads, so values such as START_TIME can be compared with it directly.
     */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /**
     * Advances the clock; a running stopwatch then shows a tick taken now. The tick waits behind
     * the frame that the previous tick's redraw asked for, so a frame may pass before it runs.
     */
    void advance(long millis) throws InterruptedException {
        // The clock moves first; with no timer, or one that is paused or stopped, nothing ticks,
        // so the method returns at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ElapsedTimer timer = page.stopwatchRunnable;
        if (timer == null || !timer.isRunning()) return;
        // Both waits stop after 5_000_000_000 ns, 5 s by System.nanoTime, so a tick that never
        // arrives fails at assertFalse("no tick") and does not hang the test.
        long until = System.nanoTime() + 5_000_000_000L;
        while (!timer.tickPending && System.nanoTime() < until) Thread.sleep(1);
        // idle() runs a tick that is already due; if the flag is still set, the tick is waiting
        // behind a frame, so frame() lets it through, and the loop repeats until the flag clears.
        while (timer.tickPending && System.nanoTime() < until) {
            Thread.sleep(2);
            idle();
            if (timer.tickPending) frame();
        }
        assertFalse("no tick", timer.tickPending);
    }

    /** A tap on a control the page shows. */
    void click(int id) {
        // The isShown assertion keeps a test from pressing a control that the current layout or
        // theme hides; idle() then runs what the click posted.
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** A tap in the middle of the dial: start, pause or resume (the dial view shows no start button). */
    void tapDial() {
        HSWMaterialView dial = page.stopwatchView;
        // A zero-size Rect at the dial's centre, so tapDial(Rect) taps exactly that point.
        tapDial(new Rect(dial.centerX, dial.centerY, dial.centerX, dial.centerY));
    }

    /** A tap on a part of the dial. */
    void tapDial(Rect part) {
        HSWMaterialView dial = page.stopwatchView;
        assertTrue(dial.isShown());
        AppRig.tap(dial, part.centerX(), part.centerY());
        idle();
    }

    /** A menu item of the stopwatch page's toolbar, then the dialog it opens. */
    Dialog menu(int itemId) {
        // The frame lets the dialog the item opens show itself before it is fetched as the latest
        // dialog.
        shadowOf(activity).clickMenuItem(itemId);
        frame();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        frame();
    }

    LapsFragment lapsPage() {
        return (LapsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(1));
    }

    /**
     * Consumes started-service intents in order and drops any for other services; it returns null
     * once the queue runs out, so each matching intent can be taken only once.
     */
    Intent nextService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        return null;
    }

    /** The time shown, "mm:ss.SSS", in ms. */
    long shown() {
        // Splits on ':' and '.'; "01:02.345" gives 1, 2 and 345, and the next line turns that into
        // (1*60 + 2)*1000 + 345 = 62345 ms.
        String[] p = page.timeText.getText().toString().split("[:.]");
        return (Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 1000 + Long.parseLong(p[2]);
    }

    /**
     * The app's own store for STOPWATCH_STATE, START_TIME, LAP_COUNTER, LAST_LAP_TIME and lapList.
     */
    SharedPreferences mainPrefs() {
        return activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default preferences that hold the settings keys, which tests write before launch() so
     * the page reads them.
     */
    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void newProcess() {
        AppRig.newProcess();
    }

    @After
    public void stopTicks() {
        // Ends the page's tick thread so it does not keep posting after the test; page stays null
        // if launch() never ran.
        if (page != null) page.stopAnimationThread();
    }

    @Test
    public void startRunsPauseHoldsResumeGoesOn() throws Exception {
        launch();
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        // t0 is taken before the tap, and the assertion on START_TIME below shows that the start
        // is stamped at that same clock reading.
        long t0 = now();
        tapDial();
        advance(2_000);
        long ran = now() - t0;
        // At least 2 000 and not exactly, because advance() may let one more frame pass before the
        // tick.
        assertTrue(ran >= 2_000);
        assertEquals(ran, shown());
        assertEquals("RUNNING", mainPrefs().getString("STOPWATCH_STATE", ""));
        assertEquals(t0, mainPrefs().getLong("START_TIME", 0));

        // Pausing stops the ticks, so after five more seconds the shown time is still ran.
        tapDial();
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.stopwatchState);
        advance(5_000);
        assertEquals(ran, shown());
        // while paused, START_TIME holds the elapsed time
        assertEquals(ran, mainPrefs().getLong("START_TIME", 0));

        long t1 = now();
        tapDial();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        advance(1_000);
        // Resuming continues from ran: with ran = 2 000 and 1 000 ms since t1, the page shows 3
        // 000.
        assertEquals(ran + now() - t1, shown());
    }

    @Test
    public void lapAddsRowWithItsLapTimeAndPauseAddsOneWhenAsked() throws Exception {
        // lap_on_pause_key makes pausing record a lap as well.
        settings().edit().putBoolean("lap_on_pause_key", true).commit();
        launch();
        tapDial();
        advance(1_500);
        long first = shown();
        click(R.id.btn_lap_land);
        advance(2_000);
        long second = shown();
        click(R.id.btn_lap_land);

        assertEquals(2, lapsPage().getLaps().size());
        Lap lap = (Lap) lapsPage().getLaps().get(1);
        assertEquals(2, lap.getNumber());
        // Lap times come from shown totals and not from constants, because advance() can overshoot
        // by a frame; for example, totals of 1 500 and 3 500 give lap 2 a lap time of 2 000.
        assertEquals(second - first, lap.getLapTime());
        assertEquals(second, lap.getTotalTime());
        assertEquals(2, mainPrefs().getInt("LAP_COUNTER", 0));
        assertEquals(second - first, mainPrefs().getLong("LAST_LAP_TIME", 0));

        advance(700);
        long paused = shown();
        tapDial();  // pause: the lap on pause ends lap 3 here
        assertEquals(3, lapsPage().getLaps().size());
        assertEquals(paused - second, ((Lap) lapsPage().getLaps().get(2)).getLapTime());
        assertEquals(paused, mainPrefs().getLong("START_TIME", 0));
        // The pause hands the activity's pause handling its chance to write the laps as JSON into
        // lapList.
        controller.pause();
        assertTrue(mainPrefs().getString("lapList", "").contains("\"lapTime\":" + (second - first)));
    }

    @Test
    public void resetZeroesAndEndsTheNotification() throws Exception {
        launch();
        tapDial();
        advance(1_500);
        click(R.id.btn_lap_land);
        click(R.id.btn_reset);
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        // Reset clears the counter, the stored start, the laps and the notification service; the
        // advance() below returns early because no timer runs, so the display stays at zero.
        assertEquals(0, shown());
        assertEquals(0L, mainPrefs().getLong("START_TIME", -1));
        assertEquals(0, mainPrefs().getInt("LAP_COUNTER", -1));
        assertEquals(0, lapsPage().getLaps().size());
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(NotifyUpdateServiceStopwatch.class.getName(), stopped.getComponent().getClassName());
        advance(1_000);
        assertEquals(0, shown());
    }

    @Test
    public void retroDialHasLapAndResetZones() throws Exception {
        // With the retro theme the landscape lap button is hidden, and lap and reset become areas
        // of the dial itself, given by the bounds of its drawables.
        settings().edit().putString("themes_list_key", "retro").commit();
        launch();
        assertFalse(activity.findViewById(R.id.btn_lap_land).isShown());
        tapDial();
        advance(1_000);
        long at = shown();
        tapDial(page.stopwatchView.lapButtonDrawable.getBounds());
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        // The first lap starts at zero, so its lap time equals the total shown when it was taken.
        assertEquals(at, ((Lap) lapsPage().getLaps().get(0)).getLapTime());
        tapDial(page.stopwatchView.resetButtonDrawable.getBounds());
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        assertEquals(0, lapsPage().getLaps().size());
    }

    @Test
    public void delayStartCountsDownInItsServiceThenStarts() throws Exception {
        launch();
        // The positive button accepts the dialog's preset delay, and the countdown is stored in
        // preferences named after the package.
        press(menu(R.id.menu_delay_start), DialogInterface.BUTTON_POSITIVE);  // 3 s
        SharedPreferences delay = activity.getSharedPreferences(activity.getPackageName(), 0);
        assertEquals("STOPPED", delay.getString("DELAY_START_STATE", ""));
        assertEquals("3", page.centerNumberText.getText().toString());

        // With a delay set, a tap starts the countdown service instead of the stopwatch, which
        // stays STOPPED.
        tapDial();
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        assertEquals("RUNNING", delay.getString("DELAY_START_STATE", ""));
        Intent intent = nextService(HSWDelayStartService.class);
        assertEquals(3L, intent.getLongExtra("DELAY_START_TIME", 0));
        HSWDelayStartService service = Robolectric.buildService(HSWDelayStartService.class, intent).create().startCommand(0, 1).get();
        // Checks the id of the notification the service puts in the foreground.
        assertEquals(187, shadowOf(service).getLastForegroundNotificationId());

        // After 1.2 s of a 3 s countdown the centre number reads 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200));
        assertEquals("2", page.centerNumberText.getText().toString());
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);

        // 1 200 + 1 800 = 3 000 ms reaches the end of the countdown: the stopwatch runs and the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_800));
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        assertTrue(shadowOf(service).isStoppedBySelf());
        long t0 = now();
        advance(1_000);
        assertEquals(now() - t0, shown());
    }

    @Test
    public void delayStartEndingWhileAwayRunsFromItsEnd() throws Exception {
        launch();
        press(menu(R.id.menu_delay_start), DialogInterface.BUTTON_POSITIVE);
        tapDial();
        Intent intent = nextService(HSWDelayStartService.class);
        Robolectric.buildService(HSWDelayStartService.class, intent).create().startCommand(0, 1);
        // The countdown ends while the activity is stopped, so the running state and its start
        // time have to come from preferences.
        controller.pause().stop();  // home
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500));
        long end = mainPrefs().getLong("START_TIME", 0);
        assertEquals("RUNNING", mainPrefs().getString("STOPWATCH_STATE", ""));

        // On return the page rebuilds its time from the stored START_TIME, so it shows now minus
        // the end of the countdown.
        controller.restart().resume();  // back to the app
        frame();
        advance(1_000);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        assertEquals(now() - end, shown());
        tapDial();
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.stopwatchState);
    }

    @Test
    public void lockedButtonsRefuseUntilSlidUnlocked() throws Exception {
        launch();
        // The positive button locks the dialog's preset controls, which are saved under
        // lockSwArray_0.
        press(menu(R.id.menu_lock_ui), DialogInterface.BUTTON_POSITIVE);  // start/pause, reset, lap
        assertTrue(activity.getPreferences(0).getBoolean("lockSwArray_0", false));

        tapDial();
        // A locked tap leaves the state alone and opens the unlock dialog in the next frame.
        frame();
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        Dialog unlock = ShadowDialog.getLatestDialog();
        SlideToActView slider = unlock.findViewById(R.id.unlock_slider);
        // Every event uses the same time t; the drag goes from x = 10 across the slider's width in
        // 20 px steps and is lifted at the far end.
        long t = SystemClock.uptimeMillis();
        int y = slider.getHeight() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 10; x <= slider.getWidth(); x += 20)
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // the slider's own animation
        assertFalse(unlock.isShowing());

        // Once unlocked, the same tap starts the stopwatch.
        tapDial();
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
    }

    @Test
    public void focusModeAndTextOnlyLayoutArePremium() throws Exception {
        settings().edit().putBoolean("show_millis_key", false).commit();  // the layout picker needs it off
        launch();
        // The first launch also opens the Premium screen, which is cleared so the next check sees
        // only the one the menu opens.
        shadowOf(activity).clearNextStartedActivities();  // the first-launch Premium screen
        shadowOf(activity).clickMenuItem(R.id.menu_focus_mode);
        frame();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Without a purchase, the menu opens PremiumActivity, focus mode stays off and the pager
        // still swipes.
        assertFalse(page.focusMode);
        assertTrue(CustomViewPager.swipeEnabled);

        Dialog layouts = menu(R.id.menu_focus_layout);
        ListView rows = ((AlertDialog) layouts).getListView();
        // Row 0 is gated and opens the Premium screen; row 1 is not, and choosing it stores mode
        // 2, which shows the dial without the text.
        rows.getChildAt(0).findViewById(R.id.materialSwitch).performClick();  // text only
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rows.getChildAt(1).findViewById(R.id.materialSwitch).performClick();  // analog only
        press(layouts, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, activity.getPreferences(0).getInt("sw_focus_view_mode", 0));
        assertTrue(page.stopwatchView.isShown());
        assertFalse(page.timeText.isShown());

        // The test purchase applies only to a fresh launch, so the activity is destroyed first.
        BillingClient.setTestPurchase("hybrid.remove.ads");
        controller.pause().stop().destroy();
        // A static field outlives the activity; clearing it keeps the relaunch from holding on to
        // the manager from before the purchase.
        MainActivity.billingManager = null;
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));  // the store's answer
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_focus_mode);
        frame();
        // With the purchase, no Premium screen opens, focus mode turns on, swiping is off and the
        // choice is saved.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(page.focusMode);
        assertFalse(CustomViewPager.swipeEnabled);
        assertTrue(activity.getPreferences(0).getBoolean("sw_focus_mode", false));
    }

    @Test
    public void proximitySensorStartsAndHoldResets() throws Exception {
        settings().edit().putBoolean("proximity_stopwatch_switch_key", true).commit();  // move: start_pause, hold: restart
        launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 makes 0 read as covered and 5 as uncovered.
        shadowOf(proximity).setMaximumRange(5f);
        float[] covered = {0f}, uncovered = {5f};

        // Covering and then uncovering the sensor counts as the move gesture, which starts the
        // stopwatch and shows the start hint.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, covered).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, uncovered).build());
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        assertEquals(activity.getString(R.string.start), page.panHintText.getText().toString());
        advance(2_500);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);

        // Covering again pauses at once, and keeping it covered for 2.1 s counts as a hold, which
        // resets to STOPPED and shows the reset hint.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, covered).build());
        assertEquals(StopwatchState.PAUSED, StopwatchFragment.stopwatchState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100));
        assertEquals(StopwatchState.STOPPED, StopwatchFragment.stopwatchState);
        assertEquals(activity.getString(R.string.reset), page.panHintText.getText().toString());
    }

    @Test
    public void volumeKeysStartAndLap() throws Exception {
        settings().edit().putBoolean("volume_stopwatch_switch_key", true).commit();  // up: start_pause, down: lap_restart
        launch();
        // true means the activity consumed the key; the action is also named in snackbar2.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        assertEquals(activity.getString(R.string.start), page.snackbar2.getView().<TextView>findViewById(R.id.snackbar_text).getText().toString());
        advance(1_000);
        // Volume down while running adds a lap, and snackbar2 then names the lap action.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(1, lapsPage().getLaps().size());
        assertEquals(activity.getString(R.string.lap), page.snackbar2.getView().<TextView>findViewById(R.id.snackbar_text).getText().toString());
    }

    @Test
    public void runningTimeAndLapsSurviveRecreation() throws Exception {
        launch();
        tapDial();
        advance(1_000);
        advance(500);
        // The lap is taken right before recreation, so the check shows that a lap made just before
        // the turn survives it.
        click(R.id.btn_lap_land);  // and the phone turned at once
        long before = shown();
        long t1 = now();
        // A recreated window attaches on its first frame.
        ShadowChoreographer.setPaused(false);
        frame();
        controller.recreate();
        ShadowChoreographer.setPaused(true);
        activity = controller.get();
        frame();
        // The recreated activity has a new fragment, so page must be looked up again before
        // advance() reads its timer.
        page = (StopwatchFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(0));
        advance(1_000);
        assertEquals(StopwatchState.RUNNING, StopwatchFragment.stopwatchState);
        // The time continues from before: for example 1 500 at t1, then 1 000 ms later, 2 500 is
        // shown.
        assertEquals(before + now() - t1, shown());
        assertEquals(1, page.lapCount);
        assertEquals(1, lapsPage().getLaps().size());
    }

    @Test
    public void ongoingNotificationWhileRunning() throws Exception {
        launch();
        tapDial();
        Intent intent = nextService(NotifyUpdateServiceStopwatch.class);
        // The intent carries the stored START_TIME, and the foreground notification is ongoing
        // with its when set to that start.
        assertEquals("com.lansabex.stopwatch.START_NOTIFY_SERVICE", intent.getAction());
        long start = mainPrefs().getLong("START_TIME", 0);
        assertEquals(start, intent.getLongExtra("START_TIME", 0));
        NotifyUpdateServiceStopwatch service = Robolectric.buildService(NotifyUpdateServiceStopwatch.class, intent).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(start, shown.when);
        assertTrue(NotifyUpdateServiceStopwatch.isRunning());

        // Stopping the activity leaves the service running; only a pause from the page stops it.
        controller.pause().stop();  // leaving the app keeps it
        assertNull(shadowOf(activity.getApplication()).getNextStoppedService());
        controller.restart().resume();
        frame();
        tapDial();  // pause
        assertEquals(NotifyUpdateServiceStopwatch.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startBeepsVibratesAndTicks() throws Exception {
        settings().edit().putBoolean("start_beep_key", true).putBoolean("vibrate_on_tap", true)
                .putBoolean("tick_beep_key", true).putString("tick_sound_key", "tick2").commit();
        // Every media source gets a 300 ms duration, so ShadowMediaPlayer can prepare and start
        // the beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        launch();
        tapDial();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(StopwatchUtils.beepPlayer).getState());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Tap vibration lasts 40 ms.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40L, shadowOf(vibrator).getMilliseconds());

        // The tick sound is requested at the first whole second, and notifyResourceLoaded then
        // reports it ready so the next second can play it.
        advance(1_100);  // the first whole second loads the tick sound
        shadowOf(StopwatchUtils.tickPool).notifyResourceLoaded(R.raw.tick2, true);
        advance(1_000);
        assertTrue(shadowOf(StopwatchUtils.tickPool).wasResourcePlayed(R.raw.tick2));
    }

    @Test
    public void delayStartStateIsReadBackByItsName() throws Exception {
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
        stored.edit().putString("DELAY_START_STATE", "STOPPED").putLong("DELAY_START_TIME", 5).commit();
        launch();
        // The stored name STOPPED is read back as DelayStartState.STOPPED, and the stored 5
        // appears in the centre number.
        assertEquals(DelayStartState.STOPPED, page.getDelayStartState());
        assertEquals(View.VISIBLE, page.centerNumberText.getVisibility());
        assertEquals("5", page.centerNumberText.getText().toString());

        // the widget side falls back to INACTIVE for a name it does not know
        stored.edit().putString("DELAY_START_STATE", "PAUSED").commit();
        assertEquals(DelayStartState.INACTIVE, StopwatchWidgetProvider.getDelayStartState(activity));
    }

    /** The view is shown and lies wholly inside the window. */
    static View onScreen(View view) {
        assertTrue(view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        assertTrue(at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        return view;
    }

    /**
     * On a phone turned to landscape, the banner shown: the stopwatch page and the Timer page,
     * each started with its own button, show their running seconds and their buttons on screen,
     * and the Timer page its set duration.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void landscapePagesShowTheirRunningTimeAndButtons() throws Exception {
        launch();
        advance(1_500);  // the banner's delayed load
        assertTrue(activity.findViewById(R.id.adslinearlayout).getHeight() > 0);
        // The stopwatch page and the Timer page, under fragment tag 2; each row of ids lists the
        // start button, the seconds text, then the other buttons.
        View[] pages = {page.getView(), activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2)).getView()};
        int[][] ids = {{R.id.start_pause_button_sw, R.id.txt_stopwatch_time_seconds, R.id.btn_lap_land, R.id.btn_reset},
                {R.id.start_pause_button, R.id.txt_timer_time_seconds, R.id.btn_edit, R.id.btn_reset}};
        for (int p = 0; p < 2; p++) {
            // 2 * p maps p = 0 and p = 1 to pager items 0 and 2.
            MainActivity.viewPager.setCurrentItem(2 * p, false);
            advance(1_000);
            onScreen(pages[p].findViewById(ids[p][0])).performClick();
            advance(1_000);
            String seconds = ((TextView) onScreen(pages[p].findViewById(ids[p][1]))).getText().toString();
            advance(1_000);
            // A change in the seconds text after one more second shows that the page started by
            // the click keeps running.
            assertNotEquals(seconds, ((TextView) onScreen(pages[p].findViewById(ids[p][1]))).getText().toString());
            for (int id : ids[p]) {
                View button = pages[p].findViewById(id);
                // Hidden buttons are skipped; each one shown has to lie wholly on screen.
                if (button.isShown()) onScreen(button);
            }
        }
        // beside "Set", the Timer page shows the set duration as the portrait view writes it
        String set = ((TextView) pages[1].findViewById(R.id.txt_timer_set_time)).getText().toString();
        assertEquals("01:00.000", set);
        assertEquals(set, ((TextView) onScreen(pages[1].findViewById(R.id.timer_set))).getText().toString());
    }
}
