/*
 * Tests the timer list page. Timers are added from the menu, and edited, duplicated and deleted
 * from a row's expanded panel. The tests also choose a sort order that survives a restart, drag
 * rows in custom order, and start, pause, resume and reset a timer from its dial. Timers are
 * seeded with TimerListRig.store and read back through storedTimer, while rows are read as shown
 * through shownNames and row. The list and its dialogs update asynchronously, so most actions are
 * followed by a waitFor before the checks.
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

import android.app.AlarmManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lansabex.stopwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** Managing the timer list, and running a timer from its dial on the list page. */
@RunWith(RobolectricTestRunner.class)
public class TimerListTest extends TimerListRig {

    /** Opens the add/edit dialog's label, types into it and accepts. */
    private void acceptDialog(String label, String expectedLabel) throws InterruptedException {
        // The add/edit dialog fragment is attached asynchronously under the tag "dialog", so the
        // test polls until it appears.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        // The accept button's root view is the whole dialog tree, from which the label field is
        // found.
        View sheet = dialog.getDialog().findViewById(R.id.accept).getRootView();
        EditText labelInput = sheet.findViewById(R.id.timer_label);
        // The prefilled label is "" for a new timer and the current name when editing.
        assertEquals(expectedLabel, labelInput.getText().toString());
        labelInput.setText(label);
        sheet.findViewById(R.id.accept).performClick();
    }

