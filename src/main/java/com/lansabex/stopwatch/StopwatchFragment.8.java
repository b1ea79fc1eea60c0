package com.lansabex.stopwatch;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;

import dialog.AlertDialogBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields prefixed dial, time, start and lapButton hold one-time copies of view params. They
 * are taken by saveOriginalLayout and saveButtonLayout and guarded by originalLayoutSaved and
 * lapButtonLayoutSaved.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    /**
     * Static, so every instance of this fragment shares one state.
     */
    public static com.lansabex.stopwatch.StopwatchState stopwatchState;
    public Long currentTime;
    public ImageButton resetButton;
    public View buttonBar;
    public boolean startButtonLayoutPending;
    public ConstraintSet defaultConstraints;
    public com.lansabex.stopwatch.HSWMaterialView stopwatchView;
    public boolean constraintsLoaded;
    public boolean displayUpdatePending;
    public long pausedTime;
    public ImageView startPauseButton;
    public boolean originalLayoutSaved;
    public TextView centerNumberText;
    public int dialTopToTop;
    public int dialTopToBottom;
    public int dialBottomToTop;
    public int dialBottomToBottom;
    public Snackbar snackbar;
    public int dialLeftMargin;
    public int dialTopMargin;
    public int dialRightMargin;
    public int dialBottomMargin;
    public float dialBias;
    public ImageButton lapButton;
    public int dialWidth;
    public int dialHeight;
    public int timeTopToTop;
    public int timeTopToBottom;
    public int timeBottomToTop;
    public Vibrator vibrator;
    public int timeBottomToBottom;
    public boolean lockEnabled;
    public int timeStartToStart;
    public int timeStartToEnd;
    public boolean largeLayout;
    public int timeEndToStart;
    public int timeEndToEnd;
    public int selectedColor;
    public float timeBias;
    public int timeLeftMargin;
    public int selectedTextColor;
    public int timeTopMargin;
    public int timeRightMargin;
    public int timeBottomMargin;
    public boolean initialized;
    public int startTopToTop;
    public boolean lapButtonLayoutSaved;
    public int startTopToBottom;
    public int startBottomToTop;
    public int lapButtonWidth;
    public int startBottomToBottom;
    public int lapButtonHeight;
    public int startStartToStart;
    public int lapButtonLeftMargin;
    public int startStartToEnd;
    public int lapButtonBottomMargin;
    public int startEndToStart;
    public int lapButtonMarginStart;
    public int startEndToEnd;
    public int lapButtonPaddingLeft;
    public int startLeftMargin;
    public int lapButtonPaddingTop;
    public int startTopMargin;
    public int lapButtonPaddingRight;
    public int startRightMargin;
    public int lapButtonPaddingBottom;
    public int startBottomMargin;
    public TextView timeText;
    public int startWidth;
    public int startHeight;
    public com.lansabex.stopwatch.StopwatchListener listener;
    public int offsetX;
    public int offsetY;
    public Context appContext;
    public androidx.fragment.app.FragmentActivity activity;
    public int lapCount = 0;
    public int displayMode = 0;
    /**
     * -1 means no size captured yet; textViewIdentity 0 means no view seen yet.
     */
    public float defaultTextSize = -1.0F;
    public int textViewIdentity = 0;

    public final void showLockDialog() {

        List<com.lansabex.stopwatch.ModeOption> items = new ArrayList<>();
        items.add(new com.lansabex.stopwatch.ModeOption(
                getResources().getString(R.string.start) + "/" + getResources().getString(R.string.pause),
                R.drawable.baseline_play_arrow_24
        ));
        items.add(new com.lansabex.stopwatch.ModeOption(
                getResources().getString(R.string.reset),
                R.drawable.ic_replay_dialog_24dp
        ));
        items.add(new com.lansabex.stopwatch.ModeOption(
                getResources().getString(R.string.lap),
                R.drawable.ic_flag_24dp
        ));
        items.add(new com.lansabex.stopwatch.ModeOption(
                getResources().getString(R.string.lock_start),
                0
        ));

        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Before anything is saved the size is 0, so the loop is skipped and the defaults below
        // apply.
        int size = prefs.getInt("lockSwArray_size", 0);
        // Saved entries are read by index into the items list in the order built above.
        Boolean[] lockSwArray = new Boolean[size];
        int lockedCount = 0;

        for(int i=0;i<size;i++) {
            lockSwArray[i]=prefs.getBoolean("lockSwArray_" + i, false);
            if (lockSwArray[i]) {
                lockedCount++;
            }
            items.get(i).setChecked(lockSwArray[i]);
        }

        // With nothing locked yet, start/pause, reset and lap are preselected.
        if (lockedCount <= 0) {
            items.get(0).setChecked(true);
            items.get(1).setChecked(true);
            items.get(2).setChecked(true);
        }

        final com.lansabex.stopwatch.ShareDialogAdapter adapter =
                new com.lansabex.stopwatch.ShareDialogAdapter(
                        I(),
                        items,
                        com.lansabex.stopwatch.StopwatchUtils.colorPrimary
                );

        int iconTint;
        // Keep the lock icon readable across Stopwatch themes.
        if (com.lansabex.stopwatch.StopwatchUtils.chooseTextColors(com.lansabex.stopwatch.StopwatchUtils.colorBackground)) {
            iconTint = com.lansabex.stopwatch.StopwatchUtils.colorBackground;
        } else {
            iconTint = com.lansabex.stopwatch.StopwatchUtils.colorText;
        }

        // Cancel has an empty handler, so it only dismisses.
        AlertDialogBase alertDialog = new AlertDialogBase(appContext)
                .setTitle(getResources().getString(R.string.lock_buttons))
                .setIcon(R.drawable.outline_lock_24)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(getResources().getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        // Offer a dedicated OFF action only when locking is currently active.
        if (lockEnabled || items.get(3).isChecked()) {
            alertDialog.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OFF clears only index 3, in both the list and preferences; the start/pause,
                    // reset and lap choices are kept.
                    SharedPreferences.Editor editor = prefs.edit();
                    items.get(3).setChecked(false);
                    editor.putBoolean("lockSwArray_3", false);
                    editor.apply();
                    onStateChanged(StopwatchFragment.this);
                }
            });
        }

        final androidx.appcompat.app.AlertDialog alert = alertDialog.create();
        // The tint is applied after create(), to whatever drawable the builder holds as its icon.
        if (alertDialog.getIcon() != null) {
            alertDialog.getIcon().setTint(iconTint);
        }
        alert.setOnShowListener(new LockDialogShowListener(alert, prefs, adapter));
        alert.show();
        // Dialog buttons can only be fetched after show(). This runs even when OFF was not added.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(com.lansabex.stopwatch.StopwatchUtils.colorPrimary);
    }

    public final void scheduleDisplayUpdate() {
        // Coalesces calls: at most one runnable is queued at a time. The flag is cleared when the
        // runnable starts, so calls made while it runs can queue another.
        if (!displayUpdatePending && getView() != null) {
            displayUpdatePending = true;
            getView().post(() -> {
                displayUpdatePending = false;
                // Conditions are checked again when the runnable runs, not when it was posted. A
                // null currentTime is shown as 0.
                if (q0() && isLandscape() && displayMode == 0) {
                    applyLayout();
                    Long time = currentTime;
                    updateDisplay(time != null ? time.longValue() : 0L);
                }
            });
        }
    }

    public final void updateTimerText() {
        if ((centerNumberText == null) || (stopwatchView == null)) return;
        // Must run before any setTextSize below: it captures the view's size only once per view,
        // so later calls keep the first size and never read back a dial-based size set here.
        captureTextSize();
        centerNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumberText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        centerNumberText.setIncludeFontPadding(false);
        centerNumberText.setCompoundDrawablePadding(getStrokeWidth());
        if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            // ARGB black with alpha 0x8C, about 55% opacity.
            centerNumberText.setTextColor(0x8C000000);
        } else {
            centerNumberText.setTextColor(com.lansabex.stopwatch.StopwatchUtils.colorText);
        }
        // Material faces take their text size from the dial when it is known.
        float textSize = defaultTextSize;
        if (isMaterialActive()) {
            float innerRadius = getInnerRadius();
            if (innerRadius > 0f) {
                textSize = innerRadius;
            }
        }
        // A non-positive size leaves the view's size as it is. This happens while defaultTextSize
        // is still -1 and no inner radius is known.
        if (textSize > 0f) {
            centerNumberText.setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_PX,
                    textSize
            );
        }
    }

    public final Drawable createButtonDrawable(int color) {
        // The button fill is the given color darkened twice.
        int darkerColor = com.lansabex.stopwatch.StopwatchUtils.darken(com.lansabex.stopwatch.StopwatchUtils.darken(color));
        return new ClockIconDrawable(darkerColor);
    }

    /**
     * Flip theme: for "12:34" at a 100 px text size the width is measureText("12") + 56 +
     * measureText(":") + measureText("34") + 56, so each digit run adds one 0.56 × size gap. The
     * result is never below 1, even for null or empty text.
     */
    public final float measureTextWidth(TextPaint p, String text) {
        // Flip theme: each run of digits is measured as a block plus a fixed gap.
        if (StopwatchUtils.isFlipTheme && text != null) {
            float sep = p.getTextSize() * 0.56f;
            float w = 0f;
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    w += p.measureText(String.valueOf(text.charAt(i)));
                    continue;
                }
                int j = i;
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                w += p.measureText(text.substring(i, j)) + sep;
                // Set to j - 1 because the loop's own i++ then lands on the first character after
                // the digit run.
                i = j - 1;
            }
            return Math.max(1f, w);
        }
        return Math.max(1f, p.measureText(text == null ? "" : text));
    }

    public final void scheduleLayoutRefresh() {
        if (q0() && getView() != null) {
            // The activity is notified right away, before either refresh runs.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onFragmentLayoutChanged();
            }
            View view = getView();
            // Both runnables are queued on every call: the next turn, and again after 120 ms.
            view.post(() -> refreshLayout());
            view.postDelayed(() -> refreshLayout(), 120L);
        }
    }

    public final void updateTimerIcon() {
        if (centerNumberText == null) return;
        Drawable icon = compat.PermissionCheck.getDrawable(I(), R.drawable.baseline_timelapse_24);
        if (icon == null) return;
        // Size the timer glyph to fit inside the dial.
        int iconSize;
        if (isMaterialActive()) {
            iconSize = (int) getInnerRadius();
        } else {
            int minIcon = (int) (getResources().getDisplayMetrics().density * 20f);
            int maxIcon = (int) (getResources().getDisplayMetrics().density * 26f);
            iconSize = (int) (getResources().getDisplayMetrics().density * 24f);
            // Classic faces clamp dialRadius / 6.2 to 20–26 dp. At density 3 a 450 px radius gives
            // 72 px (range 60–78). A 900 px radius gives 145, capped to 78. Without a dial the
            // size is 24 dp, so 72 px.
            if ((stopwatchView != null) && (stopwatchView.getDialRadius() > 0f)) {
                iconSize = Math.max(minIcon, Math.min(maxIcon, (int) (stopwatchView.getDialRadius() / 6.2f)));
            }
        }
        icon.setBounds(0, 0, iconSize, iconSize);
        if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            // mutate() gives this drawable its own state, so the tint does not reach other
            // drawables from the same resource.
            icon.mutate().setTint(0x8C000000);
        } else {
            icon.mutate().setTint(com.lansabex.stopwatch.StopwatchUtils.colorPrimary);
        }
        centerNumberText.setCompoundDrawables(null, icon, null, null);
        centerNumberText.setCompoundDrawablePadding(getStrokeWidth());
    }

    // Remembers the original text size once for each text view instance.
    public final void captureTextSize() {
        if (centerNumberText != null) {
            // Compared by identity hash, so only a different view instance triggers a fresh
            // capture; text or size changes on the same view do not.
            int id = System.identityHashCode(centerNumberText);
            if (textViewIdentity != id) {
                textViewIdentity = id;
                defaultTextSize = centerNumberText.getTextSize();
            }
        }
    }

    /**
     * Keys other than volume up and down are ignored. Any handled key updates the snackbar, so
     * snackbar must be set; an unmatched action keeps its previous text.
     */
    public void handleVolumeKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            return;
        }
        String action;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            action = MainActivity.volumeDownAction;
        } else {
            action = MainActivity.volumeUpAction;
        }
        switch (action) {
            case "start_pause":
                if (stopwatchState.equals(StopwatchState.RUNNING)) {
                    pauseStopwatch();
                    snackbar.setText(getResources().getString(R.string.pause));
                    break;
                }
                if (stopwatchState.equals(StopwatchState.PAUSED)) {
                    resumeStopwatch();
                    snackbar.setText(getResources().getString(R.string.resume));
                    break;
                }
                if (stopwatchState.equals(StopwatchState.STOPPED)) {
                    startStopwatch();
                    snackbar.setText(getResources().getString(R.string.start));
                }
                break;
            case "add_lap":
                addLap();
                snackbar.setText(getResources().getString(R.string.lap));
                break;
            case "none":
                snackbar.setText(getResources().getString(R.string.none));
                break;
            // The lap_reset text stays only when stopped. Paused resets and refreshes the lap
            // list; running adds a lap.
            case "lap_restart":
                snackbar.setText(getResources().getString(R.string.lap_reset));
                if (stopwatchState.equals(StopwatchState.PAUSED)) {
                    resetStopwatch();
                    snackbar.setText(getResources().getString(R.string.reset));
                    refreshLapList();
                    break;
                }
                if (stopwatchState.equals(StopwatchState.RUNNING)) {
                    addLap();
                    snackbar.setText(getResources().getString(R.string.lap));
                }
                break;
            case "restart":
                resetStopwatch();
                snackbar.setText(getResources().getString(R.string.reset));
                break;
            default:
                break;
        }
        snackbar.V();
    }

    public final void scheduleButtonRefresh() {
        if (q0() && getView() != null && !isLandscape() && !largeLayout) {
            View target = resetButton;
            if (target == null) {
                target = getView();
            }
            if (target != null) {
                // Three passes, at 0, 120 and 260 ms. Only in portrait without the large layout;
                // queued on the reset button, or on the fragment view when there is none.
                target.post(() -> refreshButtons());
                target.postDelayed(() -> refreshButtons(), 120L);
                target.postDelayed(() -> refreshButtons(), 260L);
            }
        }
    }

    public final void resetOffsets() {
        // Landscape zeros the applied offsets but keeps offsetX and offsetY. Portrait clears the
        // stored values too, and applies the dial offset last.
        if (isLandscape()) {
            setDialOffset(0);
            setHorizontalOffset(0);
            setVerticalOffset(0);
            return;
        }
        offsetX = 0;
        offsetY = 0;
        setHorizontalOffset(0);
        setVerticalOffset(0);
        setDialOffset(0);
    }

    // Saves the original constraints of the dial, time text and start button once.
    public final void saveOriginalLayout() {
        // The flag is set only once the dial and time text exist, so an early call simply retries
        // later. The start button is optional: if it is missing then, its fields keep their
        // defaults and are not captured afterwards.
        if (!originalLayoutSaved) {
            View dial = stopwatchView;
            if (dial != null && timeText != null) {
                ViewGroup.LayoutParams dialParams = dial.getLayoutParams();
                if (dialParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialParams;
                    dialTopToTop = params.i;
                    dialTopToBottom = params.j;
                    dialBottomToTop = params.k;
                    dialBottomToBottom = params.l;
                    dialLeftMargin = params.leftMargin;
                    dialTopMargin = params.topMargin;
                    dialRightMargin = params.rightMargin;
                    dialBottomMargin = params.bottomMargin;
                    dialBias = params.H;
                    dialWidth = params.width;
                    dialHeight = params.height;
                }
                ViewGroup.LayoutParams timeParams = timeText.getLayoutParams();
                if (timeParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) timeParams;
                    timeTopToTop = params.i;
                    timeTopToBottom = params.j;
                    timeBottomToTop = params.k;
                    timeBottomToBottom = params.l;
                    timeStartToStart = params.t;
                    timeStartToEnd = params.s;
                    timeEndToStart = params.u;
                    timeEndToEnd = params.v;
                    timeBias = params.H;
                    timeLeftMargin = params.leftMargin;
                    timeTopMargin = params.topMargin;
                    timeRightMargin = params.rightMargin;
                    timeBottomMargin = params.bottomMargin;
                }
                View startButton = startPauseButton;
                if (startButton != null) {
                    ViewGroup.LayoutParams startParams = startButton.getLayoutParams();
                    if (startParams instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) startParams;
                        startTopToTop = params.i;
                        startTopToBottom = params.j;
                        startBottomToTop = params.k;
                        startBottomToBottom = params.l;
                        startStartToStart = params.t;
                        startStartToEnd = params.s;
                        startEndToStart = params.u;
                        startEndToEnd = params.v;
                        startLeftMargin = params.leftMargin;
                        startTopMargin = params.topMargin;
                        startRightMargin = params.rightMargin;
                        startBottomMargin = params.bottomMargin;
                        startWidth = params.width;
                        startHeight = params.height;
                    }
                }
                originalLayoutSaved = true;
            }
        }
    }

    public final void onStartPausePressed() {
        // In the flip theme with the large layout and displayMode 1, presses are ignored unless
        // the stopwatch is stopped; there is no vibration either.
        if (!StopwatchUtils.isFlipTheme || !largeLayout || displayMode != 1 || stopwatchState == StopwatchState.STOPPED) {
            if (stopwatchState == StopwatchState.RUNNING) {
                // Start/pause is refused only when locking is on and lockSwArray_0 is saved as
                // true; a missing key counts as unlocked.
                if (lockEnabled) {
                    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_0", false)) {
                        showLockedMessage();
                    } else {
                        pauseStopwatch();
                    }
                } else {
                    pauseStopwatch();
                }
            } else if (stopwatchState == StopwatchState.PAUSED) {
                if (lockEnabled) {
                    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_0", false)) {
                        showLockedMessage();
                    } else {
                        resumeStopwatch();
                    }
                } else {
                    resumeStopwatch();
                }
            } else if (lockEnabled) {
                if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_0", false)) {
                    showLockedMessage();
                } else {
                    startStopwatch();
                }
            } else {
                startStopwatch();
            }
            // Vibrates after any handled press, including one refused by the lock.
            if (MainActivity.vibrateOnTouch) {
                Vibrator vib = vibrator;
                if (vib != null) {
                    vib.vibrate(40L);
                }
            }
        }
    }

    public final void scheduleStartButtonLayout() {
        // Two passes: one on the next message-loop turn, and one queued from inside that pass.
        // Each pass checks the conditions again, and the pending flag keeps only one chain active.
        if (!startButtonLayoutPending && hasStartButton() && shouldCenterStartButton()) {
            // Posted on the button bar if present, otherwise on the start button.
            View target = buttonBar;
            if (target == null) {
                target = startPauseButton;
            }
            if (target != null) {
                startButtonLayoutPending = true;
                target.post(() -> {
                    startButtonLayoutPending = false;
                    if (hasStartButton() && shouldCenterStartButton()) {
                        layoutStartButton(true);
                        View next = buttonBar;
                        if (next == null) {
                            next = startPauseButton;
                        }
                        if (next != null) {
                            next.post(() -> {
                                if (hasStartButton() && shouldCenterStartButton()) {
                                    layoutStartButton(true);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public final void fitButtonBar() {
        // Only for the classic (non-modern) theme with a bottom bar.
        if (hasBottomBar() && !com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            View bar = buttonBar;
            if (bar != null) {
                View parent = (View) bar.getParent();
                if (parent != null) {
                    int width = parent.getWidth();
                    View barView = buttonBar;
                    // Not measured yet: try again once the parent has a width.
                    if (width <= 0) {
                        barView.post(() -> requestButtonBarLayout());
                        return;
                    }
                    ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
                    if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                        int margin = dpToPx(22);
                        // Bar width is the parent width minus 22 dp on each side, capped at 360 dp
                        // and never below 1 px. At density 2 a 600 px parent gives 512 px; a 1600
                        // px parent gives 720 px.
                        params.width = Math.min(dpToPx(360), Math.max(1, width - margin * 2));
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        params.setMarginStart(0);
                        params.setMarginEnd(0);
                        params.G = 0.5F;
                        buttonBar.setLayoutParams(params);
                    }
                }
            }
        }
    }

    public final void loadDefaultConstraints() {
        // Loaded at most once per fragment, and only in landscape. If the root is not a
        // ConstraintLayout the flag stays false and a later call tries again.
        if (!constraintsLoaded && isLandscape() && q0()) {
            // The layout is inflated fresh, with no parent and not attached, so the live views and
            // their current params are not touched.
            View layoutView = LayoutInflater.from(K1())
                    .inflate(R.layout.stopwatch_main_fragment, null, false);
            if (layoutView instanceof ConstraintLayout) {
                defaultConstraints = new ConstraintSet();
                defaultConstraints.f((ConstraintLayout) layoutView);
                constraintsLoaded = true;
            }
        }
    }

    public final void pauseStopwatch() {
        // With no currentTime the state is left unchanged, but updateButtons still runs.
        if (currentTime != null) {
            stopwatchState = StopwatchState.PAUSED;
            stopUpdating();
            if (lockEnabled) {
                // State is saved on pause only while locking is on.
                saveState(getActivity().getPreferences(Context.MODE_PRIVATE));
            }
            stopwatchView.postInvalidate();
            // Runs after the state is already PAUSED, so addLap sees the paused state.
            if (MainActivity.lapOnPause) {
                addLap();
            }
            if (listener != null) {
                // pausedTime is only updated when a listener is attached.
                pausedTime = currentTime;
                notifyListener();
            }
            if (getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).onStopwatchPaused();
            }
            if (MainActivity.pauseAlertEnabled) {
                com.lansabex.stopwatch.StopwatchUtils.playPauseAlert(I());
            }
        }
        updateButtons();
    }

    public final void scheduleStartButtonResize() {
        View dial = stopwatchView;
        if (dial == null) {
            return;
        }
        // Runs on the dial's queue. Skipped in displayMode 1 unless the layout is large; a size of
        // 0 or less leaves the params unchanged.
        dial.post(() -> {
            View startButton = startPauseButton;
            if (startButton != null && (displayMode != 1 || largeLayout)) {
                ViewGroup.LayoutParams layoutParams = startButton.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    int size = getStartButtonSize();
                    if (size > 0) {
                        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                        params.width = size;
                        params.height = size;
                        startPauseButton.setLayoutParams(params);
                    }
                }
            }
        });
    }

    public final void updateIcons() {
        // Classic theme only. Material buttons take their own styling path and skip the rest.
        if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme && lapButton != null && resetButton != null) {
            if (usesMaterialButtons()) {
                styleMaterialButtons();
                return;
            }
            int resetColor = getButtonColor();
            int lapColor;
            // Lap color: secondary while running with laps, primary while running with none,
            // otherwise the reset color.
            if (stopwatchState == StopwatchState.RUNNING) {
                if (lapCount > 0) {
                    lapColor = com.lansabex.stopwatch.StopwatchUtils.colorSecondary;
                } else {
                    lapColor = com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
                }
            } else {
                lapColor = resetColor;
            }
            int lapIconColor = getIconColor(lapColor);
            int resetIconColor = getIconColor(resetColor);
            lapButton.setBackground(new ButtonBackgroundDrawable(lapColor, com.lansabex.stopwatch.StopwatchUtils.darken(lapColor), false, false));
            resetButton.setBackground(new ButtonBackgroundDrawable(resetColor, com.lansabex.stopwatch.StopwatchUtils.darken(resetColor), false, false));
            lapButton.setImageResource(R.drawable.ic_flag_24dp);
            resetButton.setImageResource(R.drawable.ic_replay_24dp);
            tintButtonIcon(lapButton, lapIconColor);
            tintButtonIcon(resetButton, resetIconColor);
        }
    }

    // Saves the lap button's original size, margins and padding once.
    public final void saveButtonLayout() {
        View button = lapButton;
        if (button != null && !lapButtonLayoutSaved) {
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                lapButtonWidth = params.width;
                lapButtonHeight = params.height;
                lapButtonLeftMargin = params.leftMargin;
                lapButtonBottomMargin = params.bottomMargin;
                lapButtonMarginStart = params.getMarginStart();
            } else {
                lapButtonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                lapButtonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
                lapButtonLeftMargin = 0;
                lapButtonBottomMargin = 0;
                lapButtonMarginStart = 0;
            }
            // Padding is recorded in both branches, and the flag makes this a one-time snapshot.
            lapButtonPaddingLeft = lapButton.getPaddingLeft();
            lapButtonPaddingTop = lapButton.getPaddingTop();
            lapButtonPaddingRight = lapButton.getPaddingRight();
            lapButtonPaddingBottom = lapButton.getPaddingBottom();
            lapButtonLayoutSaved = true;
        }
    }

    // Pins the start button to the bottom center of the parent.
    public final void placeStartButtonBottom(int bottomMargin) {
        View startButton = startPauseButton;
        if (startButton != null) {
            ViewGroup.LayoutParams layoutParams = startButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = getCompactStartButtonSize();
                params.height = getCompactStartButtonSize();
                // -1 and 0 are ConstraintLayout's UNSET and PARENT_ID.
                params.i = -1;
                params.j = -1;
                params.k = -1;
                params.l = 0;
                params.t = 0;
                params.s = -1;
                params.u = -1;
                params.v = 0;
                params.L = 0.0F;
                // Horizontal margins are zeroed, so only bottomMargin moves the button.
                params.bottomMargin = bottomMargin;
                params.leftMargin = 0;
                params.rightMargin = 0;
                params.setMarginStart(0);
                params.setMarginEnd(0);
                startPauseButton.setLayoutParams(params);
            }
        }
    }
}
