/*
 * Shows one draggable window per timer id above other apps and refreshes every shown window every
 * 40 ms from the timer store. onStartCommand adds a window for the "dataId" extra, or removes it
 * when the action is ACTION_HIDE. addWidget inflates the window and wires three gestures: a tap on
 * the ring starts or pauses the timer, a tap elsewhere opens the settings dialog, and a drag moves
 * the window or drops it onto a shared close target. Colors, name display, count direction and
 * size are stored per timer id in "floating_timer_prefs" and applied by applyPreferences.
 * showConfigDialog previews changes live and writes them on OK. The service stops itself once the
 * last window is removed.
 */
package com.lansabex.stopwatch.timer;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.ShareDialogAdapter;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TimerFloatingService extends Service {

    /**
     * Holds the ids of timers whose window is currently attached. addWidget adds to it,
     * removeWidget removes from it and onDestroy clears it. Being static, it can be read without a
     * reference to the running service.
     */
    public static final Set<Long> activeIds = new HashSet<>();

    public WindowManager windowManager;
    public LayoutInflater layoutInflater;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the service,
     * which is the main thread. The ticker and the long-press runnable therefore run on the UI
     * thread, where touching views is allowed.
     */
    public final Handler handler = new Handler();
    /**
     * Maps each timer id to its views. An entry exists exactly while that window is attached to
     * windowManager, and duplicate ids are refused in onStartCommand.
     */
    public final LongSparseArray<FloatingViews> widgets = new LongSparseArray<>();
    /**
     * A single close target serves every window. showCloseView creates it lazily, it stays hidden
     * until a long press, and onDestroy detaches it.
     */
    public TextView closeView;
    public WindowManager.LayoutParams closeParams;

    /**
     * Holds the views and window params of one overlay together with colors derived from them.
     * textColor is white or black depending on background brightness, nameColor is the timer's own
     * color, and countUp switches the display to elapsed time.
     */
    public static class FloatingViews {
        public View root;
        public TextView timeText;
        public TextView nameText;
        public TextView loopsText;
        public HSTimerWidget timerWidget;
        public WindowManager.LayoutParams params;
        public int backgroundColor;
        public int textColor;
        public int nameColor;
        public boolean countUp;
    }

    /**
     * On each pass, every window's timer is re-read and its remaining time is derived in ms. A
     * running timer uses deadline minus now, a paused one uses the stored remaining value, and an
     * idle one uses the full duration (seconds × 1000). A timer with no row is skipped, so its
     * window keeps its last state.
     */
    public final Runnable updateTicker = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < widgets.size(); i++) {
                long id = widgets.keyAt(i);
                FloatingViews widget = widgets.valueAt(i);
                TimerModel.TimerSnapshot timer = queryTimerRecord(getApplicationContext(), id);
                if (timer != null) {
                    // Example: a 60 s timer whose deadline is 5000 ms away gives 5000, and the
                    // same timer idle gives 60000. A value below zero means the deadline has
                    // passed.
                    final long currentRemaining = timer.isRunning() ? (timer.deadline - System.currentTimeMillis()) :
                        (timer.isPausing() ? timer.remaining : timer.duration * 1000L);
                    boolean isFinished = currentRemaining < 0;

                    long displayElapsed;
                    if (widget.countUp) {
                        // Elapsed is duration minus remaining, so 60000 − 15000 shows 45000. An
                        // idle timer shows 0, and the result is floored at 0, so a remaining value
                        // above the duration never shows as negative.
                        displayElapsed = timer.duration * 1000L - currentRemaining;
                        if (!timer.isRunning() && !timer.isPausing()) {
                            displayElapsed = 0;
                        }
                        if (displayElapsed < 0) {
                            displayElapsed = 0;
                        }
                        isFinished = false; // Override finished status for optional count-up display
                    } else {
                        // The absolute value makes overtime count back up, so −3000 shows as 3000.
                        // A passed deadline counts as finished only when no loops are left:
                        // loopCount below loopTotal, or a loopTotal of −1, keeps it unfinished.
                        displayElapsed = Math.abs(currentRemaining);
                        if (timer.loopCount < timer.loopTotal || timer.loopTotal == -1) {
                            isFinished = false;
                        }
                    }

                    // Setup Loop Format using StopwatchUtils
                    if (StopwatchUtils.isLimitValid(timer.loopTotal)) {
                        // The third argument tells the formatter whether the timer is active,
                        // running or paused. When StopwatchUtils.isLimitValid rejects loopTotal,
                        // the loop line is removed from the layout.
                        String loopStr = StopwatchUtils.formatTimeWithTotal(timer.loopCount, timer.loopTotal, timer.isRunning() || timer.isPausing());
                        widget.loopsText.setText(loopStr);
                        widget.loopsText.setTextColor(widget.textColor);
                        widget.loopsText.setVisibility(View.VISIBLE);
                    } else {
                        widget.loopsText.setVisibility(View.GONE);
                    }

                    // Running and paused timers are drawn in the timer's color. Idle and finished
                    // ones use the contrast color picked from the background.
                    int activeTextColor = (timer.isRunning() || timer.isPausing()) ? timer.color : widget.textColor;
                    int finalTextColor = isFinished ? widget.textColor : activeTextColor;

                    // The shadow is translucent white when the text is white, and translucent dark
                    // grey when the text is black.
                    boolean isLight = widget.textColor == Color.WHITE;
                    int baseShadowColor = isLight ? 0x4DFFFFFF : 0x4D424242;
                    String timeStr = StopwatchUtils.formatElapsed(displayElapsed);
                    StopwatchUtils.styleTimeWithColors(timeStr, widget.timeText, finalTextColor, isFinished, baseShadowColor);

                    // Reset the time text to the widget's own text color
                    widget.timeText.setTextColor(widget.textColor);

                    // The ring receives the raw remaining time, which may be negative, and the
                    // total in ms, so it can draw overtime as well as progress.
                    widget.timerWidget.setProgress(currentRemaining, timer.duration * 1000L, timer.isRunning(), timer.isPausing(), timer.color);
                }
            }
            // Reposts itself every 40 ms, about 25 times a second. Each pass runs one store query
            // per window, and the chain stops only through removeCallbacks in removeWidget or
            // onDestroy.
            handler.postDelayed(this, 40);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker is cancelled before the windows are detached, so no later pass updates views
        // that are no longer attached. Clearing the static activeIds keeps it from listing ids
        // whose windows are gone.
        handler.removeCallbacks(updateTicker);
        for (int i = 0; i < widgets.size(); i++) {
            windowManager.removeView(widgets.valueAt(i).root);
        }
        if (closeView != null) {
            windowManager.removeView(closeView);
            closeView = null;
        }
        widgets.clear();
        activeIds.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While StopwatchUtils.hideInvalidVisible is set, no window is shown: the service stops at
        // once and asks not to be recreated.
        if (StopwatchUtils.hideInvalidVisible) {
            this.stopSelf();
            return Service.START_NOT_STICKY;
        }

        // −1 stands for "no id". It also covers the null intent that a sticky restart delivers.
        long targetId = intent != null ? intent.getLongExtra("dataId", -1) : -1;

        // onStartCommand can run many times on one instance, so the system services are fetched
        // only on the first call.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }

        // ACTION_HIDE removes that id's window. If no windows remain, removeWidget stops the
        // service. The early return skips reposting the ticker.
        if (intent != null && "ACTION_HIDE".equals(intent.getAction())) {
            removeWidget(targetId);
            return Service.START_NOT_STICKY;
        }

        // A second start for an id that is already shown adds nothing, but it still restarts the
        // ticker below.
        if (targetId != -1 && widgets.get(targetId) == null) {
            addWidget(targetId);
        }

        // Removing before posting keeps a single ticker chain. Otherwise every start command would
        // add another 40 ms loop.
        handler.removeCallbacks(updateTicker);
        handler.post(updateTicker);

        return Service.START_STICKY;
    }

    public final void addWidget(long targetId) {
        // From API 26, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY. Older
        // versions use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        showCloseView(layoutType);

        FloatingViews widget = new FloatingViews();
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, while touches on the window
        // still reach it. The window wraps its content.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        widget.params = params;

        // With top-start gravity, x and y are pixel offsets from the top-left corner. Every new
        // window starts at (0, 100), so several windows open stacked in the same place.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        // The service context carries no activity theme. Wrapping it lets theme attributes in the
        // layout resolve against the app theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme_NoActionBar);
        widget.root = LayoutInflater.from(ctw).inflate(R.layout.timer_floating_widget, null);
        widget.timeText = widget.root.findViewById(R.id.floating_time);
        widget.nameText = widget.root.findViewById(R.id.floating_name);
        widget.loopsText = widget.root.findViewById(R.id.floating_loops);
        widget.timerWidget = widget.root.findViewById(R.id.floating_timer_widget);

        TimerModel.TimerSnapshot timer = queryTimerRecord(getApplicationContext(), targetId);
        if (timer != null) {
            widget.nameText.setText(timer.name);
            widget.nameColor = timer.color;
            widget.nameText.setTextColor(widget.nameColor);
        }

        // A tap on the ring re-reads the timer and broadcasts pause, resume or start to
        // AlarmReceiver depending on its current state. Nothing happens if the timer no longer
        // exists.
        widget.timerWidget.setOnClickListener(v -> {
            TimerModel.TimerSnapshot t = queryTimerRecord(getApplicationContext(), targetId);
            if (t == null) return;

            final Intent actionIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
            if (t.isRunning()) {
                actionIntent.setAction("com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION");
            } else if (t.isPausing()) {
                actionIntent.setAction("com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION");
            } else {
                actionIntent.setAction("com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION");
            }
            actionIntent.putExtra("dataId", targetId);
            sendBroadcast(actionIntent);
        });

        // The touch listener below consumes every event, so this click fires only through its
        // performClick on a short tap.
        widget.root.setOnClickListener(v -> showConfigDialog(targetId));

        widget.root.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;

            // Runs 200 ms after a finger goes down and only reveals the close target. Moving the
            // finger does not cancel it, so a drag longer than 200 ms always shows the target.
            private final Runnable longPressRunnable = () -> {
                if (closeView != null) {
                    closeView.setBackgroundResource(R.drawable.timer_close_bg);
                    closeView.setVisibility(View.VISIBLE);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window origin and the raw finger position are kept so that each move
                        // can be applied as a delta from where the drag began.
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        handler.postDelayed(longPressRunnable, 200);
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        if (closeView != null) {
                            closeView.setVisibility(View.GONE);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The gesture counts as a tap when the finger moved less than 10 px on
                        // both axes. A 12 px horizontal slide counts as a drag.
                        boolean isClick = Math.abs(event.getRawX() - touchX) < 10 && Math.abs(event.getRawY() - touchY) < 10;

                        handler.removeCallbacks(longPressRunnable);
                        // A drop onto the visible close target removes the window. This check
                        // comes before the click, so a drop never also opens the dialog.
                        if (closeView != null && closeView.getVisibility() == View.VISIBLE) {
                            boolean overlaps = rectsOverlap(widget.root, closeView);
                            closeView.setVisibility(View.GONE);
                            if (overlaps) {
                                removeWidget(targetId);
                                return true;
                            }
                        }

                        if (isClick) {
                            v.performClick();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Example: a window at (0, 100) with the finger moved by (+30, −20) is
                        // placed at (30, 80).
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(widget.root, params);

                        // While dragging, the target turns red when the window overlaps it and
                        // returns to its normal background when it does not.
                        if (closeView != null && closeView.getVisibility() == View.VISIBLE) {
                            boolean overlaps = rectsOverlap(widget.root, closeView);
                            if (overlaps) {
                                closeView.setBackgroundResource(R.drawable.timer_close_bg_red);
                            } else {
                                closeView.setBackgroundResource(R.drawable.timer_close_bg);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        // The window is attached before applyPreferences, whose sizing step is posted to the root
        // and reads the root's laid-out width.
        windowManager.addView(widget.root, widget.params);
        widgets.put(targetId, widget);
        activeIds.add(targetId);

        applyPreferences(targetId, widget);
    }

    /**
     * Reads this id's keys, with defaults where nothing is stored: translucent black background,
     * name hidden, counting down, 48 dp size and no fit-to-screen. The size is stored in pixels,
     * so its default is dpToPx(48). The method then recolors and resizes the widget to match.
     */
    public final void applyPreferences(long timerId, FloatingViews widget) {
        SharedPreferences prefs = getSharedPreferences("floating_timer_prefs", MODE_PRIVATE);
        int bgColor = prefs.getInt("bg_color_" + timerId, 0xAA000000);
        boolean showName = prefs.getBoolean("show_name_" + timerId, false);
        boolean countUp = prefs.getBoolean("count_up_" + timerId, false);
        int sizeDp = prefs.getInt("size_" + timerId, dpToPx(48));
        boolean sizeMax = prefs.getBoolean("size_max_" + timerId, false);

        // This relies on the layout giving the root a GradientDrawable background, which is
        // recolored in place.
        GradientDrawable bg = (GradientDrawable) widget.root.getBackground();
        bg.setColor(bgColor);
        widget.backgroundColor = bgColor;

        // The contrast color comes from isDarkColor, and the ring parts follow it: white on dark
        // backgrounds, black on light ones.
        boolean isDark = isDarkColor(bgColor);
        widget.textColor = isDark ? Color.WHITE : Color.BLACK;
        widget.timerWidget.setUseWhiteParts(isDark);
        widget.timeText.setTextColor(widget.textColor);
        widget.loopsText.setTextColor(widget.textColor);

        // Update the name and name color
        TimerModel.TimerSnapshot timer = queryTimerRecord(getApplicationContext(), timerId);
        if (timer != null) {
            widget.nameText.setText(timer.name);
            widget.nameColor = timer.color;
            widget.nameText.setTextColor(widget.nameColor);
        }

        // Show name if enabled
        widget.nameText.setVisibility(showName ? View.VISIBLE : View.GONE);
        widget.countUp = countUp;

        // The size step is posted so that the widths it reads come from a completed layout.
        widget.root.post(() -> {
            if (sizeMax) {
                resizeToFit(timerId, widget, null, prefs);
            } else {
                // The cap is the ring size at which the whole window would span the screen. Scale
                // is root width per ring width. Example: with a 1080 px screen, a 144 px ring and
                // a 216 px root, scale is 1.5 and the cap is 720. The stored size is cut to this
                // cap and then raised to at least 48 dp.
                int maxWidth = getResources().getDisplayMetrics().widthPixels;
                int currentWidgetDp = widget.timerWidget.getWidth();
                if (currentWidgetDp == 0) currentWidgetDp = dpToPx(48);

                float scale = (float) widget.root.getWidth() / currentWidgetDp;
                int maxPossibleDp = (int) (maxWidth / scale);

                int safeSizeDp = Math.min(sizeDp, maxPossibleDp);
                if (safeSizeDp < dpToPx(48)) safeSizeDp = dpToPx(48);

                ViewGroup.LayoutParams lp = widget.timerWidget.getLayoutParams();
                lp.height = safeSizeDp;
                lp.width = safeSizeDp;
                widget.timerWidget.setLayoutParams(lp);

                // Text grows in proportion to the ring, from 18, 12 and 10 sp at 48 dp. Example:
                // at density 3, a 288 px ring is twice 144 px, so the time text is drawn at 36 sp.
                widget.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f * safeSizeDp / dpToPx(48));
                widget.timeText.setTextColor(widget.textColor);

                widget.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * safeSizeDp / dpToPx(48));

                widget.loopsText.setTextColor(widget.textColor);
                widget.loopsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f * safeSizeDp / dpToPx(48));
            }
        });
    }

    public final int dpToPx(int dp) {
        // The pixel value is truncated, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Creates the shared target once and hides it. It sits at the bottom centre, 100 px above the
     * edge, as its own overlay window.
     */
    public final void showCloseView(int layoutType) {
        if (closeView != null) return;

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme_NoActionBar);
        closeView = (TextView) LayoutInflater.from(ctw).inflate(R.layout.timer_floating_close, null);
        closeView.setVisibility(View.GONE);
        closeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        closeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        closeParams.y = 100;
        windowManager.addView(closeView, closeParams);
    }

    /**
     * Opens an overlay-type settings dialog and does nothing when the window or the timer is
     * missing. The controls change the widget at once. OK stores every setting, and every
     * dismissal re-applies what is stored, which undoes previews that were not saved.
     */
    public final void showConfigDialog(long timerId) {
        FloatingViews widget = widgets.get(timerId);
        if (widget == null) return;

        TimerModel.TimerSnapshot timer = queryTimerRecord(getApplicationContext(), timerId);
        if (timer == null) return;

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme_NoActionBar);

        View dialogView = LayoutInflater.from(ctw).inflate(R.layout.dialog_floating_timer_config, null);
        LinearLayout controlsContainer = dialogView.findViewById(R.id.config_container);
        Slider alphaSlider = dialogView.findViewById(R.id.alpha_slider);

        LinearLayout colorList = dialogView.findViewById(R.id.color_list);
        // The color row's parent is the HorizontalScrollView that Default scrolls back to the
        // start.
        View bgColorScrollView = (View) colorList.getParent();

        MaterialSwitch showNameSwitch = dialogView.findViewById(R.id.show_name_switch);
        MaterialSwitch countUpSwitch = dialogView.findViewById(R.id.countup_switch);

        Slider sizeSlider = dialogView.findViewById(R.id.size_slider);

        // Each slider's grandparent is the row that the touch listeners leave visible while the
        // rest of the dialog hides during a drag.
        View alphaContainer = (View) alphaSlider.getParent().getParent();
        View sizeContainer = (View) sizeSlider.getParent().getParent();

        TextView transparencyLabel = dialogView.findViewById(R.id.label_background_transparency);
        TextView backgroundTextView = dialogView.findViewById(R.id.label_background_color);
        TextView sizeLabel = dialogView.findViewById(R.id.label_widget_size);

        ColorStateList themeTint = ColorStateList.valueOf(timer != null ? timer.color : StopwatchUtils.primaryTextColor);
        ColorStateList trackInactiveTint = ColorStateList.valueOf(0x33000000);

        alphaSlider.setThumbTintList(themeTint);
        alphaSlider.setTrackActiveTintList(themeTint);
        alphaSlider.setTrackInactiveTintList(trackInactiveTint);

        sizeSlider.setThumbTintList(themeTint);
        sizeSlider.setTrackActiveTintList(themeTint);
        sizeSlider.setTrackInactiveTintList(trackInactiveTint);

        transparencyLabel.setTextColor(StopwatchUtils.primaryTextColor);
        backgroundTextView.setTextColor(StopwatchUtils.primaryTextColor);
        sizeLabel.setTextColor(StopwatchUtils.primaryTextColor);
        showNameSwitch.setTextColor(StopwatchUtils.primaryTextColor);
        ShareDialogAdapter.tintSwitch(showNameSwitch, Color.WHITE, timer.color);
        countUpSwitch.setTextColor(StopwatchUtils.primaryTextColor);
        ShareDialogAdapter.tintSwitch(countUpSwitch, Color.WHITE, timer.color);

        View titleView = LayoutInflater.from(ctw).inflate(R.layout.dialog_floating_timer_title, null);
        TextView titleTextView = titleView.findViewById(R.id.dialog_title_text);
        ImageButton openAppButton = titleView.findViewById(R.id.open_app_button_icon);
        ImageButton resetButton = titleView.findViewById(R.id.reset_button_icon);
        TextView dialogEndTimeTextView = titleView.findViewById(R.id.dialog_end_time_text);
        ImageView dialogEndTimeIconView = titleView.findViewById(R.id.dialog_end_time_icon);
        View endTimeContainer = titleView.findViewById(R.id.dialog_end_time_container);

        titleView.setOnClickListener(v -> {
        });

        titleTextView.setText(timer.name);
        // Reset is offered only for running or paused timers, and the end time is shown only while
        // the timer runs.
        boolean canReset = timer.isRunning() || timer.isPausing();
        boolean showEndTime = timer.isRunning();

        resetButton.setVisibility(canReset ? View.VISIBLE : View.GONE);

        if (showEndTime) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, MMM d yyyy / HH:mm:ss", Locale.getDefault());
            // The deadline is formatted in the default locale. The icon is the repeat icon when
            // loopTotal is nonzero, and a bell otherwise.
            String dateString = simpleDateFormat.format(timer.deadline);
            dialogEndTimeTextView.setText(dateString);
            dialogEndTimeTextView.setTextColor(StopwatchUtils.primaryTextColor);
            dialogEndTimeIconView.setImageResource(timer.loopTotal != 0 ? R.drawable.ic_repeat_24dp : R.drawable.baseline_notifications_24);
            dialogEndTimeIconView.setImageTintList(ColorStateList.valueOf(timer.color));
            endTimeContainer.setVisibility(View.VISIBLE);
        } else {
            endTimeContainer.setVisibility(View.GONE);
        }

        // These use the same keys and defaults as applyPreferences. The size values are kept so
        // that closing without OK can put them back.
        SharedPreferences prefs = getSharedPreferences("floating_timer_prefs", MODE_PRIVATE);
        int currentColor = prefs.getInt("bg_color_" + timerId, 0xAA000000);
        boolean currentShowName = prefs.getBoolean("show_name_" + timerId, false);
        boolean currentCountUp = prefs.getBoolean("count_up_" + timerId, false);
        int currentSizeDp = prefs.getInt("size_" + timerId, dpToPx(48));
        boolean currentSizeMax = prefs.getBoolean("size_max_" + timerId, false);

        int minSizeDp = dpToPx(48);

        // The transparency slider works on the 0–255 alpha byte of the stored color.
        alphaSlider.setValue(Color.alpha(currentColor));
        showNameSwitch.setChecked(currentShowName);
        final FloatingViews finalWidget = widget;
        // Both switches change the live widget only. OK stores them, and the dismiss listener's
        // applyPreferences undoes them otherwise.
        showNameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (timer != null) {
                finalWidget.nameText.setText(timer.name);
            }
            finalWidget.nameText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        countUpSwitch.setChecked(currentCountUp);
        countUpSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            finalWidget.countUp = isChecked;
        });

        int maxWidth = getResources().getDisplayMetrics().widthPixels;

        // This is the same cap as in applyPreferences, but the widths are read immediately. A ring
        // not yet laid out reports 0, which is replaced by 48 dp.
        int currentWidgetDp = widget.timerWidget.getWidth();
        if (currentWidgetDp == 0) currentWidgetDp = dpToPx(48);

        float scale = (float) widget.root.getWidth() / currentWidgetDp;
        int maxPossibleDp = (int) (maxWidth / scale);

        // The slider runs in dp from 48 up to the cap, while stored sizes are pixels converted
        // with pxToDp. At density 3, a stored 144 px shows as 48.
        int minSliderValueDp = 48;
        int maxSliderValueDp = pxToDp(maxPossibleDp);

        sizeSlider.setValueFrom(minSliderValueDp);
        sizeSlider.setValueTo(maxSliderValueDp);

        int targetSizeDp = currentSizeDp;

        // The thumb goes to the end when fit-to-screen is stored or the stored size exceeds
        // today's cap. Otherwise the size is only raised to the 48 dp floor.
        if (!currentSizeMax && targetSizeDp <= maxPossibleDp) {
            if (targetSizeDp < minSizeDp) {
                targetSizeDp = minSizeDp;
            }
        } else {
            targetSizeDp = maxPossibleDp;
        }

        sizeSlider.setValue(pxToDp(targetSizeDp));

        // This is the saved color made opaque. Only its RGB is used to find the matching swatch,
        // and the alpha stays with the slider.
        final int finalColor = currentColor | 0xFF000000;

        // Single-element arrays serve as mutable holders that the swatch, slider and button
        // lambdas share.
        int[] currentFinalColor = {finalColor};
        View[] selectedCheckView = {null};
        SparseArray<View> colorViewMap = new SparseArray<>();

        TypedArray colors = getResources().obtainTypedArray(R.array.background_colors);
        // Builds swatches from the background_colors resource in reverse order. Each is a 40 dp
        // item with a circle of radius 20 dp, which makes it fully round, and a centred 12 dp dot
        // in the contrast color marking the selection. If a color repeats, colorViewMap keeps the
        // dot built last.
        for (int i = colors.length() - 1; i >= 0; i--) {
            final int colorValue = Color.parseColor(colors.getString(i));

            FrameLayout itemLayout = new FrameLayout(TimerFloatingService.this);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    dpToPx(40), dpToPx(40));
            itemParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);

            View circle = new View(TimerFloatingService.this);
            FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            GradientDrawable circleShape = new GradientDrawable();
            circleShape.setColor(colorValue);
            circleShape.setCornerRadius(dpToPx(20));
            circle.setBackground(circleShape);
            itemLayout.addView(circle, circleParams);

            View checkView = new View(TimerFloatingService.this);
            int checkSize = dpToPx(12);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
                    checkSize, checkSize);
            checkParams.gravity = Gravity.CENTER;

            GradientDrawable checkShape = new GradientDrawable();
            checkShape.setShape(GradientDrawable.OVAL);
            checkShape.setColor(isDarkColor(colorValue) ? Color.WHITE : Color.BLACK);
            checkView.setBackground(checkShape);
            checkView.setVisibility(View.GONE);

            itemLayout.addView(checkView, checkParams);
            colorViewMap.put(colorValue, checkView);

            // The comparison ignores alpha, so a saved 0xAA000000 selects a swatch whose RGB is
            // black.
            if ((finalColor & 0xFFFFFF) == (colorValue & 0xFFFFFF)) {
                checkView.setVisibility(View.VISIBLE);
                selectedCheckView[0] = checkView;
            }

            // A tap moves the dot, remembers the swatch's RGB and previews it with the slider's
            // current alpha without saving.
            itemLayout.setOnClickListener(v -> {
                if (selectedCheckView[0] != null) {
                    selectedCheckView[0].setVisibility(View.GONE);
                }
                checkView.setVisibility(View.VISIBLE);
                selectedCheckView[0] = checkView;
                currentFinalColor[0] = colorValue;
                int alpha = (int) alphaSlider.getValue();
                applyBackgroundColor(finalWidget, Color.argb(alpha, Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue)));
            });

            colorList.addView(itemLayout, itemParams);
        }
        // The TypedArray goes back to the resources once every swatch is built.
        colors.recycle();

        // Preview the chosen transparency on the widget while dragging
        alphaSlider.addOnChangeListener(new FloatingSliderListener(this, currentFinalColor, finalWidget));

        // Resize the widget live; reaching the slider's end switches to fit-to-screen mode
        sizeSlider.addOnChangeListener(new PrefsSliderListener(this, widget, prefs, timerId));

        // OK sets this flag so that the dismiss listener keeps the size just stored instead of
        // restoring the size the dialog opened with.
        boolean[] sizeSaved = {false};
        AlertDialog dialog = new MaterialAlertDialogBuilder(ctw)
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setPositiveButton(R.string.ok_btn, (d, which) -> {
                    // The slider's alpha is joined with the selected RGB. The slider's dp value is
                    // stored as pixels, and the fit-to-screen flag is set when the thumb sits at
                    // the slider's end. Example: 100 dp at density 2.75 is stored as 275 px.
                    int alpha = (int) alphaSlider.getValue();
                    int finalColor1 = Color.argb(alpha, Color.red(currentFinalColor[0]), Color.green(currentFinalColor[0]), Color.blue(currentFinalColor[0]));

                    sizeSaved[0] = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("bg_color_" + timerId, finalColor1);
                    editor.putBoolean("show_name_" + timerId, showNameSwitch.isChecked());
                    editor.putBoolean("count_up_" + timerId, countUpSwitch.isChecked());
                    int finalSizeDp = dpToPx((int) sizeSlider.getValue());
                    editor.putInt("size_" + timerId, finalSizeDp);
                    editor.putBoolean("size_max_" + timerId, sizeSlider.getValue() >= sizeSlider.getValueTo());
                    editor.apply();

                    // The widget is redrawn from what was just stored, which also settles the size
                    // under the cap.
                    applyPreferences(timerId, finalWidget);
                })
                .setNegativeButton(R.string.cancel_btn, null)
                .setNeutralButton(R.string.default_btn, null)
                .create();

        // Reset first asks for confirmation, then broadcasts the reset to AlarmReceiver. The
        // settings dialog is dismissed before the confirmation shows, so its dismiss listener runs
        // first.
        resetButton.setOnClickListener(v -> {
            Drawable iconDrawable = AppCompatResources.getDrawable(ctw, R.drawable.ic_replay_dialog_24dp);
            if (iconDrawable != null) {
                iconDrawable.setTint(timer.color);
            }

            SpannableString titleText = new SpannableString(getString(R.string.reset));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(timer.color);
            titleText.setSpan(colorSpan, 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog confirmDialog = new MaterialAlertDialogBuilder(ctw)
                    .setIcon(iconDrawable)
                    .setTitle(titleText)
                    .setMessage(R.string.reset_timer_confirm_message)
                    .setPositiveButton(R.string.reset, (d1, which1) -> {
                        Intent resetIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                        resetIntent.setAction("com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION");
                        resetIntent.putExtra("dataId", timerId);
                        sendBroadcast(resetIntent);
                    })
                    .setNegativeButton(R.string.cancel_btn, null)
                    .create();

            // A dialog started from a service has no activity window, so it needs an overlay
            // window type to appear.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            if (confirmDialog.getWindow() != null) {
                confirmDialog.getWindow().setType(type);
                MaterialShapeDrawable background = new MaterialShapeDrawable(ShapeAppearanceModel.builder().setAllCornerSizes(dpToPx(20)).build());
                background.setFillColor(ColorStateList.valueOf(StopwatchUtils.colorBackground));
                confirmDialog.getWindow().setBackgroundDrawable(background);
            }

            confirmDialog.setOnShowListener(dialogInterface -> {
                // The platform title view is found by its resource name. Each view lookup can
                // return null and is checked before being styled.
                int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                TextView alertTitle = confirmDialog.findViewById(alertTitleId);
                TextView message = confirmDialog.findViewById(android.R.id.message);
                ImageView icon = confirmDialog.findViewById(android.R.id.icon);

                if (alertTitle != null) {
                    alertTitle.setTextColor(timer.color);
                }
                if (icon != null) {
                    icon.setImageTintList(ColorStateList.valueOf(timer.color));
                }
                if (message != null) {
                    message.setTextColor(StopwatchUtils.primaryTextColor);
                }

                if (confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(timer.color);
                }
                if (confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(StopwatchUtils.primaryTextColor);
                }
            });

            dialog.dismiss();
            confirmDialog.show();
        });

        openAppButton.setOnClickListener(v -> {
            // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK. The other
            // flags bring an existing MainActivity forward instead of stacking a new copy.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("open_timer_list", true);
            startActivity(intent);
            dialog.dismiss();
        });

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(type);
            MaterialShapeDrawable background = new MaterialShapeDrawable(ShapeAppearanceModel.builder().setAllCornerSizes(dpToPx(20)).build());
            background.setFillColor(ColorStateList.valueOf(StopwatchUtils.colorBackground));
            dialog.getWindow().setBackgroundDrawable(background);
        }

        // Dialog buttons exist only once the dialog is shown, so their coloring and the touch
        // listeners are set up here.
        dialog.setOnShowListener(dialogInterface -> {
            titleTextView.setTextColor(timer.color);
            openAppButton.setImageTintList(ColorStateList.valueOf(StopwatchUtils.primaryTextColor));
            resetButton.setImageTintList(ColorStateList.valueOf(StopwatchUtils.primaryTextColor));

            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(timer.color);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(StopwatchUtils.primaryTextColor);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(StopwatchUtils.primaryTextColor);
                // Replacing the neutral button's listener keeps Default from closing the dialog.
                // It resets the controls and previews the defaults on the widget, but stores
                // nothing unless OK follows.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    alphaSlider.setValue(Color.alpha(0xAA000000));
                    showNameSwitch.setChecked(false);
                    countUpSwitch.setChecked(false);
                    // Setting the value in code does not count as a user change, so
                    // onWidgetSizeChanged ignores it. That is why the widget is resized by hand
                    // below.
                    sizeSlider.setValue(48f);
                    currentFinalColor[0] = Color.BLACK;
                    if (selectedCheckView[0] != null) {
                        selectedCheckView[0].setVisibility(View.GONE);
                    }
                    View blackCheckView = colorViewMap.get(Color.BLACK);
                    if (blackCheckView != null) {
                        blackCheckView.setVisibility(View.VISIBLE);
                        selectedCheckView[0] = blackCheckView;
                    }

                    ((HorizontalScrollView) bgColorScrollView).scrollTo(0, 0);

                    // The alpha set above was also set in code, which onAlphaChanged skips, so the
                    // default background is applied here.
                    applyBackgroundColor(widget, 0xAA000000);

                    int defaultSizePx = dpToPx(48);
                    ViewGroup.LayoutParams lp = widget.timerWidget.getLayoutParams();
                    lp.height = defaultSizePx;
                    lp.width = defaultSizePx;
                    widget.timerWidget.setLayoutParams(lp);

                    widget.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                    widget.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    widget.loopsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                    widget.nameText.setVisibility(View.GONE);
                });
            }

            // During a drag, each slider hides every other control, the title and the buttons, and
            // removes the dim and the background, so that only its own row floats over the widget.
            alphaSlider.addOnSliderTouchListener(new AlphaSliderListener(this, controlsContainer, dialog, alphaContainer, titleView, backgroundTextView, bgColorScrollView));

            sizeSlider.addOnSliderTouchListener(new SizeSliderListener(this, controlsContainer, dialog, sizeContainer, titleView));
        });

        // Runs after OK, Cancel, a tap outside, reset or opening the app. It puts the original
        // size back unless OK saved one, then redraws the widget from what is stored.
        dialog.setOnDismissListener(dialogInterface -> {
            if (!sizeSaved[0]) {
                prefs.edit().putInt("size_" + timerId, currentSizeDp).putBoolean("size_max_" + timerId, currentSizeMax).apply();
            }
            applyPreferences(timerId, widget);
        });

        dialog.show();
    }

    /**
     * Change handler of the transparency slider, reached through FloatingSliderListener:
     * previews the chosen transparency on the widget while dragging.
     */
    public static void onAlphaChanged(TimerFloatingService service, int[] currentFinalColor, FloatingViews finalWidget, Slider changedSlider, float value, boolean fromUser) {
        // Only user drags are previewed, and values set in code are ignored. The slider value
        // becomes the alpha over the RGB last chosen.
        if (fromUser) {
            int baseColor = currentFinalColor[0];
            service.applyBackgroundColor(finalWidget, Color.argb((int) value, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
        }
    }

    /**
     * Change handler of the size slider, reached through PrefsSliderListener: resizes the widget
     * live; reaching the slider's end switches to fit-to-screen mode.
     */
    public static void onWidgetSizeChanged(TimerFloatingService service, FloatingViews widget, SharedPreferences prefs, long timerId, Slider sizeSlider, float value, boolean fromUser) {
        if (fromUser) {
            // The slider value in dp is turned into pixels, and text scales from the 48 dp base.
            // Example: at density 2, 96 dp is 192 px, so the time text is drawn at 36 sp.
            int sizePx = service.dpToPx((int) value);
            ViewGroup.LayoutParams lp = widget.timerWidget.getLayoutParams();
            lp.height = sizePx;
            lp.width = sizePx;
            widget.timerWidget.setLayoutParams(lp);

            widget.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f * sizePx / service.dpToPx(48));
            widget.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * sizePx / service.dpToPx(48));
            widget.loopsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f * sizePx / service.dpToPx(48));

            SharedPreferences.Editor editor = prefs.edit();
            // At the slider's end, resizeToFit takes over and persists the fit-to-screen flag.
            // Other values are saved at once with the flag cleared; closing the dialog without OK
            // puts the size it opened with back.
            if (value >= sizeSlider.getValueTo()) {
                service.resizeToFit(timerId, widget, sizeSlider, prefs);
                return;
            }
            editor.putInt("size_" + timerId, sizePx);
            editor.putBoolean("size_max_" + timerId, false);
            editor.apply();
        }
    }

    /**
     * Toggles every child of controlsContainer except the one passed as titleView, along with the
     * extra views, all three dialog buttons and neutralButtonContainer. Hiding also removes the
     * window's dim and makes its background transparent. Showing restores both, including the 20
     * dp rounded background.
     */
    public final void applyDialogVisibility(LinearLayout controlsContainer, AlertDialog dialog, View titleView, View neutralButtonContainer, final boolean isVisible, View... additionalViews) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;

        for (int i = 0; i < controlsContainer.getChildCount(); i++) {
            View child = controlsContainer.getChildAt(i);
            if (child != titleView) {
                child.setVisibility(visibility);
            }
        }

        for (View view : additionalViews) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(visibility);
        }
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(visibility);
        }
        if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(visibility);
        }

        neutralButtonContainer.setVisibility(visibility);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (isVisible) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                MaterialShapeDrawable background = new MaterialShapeDrawable(ShapeAppearanceModel.builder().setAllCornerSizes(dpToPx(20)).build());
                background.setFillColor(ColorStateList.valueOf(StopwatchUtils.colorBackground));
                window.setBackgroundDrawable(background);

            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            // The window attributes are handed back to the window after the flags and background
            // have changed.
            window.setAttributes(lp);
        }
    }

    /**
     * Recolors the widget as applyPreferences does but stores nothing, which is why it suits live
     * previews. The name keeps the timer's own color whatever the background.
     */
    public final void applyBackgroundColor(FloatingViews widget, int argb) {
        GradientDrawable bg = (GradientDrawable) widget.root.getBackground();
        bg.setColor(argb);
        widget.backgroundColor = argb;
        boolean isDark = isDarkColor(argb);
        widget.textColor = isDark ? Color.WHITE : Color.BLACK;
        widget.timerWidget.setUseWhiteParts(isDark);

        widget.timeText.setTextColor(widget.textColor);
        widget.nameText.setTextColor(widget.nameColor);
        widget.loopsText.setTextColor(widget.textColor);
    }

    /**
     * Computes weighted brightness with 299, 587 and 114 parts per thousand and ignores alpha.
     * Values under 192 count as dark, so the translucent default black is dark. Pure red gives 76,
     * which is dark. Grey 200 gives 200, which is light.
     */
    public final boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return (red * 299 + green * 587 + blue * 114) / 1000 < 192;
    }

    public final void resizeToFit(long timerId, FloatingViews widget, Slider sizeSlider, SharedPreferences prefs) {
        // Posted so that the widths come from a finished layout. It grows the ring to the cap only
        // when the cap exceeds the current width, so it never shrinks the ring.
        widget.root.post(() -> {
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            int currentWidgetDp = widget.timerWidget.getWidth();
            if (currentWidgetDp == 0) currentWidgetDp = dpToPx(48);

            float scale = (float) widget.root.getWidth() / currentWidgetDp;
            int maxPossibleDp = (int) (maxWidth / scale);

            ViewGroup.LayoutParams lp = widget.timerWidget.getLayoutParams();
            if (maxPossibleDp > lp.width) {
                lp.height = maxPossibleDp;
                lp.width = maxPossibleDp;
                widget.timerWidget.setLayoutParams(lp);

                widget.timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f * maxPossibleDp / dpToPx(48));
                widget.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * maxPossibleDp / dpToPx(48));
                widget.loopsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f * maxPossibleDp / dpToPx(48));

                if (sizeSlider != null) {
                    // The range end is raised before the value is set, so the new value never
                    // falls outside the slider's range.
                    sizeSlider.setValueTo(pxToDp(maxPossibleDp));
                    sizeSlider.setValue(pxToDp(maxPossibleDp));
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("size_" + timerId, maxPossibleDp);
                editor.putBoolean("size_max_" + timerId, true);
                editor.apply();

                // Enlarging the ring changes the root's width and with it the scale. The method
                // therefore runs again until the cap no longer exceeds the ring's width.
                resizeToFit(timerId, widget, sizeSlider, prefs);
            }
        });
    }

    /**
     * Screen coordinates let two separate overlay windows be compared. Rect.intersects needs a
     * shared area, so windows whose edges only touch do not overlap.
     */
    public final boolean rectsOverlap(View view1, View view2) {
        if (view1 == null || view2 == null) return false;

        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        view1.getLocationOnScreen(loc1);
        view2.getLocationOnScreen(loc2);

        Rect r1 = new Rect(loc1[0], loc1[1], loc1[0] + view1.getWidth(), loc1[1] + view1.getHeight());
        Rect r2 = new Rect(loc2[0], loc2[1], loc2[0] + view2.getWidth(), loc2[1] + view2.getHeight());

        return Rect.intersects(r1, r2);
    }

    /**
     * Detaches the window, drops the id from both collections and asks the timer list adapter, if
     * one exists, to redraw on the main thread. The service stops when no windows remain, even
     * when the id was not shown.
     */
    public final void removeWidget(long timerId) {
        FloatingViews widget = widgets.get(timerId);
        if (widget != null) {
            windowManager.removeView(widget.root);
            widgets.remove(timerId);
            activeIds.remove(timerId);

            new Handler(Looper.getMainLooper()).post(() -> {
                RecyclerView.Adapter<?> localTimerAdapter = TimerListFragment.timerAdapter;
                if (localTimerAdapter != null) {
                    localTimerAdapter.notifyDataSetChanged();
                }
            });
        }

        if (widgets.size() == 0) {
            handler.removeCallbacks(updateTicker);
            stopSelf();
        }
    }

    public final int pxToDp(int px) {
        // The result is rounded: 275 px at density 2.75 gives 100 dp.
        return Math.round((float) px / getResources().getDisplayMetrics().density);
    }

    /**
     * Scans every row on each call, and the ticker calls this once per overlay every 40 ms. The
     * loop stops on the first row whose "_id", read as an int, equals recordId. If that column is
     * absent, no row matches, and the result is null.
     */
    public final TimerModel.TimerSnapshot queryTimerRecord(Context context, long recordId) {
        // A new model and cursor are made on every call and closed on every return path.
        TimerModel timerModel = new TimerModel(StopwatchUtils.getTimerStore(context));
        Cursor cursor = timerModel.query(TimerModel.TimerSnapshot.columns, null, null, null);
        // With no rows, the cursor is already past the end, so the loop is skipped and null is
        // returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int idColumnIndex = cursor.getColumnIndex("_id");
            if (idColumnIndex != -1) {
                long cursorId = cursor.getInt(idColumnIndex);
                if (cursorId == recordId) {
                    break;
                }
            }
            cursor.moveToNext();
        }

        // A timer deleted while its overlay shows has no row left: null, as the callers expect.
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        // The snapshot is read from the matching row before the cursor is closed.
        TimerModel.TimerSnapshot result = new TimerModel.TimerSnapshot(cursor);
        cursor.close();
        return result;
    }
}