    @Test
    public void addingFromTheMenuStoresTheTimerLastAndShowsIt() throws Exception {
        // Sort order 4; the new timer then gets 5, placing it last.
        store("Egg", 300, 0, 4);
        openList(1);

        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_add_timer));
        acceptDialog("Tea", "");
        waitFor(() -> shownNames().size() == 2);

        assertEquals(Arrays.asList("Egg", "Tea"), shownNames());
        // The TimerSnapshot constructor reads the cursor's current row, so moveToFirst must
        // succeed first; the cursor is closed once it has been read.
        Cursor cursor = table.query(TimerModel.TimerSnapshot.columns, "name = ?", new String[]{"Tea"}, null);
        assertTrue(cursor.moveToFirst());
        TimerModel.TimerSnapshot tea = new TimerModel.TimerSnapshot(cursor);
        cursor.close();
        // The dialog's defaults: one minute, no repeats, all tones and vibrations on.
        assertEquals(60, tea.duration);
        assertEquals(0, tea.loopTotal);
        assertEquals(1111, tea.vibrateSound);
        assertEquals(5, tea.sortOrder);
        assertFalse(tea.isRunning() || tea.isPausing());

        // Without a label the new timer is named after its row id.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_add_timer));
        acceptDialog("", "");
        waitFor(() -> shownNames().size() == 3);
        // Egg and Tea took the first two rows of the fresh table, so the unnamed third timer shows
        // as "Timer 3".
        assertEquals("Timer 3", shownNames().get(2));
    }

    @Test
    public void editingDuplicatingAndDeletingFromTheRowPanel() throws Exception {
        long egg = store("Egg", 300, 0, 1);
        long tea = store("Tea", 180, 0, 2);
        openList(2);

        // Editing a running timer that the Timer page doesn't show takes back its alarm and stops it.
        tap(1, R.id.timer_widget_arc);
        // Tapping row 1's dial starts Tea, so it has an alarm before the edit.
        assertNotNull(alarmOf(tea));
        // The edit button is reached by opening the row's panel with expand_button first; the same
        // holds for duplicate and delete below.
        tap(1, R.id.expand_button);
        tap(1, R.id.edit_timer_list);
        acceptDialog("Green tea", "Tea");
        waitFor(() -> shownNames().contains("Green tea"));
        assertEquals("Green tea", storedTimer(tea).name);
        assertEquals(180, storedTimer(tea).duration);
        assertFalse(storedTimer(tea).running);
        assertNull(alarmOf(tea));

        tap(0, R.id.expand_button);
        tap(0, R.id.duplicate_timer);
        waitFor(() -> shownNames().size() == 3);
        assertEquals(Arrays.asList("Egg", "Green tea", "Egg"), shownNames());
        // The copy is the third insert, so its id is egg + 2. Its sort order of 3 follows 1 and 2,
        // placing it last.
        TimerModel.TimerSnapshot copy = storedTimer(egg + 2);
        assertEquals(300, copy.duration);
        assertEquals(3, copy.sortOrder);

        // Deleting a running timer also takes back its alarm.
        tap(0, R.id.timer_widget_arc);
        assertNotNull(alarmOf(egg));
        tap(0, R.id.expand_button);
        tap(0, R.id.delete_timer);
        waitFor(() -> shownNames().size() == 2);
        assertNull(storedTimer(egg));
        assertNull(alarmOf(egg));
        assertEquals(Arrays.asList("Green tea", "Egg"), shownNames());
        // Egg was the timer the Timer page showed: the first row takes its place.
        assertEquals(tea, app.getSharedPreferences("timerPrefs", 0).getLong("selectedTimerId", 0));

        // The last timer can't be deleted.
        tap(0, R.id.expand_button);
        // Deleting Green tea leaves one row, whose delete button is then disabled.
        tap(0, R.id.delete_timer);
        waitFor(() -> shownNames().size() == 1);
        assertFalse(row(0, R.id.delete_timer).isEnabled());
    }

    @Test
    public void theChosenSortOrderIsKeptAfterARestart() throws Exception {
        store("Tea", 180, 0, 1);
        store("Egg", 300, 0, 2);
        store("Rice", 900, 0, 3);
        openList(3);
        assertEquals(Arrays.asList("Tea", "Egg", "Rice"), shownNames());

        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_sort_list));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort dialog offers 8 choices.
        assertEquals(8, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(4); // name, descending
        // Name descending orders Tea, Rice, Egg; the test polls until the first and last rows
        // match.
        waitFor(() -> shownNames().get(0).equals("Tea") && shownNames().get(2).equals("Egg"));

        restart(3);
        // The order is read again after a restart, which shows the choice was stored.
        assertEquals(Arrays.asList("Tea", "Rice", "Egg"), shownNames());
    }

    @Test
    public void draggingInCustomOrderStoresTheNewPositions() throws Exception {
        long tea = store("Tea", 180, 0, 1);
        long egg = store("Egg", 300, 0, 2);
        store("Rice", 900, 0, 3);
        openList(3);
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menu_sort_list));
        // Item 7 switches the list into the custom order that the drag changes.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(7);
        waitFor(() -> shownNames().size() == 3);

        // Long-press the first row, then drag it down past the second.
        View first = list.getChildAt(0);
        // The touches start at the centre of the first row.
        float x = first.getWidth() / 2f;
        float y = (first.getTop() + first.getBottom()) / 2f;
        // Every event carries the same down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // Holding 700 ms, longer than Android's default 500 ms long-press timeout, starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Twenty moves of 1.5 row heights / 20 each: with a 100 px row, that is 7.5 px a step,
        // ending 150 px lower, past the second row's centre.
        for (int step = 1; step <= 20; step++) {
            touch(MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 1.5f / 20, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, down);
        // After the drop, Egg's stored sort order becomes 0 and Tea's 1. The write is
        // asynchronous, so the test polls for it.
        waitFor(() -> storedTimer(egg).sortOrder == 0);

        assertEquals(1, storedTimer(tea).sortOrder);
        restart(3);
        assertEquals(Arrays.asList("Egg", "Tea", "Rice"), shownNames());
    }

    private void touch(int action, float x, float y, long downTime) {
        // Builds a single-pointer event with the gesture's down time and the current time, and
        // recycles it after dispatch so it returns to MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theDialStartsPausesResumesAndTheStopButtonResets() throws Exception {
        // Egg is a stopped 60-second timer. Tea is inserted already paused with 25 000 ms left.
        long egg = store("Egg", 60, 0, 1);
        TimerModel.TimerSnapshot pausedTea = new TimerModel.TimerSnapshot();
        pausedTea.name = "Tea";
        pausedTea.duration = 180;
        pausedTea.pausing = true;
        pausedTea.remaining = 25_000;
        pausedTea.sortOrder = 2;
        long tea = table.insertTimer(pausedTea);
        openList(2);

        // The wall-clock reads taken before each tap bound the expected deadlines; the 1000 ms
        // tolerance covers the time the tap takes.
        long startedAt = System.currentTimeMillis();
        tap(0, R.id.timer_widget_arc);
        TimerModel.TimerSnapshot running = storedTimer(egg);
        assertTrue(running.isRunning());
        assertEquals(startedAt + 60_000, running.deadline, 1000);
        // Starting counts one use.
        assertEquals(1, running.usage);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(egg);
        // The alarm is an RTC_WAKEUP alarm clock whose trigger time is the deadline itself.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(running.deadline, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(running.deadline, alarm.getTriggerAtMs());
        // The end time is shown in a toast.
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The toast shows the deadline in this pattern in the default locale.
        assertEquals(new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault()).format(running.deadline),
                toastText.getText().toString());

        long pausedAt = System.currentTimeMillis();
        tap(0, R.id.timer_widget_arc);
        TimerModel.TimerSnapshot paused = storedTimer(egg);
        assertTrue(paused.isPausing());
        assertFalse(paused.isRunning());
        // The remaining time is the deadline less the pause time: a deadline of startedAt + 60000,
        // paused a moment later, leaves about 60 000 ms.
        assertEquals(running.deadline - pausedAt, paused.remaining, 1000);
        assertNull(alarmOf(egg));

        long resumedAt = System.currentTimeMillis();
        // Resuming Tea sets its deadline to now plus the stored 25 000 ms.
        tap(1, R.id.timer_widget_arc);
        TimerModel.TimerSnapshot resumed = storedTimer(tea);
        assertTrue(resumed.isRunning());
        assertEquals(resumedAt + 25_000, resumed.deadline, 1000);
        assertEquals(resumed.deadline, alarmOf(tea).getTriggerAtMs());

        // The stop button is shown for the paused Egg.
        assertEquals(View.VISIBLE, row(0, R.id.timer_stop).getVisibility());
        tap(0, R.id.timer_stop);
        TimerModel.TimerSnapshot reset = storedTimer(egg);
        assertFalse(reset.isRunning() || reset.isPausing());
        assertNull(alarmOf(egg));
        // After reset, the row shows the full 60 seconds as "01:00.000".
        assertEquals("01:00.000", ((TextView) row(0, R.id.timer_duration)).getText().toString());
    }
}
