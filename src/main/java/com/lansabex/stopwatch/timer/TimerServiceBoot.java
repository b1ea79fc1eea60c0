/*
 * Runs as a one-time WorkManager job that brings timing state back after the device starts or the
 * package is updated. enqueueBootWork loads the app preferences into StopwatchUtils and enqueues
 * the worker. doWork marks a stopwatch or timer delay start still RUNNING as STOPPED, restores the
 * stopwatch if it was saved as running, reschedules alarms for each stored running timer and
 * gathers its row values, then refreshes the widgets. The gathered values go to
 * updateRunningTimers only below Android 12.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.HashMap;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class TimerServiceBoot extends Worker {
    public TimerServiceBoot(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueBootWork(Context context) {
        StopwatchUtils.loadPreferences(context);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(TimerServiceBoot.class);
        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The general preferences file is named after the package.
        String APP_PREFS_NAME = getApplicationContext().getPackageName();
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key defaults to INACTIVE; a stored string that is not a DelayStartState name
        // makes valueOf throw IllegalArgumentException, which fails the work.
        DelayStartState stopwatchDelayStartState = DelayStartState.valueOf(appPrefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        DelayStartState timerDelayStartState = DelayStartState.valueOf(appPrefs.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        // Check if stopwatch delay start state is running and update state to stopped
        if (stopwatchDelayStartState.equals(DelayStartState.RUNNING)) {
            // Only RUNNING is rewritten, to STOPPED; other states stay as saved.
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
            editor.apply();
        }

        // Check if timer delay start state is running and update state to stopped
        if (timerDelayStartState.equals(DelayStartState.RUNNING)) {
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
            editor.apply();
        }

        // Restore stopwatch if it was running
        String APP_PREFS_NAME_MAIN_ACTIVITY = "MainActivity";
        // Stopwatch values are kept in a separate preferences file named MainActivity.
        SharedPreferences mainActivityPrefs = getApplicationContext().getSharedPreferences(APP_PREFS_NAME_MAIN_ACTIVITY, Context.MODE_PRIVATE);
        long startTime = mainActivityPrefs.getLong("START_TIME", 0L);
        int lapCounter = mainActivityPrefs.getInt("LAP_COUNTER", 0);
        long lastLapTime = mainActivityPrefs.getLong("LAST_LAP_TIME", 0L);
        long lastLapTotalTime = mainActivityPrefs.getLong("LAST_LAP_TOTAL_TIME", 0L);
        String stopwatchState = mainActivityPrefs.getString("STOPWATCH_STATE", "");
        // Restoring needs both a positive start time and the saved state RUNNING; a missing state
        // never matches.
        if (startTime > 0 && stopwatchState.equals("RUNNING")) {
            ((StopwatchApplication) getApplicationContext()).restoreStopwatch(startTime, lapCounter, lastLapTime, lastLapTotalTime);
        }

        // Map of timer IDs that were reloaded, and need to send a notification
        HashMap<Long, String[]> reloadedIds = new HashMap<>();

        // Restore any timers that were running at device start/package update
        TimerModel timerRepository = new TimerModel(StopwatchUtils.getTimerStore(getApplicationContext()));
        // Reads the stored timers with the snapshot's column list; cursor column indices below
        // follow that list's order.
        Cursor cursor = timerRepository.query(TimerModel.TimerSnapshot.columns, null, null, null);

        // moveToFirst is false for an empty result, which skips the loop.
        if (cursor.moveToFirst()) {
            do {
                // Build a data object from the cursor
                TimerModel.TimerSnapshot timerData = new TimerModel.TimerSnapshot(cursor);
                // If the timer was running at device start/package update, restore it
                if (timerData.isRunning()) {
                    // Each running timer gets its alarm scheduled again, then its row values go
                    // into a six-slot array keyed by the id in column 0.
                    AlarmReceiver.scheduleTimer(getApplicationContext(), timerData);
                    String[] arrayData = new String[6];
                    // Slots are set by index, so assignment order doesn't matter: slot 2 takes
                    // column 2 and slot 3 takes column 6.
                    arrayData[0] = cursor.getString(1);
                    arrayData[1] = String.valueOf(cursor.getLong(5));
                    arrayData[3] = String.valueOf(cursor.getLong(6));
                    arrayData[2] = String.valueOf(cursor.getLong(2));
                    arrayData[4] = String.valueOf(cursor.getLong(7));
                    arrayData[5] = String.valueOf(cursor.getLong(10));

                    reloadedIds.put(cursor.getLong(0), arrayData);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (reloadedIds.size() > 0) {
            // Android 12+ may block starting foreground services from a boot/package flow.
            // Skip the immediate notification start there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.w("TimerServiceBoot", "Skipping timer notification foreground start on Android 12+ from boot/package flow; restrictions may reject startForeground.");
            } else {
                ((StopwatchApplication) getApplicationContext()).updateRunningTimers(reloadedIds);
            }
        }

        // Update widgets
        TimerWidgetProvider.refreshAllWidgets(getApplicationContext());

        // Success is returned even when no timer was restored.
        return ListenableWorker.Result.success();
    }
}
