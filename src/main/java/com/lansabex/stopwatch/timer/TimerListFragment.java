/*
 * Shows the saved timers in a RecyclerView and routes each start, pause, resume, reset, edit,
 * delete and reorder action to the timer store, AlarmReceiver and TimerFragment's static
 * controller. Rows are read from the store on one background executor, turned into snapshots and
 * handed to the static adapter on the main thread. Nearly every change goes through saveTimer,
 * which writes the row, refreshes widgets and reloads the whole list. When a row is the timer
 * TimerFragment shows (same id), that fragment's controller is rebuilt on the same snapshot so
 * both views agree. A Handler message repeats every 40 ms while any visible timer still reports
 * activity, redrawing the rows and the selected timer.
 */
package com.lansabex.stopwatch.timer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.picker.TimerSettingsDialog;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimerListFragment extends Fragment implements TimerSettingsDialog.OnTimerAcceptListener {

    public static final String PACKAGE_NAME = TimerListFragment.class.getPackage().getName();
    public static final String CLASS_NAME = TimerListFragment.class.getName();
    /**
     * Static so notifyAdapterChanged can reach it without an instance; onDestroy sets it back to
     * null, so every user must check for null first.
     */
    public static TimerAdapter timerAdapter;
    /**
     * Last custom toast shown; cancelled before a new one appears so toasts never stack.
     */
    public Toast toast;
    /**
     * Index of the chosen sort, 0 to 7, shared by getSortOptions, getSortOrder and the drag
     * callback; 7 is the custom order kept in sort_order.
     */
    public int sortMode;
    /**
     * Volatile because deleteTimer sets it on the main thread while loadTimerCursor reads and
     * clears it on the reload executor's thread.
     */
    public volatile boolean selectionPending;
    /**
     * A single worker runs reloads one at a time in submission order, so their results are posted
     * in that order and the newest list is applied last.
     */
    private static final ExecutorService reloadExecutor = Executors.newSingleThreadExecutor();
    public ItemTouchHelper itemTouchHelper;
    /**
     * Set once the list's own padding has been captured, so later inset passes add insets to the
     * base padding instead of to already padded values.
     */
    public boolean paddingSaved;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    /**
     * May be called from any thread; the adapter is touched only on the main looper, and the null
     * check is repeated there because onDestroy can clear it before the post runs.
     */
    public static void notifyAdapterChanged() {
        if (timerAdapter == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (timerAdapter != null) {
                timerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns the stored "selected_menu" index into an SQL ORDER BY clause; 0 gives null (no
     * ordering) and any value outside 0 to 7 gives an empty string.
     */
    public static String getSortOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        int selectedMenuItem = prefs.getInt("selected_menu", 0);

        if (selectedMenuItem == 0) {
            return null;
        } else if (selectedMenuItem == 1) {
            // In SQLite "x is null" yields 0 or 1, so ascending on it puts rows with a deadline
            // first (earliest deadline first), then rows with a remaining value by remaining, then
            // shorter duration, fewer uses and name.
            return
                    "deadline is null, deadline, " +
                            "remaining is null, remaining, " +
                            "duration asc, usage asc, " +
                            "name";
        } else if (selectedMenuItem == 2) {
            // Same groups as mode 1 but the latest deadline and the longest duration come first;
            // remaining still sorts ascending.
            return "deadline is null, deadline desc, " +
                    "remaining is null, remaining, " +
                    "duration desc, usage asc, " +
                    "name";
        } else if (selectedMenuItem == 3) {
            // NOCASE makes "alpha" and "Beta" sort as a, b rather than by raw character codes.
            return "name COLLATE NOCASE ASC ";
        } else if (selectedMenuItem == 4) {
            return "name COLLATE NOCASE DESC ";
        } else if (selectedMenuItem == 5) {
            return "duration ASC ";
        } else if (selectedMenuItem == 6) {
            return "duration DESC ";
        } else if (selectedMenuItem == 7) {
            // sort_order is written by saveTimerPositions after a drag and set to the current
            // maximum plus one for each new or re-added timer.
            return "sort_order ASC";
        } else {
            return "";
        }
    }

    /**
     * Position in this array is the sort index saved to preferences, so the order here must match
     * the branches of getSortOrder.
     */
    public final CharSequence[] getSortOptions() {
        String[] labels = new String[] {
                getString(R.string.no_sort),
                getString(R.string.sort_active_time_ascending),
                getString(R.string.sort_active_time_descending),
                getString(R.string.sort_name_ascending),
                getString(R.string.sort_name_descending),
                getString(R.string.sort_time_ascending),
                getString(R.string.sort_time_descending)
        };

        // Seven plain labels plus one two-line entry for the custom order at index 7.
        CharSequence[] items = new CharSequence[8];

        System.arraycopy(labels, 0, items, 0, 7);

        String title = getString(R.string.sort_custom_title);
        String subtitle = getString(R.string.sort_custom_subtitle);

        SpannableString s = new SpannableString(title + "\n" + subtitle);

        // The span starts just past the title and the newline, so only the subtitle is drawn at 80
        // % size; a 6-character title puts the start at index 7.
        s.setSpan(
                new RelativeSizeSpan(0.8f),
                title.length() + 1,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        items[7] = s;

        return items;
    }

    /**
     * Dismisses any fragment already shown under the "dialog" tag so only one editor is open; a
     * null snapshot opens the dialog with no arguments, as the add-timer menu item does.
     */
    public final void showEditDialog(TimerModel.TimerSnapshot timerData, View parent, Boolean showKeyboard) {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev instanceof DialogFragment) {
            ((DialogFragment) prev).dismiss();
        }

        TimerSettingsDialog dialog = new TimerSettingsDialog();

        // The bundle keys carry the snapshot's current settings into the dialog; its result comes
        // back through onAccept with the same dataId.
        if (timerData != null) {
            Bundle args = new Bundle();
            args.putLong("dataId", timerData.id);
            args.putString("name", timerData.name);
            args.putLong("duration", timerData.duration);
            args.putLong("loops", timerData.loopTotal);
            args.putInt("vibrate_sound", timerData.vibrateSound);
            args.putString("uriTones", timerData.uriTone);
            args.putInt("color", timerData.color);
            dialog.setArguments(args);
        }

        // Links the dialog to this fragment, which implements its accept listener, under request
        // code 300.
        dialog.setTargetFragment(this, 300);
        dialog.show(fragmentManager, "dialog");
    }

    /**
     * Pauses the row whose button was pressed, mirrors the pause into TimerFragment when it shows
     * the same timer, saves, and takes back the pending alarm.
     */
    public void pauseTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        viewHolder.pauseTimer();

        TimerModel.TimerSnapshot timer = viewHolder.getTimer();

        // TimerFragment.timerData must be non-null here; the same id check guards every row action
        // below.
        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(getActivity());
            TimerFragment.timerController.pauseTimer();
            TimerFragment.timerData = viewHolder.getTimer();
        }

        // saveTimer also reloads the list and refreshes widgets, so the row is redrawn from the
        // stored state.
        saveTimer(timer);

        // The alarm set when the timer was started or resumed is withdrawn so a paused timer does
        // not ring.
        AlarmReceiver.dismissTimer(v.getContext(), timer);

        if (MainActivity.pauseBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }
    }

    /**
     * Pauses a snapshot through TimerFragment's controller without a row view or beep;
     * loadTimerCursor uses it when it reselects a paused timer.
     */
    public void pauseTimer(TimerModel.TimerSnapshot timer) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(getActivity());
        TimerFragment.timerController.pauseTimer();
        saveTimer(timer);

        AlarmReceiver.dismissTimer(getContext(), timer);
    }

    /**
     * Resumes a row, mirrors it into TimerFragment when ids match, saves, restarts the tick loop
     * and, only while time remains, shows the end-time toast and schedules the alarm.
     */
    public void resumeTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        viewHolder.resumeTimer();

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(getActivity());
            TimerFragment.timerController.resumeTimer();
        }

        TimerModel.TimerSnapshot timer = viewHolder.getTimer();
        final Context context = v.getContext();

        saveTimer(timer);

        // The tick loop stops when nothing is running, so it has to be restarted here for the
        // resumed row to count down on screen.
        scheduleTick();

        if (MainActivity.resumeBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }

        // With remaining at 0 or below no alarm is scheduled and no toast appears.
        if (viewHolder.getTimer().remaining > 0) {
            showCustomToast(timer);
            AlarmReceiver.scheduleTimer(context, timer);
        }
    }

    /**
     * Resume path for a snapshot with no row view; unlike resumeTimerView it plays no beep.
     */
    public void resumeTimer(TimerModel.TimerSnapshot timer) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(getActivity());
        TimerFragment.timerController.resumeTimer();
        Context context = getContext();

        saveTimer(timer);

        scheduleTick();

        if (timer.remaining > 0) {
            showCustomToast(timer);
            AlarmReceiver.scheduleTimer(context, timer);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Resumes the snapshot itself via timer.resume() rather than through a row controller; the
     * passed context is used only to schedule the alarm.
     */
    public void resumeTimer(Context context, TimerModel.TimerSnapshot timer) {
        timer.resume();

        if (timer.id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(timer);
            TimerFragment.timerController.setFragment(getActivity());
            TimerFragment.timerController.resumeTimer();
        }

        saveTimer(timer);

        scheduleTick();

        if (MainActivity.resumeBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }

        if (timer.remaining > 0) {
            showCustomToast(timer);
            AlarmReceiver.scheduleTimer(context, timer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment would not receive the sort and add-timer items in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.timers_recyclerview, container, false);
    }

    /**
     * Shows the sort choices with the current sortMode checked; picking one saves it, reloads the
     * list and closes the dialog, while Cancel changes nothing.
     */
    public final void showSortDialog() {
        if (getContext() == null)
            return;

        CharSequence[] items = getSortOptions();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        builder.setTitle(new SpannableString("Sort timers"));

        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_sort_by_alpha_24);
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(wrapped, StopwatchUtils.primaryTextColor);
            builder.setIcon(wrapped);
        }

        // apply() updates the in-memory preferences at once, so the reload started below already
        // sees the new "selected_menu" through getSortOrder.
        builder.setSingleChoiceItems(items, sortMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortMode = which;

                if (getContext() != null) {
                    SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selected_menu", sortMode);
                    editor.apply();
                }

                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();

                reloadTimerList();

                scheduleTick();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel_btn, null);

        AlertDialog alertDialog = builder.create();

        // The window can be null before the dialog is shown; background and width are only styled
        // when it exists.
        if (alertDialog.getWindow() != null) {

            GradientDrawable dialogBackground = new GradientDrawable();
            dialogBackground.setColor(StopwatchUtils.colorBackground);
            float radius = getResources().getDimension(R.dimen.sort_menu_corner_radius);
            dialogBackground.setCornerRadius(radius);

            alertDialog.getWindow().setBackgroundDrawable(dialogBackground);

            WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            // Width = screen width minus 24dp margin on each side
            int margin = (int) (24 * dm.density) * 2;
            // With density 2.0 on a 1080 px wide screen the margin is 96 px, so the dialog is 984
            // px wide.
            params.width = dm.widthPixels - margin;
            params.gravity = Gravity.CENTER;
            alertDialog.getWindow().setAttributes(params);
        }

        // List, title and button views exist only once the dialog is shown, so they are coloured
        // here; only list rows created at that moment are tinted.
        alertDialog.setOnShowListener(dialog -> {

            ListView listView = alertDialog.getListView();
            listView.setBackgroundColor(StopwatchUtils.colorBackground);

            TextView titleView = (TextView) alertDialog.findViewById(R.id.alertTitle);
            if (titleView != null) {
                titleView.setTextColor(StopwatchUtils.primaryTextColor);
            }

            Button cancelButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setTextColor(StopwatchUtils.primaryTextColor);
            }

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);

                if (child instanceof AppCompatCheckedTextView) {
                    AppCompatCheckedTextView checkedTextView = (AppCompatCheckedTextView) child;

                    // The checked row, which is the current sortMode, uses the primary colour for
                    // both text and radio drawable; the rest use the normal text colour.
                    if (checkedTextView.isChecked()) {
                        checkedTextView.setTextColor(StopwatchUtils.colorPrimary);
                        for (Drawable drawable : checkedTextView.getCompoundDrawables()) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, StopwatchUtils.colorPrimary);
                            }
                        }
                    } else {
                        checkedTextView.setTextColor(StopwatchUtils.primaryTextColor);
                        for (Drawable drawable : checkedTextView.getCompoundDrawables()) {
                            if (drawable != null) {
                                DrawableCompat.setTint(drawable, StopwatchUtils.primaryTextColor);
                            }
                        }
                    }
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Clearing the static adapter makes pending reload posts and notifyAdapterChanged skip work
     * once this fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_sort_list) {
            showSortDialog();
            return true;
        } else if (id == R.id.menu_add_timer) {
            showEditDialog(null, null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the editor's result in one of three ways: dataId equals TimerFragment's timer, so it
     * is edited in place; another non-zero id, so that row is loaded, changed and stopped; or 0,
     * so a new timer is inserted.
     */
    @Override
    public void onAccept(String timerName, long timeToMillis, long loops, int timerColor, int vibrateSound, String uriTones, long dataId) {

        if (dataId == TimerFragment.timerData.id) {
            // A running timer keeps running if only name or colour change; changing duration (say
            // 60000 to 90000 ms), loops or vibrate/sound, or editing a timer that is not running,
            // resets it.
            boolean shouldReset =
                    timeToMillis != TimerFragment.timerData.duration
                            || loops != TimerFragment.timerData.loopTotal
                            || vibrateSound != TimerFragment.timerData.vibrateSound
                            || !TimerFragment.timerData.isRunning();

            // A null tone never forces a reset by itself, although it still replaces the stored
            // tone below.
            if (uriTones != null) {
                String currentUriTone = TimerFragment.timerData.uriTone;
                if (currentUriTone == null || !uriTones.equals(currentUriTone)) {
                    shouldReset = true;
                }
            }

            TimerFragment.timerData.name = timerName;
            TimerFragment.timerData.duration = timeToMillis;
            TimerFragment.timerData.loopTotal = loops;
            TimerFragment.timerData.color = timerColor;
            TimerFragment.timerData.vibrateSound = vibrateSound;
            TimerFragment.timerData.uriTone = uriTones;

            // Saved before the reset; resetTimer then saves again with loopCount cleared.
            saveTimer(TimerFragment.timerData);

            if (shouldReset) {
                resetTimer(TimerFragment.timerData, true);
            }

        } else if (dataId != 0) {
            TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));
            // If no row has this id nothing changes, and the cursor is closed either way.
            Cursor cursor = timerTableHelper.queryById(dataId, TimerModel.TimerSnapshot.columns, null,null, null);

            if (cursor.moveToFirst()) {
                TimerModel.TimerSnapshot timer = new TimerModel.TimerSnapshot(cursor);
                timer.name = timerName;
                timer.duration = timeToMillis;
                timer.loopTotal = loops;
                timer.color = timerColor;
                timer.vibrateSound = vibrateSound;
                timer.uriTone = uriTones;
                // Its alarm is taken back below, so it is stored stopped rather than left running.
                timer.stop();

                saveTimer(timer);

                AlarmReceiver.dismissTimer(getContext(), timer);
            }
            cursor.close();

        } else {
            // New timers start from a default snapshot and are placed after every existing one in
            // the custom order.
            TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));
            TimerModel.TimerSnapshot timer = new TimerModel.TimerSnapshot();
            timer.duration = timeToMillis;
            timer.loopTotal = loops;
            timer.color = timerColor;
            timer.vibrateSound = vibrateSound;
            timer.uriTone = uriTones;

            timer.name = timerName;

            // With a current maximum of 4 the new timer gets sort_order 5.
            int maxSortOrder = timerTableHelper.maxSortOrder();
            timer.sortOrder = maxSortOrder + 1;

            // An empty name is first stored as "" to obtain the row id, then replaced by the timer
            // string plus that id (id 12 gives "… 12") and written again.
            if (timerName.isEmpty()) {
                timer.name = "";
                long insertedId = timerTableHelper.insertTimer(timer);
                timer.name =
                        getString(R.string.timer)
                                + " " + insertedId;
                timerTableHelper.updateTimer(timer);
            } else {
                timer.name = timerName;
                timerTableHelper.insertTimer(timer);
            }

            // The insert path does not go through saveTimer, so the list is reloaded explicitly
            // here.
            reloadTimerList();
        }
    }

    /**
     * Deleting the timer TimerFragment shows sets selectionPending before the reload, so that
     * reload selects the first remaining row instead.
     */
    public void deleteTimer(TimerModel.TimerSnapshot timer) {
        if (TimerFragment.timerData.id == timer.id) {
            selectionPending = true;
        }

        AlarmReceiver.dismissTimer(getContext(), timer);

        new TimerModel(StopwatchUtils.getTimerStore(getContext())).delete(timer.id, null,null);
        reloadTimerList();
    }

    /**
     * Inserts the snapshot again, stopped and not pausing, at the end of the custom order.
     */
    public void reAddTimer(TimerModel.TimerSnapshot timer) {
        TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));

        timer.running = false;
        timer.pausing = false;

        int maxSortOrder = timerTableHelper.maxSortOrder();
        timer.sortOrder = maxSortOrder + 1;

        timerTableHelper.insertTimer(timer);

        reloadTimerList();
    }

    /**
     * Hands the running-timer map built in loadTimerCursor to the application object; does nothing
     * once the fragment has no activity.
     */
    public final void pushTimerData(HashMap data) {
        if (getActivity() != null)
            ((StopwatchApplication) getActivity().getApplication()).updateRunningTimers(data);
    }

    public final void clearTimerData() {
        if (getActivity() != null)
            ((StopwatchApplication) getActivity().getApplication()).clearRunningTimers();
    }

    public void editTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);
        showEditDialog(viewHolder.getTimer(), v, false);
    }

    /**
     * Resets the pressed row and, when it is the timer TimerFragment shows, that fragment's
     * controller too; loopCount is zeroed on both before saving.
     */
    public void resetTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerData.loopCount = 0;
            TimerFragment.timerController.stopTimer();
        }

        viewHolder.stopTimer();
        TimerModel.TimerSnapshot timer = viewHolder.getTimer();
        timer.loopCount = 0;

        saveTimer(timer);
        AlarmReceiver.dismissTimer(v.getContext(), timer);

        if (MainActivity.resetBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }
    }

    /**
     * Resets through TimerFragment's controller and clears loopCount; showToast only decides
     * whether the pending alarm is dismissed.
     */
    public void resetTimer(TimerModel.TimerSnapshot timer, boolean showToast) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(getActivity());
        TimerFragment.timerController.stopTimer();

        timer.loopCount = 0;

        saveTimer(timer);

        if (showToast) {
            AlarmReceiver.dismissTimer(getContext(), timer);
        }
    }

    /**
     * Single write path for a changed snapshot: update the row, refresh every home-screen widget,
     * then reload the list so sort order and counts reflect the change.
     */
    public void saveTimer(TimerModel.TimerSnapshot timer) {
        TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));
        timerTableHelper.updateTimer(timer);

        if (getContext() != null) {
            TimerWidgetProvider.refreshAllWidgets(getContext().getApplicationContext());
        }

        reloadTimerList();
    }

    /**
     * Starts the pressed row, mirrors it into TimerFragment when ids match, counts one more use,
     * saves, schedules the alarm and restarts the tick loop.
     */
    public void startTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(getActivity());
            TimerFragment.timerController.startTimer();
            TimerFragment.timerData = viewHolder.getTimer();
        }

        viewHolder.startTimer();
        TimerModel.TimerSnapshot timer = viewHolder.getTimer();
        // usage is a tie-breaker in sort modes 1 and 2.
        timer.usage = timer.usage + 1;
        Context context = v.getContext();
        saveTimer(timer);

        AlarmReceiver.scheduleTimer(context, timer);

        scheduleTick();

        showCustomToast(viewHolder.getTimer());

        if (MainActivity.startBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }
    }

    /**
     * Start path without a row view; the alarm is scheduled only when isRemoteTrigger is true.
     */
    public void startTimer(TimerModel.TimerSnapshot timer, boolean isRemoteTrigger) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(getActivity());
        TimerFragment.timerController.startTimer();

        timer.usage = timer.usage + 1;

        Context context = getContext();
        saveTimer(timer);

        if (isRemoteTrigger)
            AlarmReceiver.scheduleTimer(context, timer);

        scheduleTick();
        showCustomToast(timer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 40 ms redraw while the fragment is not in front; onResume reloads and starts
        // it again.
        cancelTickMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadTimerList();
        scheduleTick();
    }

    /**
     * Pads the list by the system bar and cutout insets on left, right and bottom while the top
     * keeps its base padding; with base bottom 8 px and a 48 px navigation bar the bottom becomes
     * 56 px, and later passes start from 8 again.
     */
    public final void applyWindowInsets(RecyclerView feedList) {
        if (feedList == null) return;

        if (!paddingSaved) {
            paddingLeft = feedList.getPaddingLeft();
            paddingTop = feedList.getPaddingTop();
            paddingRight = feedList.getPaddingRight();
            paddingBottom = feedList.getPaddingBottom();
            paddingSaved = true;
        }

        // Lets rows scroll into the padded area instead of being clipped at it.
        feedList.setClipToPadding(false);

        ViewCompat.setOnApplyWindowInsetsListener(feedList, (v, insets) -> {
            Insets systemInsets;

            // MainActivity supplies its own inset calculation; any other host falls back to system
            // bars plus display cutout.
            if (getActivity() instanceof MainActivity) {
                systemInsets = ((MainActivity) getActivity()).computeSystemInsets(v, insets);
            } else {
                systemInsets = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout()
                );
            }

            v.setPadding(
                    paddingLeft + systemInsets.left,
                    paddingTop,
                    paddingRight + systemInsets.right,
                    paddingBottom + systemInsets.bottom
            );

            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });

        // Forces an inset pass now so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(feedList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything here needs the activity: the list is looked up in the activity's views and
        // the adapter stored in the static field.
        if (getActivity() != null) {
            RecyclerView recyclerView = getActivity().findViewById(R.id.timer_list);
            timerAdapter = new TimerAdapter(getActivity(), this);
            recyclerView.setAdapter(timerAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(StopwatchUtils.colorBackground);

            applyWindowInsets(recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Scrolling binds new rows, so a tick is scheduled to draw their current time right
            // away.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scheduleTick();
                }
            });

            // Drag is allowed up and down only; the swipe flags are 0, so onSwiped is never
            // reached.
            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    0) {

                // First and latest positions of the current drag, -1 when no drag is in progress.
                private int dragFrom = -1;
                private int dragTo = -1;

                @Override
                public boolean isLongPressDragEnabled() {
                    // Only sort mode 7 orders the list by sort_order, so only there a dragged
                    // order survives the next reload.
                    return sortMode == 7;
                }

                @Override
                public boolean onMove(RecyclerView rv,
                                 RecyclerView.ViewHolder from,
                                 RecyclerView.ViewHolder to) {

                    // onMove is called for each step past a neighbour; dragging from 2 through 3
                    // to 4 leaves dragFrom 2 and dragTo 4.
                    int fromPos = from.getBindingAdapterPosition();
                    int toPos = to.getBindingAdapterPosition();

                    if (dragFrom == -1) {
                        dragFrom = fromPos;
                    }
                    dragTo = toPos;

                    timerAdapter.moveItem(fromPos, toPos);
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                        viewHolder.itemView.setBackgroundColor(StopwatchUtils.colorTrack);
                    }
                }

                @Override
                public void clearView(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder
                ) {
                    // Runs when the drag ends; positions are saved only on a net move, so 2 to 3
                    // and back to 2 writes nothing.
                    super.clearView(recyclerView, viewHolder);
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);

                    if (dragFrom != -1
                            && dragTo != -1
                            && dragFrom != dragTo) {
                        saveTimerPositions();
                        scheduleTick();
                    }

                    // Reset so the next drag records its own starting position.
                    dragFrom = -1;
                    dragTo = -1;
                }
            };

            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            Intent intent = getActivity().getIntent();
            // Passes the launching intent to AlarmReceiver before the saved sort mode is read back
            // into sortMode.
            AlarmReceiver.handleClearAll(getActivity(), intent);
            SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
            sortMode = prefs.getInt("selected_menu", 0);
        }
    }

    /**
     * Builds snapshots from a fresh cursor on the reload executor, then replaces the adapter's
     * items on the main thread and clears its selected position.
     */
    public final void reloadTimerList() {
        reloadExecutor.execute(() -> {
            Cursor cursor = loadTimerCursor();

            List<TimerModel.TimerSnapshot> items = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(new TimerModel.TimerSnapshot(cursor));
                }
                cursor.close();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been destroyed while the query ran.
                if (timerAdapter == null) {
                    return;
                }
                timerAdapter.selectedPosition = -1;
                timerAdapter.setItems(items);
            });
        });
    }

    /**
     * Runs on the reload executor; besides querying it counts active timers for the application
     * and StopwatchUtils, and reselects a timer when selectionPending is set, then returns the
     * cursor rewound.
     */
    public final Cursor loadTimerCursor() {
        TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));
        Cursor cursor;

        // Mode 0 passes no ordering, leaving the row order to the store.
        if (sortMode > 0) {
            cursor = timerTableHelper.query(
                    TimerModel.TimerSnapshot.columns,
                    null,
                    null,
                    getSortOrder(getContext())
            );
        } else {
            cursor = timerTableHelper.query(
                    TimerModel.TimerSnapshot.columns,
                    null,
                    null,
                    null
            );
        }

        int activeTimersCount = 0;
        HashMap<Long, String[]> timerDataByIds = new HashMap<>();

        // Only rows whose column 5 is positive are counted and collected; their selected columns
        // are stored as strings keyed by column 0.
        while (cursor.moveToNext()) {
            if (cursor.getLong(5) > 0) {
                // The condition reduces to column 6 below column 7, or column 7 equal to 0 or -1:
                // columns 6=10 and 7=20 count, while 30 and 20 do not.
                if (!StopwatchUtils.timerCountUpFinish) {
                    boolean isPaused = cursor.getLong(6) < cursor.getLong(7);
                    boolean isReset = cursor.getLong(7) == 0;
                    boolean isFinished = cursor.getLong(7) == -1;
                    if (isPaused && !isReset || isReset || isFinished) {
                        activeTimersCount++;
                    }
                } else {
                    activeTimersCount++;
                }

                String[] timerDetails = {
                        cursor.getString(1),
                        String.valueOf(cursor.getLong(5)),
                        String.valueOf(cursor.getLong(2)),
                        String.valueOf(cursor.getLong(6)),
                        String.valueOf(cursor.getLong(7)),
                        String.valueOf(cursor.getLong(10))
                };
                timerDataByIds.put(cursor.getLong(0), timerDetails);
            }
        }

        // The map can hold rows even when the count is 0, and then clearTimerData is called
        // instead of passing it on.
        if (activeTimersCount > 0) {
            pushTimerData(timerDataByIds);
        } else {
            clearTimerData();
        }

        StopwatchUtils.runningTimerCount = activeTimersCount;

        // The selected timer was deleted: select the first one in the list instead
        if (selectionPending && cursor.moveToFirst()) {
            // The first row in the current sort order becomes the selection; its state is
            // reapplied on the UI thread because this method runs on the executor.
            TimerFragment.timerData = new TimerModel.TimerSnapshot(cursor);
            selectionPending = false;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each branch ends in saveTimer, which starts another reload;
                        // selectionPending is already false by then, so that reload does not
                        // select again.
                        if (TimerFragment.timerData.isRunning()) {
                            resumeTimer(TimerFragment.timerData);
                        } else {
                            boolean isPaused = TimerFragment.timerData.isPausing();
                            if (isPaused) {
                                pauseTimer(TimerFragment.timerData);
                            } else {
                                resetTimer(TimerFragment.timerData, true);
                            }
                        }
                    }
                });
            }

            if (getContext() != null) {
                SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The new selection's id is stored under "selectedTimerId" in the same preferences
                // file.
                editor.putLong("selectedTimerId", TimerFragment.timerData.id);
                editor.apply();
            }
        }

        // The counting loop left the cursor at its end; rewinding lets reloadTimerList's
        // moveToNext loop start from the first row.
        cursor.moveToPosition(-1);
        return cursor;
    }

    /**
     * Shows a toast with the deadline, coloured like the timer, only when showEndTimeInScreen is
     * on and loopTotal is 0; any earlier toast is cancelled even when no new one is shown.
     */
    public final void showCustomToast(TimerModel.TimerSnapshot timerData) {
        if (toast != null) {
            toast.cancel();
        }

        if (!StopwatchUtils.showEndTimeInScreen || timerData.loopTotal != 0) {
            return;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault());
        final String timeAlert = sdf.format(timerData.deadline);

        // Inflating the layout needs a context, so nothing is shown unless the fragment is
        // attached with a view.
        if (isAdded() && getView() != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            View layout = inflater.inflate(R.layout.custom_toast, null);

            layout.getBackground().setTint(timerData.color);

            TextView text = layout.findViewById(R.id.text);
            text.setText(timeAlert);

            ImageView iconView = layout.findViewById(R.id.icon);

            // Text and icon switch to white on darker timer colours and black on very light ones.
            if (StopwatchUtils.isNotVeryLight(timerData.color)) {
                text.setTextColor(Color.WHITE);
                iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                text.setTextColor(Color.BLACK);
                iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            }

            toast = new Toast(getContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Buttons inside a row may carry no tag, so the parent's tag is tried next; the result is null
     * if neither has one.
     */
    public final TimerController getTimerHolder(View v) {
        TimerController viewHolder = (TimerController) v.getTag();

        if(viewHolder == null)
            viewHolder = (TimerController) ((View) v.getParent()).getTag();

        return viewHolder;
    }

    /**
     * Removing pending message 1 first keeps at most one tick queued, however often this is
     * called.
     */
    public final void scheduleTick() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 40);
    }

    public final void cancelTickMessages() {
        handler.removeMessages(1);
    }

    /**
     * Redraws TimerFragment's timer when it is running, then every visible row; the result is the
     * OR of the rows' refreshDisplay results, and false when there is no activity.
     */
    public final boolean tickVisibleTimersFlag() {
        FragmentActivity activity = getActivity();
        boolean activeFlag;

        if (activity != null) {
            RecyclerView recView = getActivity().findViewById(R.id.timer_list);

            activeFlag = false;

            if (TimerFragment.timerController.getTimer().isRunning()) {
                TimerFragment.timerController.refreshDisplay();
            }

            if (recView != null) {
                // Each child's tag is cast to TimerController, so every row view must carry one.
                for (int i = 0, childCount = recView.getChildCount(); i < childCount; i++) {
                    Object tag = recView.getChildAt(i).getTag();
                    TimerController timerController = (TimerController) tag;
                    activeFlag |= timerController.refreshDisplay();
                }
            }

        } else {
            activeFlag = false;
        }
        return activeFlag;
    }

    /**
     * Writes each item's adapter index as its sort order, so [A, B, C] become 0, 1, 2, and updates
     * the in-memory snapshots to match.
     */
    public final void saveTimerPositions() {
        TimerModel db = new TimerModel(StopwatchUtils.getTimerStore(getContext()));

        List<TimerModel.TimerSnapshot> list = timerAdapter.getItems();

        for (int i = 0; i < list.size(); i++) {
            db.updateSortOrder(list.get(i).id, i);
            list.get(i).sortOrder = i;
        }
    }

    // Refreshes the visible timers every 40 ms while any of them is running
    public class TickCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message m) {
            // Calling scheduleTick twice in one pass is harmless because each call drops any
            // queued tick first.
            if (TimerFragment.timerController.getTimer().isRunning()) {
                scheduleTick();
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (tickVisibleTimersFlag()) {
                    scheduleTick();
                }
            } else {
                // Without an activity the loop stops instead of rescheduling itself.
                cancelTickMessages();
            }
            return true;
        }
    }

    /**
     * Created during construction on the constructing thread's looper; message 1 drives
     * TickCallback.
     */
    public Handler handler = new Handler(new TickCallback());
}
