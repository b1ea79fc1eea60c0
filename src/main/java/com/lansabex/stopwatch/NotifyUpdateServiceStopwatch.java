package com.lansabex.stopwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service holding the ongoing notification of the running stopwatch. The notification
 * counts up from the wall-clock start in "START_TIME" by itself (a chronometer), so nothing has to
 * update it each second; a start command with new extras replaces it, any other command stops the
 * service.
 */
public class NotifyUpdateServiceStopwatch extends Service {
    public volatile static boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.lansabex.stopwatch.START_NOTIFY_SERVICE".equals(intent != null ? intent.getAction() : null)) {
            long startTime = intent.getLongExtra("START_TIME", System.currentTimeMillis());
            int lapCount = intent.getIntExtra("LAP_COUNTER", 0);
            long lastLapTime = intent.getLongExtra("LAST_LAP_TIME", 0L);
            try {
                // Called again for every start command: the same id replaces the shown notification.
                startForeground(1, buildNotification(startTime, lapCount, lastLapTime));
            } catch (RuntimeException error) {
                // Matched by class name, as in NotifyUpdateServiceTimer: the class exists only from
                // API 31.
                if (!error.getClass().getName().contains("ForegroundServiceStartNotAllowedException"))
                    throw error;
                Log.w("NotifyStopwatchService", "Foreground start not allowed; no stopwatch notification", error);
                running = false;
                stopSelf();
                return START_NOT_STICKY;
            }
            running = true;
            // After the process is killed the last start command comes back with its start time.
            return START_REDELIVER_INTENT;
        }

        // "com.lansabex.stopwatch.STOP_NOTIFY_SERVICE", any other action or a null intent.
        running = false;
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Opens MainActivity on the stopwatch page.
     */
    public static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.action.OPEN_STOPWATCH_FROM_NOTIFICATION");
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 0);
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Notification buildNotification(long startTime, int lapCount, long lastLapTime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("stopwatch_notify_channel", getString(R.string.mode_stopwatch), NotificationManager.IMPORTANCE_LOW);
            // The group is created by StopwatchApplication.onCreate.
            channel.setGroup("global_group");
            channel.enableLights(false);
            channel.enableVibration(false);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stopwatch_notify_channel")
                .setSmallIcon(R.drawable.ic_timer_24dp)
                .setContentTitle(getString(R.string.mode_stopwatch))
                .setColor(StopwatchUtils.colorPrimary)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(startTime)
                .setUsesChronometer(true)
                .setContentIntent(createContentIntent(this))
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        if (lapCount > 0)
            builder.setContentText(getString(R.string.lap) + " " + lapCount + "  -  " + StopwatchUtils.formatElapsed(lastLapTime));
        return builder.build();
    }
}
