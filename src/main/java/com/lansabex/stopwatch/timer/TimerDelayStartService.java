/*
 * A foreground service that counts down a delay before a timer starts. onStartCommand reads the
 * delay in seconds, an extras map and the selected timer id, then loads that timer's row. It runs
 * a CountDownTimer ticking every 16 ms that retitles the notification once per whole second,
 * stores the remaining milliseconds in preferences, refreshes widgets and broadcasts progress. On
 * finish, unless the stored delay-start state is INACTIVE, it marks that state FINISHED, starts,
 * schedules and saves the timer, and passes the extras to the application. It then broadcasts
 * completion and stops itself.
 */
package com.lansabex.stopwatch.timer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchUtils;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

public class TimerDelayStartService extends Service {
    /**
     * Replaced on every start command, and the previous countdown is cancelled first, so only one
     * countdown runs at a time.
     */
    public CountDownTimer countDownTimer = null;
    public SharedPreferences preferences;
    /**
     * The whole-second value at which the next notification retitle happens. It counts down by one
     * per retitle.
     */
    public long remainingSeconds;
    /**
     * The first showNotification call enters the foreground; later calls only repost under the
     * same id, 1872.
     */
    public boolean foregroundStarted;
    public NotificationCompat.Builder notificationBuilder;
    public TimerModel.TimerSnapshot timerData;
    /**
     * Read from the "HashMap" extra and handed unchanged to the application when the delay
     * finishes.
     */
    public HashMap extrasMap;
    /**
     * Defaults to 0 when the intent lacks the extra.
     */
    public long selectedId;
    /**
     * A single intent reused for every broadcast, so extras pile up. The finish broadcast still
     * carries the last millisUntilFinished and countdownTimerRunning set to true, alongside
     * countdownTimerFinished.
     */
    public Intent broadcastIntent = new Intent("com.lansabex.stopwatch.timerDelayStart");

