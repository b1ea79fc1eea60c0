/*
 * Runs a foreground service that keeps one ongoing notification (id 2) showing every running timer
 * and refreshes it, plus the timer widgets, about once a second. onStartCommand receives the
 * timers as a serialized map keyed by Long, with String arrays as values, and starts a background
 * NotificationUpdater thread. Each pass of that thread turns every entry into a line of text,
 * removes expired entries, and mutates the shared notificationBuilder before re-posting it. The
 * shared updating flag ends the loop; the service stops itself once the running count reaches zero
 * or the last single timer expires.
 */
package com.lansabex.stopwatch.timer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class NotifyUpdateServiceTimer extends Service {
    /**
     * Loop condition for NotificationUpdater.run. It is set by startUpdater and cleared by
     * stopUpdater, which can be called from either the main thread or the updater thread.
     */
    public boolean updating = false;
    public NotificationUpdater updater;
    public Thread updateThread;
    /**
     * Each value is a String array read by index: [0] title, [1] end time in epoch millis, [2]
     * interval in seconds, [3] polled count, [4] total count (-1 shown as infinite), [5] mode.
     */
    public HashMap timerMap;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Static so isActive can be queried without a service instance. It is true from onCreate until
     * onDestroy or until a refused foreground start.
     */
    public volatile static boolean active = false;

    /**
     * Only written by the updater loop from each entry's sixth field, so it holds the value of the
     * last entry processed.
     */
    public Integer currentMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = true;
        // If the platform refuses the foreground start, the service marks itself inactive and
        // stops, and later onStartCommand calls then exit at once.
        if (!startForegroundNotification()) {
            active = false;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        active = false;

        stopUpdater();
        TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!active) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The action is compared case-insensitively, and a null intent gives a null action.
        // Anything other than the start action falls through to the teardown below.
        if ("com.lansabex.stopwatch.START_TIMER_NOTIFY_SERVICE".equalsIgnoreCase(intent != null ? intent.getAction() : null)) {
            if (!startForegroundNotification()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null)
                mNM.notify(2, buildNotification(getBaseContext()));

            Bundle extras = intent.getExtras();
            // The whole map is replaced rather than merged. The updater picks up the new reference
            // on its next pass.
            if (extras != null) timerMap = (HashMap) extras.getSerializable("HashMap");
            if (!updating) startUpdater();
            // Redelivery lets the system hand the same intent, with its timer map, back to the
            // service after a restart.
            return Service.START_REDELIVER_INTENT;
        }

        stopForeground(true);
        stopUpdater();
        stopSelf();

        return START_NOT_STICKY;
    }

    public static boolean isActive() {
        return active;
    }

    public static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.action.OPEN_TIMER_FROM_NOTIFICATION");
        // OPEN_MODE 2 and request code 2 match the notification id used throughout.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 2);

        return PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Notification buildNotification(Context context) {
        PendingIntent contentIntent = createContentIntent(context);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build. Creating an existing channel id again does
            // not change its importance, so IMPORTANCE_LOW stays in effect.
            NotificationChannel notificationChannel = new NotificationChannel("timer_notifY_channel", getResources().getString(R.string.mode_timer), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setGroup("global_group");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        // The builder is kept in a field because updateNotification and the updater thread later
        // change its title or style and rebuild from it. It therefore has to exist before the
        // first update, which the foreground start in onCreate ensures.
        notificationBuilder = new NotificationCompat.Builder(this, "timer_notifY_channel")
                .setColorized(false).setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setContentTitle(getResources().getString(R.string.mode_timer))
                .setColor(StopwatchUtils.colorPrimary)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        notificationBuilder.setSmallIcon(R.drawable.ic_av_timer_24dp);

        return notificationBuilder.build();
    }

    /**
     * Walks the whole cause chain and matches by class name instead of by type, so no reference to
     * that exception class is needed on older platforms.
     */
    public final boolean isForegroundStartNotAllowed(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                return true;
            }
        }
        return false;
    }

    public final boolean startForegroundNotification() {
        try {
            startForeground(2, buildNotification(getBaseContext()));
            return true;
        } catch (RuntimeException error) {
            if (isForegroundStartNotAllowed(error)) {
                Log.w("NotifyTimerService", "Foreground start not allowed; skipping timer notification service start", error);
                return false;
            }
            // Only a refused foreground start is turned into false; any other runtime failure
            // propagates to the caller.
            throw error;
        }
    }

    public void updateNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) mNM.notify(2, notificationBuilder.build());
    }

    /**
     * When an updater already exists, the old thread is stopped and this method recurses once.
     * Because the fields are now null, that second call creates and starts a fresh thread.
     */
    public final void startUpdater() {
        updating = true;
        if (updater == null) {
            updater = new NotificationUpdater();
            updateThread = new Thread(updater);
            updateThread.start();
        } else {
            stopUpdater();
            startUpdater();
        }
    }

    public final void stopUpdater() {
        updating = false;
        // Interrupting wakes the thread from its one-second sleep, so it rechecks updating without
        // waiting the full second.
        if (updateThread != null)
            updateThread.interrupt();
        updater = null;
        updateThread = null;
    }

    public class NotificationUpdater implements Runnable {
        /**
         * Timer key mapped to the moment its finish was first seen while count-up-after-finish is
         * enabled. It is used to show elapsed overtime.
         */
        public Map<Long, Long> notifiedStartTimes = new HashMap<>();

        @SuppressWarnings("BusyWait")
        @Override
        public void run() {
            while (updating) {
                long now = System.currentTimeMillis();
                String text = "";

                Iterator iterator;
                // Reads the field into a local once per pass, so a map swapped in by
                // onStartCommand mid-pass does not change the map being iterated.
                HashMap map = timerMap;

                if (map != null) {
                    iterator = map.keySet().iterator();
                    while (iterator.hasNext()) {
                        Long key = (Long) iterator.next();
                        String[] temp = (String[]) map.get(key);
                        // A null entry returns from run, which ends the updater thread without
                        // posting this pass.
                        if (temp == null)
                            return;

                        String title = temp[0];
                        long count;
                        long intervalInMilis = 0, time_t = 0, startTime0 = 0, startCountInMills = 0, startCountPoll = 0;
                        time_t = Long.parseLong(temp[1]) - now;
                        intervalInMilis = Long.parseLong(temp[2]);
                        startTime0 = Long.parseLong(temp[1]);
                        startCountPoll = Long.parseLong(temp[3]);
                        startCountInMills = Long.parseLong(temp[4]);
                        currentMode = Integer.parseInt(temp[5]);

                        // Marks a timer that keeps counting up after it has finished
                        String inc = " (+) ";
                        // Repeating timers are those with a total above 1 or -1 for endless
                        // repeats; all others take the single-run branch further down.
                        if (startCountInMills > 1 || startCountInMills == -1) {
                            // Once the polled count already equals the total, the display shows
                            // the absolute time since the end rather than a countdown.
                            if (startCountPoll == startCountInMills) {
                                time_t = Math.abs(time_t);
                                count = startCountInMills;
                            } else {
                                if (intervalInMilis == 0)
                                    intervalInMilis = 1;
                                if (time_t > 0 && startCountPoll > 0)
                                    --startCountPoll;
                                // Example: with polled 2, interval 10 s and time_t -25000, there
                                // is no decrement, so count = 2 + 1 + 25000/10/1000 = 5.
                                count = (time_t > 0 && startCountPoll <= 0) ? 0 : (startCountPoll + 1 + (Math.abs(time_t) / intervalInMilis / 1000));
                                if (count < startCountInMills || startCountInMills == -1) {
                                    if (time_t <= 0) {
                                        // Gives the time left in the current cycle, for example
                                        // |(-25000 % 10000) + 10000| = 5000 ms.
                                        time_t = Math.abs(time_t % (intervalInMilis * 1000) + (intervalInMilis * 1000));
                                    }
                                    if (StopwatchUtils.timerCountUpFinish) {
                                        // A changed end time means the timer was restarted, so its
                                        // recorded finish moment is dropped.
                                        if (notifiedStartTimes.get(key) != null && Long.parseLong(temp[1]) != (notifiedStartTimes.get(key))) {
                                            notifiedStartTimes.remove(key);
                                        }
                                    }
                                    inc = "";
                                } else {
                                    if (count >= startCountInMills && !StopwatchUtils.timerCountUpFinish)
                                        iterator.remove();

                                    if (!StopwatchUtils.timerCountUpFinish) {
                                        // When no entries remain, the application clears its
                                        // running timers and the thread returns before posting
                                        // anything.
                                        if (map.isEmpty()) {
                                            StopwatchApplication app = (StopwatchApplication) getApplication();
                                            app.clearRunningTimers();
                                            return;
                                        } else {
                                            count = startCountInMills;
                                            inc = "";
                                            time_t = 0;
                                        }
                                    } else {
                                        // The first pass that sees the finish records now, and
                                        // later passes show the time elapsed since that moment.
                                        if (notifiedStartTimes.get(key) == null) {
                                            notifiedStartTimes.put(key, now);
                                        }
                                        Long startTime = notifiedStartTimes.get(key);
                                        if (startTime != null && startTime != 0) {
                                            time_t = System.currentTimeMillis() - startTime;
                                        }
                                        count = startCountInMills;
                                    }
                                }
                            }
                        } else {
                            // Single-run timers: once past their end they show zero, or the
                            // overtime marked " (+) " when count-up-after-finish is on.
                            if (time_t <= 0) {
                                if (!StopwatchUtils.timerCountUpFinish) {
                                    inc = "";
                                    time_t = count = 0;
                                } else {
                                    time_t = Math.abs(time_t);
                                    count = 0;
                                }
                            } else {
                                inc = "";
                                count = 0;
                            }
                        }
                        String newline = "";
                        // Lines are joined with newlines, with none after the last entry.
                        if (!iterator.hasNext()) newline = "";
                        else newline = "\n";
                        if (startCountInMills != 0) {
                            // When no count was derived above, the shown count falls back to
                            // StopwatchUtils.clampCount on the polled and total values.
                            if (count <= 0)
                                count = StopwatchUtils.clampCount(startCountPoll, startCountInMills, true);
                            if (startCountInMills > 0) {
                                text += title + " - " + inc + StopwatchUtils.formatTime(time_t) + "  -  " + count + " / " + startCountInMills + newline;
                            } else
                                text += title + " - " + StopwatchUtils.formatTime(time_t) + "  -  " + count + "  / \u221E " + newline;
                        } else {
                            // The only remaining single timer has expired and there is no
                            // count-up, so the service tears itself down and the loop returns at
                            // once.
                            if (map.size() <= 1 && time_t <= 0 && !StopwatchUtils.timerCountUpFinish) {
                                stopForeground(true);
                                stopUpdater();
                                stopSelf();
                                return;
                            } else if (time_t <= 0) {
                                // Removing through the iterator keeps the ongoing key iteration
                                // valid.
                                iterator.remove();
                            } else {
                                // Define date and time format
                                String endTime = "";
                                if (StopwatchUtils.showEndTimeNotification) {
                                    SimpleDateFormat sdf;
                                    boolean is24Hour = DateFormat.is24HourFormat(getBaseContext());
                                    Calendar now_t = Calendar.getInstance();
                                    Calendar end_t = Calendar.getInstance();
                                    end_t.setTimeInMillis(startTime0);
                                    long diffInMilis = startTime0 - System.currentTimeMillis();
                                    // The date is added when the end is a full day or more away or
                                    // falls on another day of the year. For example, at 23:50 a
                                    // timer ending at 00:05 gets a "MMM d / ..." prefix.
                                    if (diffInMilis / (24 * 60 * 60 * 1000) > 0 || now_t.get(Calendar.DAY_OF_YEAR) != end_t.get(Calendar.DAY_OF_YEAR)) {
                                        if (is24Hour)
                                            sdf = new SimpleDateFormat("MMM d / HH:mm:ss", Locale.getDefault());
                                        else
                                            sdf = new SimpleDateFormat("MMM d / hh:mm:ss a", Locale.getDefault());
                                    } else
                                        sdf = is24Hour ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()) : new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
                                    endTime = " (" + sdf.format(startTime0) + ")";
                                }
                                text += title + " - " + inc + StopwatchUtils.formatTime(time_t) + endTime + newline;
                            }
                        }
                    }
                }
                // runningTimerCount picks the notification form: above 1 uses the builder's setStyle(...) with
                // BigTextStyle text, 1 sets setContentTitle(...) with the text, and 0 removes the notification and stops
                // the service.
                if (StopwatchUtils.runningTimerCount > 1)
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                else if (StopwatchUtils.runningTimerCount == 1)
                    notificationBuilder.setContentTitle(text);

                if (StopwatchUtils.runningTimerCount != 0) {
                    updateNotification(getBaseContext());
                    TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
                } else {
                    NotificationManager mNM =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNM.cancel(2);
                    TimerWidgetProvider.refreshAllWidgets(getApplicationContext());
                    stopForeground(true);
                    stopUpdater();
                    stopSelf();
                }
                try {
                    // The one-second sleep sets the refresh rate. An interrupt from stopUpdater
                    // restores the interrupt flag, and the loop then exits because updating is
                    // already false.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
