/*
 * Turns timer broadcasts into timer state changes, notifications, sound and vibration. Broadcasts
 * come from AlarmManager alarms, main-thread handler posts, and notification or widget actions.
 * onReceive first dispatches on the action string, and each known action returns early. An intent
 * with no matching action is treated as a timer expiry: a looping timer gets its loop count
 * advanced and is rescheduled through scheduleTimer, while a single timer gets a finish alert.
 * Static fields hold the state shared by every receiver instance: which timers are alerting,
 * runnables pending on the main looper, the one MediaPlayer, the vibrator, the wake lock and any
 * saved stream volume. Instance fields carry the notification builders, the tag and the timeout
 * from showTimerNotification into startAlarmEffects, playSound and onPrepared, so
 * showTimerNotification must run first on the looping path.
 */
package com.lansabex.stopwatch.timer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchUtils;

import database.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmReceiver extends BroadcastReceiver implements
        MediaPlayer.OnPreparedListener {
    /**
     * Ids of timers currently alerting. addActiveTimer and removeActiveTimer ignore ids of zero or
     * below, and they notify the list adapter only when the set actually changed.
     */
    public static final Set<Long> activeTimerIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Extra key put on the open-app intent. handleClearAll acts only when this extra is true.
     */
    public static final String clearNotificationExtra = TimerListFragment.PACKAGE_NAME + ".intent.extra.CLEAR_NOTIFICATION";
    /**
     * Runs the short-timer runnables posted by scheduleTimer on the main looper.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Per timer id, the runnable posted for a short timer. The presence of the key is what allows
     * the runnable to fire, so removing the key disarms it even if the runnable is still queued.
     */
    public static Map<Long, Runnable> pendingAutoRemove = new HashMap<>();
    /**
     * Preference value read in onReceive. playSound maps it to both the stream type and the audio
     * attributes.
     */
    public String audioStreamKey;
    /**
     * Builder used on API 26 and above, created in showTimerNotification. onPrepared and
     * startAlarmEffects rebuild from it to change the notification timeout.
     */
    public Notification.Builder notificationBuilder;
    public NotificationCompat.Builder alarmCompatBuilder;
    public NotificationManager notificationManager;
    /**
     * The text "8888" followed by the timer id, parsed as the notification id and request code.
     * For example, id 12 gives 888812. Ids up to 99999 keep the result within int range; longer
     * ids make Integer.parseInt throw NumberFormatException.
     */
    public String notificationTag;
    public Notification notification;
    /**
     * Set in playSound from audioStreamKey. A key that matches no case leaves the previous value
     * in place.
     */
    public int streamType;
    /**
     * Set to true by startAlarmEffects for looping or limited timers. onPrepared resizes the
     * timeout only when this and noTimeout are both true.
     */
    public boolean repeatPlaying;
    /**
     * Context from the last playSound call. onPrepared uses it to schedule the pre-26 stop task.
     */
    public Context appContext;
    /**
     * Builder used below API 26, where setTimeoutAfter is not used and scheduleRepeatSound stands
     * in for it.
     */
    public NotificationCompat.Builder loopNotificationBuilder;
    /**
     * repeatHandler and repeatSoundTasks hold, for each timer id, every delayed stop-repeat
     * runnable, so cancelRepeatTasks can remove them all together.
     */
    public static final Handler repeatHandler = new Handler(Looper.getMainLooper());
    public static Map<Long, List<Runnable>> repeatSoundTasks = new HashMap<>();
    /**
     * Lets resetTimer proceed even while StopwatchUtils.timerCountUpFinish is set. Only the two
     * reset actions set it.
     */
    public boolean resetRequested;
    public static Map<Long, TimerModel.TimerSnapshot> trackedTimers = new LinkedHashMap<>();
    /**
     * Milliseconds, mapped from the alarm timeout preference. An unknown preference value leaves
     * it unchanged, which is 0 on a new instance.
     */
    public int finishTimeoutMs;
    /**
     * True when the repeat timeout preference parses to 0. In that case showTimerNotification does
     * not post, and posting is left to onPrepared or to startAlarmEffects.
     */
    public boolean noTimeout;
    /**
     * The ACTION_STOP_REPEAT_SOUND intent for the current timer. The delayed runnable reads this
     * field when it runs, not when it is posted.
     */
    public Intent repeatSoundIntent;
    /**
     * Milliseconds after which a looping notification goes away, taken from preferences and later
     * overridden by onPrepared or startAlarmEffects.
     */
    public long repeatTimeout;
    /**
     * Timer id that onPrepared passes to scheduleRepeatSound.
     */
    public long repeatId;
    public static NotificationChannel loopChannel;
    /**
     * The player, vibrator, wake lock and saved volume are static, so any receiver instance can
     * stop or restore what another instance started.
     */
    public static MediaPlayer mediaPlayer;
    public static PowerManager.WakeLock wakeLock;
    public static boolean mediaPrepared;
    public static Vibrator vibrator;
    /**
     * A value of -1 in savedVolume or savedStreamType means there is nothing to restore.
     */
    public static int savedVolume = -1;
    public static int savedStreamType = -1;
    public static Context volumeContext;
    /**
     * Timer whose effects were started last. clearTimerNotification stops sound and vibration only
     * for this id, so clearing another timer leaves the current alert running.
     */
    public static long activeTimerId;

    /**
     * Removes every queued runnable for the id from repeatHandler and drops the list. Does nothing
     * when the id has no entry.
     */
    public static void cancelRepeatTasks(long dataId) {
        List<Runnable> tasks = repeatSoundTasks.get(dataId);
        if (tasks != null) {
            for (Runnable task : tasks) {
                repeatHandler.removeCallbacks(task);
            }
            repeatSoundTasks.remove(dataId);
        }
    }

    /**
     * Unposts the short-timer runnable and removes its key. Either step alone would also keep the
     * runnable from acting.
     */
    public static void cancelAutoRemove(long dataId) {
        Runnable task = pendingAutoRemove.get(dataId);
        if (task != null) {
            mainHandler.removeCallbacks(task);
            pendingAutoRemove.remove(dataId);
        }
    }

    /**
     * Returns the live map, not a copy, so a caller that removes a key disarms that timer's
     * runnable.
     */
    public static Map<Long, Runnable> getAutoRemoveTasks() {
        return pendingAutoRemove;
    }

    public static Intent getRepeatIntent(AlarmReceiver receiver) {
        return receiver.repeatSoundIntent;
    }

    /**
     * Cancels the scheduled alarm, any short-timer runnable, a notification with the plain id and
     * the "8888" notification. The last step also clears the active flag and possibly the sound.
     * The alarm is found because createAlarmBroadcast rebuilds an intent with the same class and
     * data URI that createRepeatBroadcast used, and PendingIntent matching ignores extras.
     */
    public static void dismissTimer(Context context, TimerModel.TimerSnapshot data) {
        PendingIntent sender = createAlarmBroadcast(context, data);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.cancel(sender);
        }
        cancelAutoRemove(data.id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel((int) data.id);
        }
        clearTimerNotification(context, Integer.parseInt("8888" + data.id), data.id);
    }

    /**
     * All timers share request code 0, so the per-id data URI is what keeps their PendingIntents
     * apart. FLAG_CANCEL_CURRENT replaces any existing one for this timer.
     */
    public static PendingIntent createAlarmBroadcast(Context context, TimerModel.TimerSnapshot data) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.fromParts("android-app", TimerListFragment.PACKAGE_NAME + "/" + data.id, null));
        intent.putExtras(data.toBundle());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels the notification and removes the id from the active set. Sound and vibration stop
     * only if this timer started them.
     */
    public static void clearTimerNotification(Context context, int notificationId, long dataId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }
        removeActiveTimer(dataId);
        if (activeTimerId == dataId) {
            stopAlarmEffects();
        }
    }

    /**
     * The volume is restored first, so it comes back even when there is no player.
     */
    public static void stopAlarmEffects() {
        restoreVolume();
        // Any player is released, prepared or not. The volume is restored first, so it comes back
        // even when there is no player.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
            mediaPrepared = false;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Called with intents from the open-app PendingIntent. It cancels all of this app's
     * notifications and, only when some timer was active, empties the set and refreshes the list
     * once.
     */
    public static void handleClearAll(Context context, Intent intent) {
        if (intent.getBooleanExtra(clearNotificationExtra, false)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }
            if (!activeTimerIds.isEmpty()) {
                activeTimerIds.clear();
                TimerListFragment.notifyAdapterChanged();
            }
        }
    }

    /**
     * The adapter is notified only when the id was present, so repeated removals cost nothing.
     */
    public static void removeActiveTimer(long id) {
        if (id > 0 && activeTimerIds.remove(id)) {
            TimerListFragment.notifyAdapterChanged();
        }
    }

    public static boolean isTimerActive(long id) {
        return activeTimerIds.contains(id);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps the existing PendingIntent but replaces its extras. Each
     * reschedule therefore delivers the latest snapshot, including the loop count and deadline, to
     * onReceive.
     */
    public static PendingIntent createRepeatBroadcast(Context context, TimerModel.TimerSnapshot data) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.fromParts("android-app", TimerListFragment.PACKAGE_NAME + "/" + data.id, null));
        intent.putExtras(data.toBundle());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Request code 1 is shared by every timer, so there is one open-app PendingIntent, and it
     * carries the clear-all extra.
     */
    public static PendingIntent createOpenAppIntent(Context context) {
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appIntent.putExtra(clearNotificationExtra, true);
        return PendingIntent.getActivity(context, 1, appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void addActiveTimer(long id) {
        if (id > 0 && activeTimerIds.add(id)) {
            TimerListFragment.notifyAdapterChanged();
        }
    }

    /**
     * Restores only when the volume, stream and context were all saved. It then clears all three
     * whether or not the restore succeeded, so a second call does nothing.
     */
    public static void restoreVolume() {
        if (savedVolume != -1 && volumeContext != null && savedStreamType != -1) {
            AudioManager audio = (AudioManager) volumeContext.getSystemService(Context.AUDIO_SERVICE);
            setStreamVolumeSafely(audio, savedStreamType, savedVolume, 0, "restore original volume");
        }
        savedVolume = -1;
        savedStreamType = -1;
        volumeContext = null;
    }

    /**
     * Returns true only when setStreamVolume returned without throwing. A null AudioManager or an
     * exception from a Do Not Disturb policy gives false and a log line instead of a crash.
     */
    public static boolean setStreamVolumeSafely(AudioManager audio, int stream, int volume, int flags, String actionDescription) {
        if (audio == null) {
            return false;
        }
        try {
            audio.setStreamVolume(stream, volume, flags);
            return true;
        } catch (SecurityException e) {
            Log.w("AlarmReceiver", "Skipping setStreamVolume (" + actionDescription + ") due to OS restriction (DND/policy).", e);
        } catch (RuntimeException e) {
            Log.w("AlarmReceiver", "Skipping setStreamVolume (" + actionDescription + ") due to runtime failure.", e);
        }
        return false;
    }

    /**
     * A timer longer than StopwatchUtils.minTickInterval goes to AlarmManager at the wall-clock
     * deadline. A shorter one is posted on the main handler. Below API 26, pending stop-repeat
     * runnables for the timer are dropped first.
     */
    public static void scheduleTimer(Context context, final TimerModel.TimerSnapshot data) {
        if (Build.VERSION.SDK_INT < 26) {
            cancelRepeatTasks(data.id);
        }
        if (data.duration > StopwatchUtils.minTickInterval) {
            PendingIntent sender = createRepeatBroadcast(context, data);

            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // setAlarmClock (API 24 and above) and setExact with RTC_WAKEUP both fire at
                    // data.deadline, given in wall-clock milliseconds, and can wake the device.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(data.deadline, sender), sender);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, data.deadline, sender);
                }
            }
            // Disarms any earlier short-timer runnable for this id, so a timer that moved to
            // AlarmManager does not also fire from the handler.
            getAutoRemoveTasks().remove(data.id);
            return;
        }
        // short timers are fired from the main handler instead of the AlarmManager
        Runnable r = new Runnable() {
            // Captured at post time. The data object is shared, so if its deadline changes after
            // posting, for example from 10000 to 15000, this older runnable sees a mismatch and
            // does nothing.
            final long scheduledDeadline = data.deadline;

            @Override
            public void run() {
                // The broadcast is sent only while the key is present and the deadline is
                // unchanged. The key is then removed so the runnable fires only once.
                if (getAutoRemoveTasks().containsKey(data.id)) {
                    if (scheduledDeadline == data.deadline) {
                        Intent localIntent = new Intent(context, AlarmReceiver.class);
                        localIntent.setData(Uri.fromParts("android-app", TimerListFragment.PACKAGE_NAME + "/" + data.id, null));
                        localIntent.putExtras(data.toBundle());
                        context.sendBroadcast(localIntent);
                        getAutoRemoveTasks().remove(data.id);
                    }
                }
            }
        };
        // A deadline already in the past gives a negative delay, and the handler runs the runnable
        // as soon as possible.
        mainHandler.postDelayed(r, data.deadline - System.currentTimeMillis());
        // This replaces any earlier runnable for the id without unposting it. The deadline check
        // above is what keeps that earlier runnable quiet.
        pendingAutoRemove.put(data.id, r);
    }

    /**
     * When the timer list fragment is shown, it handles the start. Otherwise the snapshot is
     * started, its usage count is bumped, it is saved and it is scheduled here. The running-timer
     * list and widgets are refreshed even when data is null.
     */
    public final void startTimer(Context context,
                                 TimerModel.TimerSnapshot data) {
        if (null != data) {
            TimerListFragment listFragment = null;
            if (null != MainActivity.activeInstance) {
                listFragment = (TimerListFragment) (MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity
                        .getFragmentTag(3)));
            }
            if (null != listFragment) {
                listFragment.startTimer(data, true);
            } else {
                data.start();
                data.usage += 1;
                new TimerModel(StopwatchUtils.getTimerStore(context)).updateTimer(data);
                scheduleTimer(context, data);
            }
        }
        updateAppTimers(context);
        TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
    }

    /**
     * Skipped in count-up-finish mode unless a reset action set resetRequested. The running-timer
     * list and widgets are still refreshed.
     */
    public final void resetTimer(Context context, TimerModel.TimerSnapshot data) {
        if (data != null && (!StopwatchUtils.timerCountUpFinish || resetRequested)) {
            TimerListFragment listFragment = null;
            if (null != MainActivity.activeInstance) {
                listFragment = (TimerListFragment) (MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity
                        .getFragmentTag(3)));
            }
            // If this timer is open in TimerFragment, the fragment resets its own object.
            // Otherwise the list only saves the snapshot.
            if (listFragment != null && TimerFragment.timerData != null && TimerFragment.timerData.id == data.id) {
                listFragment.resetTimer(TimerFragment.timerData, false);
            } else if (listFragment != null) {
                listFragment.saveTimer(data);
            }
            // The snapshot is then marked stopped and saved, whatever the fragment did.
            data.pausing = false;
            data.running = false;
            new TimerModel(StopwatchUtils.getTimerStore(context)).updateTimer(data);
            // The open fragment gets this snapshot as its data, and its controller is stopped so
            // the display stops ticking.
            if (TimerFragment.timerData != null && TimerFragment.timerData.id == data.id) {
                TimerFragment.timerData = data;
                if (TimerFragment.timerController != null) {
                    TimerFragment.timerController.stopTimer();
                }
            }
        }
        updateAppTimers(context);
        TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
    }

    /**
     * First checks that notifications are enabled for the whole app. On API 26 and above, it also
     * checks that the finish channel is not muted.
     */
    public Boolean isNotificationEnabled(Context context) {
        Boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (true == notificationsEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = notificationManager.getNotificationChannel("timer_finish_channel");
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            return true;
        }
        return false;
    }

    /**
     * Stands in for setTimeoutAfter below API 26. After repeatTimeout milliseconds it sends the
     * stop-repeat broadcast, which clears the notification and effects, and then drops every
     * queued task for the timer.
     */
    public void scheduleRepeatSound(long dataId, final Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(getRepeatIntent(AlarmReceiver.this));
                cancelRepeatTasks(dataId);
            }
        };
        List<Runnable> tasks;
        if (repeatSoundTasks.containsKey(dataId)) {
            tasks = repeatSoundTasks.get(dataId);
        } else {
            tasks = new ArrayList<>();
            repeatSoundTasks.put(dataId, tasks);
        }
        tasks.add(r);
        repeatHandler.postDelayed(r, repeatTimeout);
    }

    /**
     * Builds and posts the looping notification. Its title is the timer name followed by count and
     * limit. For example, with loopTotal 5 the suffix is " -  N / 5", where N comes from
     * StopwatchUtils.clampCount, and once loopCount reaches 5 the limit reads "5 - " followed by
     * the time_over text.
     */
    public final void showTimerNotification(Context context, TimerModel.TimerSnapshot data) {
        PendingIntent contentIntent = createOpenAppIntent(context);

        long mLimit = data.loopTotal;
        String limitDisplay;
        int limitIcon;
        // A loopTotal of -1 means unlimited, shown as the infinity sign with its own icon.
        if (mLimit == -1) {
            limitDisplay = "\u221E";
            limitIcon = R.drawable.ic_all_inclusive_24dp;
        } else {
            if (data.loopCount == mLimit) {
                limitDisplay = data.loopTotal + " - " + context.getString(R.string.time_over);
            } else {
                limitDisplay = String.valueOf(mLimit);
            }
            limitIcon = R.drawable.ic_repeat_24dp;
        }
        boolean isActive = data.isRunning() || data.isPausing();
        long displayCount = StopwatchUtils.clampCount(data.loopCount, data.loopTotal, isActive);
        String dismissContentTitle = data.name +
                (StopwatchUtils.isLimitValid(data.loopTotal)
                        ? " -  " + displayCount + " / " + limitDisplay
                        : " - " + context.getString(R.string.time_over));

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationTag = "8888" + data.id;

        // The dismiss action and the delete intent both send ACTION_STOP_REPEAT_SOUND with the
        // timer id. Using the notification id as the request code gives each timer its own
        // PendingIntent.
        repeatSoundIntent = new Intent(context, AlarmReceiver.class);
        repeatSoundIntent.setAction("com.lansabex.stopwatch.ACTION_STOP_REPEAT_SOUND");
        repeatSoundIntent.putExtra("dataId", data.id);
        PendingIntent pendingStopRepeatSound = PendingIntent.getBroadcast(context,
                Integer.parseInt(notificationTag), repeatSoundIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            final String channelId = data.id + "timer_loop_channel";
            if (null != notificationManager) {
                // When this channel does not exist yet, other channels whose id is the timer id,
                // or starts with it followed by a non-digit, are deleted. For prefix "12", "12x"
                // is removed but "123x" is kept, because its next character is a digit.
                if (null == notificationManager.getNotificationChannel(channelId)) { // remove old channels of this timer
                    for (NotificationChannel ch : notificationManager.getNotificationChannels()) {
                        String prefix = String.valueOf(data.id);
                        if (ch.getId().startsWith(prefix) && (ch.getId().length() == prefix.length()
                                || !Character.isDigit(ch.getId().charAt(prefix.length())))) {
                            notificationManager.deleteNotificationChannel(ch.getId());
                        }
                    }
                }
            }
            loopChannel = new NotificationChannel(
                    channelId,
                    data.name,
                    NotificationManager.IMPORTANCE_HIGH);
            // The channel is silent and does not vibrate, because this receiver plays sound and
            // vibration itself through MediaPlayer and Vibrator.
            loopChannel.setSound(null, null);
            loopChannel.enableVibration(false);
            // A loopTotal of 0 puts the channel in the normal group; -1 and any limit put it in
            // the loop group.
            if (data.loopTotal == 0) {
                loopChannel.setGroup("timer_normal_group");
            } else {
                loopChannel.setGroup("timer_loop_group");
            }
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(loopChannel);
            }

            final Notification.Action stopRepeatSoundAction =
                    new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_close_24dp),
                            context.getResources().getString(R.string.dismiss), pendingStopRepeatSound)
                            .build();

            notificationBuilder = new Notification.Builder(context, channelId)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(dismissContentTitle)
                    .setSmallIcon(limitIcon)
                    .setColorized(true)
                    .setColor(data.color)
                    .addAction(stopRepeatSoundAction)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(pendingStopRepeatSound)
                    .setTimeoutAfter(repeatTimeout);

            // Effects start before the post below. The no-loop-sound branch in startAlarmEffects
            // also posts, and the later post with the same id replaces that one.
            startAlarmEffects(context, data);
        } else {
            final NotificationCompat.Action stopRepeatSoundAction = new NotificationCompat.Action.Builder(R.drawable.ic_close_24dp,
                    context.getResources().getString(R.string.dismiss), pendingStopRepeatSound).build();

            // build old notification
            loopNotificationBuilder = new NotificationCompat.Builder(context, "timer_loop_channel")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(limitIcon)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setColorized(true)
                    .setColor(data.color)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(pendingStopRepeatSound)
                    .addAction(stopRepeatSoundAction)
                    .setContentTitle(dismissContentTitle);

            startAlarmEffects(context, data);
        }

        // With noTimeout, nothing is posted here. onPrepared, or startAlarmEffects when there is
        // no loop sound, posts instead.
        if (!noTimeout) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                scheduleRepeatSound(data.id, context);
                notification = loopNotificationBuilder.build();
            } else {
                notification = notificationBuilder.build();
            }
            if (data.loopTotal == 0) {
                notification.flags |= Notification.FLAG_INSISTENT; // keep alerting until the user responds
            }
            if (null != notificationManager) {
                notificationManager.notify(Integer.parseInt(notificationTag), notification);
            }
        }
    }

    /**
     * Returns null for ids of zero or below, for a missing row, or when the query throws a runtime
     * exception. The cursor is closed in every case.
     */
    public final TimerModel.TimerSnapshot loadTimerEntry(Context context, long dataId) {
        if (dataId <= 0) {
            return null;
        }

        DatabaseTable db = new TimerModel(StopwatchUtils.getTimerStore(context));
        Cursor cursor = null;
        try {
            cursor = db.queryById(dataId, TimerModel.TimerSnapshot.columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new TimerModel.TimerSnapshot(cursor);
            }
        } catch (RuntimeException e) {
            Log.w("AlarmReceiver", "Unable to load timer for widget action id=" + dataId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Called after prepareAsync finishes. In repeat mode with no configured timeout, the
     * notification timeout follows the clip length, with a floor of 3000 ms: a 1200 ms clip gives
     * 3000 and an 8000 ms clip gives 8000. getDuration returning -1 also gives 3000. Below API 26,
     * scheduleRepeatSound does the timing instead.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (repeatPlaying && noTimeout) {
            long mentionedDuration = mp.getDuration();
            if (mentionedDuration > 3000) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setTimeoutAfter(mentionedDuration);
                    notification = notificationBuilder.build();
                } else {
                    repeatTimeout = mentionedDuration;
                    scheduleRepeatSound(repeatId, appContext);
                    notification = loopNotificationBuilder.build();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder.setTimeoutAfter(3000);
                    notification = notificationBuilder.build();
                } else {
                    repeatTimeout = 3000;
                    scheduleRepeatSound(repeatId, appContext);
                    notification = loopNotificationBuilder.build();
                }
            }
        }

        // This is the post that showTimerNotification deferred when noTimeout is set. In other
        // cases it re-posts whatever notification the field holds.
        if (null != notificationManager) {
            notificationManager.notify(Integer.parseInt(notificationTag), notification);
        }
        // Set only after start. stopAlarmEffects releases the player whether or not this is true.
        mediaPrepared = true;
    }

    /**
     * Any intent with extras becomes a snapshot, even one that only carries "dataId". The action
     * branches below therefore use either the snapshot or a database reload.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        long currentTimeMillis = System.currentTimeMillis();
        Bundle extras = intent.getExtras();
        TimerModel.TimerSnapshot data = null;
        if (extras != null) {
            data = new TimerModel.TimerSnapshot(extras);
        }

        String action = intent.getAction();

        // Dismiss or swipe on the finish notification: clears it and stops effects, without
        // changing the stored timer.
        if ("com.lansabex.stopwatch.ACTION_STOP_TIMER".equals(action)) {
            if (data != null) {
                clearTimerNotification(context, Integer.parseInt("8888" + data.id), data.id);
            }
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        // Reset from the finish notification. resetRequested lets resetTimer run in
        // count-up-finish mode.
        if ("com.lansabex.stopwatch.RESET_TIMER".equals(action)) {
            resetRequested = true;
            resetTimer(context, data);
            if (data != null) {
                clearTimerNotification(context, Integer.parseInt("8888" + data.id), data.id);
            }
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        // Notification and widget actions carry only "dataId", so the timer is reloaded from the
        // database. If it is missing, only the widgets are refreshed.
        if ("com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerModel.TimerSnapshot actionTimer = loadTimerEntry(context, intent.getLongExtra("dataId", 0L));
            if (actionTimer == null) {
                TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
                return;
            }
            pauseTimer(context, actionTimer);
            // After pausing, the alarm, the short-timer runnable and both notifications are
            // removed, so a paused timer cannot fire.
            dismissTimer(context, actionTimer);
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        if ("com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerModel.TimerSnapshot actionTimer = loadTimerEntry(context, intent.getLongExtra("dataId", 0L));
            if (actionTimer == null) {
                TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
                return;
            }
            resumeTimer(context, actionTimer);
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        if ("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerModel.TimerSnapshot actionTimer = loadTimerEntry(context, intent.getLongExtra("dataId", 0L));
            if (actionTimer == null) {
                TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
                return;
            }
            startTimer(context, actionTimer);
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        if ("com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION".equals(action)) {
            TimerModel.TimerSnapshot actionTimer = loadTimerEntry(context, intent.getLongExtra("dataId", 0L));
            if (actionTimer == null) {
                TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
                return;
            }
            // The loop count is zeroed before the reset so the saved row starts again at the first
            // loop.
            actionTimer.loopCount = 0;
            resetRequested = true;
            resetTimer(context, actionTimer);
            dismissTimer(context, actionTimer);
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        // With no "dataId" extra the id defaults to 0. That cancels notification 88880, and
        // removeActiveTimer ignores the 0.
        if ("com.lansabex.stopwatch.ACTION_STOP_REPEAT_SOUND".equals(action)) {
            long repeaterStopId = intent.getLongExtra("dataId", 0L);
            clearTimerNotification(context, Integer.parseInt("8888" + repeaterStopId), repeaterStopId);
            TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
            return;
        }

        // From here on the intent is a timer expiry.
        if (data != null) {
            addActiveTimer(data.id);
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        audioStreamKey = defaultSharedPreferences.getString("AudiolistPref", "ringtone");
        String timeout = defaultSharedPreferences.getString("repeat_alarm_time_out_key", "a0");
        // A value such as "a30" drops its first character and gives 30 × 1000 = 30000 ms. The
        // default "a0" gives 0, which turns on noTimeout. A non-numeric remainder makes parseLong
        // throw.
        repeatTimeout = Long.parseLong(timeout.substring(1)) * 1000;
        if (repeatTimeout == 0) {
            noTimeout = true;
        }

        // Ends any earlier sound, vibration or raised volume, so only one alarm plays at a time.
        stopAlarmEffects();

        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (data != null) {
            long repeat_limit = data.loopTotal;
            if (repeat_limit == -1 || repeat_limit > 0) {
                // Another loop is due while the limit exceeds loopCount + 1. For example, with
                // loopTotal 3 the counts go 0→1 and 1→2, each rescheduled; at 2 the test 3 > 3
                // fails, so loopCount is set to 3 and nothing is rescheduled.
                if (repeat_limit == -1 || repeat_limit > data.loopCount + 1) {
                    long dt;
                    data.loopCount += 1;
                    dt = currentTimeMillis + data.duration * 1000;
                    // This simplifies to deadline + duration × 1000. The next deadline therefore
                    // follows the previous deadline, not the current time, so a late delivery does
                    // not shift later loops: deadline 60000 with duration 30 gives 90000.
                    data.deadline = dt - (dt - data.deadline - data.duration * 1000);
                    scheduleTimer(context, data);
                    refreshTimerState(context, data);
                } else {
                    data.loopCount = repeat_limit;
                    refreshTimerState(context, data);
                }
            } else {
                // Single timer. API 28 and above shows the finish notification with a full-screen
                // intent and then resets the timer. Older versions start TimerAlarmWindow
                // directly. Both then start sound and vibration.
                if (Build.VERSION.SDK_INT >= 28) {
                    showFinishNotification(context, data);
                    resetTimer(context, data);
                } else {
                    Intent launchIntent = new Intent(context, TimerAlarmWindow.class);
                    launchIntent.setData(Uri.fromParts("android-app", TimerListFragment.PACKAGE_NAME + "/" + data.id, null));
                    launchIntent.putExtras(data.toBundle());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
                startAlarmEffects(context, data);
            }
        }
        TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
    }

    /**
     * When the timer is open in TimerFragment and the list is shown, the list pauses it. Otherwise
     * the snapshot is paused and saved here, and a shown list only saves it.
     */
    public final void pauseTimer(Context context, TimerModel.TimerSnapshot data) {
        if (null != data) {
            TimerListFragment listFragment = null;
            if (null != MainActivity.activeInstance) {
                listFragment = (TimerListFragment) (MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity
                        .getFragmentTag(3)));
            }
            if (listFragment != null && TimerFragment.timerData != null && TimerFragment.timerData.id == data.id) {
                TimerFragment.timerData = data;
                listFragment.pauseTimer(data);
            } else {
                data.pause();
                new TimerModel(StopwatchUtils.getTimerStore(context)).updateTimer(data);
                if (listFragment != null) {
                    listFragment.saveTimer(data);
                }
            }
        }
        updateAppTimers(context);
        TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
    }

    /**
     * Prepares the shared player asynchronously; playback begins in onPrepared. The volume
     * preference is squared to give a gentler curve: 50 gives 0.5 × 0.5 = 0.25 and 100 gives 1.0.
     */
    public void playSound(final Context context, Uri ringtoneUri, Boolean condLoop) {
        appContext = context;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPrepared) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, ringtoneUri);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            float volumeFraction = preferences.getInt("volume_preference", 100) / 100.0F;
            float finalVolume = volumeFraction * volumeFraction;
            mediaPlayer.setVolume(finalVolume, finalVolume);

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volumeContext = context.getApplicationContext();
            boolean useMaxVolume = preferences.getBoolean("use_device_max_volume", false);
            switch (audioStreamKey) {
                case "media":
                    streamType = AudioManager.STREAM_MUSIC;
                    break;
                case "alarm":
                    streamType = AudioManager.STREAM_ALARM;
                    break;
                case "notification":
                    streamType = AudioManager.STREAM_NOTIFICATION;
                    break;
                case "ringtone":
                    streamType = AudioManager.STREAM_RING;
                    break;
            }

            // The current stream volume is saved before raising it to the maximum. If setting the
            // maximum fails, the saved values are cleared so restoreVolume does not change
            // anything.
            if (useMaxVolume && am != null) {
                savedVolume = am.getStreamVolume(streamType);
                savedStreamType = streamType;
                int maxVolume = am.getStreamMaxVolume(savedStreamType);
                if (!setStreamVolumeSafely(am, streamType, maxVolume, 0, "set alarm to max volume")) {
                    savedVolume = -1;
                    savedStreamType = -1;
                }
            }

            // Without an AudioManager, the player is never prepared, so it stays silent.
            if (am != null) {
                AudioAttributes attributes = null;
                switch (audioStreamKey) {
                    case "media":
                        attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        break;
                    case "alarm":
                        attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        break;
                    case "notification":
                        attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        break;
                    case "ringtone":
                        attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        break;
                    default:
                        attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        break;
                }

                mediaPlayer.setAudioAttributes(attributes);
                mediaPlayer.setLooping(condLoop);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            Log.w("AlarmReceiver", "Unable to play alarm sound", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPrepared = false;
            }
        }
        if (null != mediaPlayer) {
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    return true;
                }
            });
            // Completion is reached only when the sound is not looping, and then the effects and
            // volume are reset.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAlarmEffects();
                }
            });
        }
    }

    /**
     * Collects every running timer, keyed by column 0, with six values read by column index. The
     * result is handed to the application, or the application's list is cleared when no timer is
     * running. Nothing happens unless the application context is a StopwatchApplication.
     */
    public final void updateAppTimers(Context context) {
        if (context != null) {
            Map<Long, String[]> activeTimers = new HashMap<>();
            DatabaseTable mgr = new TimerModel(StopwatchUtils.getTimerStore(context));
            Cursor cursor = null;
            try {
                cursor = mgr.query(
                        TimerModel.TimerSnapshot.columns, null, null, null
                );
                while (cursor != null && cursor.moveToNext()) {
                    if (!new TimerModel.TimerSnapshot(cursor).isRunning()) {
                        continue;
                    }
                    String[] timerData = new String[]{
                            cursor.getString(1),
                            String.valueOf(cursor.getLong(5)),
                            String.valueOf(cursor.getLong(2)),
                            String.valueOf(cursor.getLong(6)),
                            String.valueOf(cursor.getLong(7)),
                            String.valueOf(cursor.getLong(10))
                    };
                    activeTimers.put(cursor.getLong(0), timerData);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Context appContext = context.getApplicationContext();
            if (appContext instanceof StopwatchApplication) {
                StopwatchApplication app = (StopwatchApplication) appContext;
                if (activeTimers.isEmpty()) {
                    app.clearRunningTimers();
                } else {
                    app.updateRunningTimers(activeTimers);
                }
            }
        }
    }

    /**
     * A shown list fragment resumes the timer itself. Otherwise the snapshot is resumed, saved and
     * rescheduled here.
     */
    public final void resumeTimer(Context context, TimerModel.TimerSnapshot data) {
        if (null != data) {
            TimerListFragment listFragment = null;
            if (null != MainActivity.activeInstance) {
                listFragment = (TimerListFragment) (MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity
                        .getFragmentTag(3)));
            }
            if (null != listFragment) {
                listFragment.resumeTimer(context, data);
            } else {
                data.resume();
                new TimerModel(StopwatchUtils.getTimerStore(context)).updateTimer(data);
                scheduleTimer(context, data);
                if (listFragment != null) {
                    listFragment.saveTimer(data);
                }
            }
        }
        updateAppTimers(context);
        TimerWidgetProvider.refreshAllWidgets(context.getApplicationContext());
    }

    /**
     * Posts the notification while loopCount still shows the final count. Only after that is a
     * finished timer zeroed and stopped, unless count-up-finish mode is on. For example, with
     * loopTotal 3 the notification shows 3 and the stored count then becomes 0.
     */
    public void refreshTimerState(Context context, TimerModel.TimerSnapshot data) {
        showTimerNotification(context, data);
        if (data.loopCount == data.loopTotal && !StopwatchUtils.timerCountUpFinish) {
            data.remaining = 0;
            data.loopCount = 0;
            data.pausing = false;
            data.running = false;
            if (TimerFragment.timerData != null && data.id == TimerFragment.timerData.id) {
                if (TimerFragment.timerController != null) {
                    TimerFragment.timerController.stopTimer();
                }
            }
        }
        // Keeps the open fragment's count and deadline in step with this snapshot, so its display
        // matches the new schedule.
        if (TimerFragment.timerData != null && data.id == TimerFragment.timerData.id) {
            TimerFragment.timerData.loopCount = data.loopCount;
            TimerFragment.timerData.deadline = data.deadline;
        }
        TimerModel db = new TimerModel(StopwatchUtils.getTimerStore(context));
        db.updateTimer(data);
        Cursor cursor;
        // The saved list is reloaded in the user's sort order and pushed to the adapter when one
        // exists. The cursor is closed on both branches.
        if (TimerListFragment.getSortOrder(context) == null) {
            cursor = db.query(TimerModel.TimerSnapshot.columns, null, null, null);
        } else {
            cursor = db.query(TimerModel.TimerSnapshot.columns, null, null, TimerListFragment.getSortOrder(context));
        }
        if (null != TimerListFragment.timerAdapter) {
            List<TimerModel.TimerSnapshot> timers = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    timers.add(new TimerModel.TimerSnapshot(cursor));
                }
                cursor.close();
            }
            TimerListFragment.timerAdapter.setItems(timers);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Starts sound and vibration for an expired timer, controlled by the four digits of
     * vibrateSound. Digit 1 is vibrate at end, digit 2 is sound at end, digit 3 is vibrate per
     * loop and digit 4 is sound per loop. For example, 1011 turns on vibration at end, vibration
     * per loop and sound per loop.
     */
    public void startAlarmEffects(Context context, TimerModel.TimerSnapshot data) {
        activeTimerId = data.id;
        int vibrateSound = data.vibrateSound;
        String sound = String.valueOf(vibrateSound);
        // fewer than four digits: fall back to all options on
        if (sound.length() < 4) {
            sound = String.valueOf(1111);
        }
        String vibrator_in_loop = sound.substring(2, 3);
        String vibrator_end_loop = sound.substring(0, 1);
        String sound_in_loop = sound.substring(3, 4);
        String sound_end_loop = sound.substring(1, 2);
        // Built-in raw sounds, used when the timer has no stored tones.
        String uriEndTimer = "android.resource://" + context.getPackageName() + "/" + R.raw.tail_die;
        String uriRepeat = "android.resource://" + context.getPackageName() + "/" + R.raw.alien_siren;

        Uri sound_uri_timer = null, sound_uri_repeat = null;
        try {
            // uriTone is a JSON array whose first object holds "uriTimer" and "uriRepeat". If
            // parsing fails, both URIs stay null.
            if (data.uriTone != null) {
                JSONArray result = new JSONArray(data.uriTone);
                sound_uri_timer = Uri.parse(result.getJSONObject(0).getString("uriTimer"));
                sound_uri_repeat = Uri.parse(result.getJSONObject(0).getString("uriRepeat"));
            } else {
                sound_uri_timer = Uri.parse(uriEndTimer);
                sound_uri_repeat = Uri.parse(uriRepeat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data.loopTotal == 0) { // single timer
            if (vibrator_end_loop.equals("1")) {
                // Repeat index 0 loops the pattern: 300 ms on and 1000 ms off until
                // vibrator.cancel runs.
                vibrator.vibrate(new long[]{0, 300, 1000}, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (loopChannel != null) {
                        loopChannel.enableVibration(false);
                    }
                }
            } else {
                if (alarmCompatBuilder != null) {
                    alarmCompatBuilder.setVibrate(new long[]{0});
                }
            }
            if (sound_end_loop.equals("1")) {
                playSound(context, sound_uri_timer, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (loopChannel != null) {
                        loopChannel.setSound(null, null);
                    }
                }
            }
        } else { // repeater or limited timer
            repeatPlaying = true;
            // Short timers run on the main handler rather than AlarmManager. A partial wake lock
            // keeps the CPU running for minTickInterval × 2000 ms, so a value of 2 gives 4000 ms.
            // It is not reference-counted, and a held lock is released before a new one is taken.
            if (data.duration <= StopwatchUtils.minTickInterval) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = ((PowerManager) (context
                        .getSystemService(Context.POWER_SERVICE)))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "HybridStopwatch::AlarmReceiverWakeLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(StopwatchUtils.minTickInterval * 2000L);
            }
            if (vibrator_in_loop.equals("1")) {
                // A single 300 ms pulse after 10 ms; -1 means no repeat.
                long[] pattern = {10, 300};
                vibrator.vibrate(pattern, -1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (loopChannel != null) {
                        loopChannel.enableVibration(false);
                    }
                } else {
                    if (alarmCompatBuilder != null) {
                        alarmCompatBuilder.setVibrate(new long[]{0});
                    }
                }
            }

            if (sound_in_loop.equals("1")) {
                repeatId = data.id;
                // The sound loops only when a timeout is configured. With noTimeout, the clip
                // plays once and onPrepared sizes the notification timeout to it.
                playSound(context, sound_uri_repeat, !noTimeout);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (loopChannel != null) {
                        loopChannel.setSound(null, null);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    repeatTimeout = 5000;
                    scheduleRepeatSound(data.id, context);
                    notification = loopNotificationBuilder.build();
                } else {
                    notificationBuilder.setTimeoutAfter(5000);
                    if (loopChannel != null) {
                        loopChannel.setSound(null, null);
                    }
                    notification = notificationBuilder.build();
                }
                if (null != notificationManager) {
                    notificationManager.notify(Integer.parseInt(notificationTag), notification);
                }
            }
        }
    }

    /**
     * Does nothing below API 26. Otherwise it posts a high-importance alarm notification that
     * opens TimerAlarmWindow full screen, with a dismiss action that sends ACTION_STOP_TIMER.
     */
    public void showFinishNotification(final Context context, TimerModel.TimerSnapshot
            data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String timeout = prefs.getString("alarm_time_out_key", "10min");
            if (timeout != null) {
                switch (timeout) {
                    case "2sec":
                        finishTimeoutMs = 2000;
                        break;
                    case "5sec":
                        finishTimeoutMs = 5000;
                        break;
                    case "10sec":
                        finishTimeoutMs = 10000;
                        break;
                    case "15sec":
                        finishTimeoutMs = 15000;
                        break;
                    case "30sec":
                        finishTimeoutMs = 30000;
                        break;
                    case "1min":
                        finishTimeoutMs = 60000;
                        break;
                    case "5min":
                        finishTimeoutMs = 300000;
                        break;
                    case "10min":
                        finishTimeoutMs = 600000;
                        break;
                    case "30min":
                        finishTimeoutMs = 1800000;
                        break;
                }
            }

            Intent intent;
            intent = new Intent(context, TimerAlarmWindow.class);
            intent.setData(Uri.fromParts("android-app", TimerListFragment.PACKAGE_NAME + "/" + data.id, null));
            Bundle timerBundle = data.toBundle();
            intent.putExtras(timerBundle);
            Intent stopTimerIntent = new Intent(context, AlarmReceiver.class);
            stopTimerIntent.setAction("com.lansabex.stopwatch.ACTION_STOP_TIMER");
            stopTimerIntent.putExtras(timerBundle);
            PendingIntent app_intent;
            // The activity and broadcast PendingIntents share a request code but are different
            // kinds. The stop and reset broadcasts are kept apart by their actions.
            app_intent = PendingIntent.getActivity(context, Integer.parseInt("8888" + data.id), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt("8888" + data.id), stopTimerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel channel = new NotificationChannel("timer_finish_channel", "Timer finish", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);

            final Notification.Action stopTimerAction =
                    new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_close_24dp),
                            context.getResources().getString(R.string.dismiss), stopPendingIntent).build();

            Intent mainIntent;
            mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent
                    .FLAG_ACTIVITY_REORDER_TO_FRONT);
            mainIntent.putExtra(clearNotificationExtra, true);
            PendingIntent main_intent = PendingIntent.getActivity(context, 1, mainIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(context,
                    "timer_finish_channel").setContentTitle(data.name)
                    .setContentText(context.getResources().getString(R.string.time_over))
                    .setContentIntent(main_intent)
                    .setDeleteIntent(stopPendingIntent)
                    .setFullScreenIntent(app_intent, true) // lock screen!
                    .setColor(data.color)
                    .addAction(stopTimerAction)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setTimeoutAfter(finishTimeoutMs)
                    .setSmallIcon(R.drawable.baseline_notifications_active_24);

            // onReceive's resetTimer call does nothing in count-up-finish mode, so this Reset
            // action is how the timer gets reset there.
            if (StopwatchUtils.timerCountUpFinish) {
                Intent reset = new Intent(context, AlarmReceiver.class);
                reset.setAction("com.lansabex.stopwatch.RESET_TIMER");
                reset.putExtras(timerBundle);
                PendingIntent resetIntent = PendingIntent.getBroadcast(context, Integer.parseInt("8888" + data.id), reset, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final Notification.Action resetTimerAction =
                        new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_replay_24dp),
                                context.getResources().getString(R.string.reset), resetIntent).build();
                builder.addAction(resetTimerAction);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                nm.createNotificationChannel(channel);
                nm.notify(Integer.parseInt("8888" + data.id), builder.build());
            }
            // setTimeoutAfter only removes the notification. For timeouts of 2000 ms or less,
            // including an unmapped 0, a handler also clears the timer and stops the sound after
            // the same delay.
            if (finishTimeoutMs <= 2000) {
                // remove notification after that:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearTimerNotification(context, Integer.parseInt("8888" + data.id), data.id);
                    }
                }, finishTimeoutMs);
            }
            // When notifications are off, a toast with the configured timeout replaces the
            // notification. The alert is cleared after finishTimeoutMs.
            if (!isNotificationEnabled(context)) {
                Toast.makeText(context, "(NOTIFICATION OFF) Ending " + data.name + " in: " +
                        timeout, Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearTimerNotification(context, Integer.parseInt("8888" + data.id), data.id);
                        Toast.makeText(context, "Alarm stopped", Toast.LENGTH_LONG).show();
                    }
                }, finishTimeoutMs);
            }
        }
    }
}
