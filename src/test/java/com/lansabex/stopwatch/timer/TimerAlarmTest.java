/*
 * Tests what happens when a timer reaches its deadline, and the notification that lists running
 * timers. Each test stores timers through TimerListRig, opens the list and starts a timer by
 * tapping its dial. It then hands the scheduled alarm straight to a new AlarmReceiver through
 * fire, instead of waiting for the clock. After that it checks the finish notification, vibration,
 * the stored row and the lock-screen window. The window is built from the notification's own
 * full-screen intent, so its buttons can be clicked the way a user would click them.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.AppRig.storedTimer;
import static com.lansabex.stopwatch.AppRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.lansabex.stopwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Map;

/** A timer reaching its deadline, and the running-timers notification. */
@RunWith(RobolectricTestRunner.class)
public class TimerAlarmTest extends TimerListRig {

    /**
     * The notification id is the text "8888" followed by the timer id, parsed as an int, so timer
     * 3 gives 88883. Integer.parseInt throws once the text leaves int range, for example with id
     * 999999, so this works only for the small ids a fresh table hands out. It returns null when
     * no such notification is posted.
     */
    private Notification finishNotification(long id) {
        return shadowOf(notifications).getNotification(Integer.parseInt("8888" + id));
    }

    /**
     * Reads the vibrator's shadow state, which is true while a vibration is in progress.
     */
    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Starts the timer from its dial and delivers its alarm. */
    private void runToTheEnd(long id) throws InterruptedException {
        // Tapping the dial starts the timer and schedules its alarm, which alarmOf finds by id. A
        // timer of ten seconds or less gets no alarm, so callers store 30-second timers.
        tap(0, R.id.timer_widget_arc);
        fire(alarmOf(id));
    }

    @Test
    public void theFinishNotificationsDismissStopsTheAlarm() throws Exception {
        // The arguments are name, 30 seconds, no repeat laps and sort order 1; the return value is
        // the new row id.
        long egg = store("Egg", 30, 0, 1);
        openList(1);
        runToTheEnd(egg);

        Notification shown = finishNotification(egg);
        assertEquals("timer_finish_channel", shown.getChannelId());
        assertEquals("Egg", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_ALARM, shown.category);
        // The full-screen intent must open TimerAlarmWindow for this timer. The default of 0 makes
        // a missing "_id" extra fail the check.
        Intent window = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(TimerAlarmWindow.class.getName(), window.getComponent().getClassName());
        assertEquals(egg, window.getLongExtra("_id", 0));
        assertTrue(vibrating());
        // With counting up off, ending stops the timer. The row's stop button is polled with
        // waitFor because the list redraws asynchronously.
        assertFalse(storedTimer(egg).isRunning());
        waitFor(() -> row(0, R.id.timer_stop).getVisibility() == View.VISIBLE);

        assertEquals(1, shown.actions.length);
        assertEquals("Dismiss", shown.actions[0].title.toString());
        // Sends the Dismiss action's PendingIntent, then idles the main looper so that whatever it
        // delivers runs before the checks.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(finishNotification(egg));
        assertFalse(vibrating());
        assertFalse(AlarmReceiver.isTimerActive(egg));
    }

    @Test
    public void aTimerOfTenSecondsOrLessRingsFromTheMainThreadInsteadOfAnAlarmClock() throws Exception {
        // A 5-second timer is at or under the ten-second limit, so tapping its dial schedules no
        // alarm and shows nothing yet.
        long egg = store("Egg", 5, 0, 1);
        openList(1);
        tap(0, R.id.timer_widget_arc);
        assertNull(alarmOf(egg));
        assertNull(finishNotification(egg));

        // Moving the main looper 6 seconds on, one second past the 5-second deadline, runs the
        // posted work that rings the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(finishNotification(egg));
        assertTrue(AlarmReceiver.isTimerActive(egg));
    }

    @Test
    public void closingTheLockScreenWindowEndsTheAlarm() throws Exception {
        long egg = store("Egg", 30, 0, 1);
        openList(1);
        runToTheEnd(egg);
        Intent fullScreen = shadowOf(finishNotification(egg).fullScreenIntent).getSavedIntent();

        // setup() takes the activity through create, start and resume with the full-screen intent,
        // so the window reads the timer id from it.
        ActivityController<TimerAlarmWindow> window = Robolectric.buildActivity(TimerAlarmWindow.class, fullScreen).setup();
        try {
            assertEquals("Egg", ((android.widget.TextView) window.get().findViewById(R.id.timer_alert)).getText().toString());
            // The reset button stays hidden while counting up after the end is off.
            assertEquals(View.GONE, window.get().findViewById(R.id.reset_frame_btn).getVisibility());
            window.get().findViewById(R.id.top_layout).performClick();
            // One second of main-looper time lets the work posted by the click finish before the
            // window is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertTrue(window.get().isFinishing());
            assertNull(finishNotification(egg));
            assertFalse(vibrating());
            assertFalse(AlarmReceiver.isTimerActive(egg));
        } finally {
            // Tears the activity down whether or not the checks pass.
            window.pause().stop().destroy();
        }
    }