    public final void createNotificationChannel() {
        // Channels exist only from Android O. Low importance and a null sound keep the per-second
        // updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.mode_timer) + " " + getString(R.string.delay_start);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("TimerDelayStartCH", name, importance);
            channel.setSound(null, null);
            // Register the channel with the system.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public final void showNotification(String delayInSeconds) {
        createNotificationChannel();

        // The builder is built once and reused; later calls only change its title.
        if (notificationBuilder == null) {
            Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Tapping the notification brings the existing MainActivity forward instead of
            // stacking a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder = new NotificationCompat.Builder(this, "TimerDelayStartCH")
                    .setSmallIcon(R.drawable.baseline_timelapse_24)
                    .setContentIntent(pendingIntent)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // Until a timer row is loaded, as in the call from onCreate, the title uses the generic
        // timer label.
        String NotificationTitle = (timerData != null ? timerData.name : getString(R.string.mode_timer)) + " - " + getString(R.string.delay_start);

        notificationBuilder.setContentTitle(delayInSeconds != null
                ? NotificationTitle + ": " + delayInSeconds
                : NotificationTitle);

        // onCreate calls this with a null delay, so the service enters the foreground as soon as
        // it is created, before any countdown work.
        if (!foregroundStarted) {
            startForeground(1872, notificationBuilder.build());
            foregroundStarted = true;
        } else {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(1872, notificationBuilder.build());
        }
    }

    public void showCountdownNotification(Context context, String delayInSeconds) {
        showNotification(delayInSeconds);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A private preferences file named after the package, shared with whatever reads the
        // delay-start keys.
        preferences = getBaseContext().getSharedPreferences(getBaseContext().getPackageName(), MODE_PRIVATE);
        showNotification(null);
        TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) countDownTimer.cancel();
        if (preferences != null) {
            preferences.edit()
                    .putLong("TIMER_DELAY_REMAINING_MILLIS", 0L)
                    .apply();
        }
        TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent falls back to three seconds.
        long delayInSeconds = 3;
        if (startIntent != null) {
            delayInSeconds = startIntent.getLongExtra("TIMER_DELAY_START_TIME", 3);
            extrasMap = (HashMap) startIntent.getSerializableExtra("HashMap");
            selectedId = startIntent.getLongExtra("selectedId", 0);
        }

        // The shown value never drops below 1, even for a delay of 0 or less.
        showNotification(String.valueOf(Math.max(1, delayInSeconds)));

        // Widgets read this key. For example, a 5 second delay stores 5000 before the first tick.
        if (preferences != null) {
            preferences.edit()
                    .putLong("TIMER_DELAY_REMAINING_MILLIS", delayInSeconds * 1000L)
                    .apply();
        }
        TimerWidgetProvider.refreshAllWidgets(getApplicationContext());

        TimerModel timerHelper = new TimerModel(StopwatchUtils.getTimerStore(getApplicationContext()));
        // If no row matches the id, timerData keeps whatever it held before, either null or the
        // timer from an earlier start command.
        Cursor queryCursor = timerHelper.queryById(String.valueOf(selectedId), TimerModel.TimerSnapshot.columns, null, null, null);
        if (queryCursor != null) {
            boolean cursorNotEmpty = queryCursor.moveToFirst();
            if (cursorNotEmpty) {
                timerData = new TimerModel.TimerSnapshot(queryCursor);
            }
            queryCursor.close();
        }
        // For a 5 second delay this starts at 4. Ticks at 4999 ms, 3999 ms and so on match 4, 3,
        // 2, 1 and 0 in turn, giving titles 5, 4, 3, 2 and 1.
        remainingSeconds = delayInSeconds - 1;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Each 16 ms tick writes the remaining milliseconds, refreshes every widget and
        // broadcasts, so the widgets and the app follow the countdown smoothly.
        countDownTimer = new CountDownTimer(delayInSeconds * 1000L, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (remainingSeconds == millisUntilFinished / 1000) {
                    showCountdownNotification(getBaseContext(), String.valueOf(millisUntilFinished / 1000 + 1));
                    remainingSeconds--;
                }
                // Math.max keeps the stored value from going negative.
                if (preferences != null)
                    preferences.edit()
                            .putLong("TIMER_DELAY_REMAINING_MILLIS", Math.max(0, millisUntilFinished))
                            .apply();
                TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
                broadcastIntent.putExtra("millisUntilFinished", millisUntilFinished);
                broadcastIntent.putExtra("countdownTimerRunning", true);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onFinish() {
                SharedPreferences.Editor editor = preferences.edit();

                // If no state is stored, it defaults to INACTIVE. Enum.valueOf throws
                // IllegalArgumentException for a stored string that names no DelayStartState
                // constant.
                String delayStartStateString = preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                DelayStartState delayStartState = DelayStartState.valueOf(delayStartStateString);
                // With INACTIVE, the timer is not started; the code only broadcasts, refreshes
                // widgets and stops.
                if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                    editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.FINISHED)); //Switch to finished (timer has been started)
                    editor.putLong("TIMER_START_TIME", System.currentTimeMillis());
                    editor.putLong("TIMER_DELAY_REMAINING_MILLIS", 0L);
                    editor.apply();

                    // The timer's start is recorded, its alarm is scheduled, and the row is saved
                    // through the model created in onStartCommand.
                    if (timerData != null) {
                        timerData.start();
                        AlarmReceiver.scheduleTimer(getApplicationContext(), timerData);
                        timerHelper.updateTimer(timerData);
                    } else
                        Log.e("TimerDelayStartService", "Data object is null");

                    final StopwatchApplication application = (StopwatchApplication) getApplication();
                    application.onTimerDelayFinished(extrasMap);
                }
                broadcastIntent.putExtra("countdownTimerFinished", true);
                sendBroadcast(broadcastIntent);
                TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
                // Removes the notification along with the foreground state, then stops the
                // service, which leads to onDestroy zeroing the remaining time.
                stopForeground(true);
                stopSelf();
            }
        }.start();

        // The system may recreate the service after killing it. It then redelivers the last start
        // intent, so the selected timer and its extras are kept.
        return START_REDELIVER_INTENT;
    }
}
