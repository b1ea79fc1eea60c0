package com.lansabex.stopwatch;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;

import com.lansabex.stopwatch.timer.NotifyUpdateServiceTimer;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the ongoing notifications: the running stopwatch (NotifyUpdateServiceStopwatch) and the
 * running timers (NotifyUpdateServiceTimer). Stopwatch times are wall-clock milliseconds: the start
 * time is the moment the stopwatch read zero, as stored under "START_TIME" while running.
 */
public class StopwatchApplication extends Application implements Configuration.Provider {
    public long startTime;
    public int lapCount;
    public long lastLapTime;

    /**
     * Timer id to {name, end time ms, duration s, loop count, loop total, color}, the entries
     * NotifyUpdateServiceTimer shows.
     */
    public final HashMap<Long, String[]> runningTimers = new HashMap<>();

    /**
     * WorkManager (TimerServiceBoot) initializes itself from this on first use, as no library
     * manifest entry starts it here.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels name their group, and creating a channel in a missing group throws.
        StopwatchUtils.createNotificationChannels(this);
    }

    public void onStopwatchStarted(long startTime) {
        this.startTime = startTime;
        showStopwatchNotification();
    }

    public void setBaseTime(long baseTime) {
        onStopwatchStarted(baseTime);
    }

    public void setStartTime(long startTime) {
        onStopwatchStarted(startTime);
    }

    public void onStopwatchPaused() {
        stopService(new Intent(this, NotifyUpdateServiceStopwatch.class));
    }

    public void onStopwatchReset() {
        lapCount = 0;
        lastLapTime = 0L;
        stopService(new Intent(this, NotifyUpdateServiceStopwatch.class));
    }

    public void reportLap(int lapCount, long lastLapTime, long startTime) {
        this.lapCount = lapCount;
        this.lastLapTime = lastLapTime;
        onStopwatchStarted(startTime);
    }

    /**
     * The notification shows the lap count and the last lap, not the lap total.
     */
    public void setLapInfo(int lapCount, long lastLapTime, long lastLapTotalTime, long startTime) {
        reportLap(lapCount, lastLapTime, startTime);
    }

    /**
     * After a reboot or an update, for a stopwatch that was saved running.
     */
    public void restoreStopwatch(long startTime, int lapCount, long lastLapTime, long lastLapTotalTime) {
        setLapInfo(lapCount, lastLapTime, lastLapTotalTime, startTime);
    }

    public final void showStopwatchNotification() {
        Intent intent = new Intent(this, NotifyUpdateServiceStopwatch.class);
        intent.setAction("com.lansabex.stopwatch.START_NOTIFY_SERVICE");
        intent.putExtra("START_TIME", startTime);
        intent.putExtra("LAP_COUNTER", lapCount);
        intent.putExtra("LAST_LAP_TIME", lastLapTime);
        startForegroundServiceSafely(intent);
    }

    /**
     * Replaces the running timers shown by the timer notification.
     */
    public void updateRunningTimers(Map<Long, String[]> timers) {
        runningTimers.clear();
        runningTimers.putAll(timers);
        showTimerNotification();
    }

    /**
     * Adds the timer that has just started after its delay to the running ones.
     */
    public void onTimerDelayFinished(HashMap<Long, String[]> timers) {
        if (timers == null)
            return;
        runningTimers.putAll(timers);
        showTimerNotification();
    }

    public void clearRunningTimers() {
        runningTimers.clear();
        StopwatchUtils.runningTimerCount = 0;
        stopService(new Intent(this, NotifyUpdateServiceTimer.class));
    }

    public final void showTimerNotification() {
        if (runningTimers.isEmpty())
            return;
        // The notification service stops itself while this count is 0; the timer list sets its
        // own count right after it hands over its timers.
        StopwatchUtils.runningTimerCount = runningTimers.size();
        Intent intent = new Intent(this, NotifyUpdateServiceTimer.class);
        intent.setAction("com.lansabex.stopwatch.START_TIMER_NOTIFY_SERVICE");
        intent.putExtra("HashMap", new HashMap<>(runningTimers));
        startForegroundServiceSafely(intent);
    }

    public final void startForegroundServiceSafely(Intent intent) {
        try {
            // Below API 26 this is a plain startService.
            ContextCompat.startForegroundService(this, intent);
        } catch (IllegalStateException error) {
            // Refused while the app may not start services from the background (boot, widget).
            Log.w("StopwatchApplication", "Notification service not started", error);
        }
    }
}
