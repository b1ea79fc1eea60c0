package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.AppRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.lansabex.stopwatch.AppRig;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the timer list tests: timers stored through TimerModel, MainActivity on the
 * list page (page 3), and the list's rows as the user sees them.
 */
abstract class TimerListRig {
    Application app;
    TimerModel table;
    ActivityController<MainActivity> controller;
    RecyclerView list;
    AlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void newProcess() {
        AppRig.newProcess();
        app = ApplicationProvider.getApplicationContext();
        table = new TimerModel(StopwatchUtils.getTimerStore(app));
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bundled alarm tones, as the media player finds them on a device.
        for (int tone : new int[]{R.raw.tail_die, R.raw.alien_siren}) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + tone);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1500, 10));
        }
    }

    long store(String name, long seconds, long loops, int sortOrder) {
        TimerModel.TimerSnapshot timer = AppRig.newTimer(name, seconds);
        timer.loopTotal = loops;
        timer.sortOrder = sortOrder;
        return table.insertTimer(timer);
    }

    void openList(int rows) throws InterruptedException {
        controller = AppRig.startApp(null);
        MainActivity.viewPager.setCurrentItem(3);
        list = controller.get().findViewById(R.id.timer_list);
        waitFor(() -> shownNames().size() == rows);
    }

    void restart(int rows) throws InterruptedException {
        controller.pause().stop().destroy();
        openList(rows);
    }

    List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.timer_name)).getText().toString());
        }
        return names;
    }

    View row(int position, int viewId) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    void tap(int position, int viewId) throws InterruptedException {
        row(position, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm AlarmReceiver set for this timer, found by the timer id its intent carries. */
    ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("_id", -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Delivers the alarm as the system does, to a new receiver instance. The app reads the wall
     * clock (System.currentTimeMillis, not the test's clock), so the delivery comes early; what it
     * does rests on the stored deadline alone.
     */
    void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws InterruptedException {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        alarms.cancel(alarm.operation); // a delivered alarm is used up
        new AlarmReceiver().onReceive(app, intent);
        AppRig.idle(100);
    }
}
