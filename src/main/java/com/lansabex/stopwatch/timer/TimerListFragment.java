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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import picker.EditTimerDialog;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import t0.a1_2;

public class TimerListFragment extends Fragment implements EditTimerDialog.OnTimerEditListener {

    public static final String PACKAGE_NAME = TimerListFragment.class.getPackage().getName();
    public static final String CLASS_NAME = TimerListFragment.class.getName();
    public static TimerAdapter timerAdapter;
    public Toast toast;
    public int sortMode;
    public boolean selectionPending;
    public ItemTouchHelper itemTouchHelper;
    public boolean paddingSaved;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    public static void notifyAdapterChanged() {
        if (timerAdapter == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (timerAdapter != null) {
                timerAdapter.n();
            }
        });
    }

    public static String getSortOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        int selectedMenuItem = prefs.getInt("selected_menu", 0);

        if (selectedMenuItem == 0) {
            return null;
        } else if (selectedMenuItem == 1) {
            return
                    "deadline is null, deadline, " +
                            "remaining is null, remaining, " +
                            "duration asc, usage asc, " +
                            "name";
        } else if (selectedMenuItem == 2) {
            return "deadline is null, deadline desc, " +
                    "remaining is null, remaining, " +
                    "duration desc, usage asc, " +
                    "name";
        } else if (selectedMenuItem == 3) {
            return "name COLLATE NOCASE ASC ";
        } else if (selectedMenuItem == 4) {
            return "name COLLATE NOCASE DESC ";
        } else if (selectedMenuItem == 5) {
            return "duration ASC ";
        } else if (selectedMenuItem == 6) {
            return "duration DESC ";
        } else if (selectedMenuItem == 7) {
            return "sort_order ASC";
        } else {
            return "";
        }
    }

    public final CharSequence[] getSortOptions() {
        String[] labels = new String[] {
                i0(R.string.no_sort),
                i0(R.string.sort_active_time_ascending),
                i0(R.string.sort_active_time_descending),
                i0(R.string.sort_name_ascending),
                i0(R.string.sort_name_descending),
                i0(R.string.sort_time_ascending),
                i0(R.string.sort_time_descending)
        };

        CharSequence[] items = new CharSequence[8];

        System.arraycopy(labels, 0, items, 0, 7);

        String title = i0(R.string.sort_custom_title);
        String subtitle = i0(R.string.sort_custom_subtitle);

        SpannableString s = new SpannableString(title + "\n" + subtitle);

        s.setSpan(
                new RelativeSizeSpan(0.8f),
                title.length() + 1,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        items[7] = s;

        return items;
    }

    public final void showEditDialog(TimerTableHelper.TimerData timerData, View parent, Boolean showKeyboard) {
        if (C() == null) {
            return;
        }

        FragmentManager fragmentManager = C().T();
        Fragment prev = fragmentManager.h0("dialog");
        if (prev instanceof DialogFragment) {
            ((DialogFragment) prev).i2();
        }

        EditTimerDialog dialog = new EditTimerDialog();

        if (timerData != null) {
            Bundle args = new Bundle();
            args.putLong("dataId", timerData.id);
            args.putString("name", timerData.name);
            args.putLong("duration", timerData.duration);
            args.putLong("loops", timerData.loopTotal);
            args.putInt("vibrate_sound", timerData.vibrateSound);
            args.putString("uriTones", timerData.uriTone);
            args.putInt("color", timerData.color);
            dialog.Q1(args);
        }

        dialog.setTargetFragment(this, 300);
        dialog.u2(fragmentManager, "dialog");
    }

    public void startTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        viewHolder.pauseTimer();

        TimerTableHelper.TimerData timer = viewHolder.getTimer();

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(C());
            TimerFragment.timerController.pauseTimer();
            TimerFragment.timerData = viewHolder.getTimer();
        }

        saveTimer(timer);

        AlarmReceiver.dismissTimer(v.getContext(), timer);

        if (MainActivity.pauseBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }
    }

    public void startTimer(TimerTableHelper.TimerData timer) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(C());
        TimerFragment.timerController.pauseTimer();
        saveTimer(timer);

        AlarmReceiver.dismissTimer(I(), timer);
    }

    public void stopTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        viewHolder.resumeTimer();

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(C());
            TimerFragment.timerController.resumeTimer();
        }

        TimerTableHelper.TimerData timer = viewHolder.getTimer();
        final Context context = v.getContext();

        saveTimer(timer);

        scheduleTick();

        if (MainActivity.resumeBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }

        if (viewHolder.getTimer().remaining > 0) {
            showCustomToast(timer);
            AlarmReceiver.scheduleTimer(context, timer);
        }
    }

    public void stopTimer(TimerTableHelper.TimerData timer) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(C());
        TimerFragment.timerController.resumeTimer();
        Context context = I();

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

    public void resumeTimer(Context context, TimerTableHelper.TimerData timer) {
        timer.resume();

        if (timer.id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(timer);
            TimerFragment.timerController.setFragment(C());
            TimerFragment.timerController.resumeTimer();
        }

        saveTimer(timer);

        scheduleTick();

        if (MainActivity.resumeBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }

        if (timer.remaining > 0) {
            showCustomToast(timer);
            AlarmReceiver.scheduleTimer(context, timer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        S1(true);
        return inflater.inflate(R.layout.timers_recyclerview, container, false);
    }

    public final void showSortDialog() {
        if (I() == null)
            return;

        CharSequence[] items = getSortOptions();

        w6.b_2 builder = new w6.b_2(I());

        builder.v(new SpannableString("Sort timers"));

        Drawable icon = i0.a_2.e(I(), R.drawable.ic_baseline_sort_by_alpha_24);
        if (icon != null) {
            Drawable wrapped = l0.a_2.r(icon);
            l0.a_2.n(wrapped, StopwatchUtils.primaryTextColor);
            builder.g(wrapped);
        }

        builder.t(items, sortMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sortMode = which;

                if (I() != null) {
                    SharedPreferences prefs = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selected_menu", sortMode);
                    editor.apply();
                }

                if (C() != null)
                    C().invalidateOptionsMenu();

                reloadTimerList();

                scheduleTick();

                dialog.dismiss();
            }
        });

        builder.K(R.string.cancel_btn, null);

        AlertDialog alertDialog = builder.a();

        if (alertDialog.getWindow() != null) {

            GradientDrawable dialogBackground = new GradientDrawable();
            dialogBackground.setColor(StopwatchUtils.colorBackground);
            float radius = c0().getDimension(R.dimen.sort_menu_corner_radius);
            dialogBackground.setCornerRadius(radius);

            alertDialog.getWindow().setBackgroundDrawable(dialogBackground);

            WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
            Resources res = c0();
            DisplayMetrics dm = res.getDisplayMetrics();

            // Width = screen width minus 24dp margin on each side
            int margin = (int) (24 * dm.density) * 2;
            params.width = dm.widthPixels - margin;
            params.gravity = Gravity.CENTER;
            alertDialog.getWindow().setAttributes(params);
        }

        alertDialog.setOnShowListener(dialog -> {

            ListView listView = alertDialog.k();
            listView.setBackgroundColor(StopwatchUtils.colorBackground);

            TextView titleView = (TextView) alertDialog.findViewById(R.id.alertTitle);
            if (titleView != null) {
                titleView.setTextColor(StopwatchUtils.primaryTextColor);
            }

            Button cancelButton = alertDialog.j(Dialog.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setTextColor(StopwatchUtils.primaryTextColor);
            }

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);

                if (child instanceof m.f_2) {
                    m.f_2 checkedTextView = (m.f_2) child;

                    if (checkedTextView.isChecked()) {
                        checkedTextView.setTextColor(StopwatchUtils.colorPrimary);
                        for (Drawable drawable : checkedTextView.getCompoundDrawables()) {
                            if (drawable != null) {
                                l0.a_2.n(drawable, StopwatchUtils.colorPrimary);
                            }
                        }
                    } else {
                        checkedTextView.setTextColor(StopwatchUtils.primaryTextColor);
                        for (Drawable drawable : checkedTextView.getCompoundDrawables()) {
                            if (drawable != null) {
                                l0.a_2.n(drawable, StopwatchUtils.primaryTextColor);
                            }
                        }
                    }
                }
            }
        });

        alertDialog.show();
    }

    @Override
    public void J0() {
        super.J0();
    }

    @Override
    public boolean S0(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_sort_list) {
            showSortDialog();
            return true;
        } else if (id == R.id.menu_add_timer) {
            showEditDialog(null, null, true);
            return true;
        }
        return super.S0(item);
    }

    @Override
    public void onTimerSaved(String timerName, long timeToMillis, long loops, int timerColor, int vibrateSound, String uriTones, long dataId) {

        if (dataId == TimerFragment.timerData.id) {
            boolean shouldReset =
                    timeToMillis != TimerFragment.timerData.duration
                            || loops != TimerFragment.timerData.loopTotal
                            || vibrateSound != TimerFragment.timerData.vibrateSound
                            || !TimerFragment.timerData.isRunning();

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

            saveTimer(TimerFragment.timerData);

            if (shouldReset) {
                resetTimer(TimerFragment.timerData, true);
            }

        } else if (dataId != 0) {
            TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));
            Cursor cursor = timerTableHelper.queryById(dataId, TimerTableHelper.TimerData.columns, null,null, null);

            if (cursor.moveToFirst()) {
                TimerTableHelper.TimerData timer = new TimerTableHelper.TimerData(cursor);
                timer.name = timerName;
                timer.duration = timeToMillis;
                timer.loopTotal = loops;
                timer.color = timerColor;
                timer.vibrateSound = vibrateSound;
                timer.uriTone = uriTones;

                saveTimer(timer);

                AlarmReceiver.dismissTimer(I(), timer);
            }
            cursor.close();

        } else {
            TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));
            TimerTableHelper.TimerData timer = new TimerTableHelper.TimerData();
            timer.duration = timeToMillis;
            timer.loopTotal = loops;
            timer.color = timerColor;
            timer.vibrateSound = vibrateSound;
            timer.uriTone = uriTones;

            timer.name = timerName;

            int maxSortOrder = timerTableHelper.maxSortOrder();
            timer.sortOrder = maxSortOrder + 1;

            if (timerName.isEmpty()) {
                timer.name = "";
                long insertedId = timerTableHelper.insertTimer(timer);
                timer.name =
                        i0(R.string.timer)
                                + " " + insertedId;
                timerTableHelper.updateTimer(timer);
            } else {
                timer.name = timerName;
                timerTableHelper.insertTimer(timer);
            }

            reloadTimerList();
        }
    }

    public void deleteTimer(TimerTableHelper.TimerData timer) {
        if (TimerFragment.timerData.id == timer.id) {
            selectionPending = true;
        }

        AlarmReceiver.dismissTimer(I(), timer);

        new TimerTableHelper(StopwatchUtils.getTimerStore(I())).delete(timer.id, null,null);
        reloadTimerList();
    }

    public void reAddTimer(TimerTableHelper.TimerData timer) {
        TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));

        timer.running = false;
        timer.pausing = false;

        int maxSortOrder = timerTableHelper.maxSortOrder();
        timer.sortOrder = maxSortOrder + 1;

        timerTableHelper.insertTimer(timer);

        reloadTimerList();
    }

    public final void pushTimerData(HashMap data) {
        if (C() != null)
            ((StopwatchApplication) C().getApplication()).updateRunningTimers(data);
    }

    public final void clearTimerData() {
        if (C() != null)
            ((StopwatchApplication) C().getApplication()).clearRunningTimers();
    }

    public void editTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);
        showEditDialog(viewHolder.getTimer(), v, false);
    }

    public void resetTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerData.loopCount = 0;
            TimerFragment.timerController.stopTimer();
        }

        viewHolder.stopTimer();
        TimerTableHelper.TimerData timer = viewHolder.getTimer();
        timer.loopCount = 0;

        saveTimer(timer);
        AlarmReceiver.dismissTimer(v.getContext(), timer);

        if (MainActivity.resetBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }
    }

    public void resetTimer(TimerTableHelper.TimerData timer, boolean showToast) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(C());
        TimerFragment.timerController.stopTimer();

        timer.loopCount = 0;

        saveTimer(timer);

        if (showToast) {
            AlarmReceiver.dismissTimer(I(), timer);
        }
    }

    public void saveTimer(TimerTableHelper.TimerData timer) {
        TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));
        timerTableHelper.updateTimer(timer);

        if (I() != null) {
            TimerWidgetProvider.updateAllWidgets(I().getApplicationContext());
        }

        reloadTimerList();
    }

    public void lapTimerView(View v) {
        TimerController viewHolder = getTimerHolder(v);

        if (viewHolder.getTimer().id == TimerFragment.timerData.id) {
            TimerFragment.timerController = new TimerController(viewHolder.getTimer());
            TimerFragment.timerController.setFragment(C());
            TimerFragment.timerController.startTimer();
            TimerFragment.timerData = viewHolder.getTimer();
        }

        viewHolder.startTimer();
        TimerTableHelper.TimerData timer = viewHolder.getTimer();
        timer.usage = timer.usage + 1;
        Context context = v.getContext();
        saveTimer(timer);

        AlarmReceiver.scheduleTimer(context, timer);

        scheduleTick();

        showCustomToast(viewHolder.getTimer());

        if (MainActivity.startBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }
    }

    public void lapTimer(TimerTableHelper.TimerData timer, boolean isRemoteTrigger) {
        TimerFragment.timerController = new TimerController(timer);
        TimerFragment.timerController.setFragment(C());
        TimerFragment.timerController.startTimer();

        timer.usage = timer.usage + 1;

        Context context = I();
        saveTimer(timer);

        if (isRemoteTrigger)
            AlarmReceiver.scheduleTimer(context, timer);

        scheduleTick();
        showCustomToast(timer);
    }

    @Override
    public void U0() {
        super.U0();
        cancelTickMessages();
    }

    @Override
    public void Z0() {
        super.Z0();
        reloadTimerList();
        scheduleTick();
    }

    public final void applyWindowInsets(RecyclerView feedList) {
        if (feedList == null) return;

        if (!paddingSaved) {
            paddingLeft = feedList.getPaddingLeft();
            paddingTop = feedList.getPaddingTop();
            paddingRight = feedList.getPaddingRight();
            paddingBottom = feedList.getPaddingBottom();
            paddingSaved = true;
        }

        feedList.setClipToPadding(false);

        a1_2.r0(feedList, (v, insets) -> {
            k0.b_2 systemInsets;

            if (C() instanceof MainActivity) {
                systemInsets = ((MainActivity) C()).computeSystemInsets(v, insets);
            } else {
                systemInsets = insets.g(
                        t0.c2_2.m_2.g()
                                | t0.c2_2.m_2.a()
                );
            }

            v.setPadding(
                    paddingLeft + systemInsets.a,
                    paddingTop,
                    paddingRight + systemInsets.c,
                    paddingBottom + systemInsets.d
            );

            return insets;
        });

        a1_2.e0(feedList);
    }

    @Override
    public void y0(Bundle savedInstanceState) {
        super.y0(savedInstanceState);

        if (C() != null) {
            RecyclerView recyclerView = C().findViewById(R.id.timer_list);
            timerAdapter = new TimerAdapter(C(), this);
            recyclerView.setAdapter(timerAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(StopwatchUtils.colorBackground);

            applyWindowInsets(recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(C()));

            recyclerView.n(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scheduleTick();
                }
            });

            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    0) {

                private int dragFrom = -1;
                private int dragTo = -1;

                @Override
                public boolean r() {
                    return sortMode == 7;
                }

                @Override
                public boolean y(RecyclerView rv,
                                 RecyclerView.ViewHolder from,
                                 RecyclerView.ViewHolder to) {

                    int fromPos = from.k();
                    int toPos = to.k();

                    if (dragFrom == -1) {
                        dragFrom = fromPos;
                    }
                    dragTo = toPos;

                    timerAdapter.moveItem(fromPos, toPos);
                    return true;
                }

                @Override
                public void B(RecyclerView.ViewHolder viewHolder, int direction) {
                }

                @Override
                public void A(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.A(viewHolder, actionState);
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                        viewHolder.a.setBackgroundColor(StopwatchUtils.colorTrack);
                    }
                }

                @Override
                public void c(
                        RecyclerView recyclerView,
                        RecyclerView.ViewHolder viewHolder
                ) {
                    super.c(recyclerView, viewHolder);
                    viewHolder.a.setBackgroundColor(Color.TRANSPARENT);

                    if (dragFrom != -1
                            && dragTo != -1
                            && dragFrom != dragTo) {
                        saveTimerPositions();
                        scheduleTick();
                    }

                    dragFrom = -1;
                    dragTo = -1;
                }
            };

            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            Intent intent = C().getIntent();
            AlarmReceiver.handleClearAll(C(), intent);
            SharedPreferences prefs = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
            sortMode = prefs.getInt("selected_menu", 0);
        }
    }

    public final void reloadTimerList() {
        Executors.newSingleThreadExecutor().execute(() -> {
            Cursor cursor = loadTimerCursor();

            List<TimerTableHelper.TimerData> items = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(new TimerTableHelper.TimerData(cursor));
                }
                cursor.close();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                timerAdapter.selectedPosition = -1;
                timerAdapter.setItems(items);
            });
        });
    }

    public final Cursor loadTimerCursor() {
        TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));
        Cursor cursor;

        if (sortMode > 0) {
            cursor = timerTableHelper.query(
                    TimerTableHelper.TimerData.columns,
                    null,
                    null,
                    getSortOrder(I())
            );
        } else {
            cursor = timerTableHelper.query(
                    TimerTableHelper.TimerData.columns,
                    null,
                    null,
                    null
            );
        }

        int activeTimersCount = 0;
        HashMap<Long, String[]> timerDataByIds = new HashMap<>();

        while (cursor.moveToNext()) {
            if (cursor.getLong(5) > 0) {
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

        if (activeTimersCount > 0) {
            pushTimerData(timerDataByIds);
        } else {
            clearTimerData();
        }

        StopwatchUtils.lastSoundRes = activeTimersCount;

        // The selected timer was deleted: select the first one in the list instead
        if (selectionPending) {
            cursor.moveToFirst();
            TimerFragment.timerData = new TimerTableHelper.TimerData(cursor);
            selectionPending = false;
            if (C() != null) {
                C().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TimerFragment.timerData.isRunning()) {
                            stopTimer(TimerFragment.timerData);
                        } else {
                            boolean isPaused = TimerFragment.timerData.isPausing();
                            if (isPaused) {
                                startTimer(TimerFragment.timerData);
                            } else {
                                resetTimer(TimerFragment.timerData, true);
                            }
                        }
                    }
                });
            }

            if (I() != null) {
                SharedPreferences prefs = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("selectedTimerId", TimerFragment.timerData.id);
                editor.apply();
            }
        }

        cursor.moveToPosition(-1);
        return cursor;
    }

    public final void showCustomToast(TimerTableHelper.TimerData timerData) {
        if (toast != null) {
            toast.cancel();
        }

        if (!StopwatchUtils.showEndTimeInScreen || timerData.loopTotal != 0) {
            return;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault());
        final String timeAlert = sdf.format(timerData.deadline);

        if (q0() && l0() != null) {
            LayoutInflater inflater = LayoutInflater.from(I());

            View layout = inflater.inflate(R.layout.custom_toast, null);

            layout.getBackground().setTint(timerData.color);

            TextView text = layout.findViewById(R.id.text);
            text.setText(timeAlert);

            ImageView iconView = layout.findViewById(R.id.icon);

            if (StopwatchUtils.isNotVeryDark(timerData.color)) {
                text.setTextColor(Color.WHITE);
                iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                text.setTextColor(Color.BLACK);
                iconView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            }

            toast = new Toast(I());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    public final TimerController getTimerHolder(View v) {
        TimerController viewHolder = (TimerController) v.getTag();

        if(viewHolder == null)
            viewHolder = (TimerController) ((View) v.getParent()).getTag();

        return viewHolder;
    }

    public final void scheduleTick() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 40);
    }

    public final void cancelTickMessages() {
        handler.removeMessages(1);
    }

    public final boolean tickVisibleTimersFlag() {
        FragmentActivity activity = C();
        boolean activeFlag;

        if (activity != null) {
            RecyclerView recView = C().findViewById(R.id.timer_list);

            activeFlag = false;

            if (TimerFragment.timerController.getTimer().isRunning()) {
                TimerFragment.timerController.refreshDisplay();
            }

            if (recView != null) {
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

    public final void saveTimerPositions() {
        TimerTableHelper db = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));

        List<TimerTableHelper.TimerData> list = timerAdapter.getItems();

        for (int i = 0; i < list.size(); i++) {
            db.updateSortOrder(list.get(i).id, i);
            list.get(i).sortOrder = i;
        }
    }

    // Refreshes the visible timers every 40 ms while any of them is running
    public class TickCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message m) {
            if (TimerFragment.timerController.getTimer().isRunning()) {
                scheduleTick();
            }
            FragmentActivity activity = C();
            if (activity != null) {
                if (tickVisibleTimersFlag()) {
                    scheduleTick();
                }
            } else {
                cancelTickMessages();
            }
            return true;
        }
    }

    public Handler handler = new Handler(new TickCallback());
}
