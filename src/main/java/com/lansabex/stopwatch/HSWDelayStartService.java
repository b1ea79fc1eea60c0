/*
 * A foreground service that counts down a delay before the stopwatch starts. onStartCommand reads
 * the delay in seconds, shows the foreground notification, and runs a CountDownTimer that
 * broadcasts the remaining milliseconds every 16 ms. Once per whole second the timer also
 * refreshes the notification, the stored remaining time and the widgets. When the countdown ends,
 * and the stored delay-start state is not INACTIVE, it records the stopwatch as running from the
 * current time in two preference files and tells the application. It then broadcasts completion
 * and stops itself. onDestroy cancels the timer and stores zero remaining time.
 */
package com.lansabex.stopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

public class HSWDelayStartService extends Service {
    /**
     * The whole-second value that onTick waits for before it next refreshes the notification,
     * preferences and widgets.
     */
    public long remainingSeconds;
    public SharedPreferences prefs;
    /**
     * A single intent is reused for every broadcast, so extras put on it stay set for later sends.
     */
    public Intent broadcastIntent = new Intent("com.lansabex.stopwatch.delayStart");
    public CountDownTimer timer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A preference file named after the package, separate from the MainActivity file that
        // saveStartTime writes.
        prefs = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), Context.MODE_PRIVATE);
        showNotification(null);
    }

    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no sound, so once-per-second updates stay quiet; recreating a
            // channel with the same id does not duplicate it.
            NotificationChannel channel = new NotificationChannel("StopwatchDelayStartCH", getString(R.string.mode_stopwatch) + " " + getString(R.string.delay_start), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    public NotificationCompat.Builder builder;
    // True if the service is running in the foreground
    public boolean mIsForeground;

    // Show notification
    public final void showNotification(String totalTime) {
        createNotificationChannel();

        // The builder and its content intent are created once; later calls only change the title.
        if (builder == null) {
            Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            builder = new NotificationCompat.Builder(this, "StopwatchDelayStartCH")
                    .setSmallIcon(R.drawable.baseline_timelapse_24)
                    .setContentIntent(pendingIntent)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        String content = getResources().getString(R.string.mode_stopwatch) +
                " - " + getString(R.string.delay_start);

        if (totalTime != null)
            content += ": " + totalTime;

        builder.setContentTitle(content);

        // The first call, made from onCreate, promotes the service with id 187; later calls post
        // under the same id, which replaces the shown notification.
        if (!mIsForeground) {
            // Start the service in the foreground
            startForeground(187, builder.build());
            mIsForeground = true;
        } else {
            // Update the notification if the service is already running in the foreground
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(187, builder.build());
            }
        }
    }
    public void updateNotification(Context context, String totalTime) {
        showNotification(totalTime);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the delay falls back to 3 seconds.
        long delayStartSeconds = 3L;
        if (intent != null)
            delayStartSeconds = intent.getLongExtra("DELAY_START_TIME", 3L);

        // Only the displayed number is clamped to at least 1; the stored millis and the timer use
        // the raw delay.
        long nSec = Math.max(1L, delayStartSeconds);
        showNotification(String.valueOf(nSec));
        prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", delayStartSeconds * 1000).apply();
        StopwatchWidgetProvider.updateAllWidgets(getApplicationContext());

        // Set one below the delay because the starting value has already been shown above.
        remainingSeconds = delayStartSeconds - 1;

        // Cancels any countdown still running so that a repeated start command replaces it instead
        // of adding a second timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(delayStartSeconds * 1000, 16) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Worked example for a 5-second delay: the first tick at about 4984 ms gives 4,
                // which matches, so it shows 5, stores 4984 and waits for 3. A tick just under
                // 4000 ms then shows 4.
                if (remainingSeconds == millisUntilFinished / 1000) {
                    updateNotification(getBaseContext(), String.valueOf(millisUntilFinished / 1000 + 1));
                    prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", millisUntilFinished).apply();
                    StopwatchWidgetProvider.updateAllWidgets(getApplicationContext());
                    remainingSeconds = millisUntilFinished / 1000 - 1;
                }
                broadcastIntent.putExtra("millisUntilFinished", millisUntilFinished);
                broadcastIntent.putExtra("countdownTimerRunning", true);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onFinish() {
                SharedPreferences.Editor editor = prefs.edit();

                // A missing state reads as INACTIVE; any stored string that is not a constant name
                // makes valueOf throw.
                if (!DelayStartState.valueOf(prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)))
                        .equals(DelayStartState.INACTIVE)) {
                    // One timestamp feeds both preference files and the application callback, so
                    // all agree on the start time.
                    long nTime = System.currentTimeMillis();
                    editor.putString("STOPWATCH_STATE", String.valueOf(StopwatchState.RUNNING));
                    editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.FINISHED));
                    editor.putLong("START_TIME", nTime);
                    editor.putLong("DELAY_START_REMAINING_MILLIS", 0L);
                    editor.apply();
                    saveStartTime(nTime);
                    ((StopwatchApplication) getApplication()).onStopwatchStarted(nTime);
                    StopwatchWidgetProvider.updateAllWidgets(getApplicationContext());
                }

                // Completion is broadcast even when the state was INACTIVE and the stopwatch was
                // not started.
                broadcastIntent.putExtra("countdownTimerFinished", true);
                sendBroadcast(broadcastIntent);

                // Removes the notification, and stopSelf then leads to onDestroy, which zeroes the
                // stored remaining time again.
                stopForeground(true);
                stopSelf();
            }
        }.start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a timer from firing ticks or onFinish after the service is gone.
        if (timer != null)
            timer.cancel();
        if (prefs != null) {
            prefs.edit().putLong("DELAY_START_REMAINING_MILLIS", 0).apply();
            StopwatchWidgetProvider.updateAllWidgets(getApplicationContext());
        }
        super.onDestroy();
    }

    public final void saveStartTime(long startTime) {
        // Marks the stopwatch as running from startTime in the MainActivity preference file and
        // resets the lap counter and lap times to zero.
        SharedPreferences settings = getSharedPreferences("MainActivity", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("STOPWATCH_STATE", String.valueOf(StopwatchState.RUNNING));
        editor.putLong("START_TIME", startTime);
        editor.putInt("LAP_COUNTER", 0);
        editor.putLong("LAST_LAP_TIME", 0);
        editor.putLong("LAST_LAP_TOTAL_TIME", 0);
        editor.remove("");
        editor.apply();
    }
}
