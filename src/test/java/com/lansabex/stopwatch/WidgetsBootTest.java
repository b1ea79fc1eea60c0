/*
 * Checks the home-screen widgets, the boot receiver and first-run timer data by sending taps and
 * broadcasts through Robolectric's shadows, then reading the results from the "MainActivity"
 * preferences, the timer store, the scheduled alarms and the started services. Widget views come
 * from ShadowAppWidgetManager, and a click on one is delivered by idling the main looper. AppRig
 * supplies process resets, app launches, timer rows and waiting; newProcess() runs before each
 * test, and the widget shadow is fetched after it.
 */
package com.lansabex.stopwatch;

import static com.google.common.truth.Truth.assertThat;
import static com.lansabex.stopwatch.AppRig.startApp;
import static com.lansabex.stopwatch.AppRig.storeTimer;
import static com.lansabex.stopwatch.AppRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lansabex.stopwatch.timer.TimerModel;
import com.lansabex.stopwatch.timer.TimerWidgetProvider;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** Home-screen widgets, recovery after a reboot, first-run timer data. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsBootTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private ShadowAppWidgetManager widgets;

    @Before
    public void newProcess() {
        AppRig.newProcess();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private TimerModel timers() {
        // A new model over the app's timer store on each call, so reads see what the app wrote.
        return new TimerModel(StopwatchUtils.getTimerStore(app));
    }

    private List<TimerModel.TimerSnapshot> storedTimers() {
        List<TimerModel.TimerSnapshot> rows = new ArrayList<>();
        // No selection or order is given, and tests index the rows in the order they were stored.
        Cursor c = timers().query(TimerModel.TimerSnapshot.columns, null, null, null);
        while (c.moveToNext()) {
            rows.add(new TimerModel.TimerSnapshot(c));
        }
        c.close();
        return rows;
    }

    private void tap(int widgetId, int viewId) {
        // The click fires whatever the widget view sends, and idle() delivers it on the main
        // looper.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the widget's view that opens the app and starts MainActivity with what it sent. */
    private MainActivity openAppFrom(int widgetId, int viewId) {
        tap(widgetId, viewId);
        // The intent the widget launched becomes the launch intent of a real MainActivity.
        return startApp(shadowOf(app).getNextStartedActivity()).get();
    }

    @Test
    public void stopwatchWidgetStartsLapsPausesAndResetsTheStopwatchTheAppShows() throws InterruptedException {
        int widget = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        tap(widget, R.id.widget_start_pause);
        SharedPreferences state = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        assertThat(state.getString("STOPWATCH_STATE", "")).isEqualTo("RUNNING");
        TextView status = widgets.getViewFor(widget).findViewById(R.id.widget_stopwatch_status);
        assertThat(status.getText().toString()).isEqualTo(app.getString(R.string.stopwatch_widget_status_running));

        MainActivity activity = openAppFrom(widget, R.id.widget_root);
        StopwatchFragment page = activity.pagerAdapter.firstFragment;
        assertThat(activity.viewPager.getCurrentItem()).isEqualTo(0);
        assertThat(page.stopwatchRunnable.isRunning()).isTrue();
        // The stopwatch ticks from its own thread through the main thread.
        waitFor(() -> !page.timeText.getText().toString().equals("00:00.000"));
        assertThat(page.timeText.getText().toString()).isNotEqualTo("00:00.000");

        tap(widget, R.id.widget_lap);
        // A widget lap updates both the stored counter and lapList, and the open page's lapCount.
        assertThat(state.getInt("LAP_COUNTER", 0)).isEqualTo(1);
        assertThat(state.getString("lapList", "")).contains("\"number\":1");
        assertThat(page.lapCount).isEqualTo(1);

        tap(widget, R.id.widget_start_pause);
        assertThat(state.getString("STOPWATCH_STATE", "")).isEqualTo("PAUSED");
        assertThat(StopwatchFragment.stopwatchState).isEqualTo(StopwatchState.PAUSED);

        tap(widget, R.id.widget_reset);
        assertThat(state.getString("STOPWATCH_STATE", "")).isEqualTo("STOPPED");
        assertThat(state.getInt("LAP_COUNTER", -1)).isEqualTo(0);
        assertThat(StopwatchFragment.stopwatchState).isEqualTo(StopwatchState.STOPPED);
        // A widget reset also resets the open page's display.
        assertThat(page.timeText.getText().toString()).isEqualTo("00:00.000");
    }

    @Test
    public void stopwatchWidgetLapsAndResetReachTheOpenLapsPageAndStay() {
        ActivityController<MainActivity> main = startApp(null);
        MainActivity.viewPager.setCurrentItem(1);
        LapsFragment lapsPage = (LapsFragment) main.get().getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(1));
        RecyclerView list = main.get().findViewById(R.id.lapsRecycleView);
        int widget = widgets.createWidget(StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        tap(widget, R.id.widget_start_pause);
        tap(widget, R.id.widget_lap);
        // A lap made in the app between two widget laps takes number 2, so the third lap is
        // numbered 3 on the list and in the adapter.
        main.get().findViewById(R.id.btn_lap_land).performClick();  // a lap in the app between the widget's
        tap(widget, R.id.widget_lap);
        assertThat(lapsPage.getLaps()).hasSize(3);
        assertThat(list.getAdapter().getItemCount()).isEqualTo(3);
        assertThat(((Lap) lapsPage.getLaps().get(2)).getNumber()).isEqualTo(3);

        main.pause().stop();
        // Stopping and starting the activity keeps the three laps.
        main.start().resume();
        assertThat(lapsPage.getLaps()).hasSize(3);

        tap(widget, R.id.widget_reset);
        assertThat(lapsPage.getLaps()).isEmpty();
        assertThat(list.getVisibility()).isEqualTo(View.GONE);
        main.pause().stop();
        // After a reset, the saved lap list is an empty JSON array.
        assertThat(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("lapList", "")).isEqualTo("[]");
    }

    @Test
    public void timerWidgetToggleStartsAndPausesTheSelectedTimerAndOpensTheTimerPage() {
        storeTimer("Tea", 120);
        TimerModel.TimerSnapshot eggs = storeTimer("Eggs", 300);
        // The second timer is chosen by id, so the widget's button acts on Eggs and leaves Tea
        // alone.
        app.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit().putLong("selectedTimerId", eggs.id).commit();
        int widget = widgets.createWidget(TimerWidgetProvider.class, R.layout.widget_timer);

        tap(widget, R.id.widget_timer_primary_action);
        TimerModel.TimerSnapshot started = storedTimers().get(1);
        assertThat(started.isRunning()).isTrue();
        assertThat(storedTimers().get(0).isRunning()).isFalse();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Starting the timer schedules an alarm at its deadline and turns the button into pause.
        assertThat(alarms.peekNextScheduledAlarm().getTriggerAtMs()).isEqualTo(started.deadline);
        View button = widgets.getViewFor(widget).findViewById(R.id.widget_timer_primary_action);
        assertThat(button.getContentDescription().toString()).isEqualTo(app.getString(R.string.pause));

        tap(widget, R.id.widget_timer_primary_action);
        assertThat(storedTimers().get(1).isPausing()).isTrue();
        // A second tap pauses the timer; opening the app from the widget's root then shows pager
        // item 2.
        assertThat(openAppFrom(widget, R.id.widget_timer_root).viewPager.getCurrentItem()).isEqualTo(2);
    }

    @Test
    public void bootReschedulesRunningTimersAndRestoresTheStopwatch() {
        // The synchronous executor runs any work the boot receiver queues right away, on the
        // calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        storeTimer("Idle", 120);
        TimerModel.TimerSnapshot bread = storeTimer("Bread", 600);
        bread.start();
        timers().updateTimer(bread);
        // A stopwatch stored as RUNNING, started 5 s ago, and one running timer alongside an idle
        // one.
        long stopwatchStart = System.currentTimeMillis() - 5000;
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("STOPWATCH_STATE", "RUNNING").putLong("START_TIME", stopwatchStart).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the running timer gets an alarm back, at its stored deadline, and the stopwatch
        // notification service starts with the stored start.
        assertThat(alarms.getScheduledAlarms()).hasSize(1);
        assertThat(alarms.peekNextScheduledAlarm().getTriggerAtMs()).isEqualTo(bread.deadline);
        Intent notify = shadowOf(app).getNextStartedService();
        assertThat(notify.getComponent().getClassName()).isEqualTo(NotifyUpdateServiceStopwatch.class.getName());
        assertThat(notify.getLongExtra("START_TIME", 0)).isEqualTo(stopwatchStart);
    }

    @Test
    public void firstRunStoresTimer1() {
        // With an empty store, first run adds one timer of 60 s.
        startApp(null);
        List<TimerModel.TimerSnapshot> rows = storedTimers();
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).name).isEqualTo("Timer 1");
        assertThat(rows.get(0).duration).isEqualTo(60);
    }

    @Test
    public void firstRunMigratesTheOldPresets() {
        // An old version-1 database with presets given in milliseconds.
        SQLiteDatabase old = app.openOrCreateDatabase("sw2", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE presetsTABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, milliseconds INTEGER)");
        old.execSQL("INSERT INTO presetsTABLE (label, milliseconds) VALUES ('Pasta', 540000), ('Rice', 1080000)");
        old.setVersion(1);
        old.close();

        startApp(null);
        List<TimerModel.TimerSnapshot> rows = storedTimers();
        // The presets are migrated instead of the default timer being added, and milliseconds
        // become seconds: 540000 becomes 540, and 1080000 becomes 1080.
        assertThat(rows).hasSize(2);
        assertThat(rows.get(0).name).isEqualTo("Pasta");
        assertThat(rows.get(0).duration).isEqualTo(540);
        assertThat(rows.get(1).name).isEqualTo("Rice");
        assertThat(rows.get(1).duration).isEqualTo(1080);
    }
}