    @Test
    public void countingUpAfterTheEndRunsUntilTheWindowsResetButton() throws Exception {
        // commit() writes synchronously, so counting up is on before the app starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("timer_count_up_finish_key", true).commit();
        long egg = store("Egg", 30, 0, 1);
        openList(1);
        runToTheEnd(egg);

        // With counting up on, the timer keeps running past its deadline, and the notification
        // gains a Reset action as its second action.
        assertTrue(storedTimer(egg).isRunning());
        Notification shown = finishNotification(egg);
        assertEquals("Reset", shown.actions[1].title.toString());

        ActivityController<TimerAlarmWindow> window = Robolectric
                .buildActivity(TimerAlarmWindow.class, shadowOf(shown.fullScreenIntent).getSavedIntent()).setup();
        try {
            View reset = window.get().findViewById(R.id.reset_frame_btn);
            assertEquals(View.VISIBLE, reset.getVisibility());
            reset.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertTrue(window.get().isFinishing());
            // Reset from the window leaves the timer neither running nor paused.
            assertFalse(storedTimer(egg).isRunning() || storedTimer(egg).isPausing());
            assertNull(finishNotification(egg));
        } finally {
            window.pause().stop().destroy();
        }
    }

    @Test
    public void aLapTimerSchedulesItsNextLapAndStopsAfterTheLast() throws Exception {
        // A 20-second timer with 2 repeat laps.
        long laps = store("Laps", 20, 2, 1);
        // The lap channel of a timer whose id starts with this one's, as timer 12's does with 1's.
        String otherChannel = laps + "2timer_loop_channel";
        // Created before the list opens; this channel must still exist after this timer sets up
        // its own lap channel.
        notifications.createNotificationChannel(new NotificationChannel(otherChannel, "Tea", NotificationManager.IMPORTANCE_HIGH));
        openList(1);
        tap(0, R.id.timer_widget_arc);
        ShadowAlarmManager.ScheduledAlarm first = alarmOf(laps);

        // Firing the first alarm while laps remain starts the next lap. loopCount goes to 1, and
        // the deadline becomes the first trigger plus 20 000 ms, so a trigger at T gives T +
        // 20000. A new alarm is set for that deadline.
        fire(first);
        TimerModel.TimerSnapshot secondLap = storedTimer(laps);
        assertTrue(secondLap.isRunning());
        assertEquals(1, secondLap.loopCount);
        assertEquals(first.getTriggerAtMs() + 20_000, secondLap.deadline);
        ShadowAlarmManager.ScheduledAlarm second = alarmOf(laps);
        assertEquals(secondLap.deadline, second.getTriggerAtMs());
        // The lap notification goes up once its tone is ready.
        waitFor(() -> finishNotification(laps) != null);
        Notification lap = finishNotification(laps);
        // The lap channel id is the timer id followed by "timer_loop_channel", so timer 1 uses
        // "1timer_loop_channel".
        assertEquals(laps + "timer_loop_channel", lap.getChannelId());
        assertNotNull(notifications.getNotificationChannel(otherChannel));
        assertEquals("Dismiss", lap.actions[0].title.toString());
        lap.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(finishNotification(laps));

        // The second alarm ends the last lap. The timer stops, loopCount returns to 0 and no
        // further alarm is set.
        fire(second);
        TimerModel.TimerSnapshot done = storedTimer(laps);
        assertFalse(done.isRunning() || done.isPausing());
        assertEquals(0, done.loopCount);
        assertNull(alarmOf(laps));
        waitFor(() -> finishNotification(laps) != null);
        assertTrue(finishNotification(laps).extras.getString(Notification.EXTRA_TITLE).endsWith("2 - Time is over"));
    }

    @Test
    public void theRunningTimersNotificationShowsWhileTimersRunAndGoesWhenTheyEnd() throws Exception {
        long egg = store("Egg", 30, 0, 1);
        openList(1);
        // Each call to getNextStartedService removes one queued intent, so the loop empties the
        // queue of services started while the app opened. Only the service started by the tap is
        // left to be seen.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the start-up began
        }
        tap(0, R.id.timer_widget_arc);
        // peekNextStartedService looks without removing, so the intent is still there for the
        // getNextStartedService that follows.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyUpdateServiceTimer.class.getName(), started.getComponent().getClassName());
        assertEquals("com.lansabex.stopwatch.START_TIMER_NOTIFY_SERVICE", started.getAction());
        // The extra "HashMap" maps each timer id to a String array whose first entry is the
        // timer's name.
        assertEquals("Egg", ((String[]) ((Map<?, ?>) started.getSerializableExtra("HashMap")).get(egg))[0]);

        // Creates the service and delivers the start intent with flags 0 and start id 1; the
        // service then posts notification 2.
        ServiceController<NotifyUpdateServiceTimer> service =
                Robolectric.buildService(NotifyUpdateServiceTimer.class, started).create().startCommand(0, 1);
        try {
            assertNotNull(shadowOf(notifications).getNotification(2));
            // The title begins with the timer's name and a time under a minute. The service's
            // thread sets it later, hence waitFor.
            waitFor(() -> String.valueOf(shadowOf(notifications).getNotification(2).extras
                    .getCharSequence(Notification.EXTRA_TITLE)).startsWith("Egg - 00:00:"));

            // Ending the only running timer makes the app call stopService, which the shadow
            // records as the next stopped service.
            fire(alarmOf(egg));
            Intent stopped = shadowOf(app).getNextStoppedService();
            assertEquals(NotifyUpdateServiceTimer.class.getName(), stopped.getComponent().getClassName());
            // The service's own thread removes the notification, then stops the service.
            waitFor(() -> shadowOf(notifications).getNotification(2) == null
                    && shadowOf(service.get()).isStoppedBySelf());
        } finally {
            service.destroy();
        }
    }
}
