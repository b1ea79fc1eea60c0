package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import java.util.Objects;

import t0.a1_2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener{

    /**
     * Static, so the state is shared by every instance of this fragment.
     */
    public static StopwatchState stopwatchState;
    public FragmentActivity activity;
    public ElapsedTimer stopwatchRunnable;
    public Thread timerThread;
    public final Handler handler = new Handler();
    public HSWMaterialView stopwatchView;
    public TextView timeText;
    public TextView currentLapText;
    public TextView currentLapText2;
    public TextView flipCurrentLapCard;
    public TextView prevLapText;
    public TextView elapsedLabel;
    public LinearLayout flipLapRow;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public ImageView startPauseButton;

    // Delay Start UI
    public DelayStartArcView delayArcView;
    public TextView centerNumberText;

    public SensorManager sensorManager;
    /**
     * Boxed, so it may be null. restoreView shows 0 in that case.
     */
    public Long elapsedTime;
    public Long lastLapTotalTime;
    public long startTime;
    public long lastLapTime;
    public int lapCount = 0;
    public int displayMode = 0;
    public int counter;

    public boolean lockEnabled;
    public boolean delayReceiverRegistered = false, widgetReceiverRegistered = false;

    public boolean buttonsLaidOut;
    public int buttonHeight;
    public int buttonWidth;
    public boolean focusMode;

    public int bottomBtnHeight;
    public View bigTimeButtonBar;

    public final void startTimer() {
        stopwatchState = StopwatchState.RUNNING;

        timeText.clearAnimation();

        // The running timer is seeded with the time since startTime. For example, a startTime of
        // 10000 and a current time of 15000 give an elapsed of 5000.
        long elapsed = System.currentTimeMillis() - startTime;
        stopwatchRunnable = new ElapsedTimer(I(), elapsed, C());
        stopwatchRunnable.elapsedOffset = elapsed;
        stopwatchRunnable.start();

        // The runnable is started before its thread, so it is already running when the thread
        // begins executing it.
        timerThread = new Thread(stopwatchRunnable);
        timerThread.start();

        updateIcons();
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // The saved lock is restored only when "lockSwArray_3" is stored as true.
        if (sharedPref.getBoolean("lockSwArray_3", false))
            restoreLockState(sharedPref);

        if ((C() != null)) {
            StopwatchApplication application = (StopwatchApplication) C().getApplication();
            application.onStopwatchStarted(stopwatchRunnable.elapsedOffset);
        }
        if (MainActivity.resumeBeepEnabled)
            com.lansabex.stopwatch.StopwatchUtils.playBeep(I());
        // This runs last, so the persisted state is RUNNING and START_TIME comes from the running
        // timer instead of the startTime field.
        saveState();
    }

    /**
     * Handle paused state
     */
    public final void showPausedState() {
        // The lock flag is cleared before updateIcons and saveLockState, so both the icons and the
        // stored lock see the unlocked state.
        lockEnabled = false;
        updateIcons();
        saveLockState();
        resetButton.setImageResource(R.drawable.ic_replay_dialog_24dp);
        lapButton.setImageResource(R.drawable.ic_flag_24dp);

        if(isCompactLayout()) {
            applyTimerStateDefault();
        }
        // Rebuilds the options menu so its items match the paused state.
        activity.invalidateOptionsMenu();
    }

    public final void updateStartButton() {
        DelayStartState s = getDelayStartState();
        // While isStartAllowed holds, the delay start icon is shown instead of start or pause.
        if (isStartAllowed(s)) {
            updateDelayStartIcon();
            return;
        }

        int iconRes = (stopwatchState == StopwatchState.RUNNING) ? R.drawable.pause_retro_btn : R.drawable.start_retro_btn;
        // The icon is flipped only when stopped or paused and a delay start can be resumed.
        boolean rotate180 = stopwatchState != StopwatchState.RUNNING && canResumeDelayStartState(s);

        if (Objects.nonNull(startPauseButton)) {
            // Any earlier tint list and color filter are cleared before the drawable is applied
            // with colorPrimary.
            startPauseButton.setImageTintList(null);
            startPauseButton.clearColorFilter();
        }
        setImageButtonDrawable(startPauseButton, iconRes, com.lansabex.stopwatch.StopwatchUtils.colorPrimary , true, rotate180);
    }

    public final boolean isFocusModeActive() {
        // True only for the flip theme with displayMode 1 while focusMode is off.
        return com.lansabex.stopwatch.StopwatchUtils.isFlipTheme && displayMode == 1 && !focusMode;
    }

    public final void enterFullscreen() {
        // Nothing happens unless focusMode is on and q0() is true.
        if (!focusMode || !q0()) {
            return;
        }

        if (C() != null) {
            // Hide the app bars for immersive full screen.
            if (C() instanceof MainActivity) {
                ((MainActivity) C()).setFocusHidden(true);
            }

            View appbar = C().findViewById(R.id.appbar);
            if(appbar != null) appbar.setVisibility(View.GONE);

            View toolbar = C().findViewById(R.id.toolbar);
            if(toolbar != null) toolbar.setVisibility(View.GONE);

            Window window = C().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if(decorView != null) hideSystemBars(window, decorView);
            }
        }

        // Insets and padding are reapplied even when C() is null.
        applyLayoutInsets();
        refreshPadding();
    }

    @Override
    public boolean S0(MenuItem item) {
        if (item.getItemId() == R.id.menu_lock_ui) {
            showLockDialog();

        } else if (item.getItemId() == R.id.menu_delay_start) {
            showDelayStartDialog();

        } else if (item.getItemId() == R.id.menu_focus_mode) {
            toggleFocusMode();

        } else if (item.getItemId() == R.id.menu_focus_layout) {
            showViewModePicker();
        }
        // Every item, handled here or not, is also passed to super, and its result is returned.
        return super.S0(item);
    }

    /**
     * Centers the stopwatch view with a 1:1 square aspect ratio
     */
    public final void updateLayoutParams() {
        // The square layout applies only in portrait, outside the modern theme and with
        // displayMode 0.
        if (!q0() || l0() == null || stopwatchView == null || isLandscape()) {
            return;
        }

        if (com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            return;
        }

        if (displayMode != 0) {
            return;
        }

        View container = l0().findViewById(R.id.stopwatch_container);
        if (container == null) {
            layoutStopwatchCentered();
            return;
        }

        // Usable size inside the padding. Before the container has been laid out its size is 0,
        // which takes the centered fallback below.
        int containerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        int containerHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();

        if (containerWidth <= 2 || containerHeight <= 2) {
            layoutStopwatchCentered();
            return;
        }

        float density = c0().getDisplayMetrics().density;
        int safeMargin = (int) (6 * density);

        // The square side is the smaller of the width and the height less safeMargin, never below
        // 2. For example, with density 2, safeMargin is 12, and a 600x1000 container gives
        // targetSize 600.
        int targetSize = Math.max(2, Math.min(Math.max(1, containerWidth), Math.max(2, containerHeight - safeMargin)));

        // The leftover height is split between the margins, and any odd pixel goes to the bottom.
        // Continuing the example, vertOffset is 388, marginTop is 194 and marginBottom is 206, so
        // 194 + 600 + 206 fills the 1000 height. A 1000x800 container gives a side of 788, a top
        // margin of 0 and a bottom margin of 12.
        int vertOffset = Math.max(0, containerHeight - targetSize - safeMargin);
        int marginTop = vertOffset / 2;
        int marginBottom = vertOffset - marginTop + safeMargin;

        ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();

        // Only params of this type are rewritten. The delay view copy and sizing below still run
        // for other types.
        if (params instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 clp = (ConstraintLayout.b_2) params;

            // Reset Constraints
            clp.i = 0;
            clp.j = -1;
            clp.k = -1;
            clp.l = 0;
            clp.t = 0;
            clp.s = -1;
            clp.u = -1;
            clp.v = 0;

            // Set Margins
            clp.leftMargin = 0;
            clp.rightMargin = 0;
            clp.topMargin = marginTop;
            clp.bottomMargin = marginBottom;

            clp.width = targetSize;
            clp.height = targetSize;

            // Center View Bias
            clp.G = 0.5f;
            clp.H = 0.5f;

            stopwatchView.setLayoutParams(clp);
        }

        copyLayoutToDelayView();
        applyStopwatchSize();
        layoutStopwatchCentered();
    }

    public final boolean isFocusLayoutEnabled() {
        return false;
    }

    public final void restoreView() {
        if (!q0() || focusMode) {
            return;
        }

        View view = l0();
        if (view == null) return;

        View container = view.findViewById(R.id.stopwatch_container);

        a1_2.e0(view);
        if(container != null) a1_2.e0(container);

        refreshPadding();
        updateControlVisibility();
        updateIcons();

        // A null elapsedTime shows as zero.
        if(elapsedTime != null) {
            updateDisplay(elapsedTime);
        } else {
            updateDisplay(0L);
        }

        postStartButtonRefresh();
    }

    // Stacks the lap views at the top of the parent when isFullHeightMode is set, otherwise below the time text.
    public final void setLapViewsMargins(boolean isFullHeightMode) {
        if (l0() == null) return;
        // Lap margins are left alone in landscape.
        if (q0() && c0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return;

        View currentLap = l0().findViewById(R.id.current_lap_container);
        if (currentLapText2 != null) {
            ViewGroup.LayoutParams clp = currentLapText2.getLayoutParams();
            if (clp instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 params = (ConstraintLayout.b_2) clp;
                if (isFullHeightMode) {
                    params.i = 0;
                    params.j = -1;
                    float d = c0().getDisplayMetrics().density;
                    // The lap view is placed 10 dp from the top, for example 30 px at density 3.
                    params.topMargin = (int) (10 * d);
                } else {
                    params.i = -1;
                    params.j = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                currentLapText2.setLayoutParams(params);
            }
        }
        if (prevLapText != null) {
            ViewGroup.LayoutParams lp = prevLapText.getLayoutParams();
            if (lp instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 params = (ConstraintLayout.b_2) lp;
                if (isFullHeightMode) {
                    params.i = 0;
                    params.j = -1;
                    float d = c0().getDisplayMetrics().density;
                    params.topMargin = (int) (10 * d);
                } else {
                    params.i = -1;
                    params.j = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                prevLapText.setLayoutParams(params);
            }
        }
        if (currentLap != null) {
            ViewGroup.LayoutParams lp = currentLap.getLayoutParams();
            if (lp instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 params = (ConstraintLayout.b_2) lp;
                if (isFullHeightMode) {
                    params.i = 0;
                    params.j = -1;
                    float d = c0().getDisplayMetrics().density;
                    params.topMargin = (int) (10 * d);
                } else {
                    params.i = -1;
                    params.j = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                currentLap.setLayoutParams(params);
            }
        }
    }

    @Override
    public void T1(boolean value) {
        super.T1(value);

        // Pending work resumes only when value is true, the view exists and the screen is
        // landscape.
        if (value && q0() && l0() != null && isLandscape()) {
            resumeFromPending();
        }
    }

    public final void applyBottomMargins() {
        if (!q0() || com.lansabex.stopwatch.StopwatchUtils.isModernTheme || isLandscape()) return;

        int mode = displayMode;
        // Bottom margins are applied only for display modes other than 0 and 2.
        if (mode == 2 || mode == 0) {
            return;
        }

        int padding = (int) c0().getDimension(R.dimen.custom_view_margin);

        if (stopwatchView != null) {
            ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();
            if (params instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                // setMargins also zeroes the left, top and right margins.
                layoutParams.setMargins(0, 0, 0, padding);
                stopwatchView.setLayoutParams(layoutParams);
            }
        }
        if (delayArcView != null) {
            ViewGroup.LayoutParams params = delayArcView.getLayoutParams();
            if (params instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                layoutParams.setMargins(0, 0, 0, padding);
                delayArcView.setLayoutParams(layoutParams);
            }
        }
    }

    public final void hideButtons() {
        if (!q0() || l0() == null || isLandscape() || focusMode) return;

        View container = l0().findViewById(R.id.stopwatch_container);
        if (container != null) a1_2.e0(container);

        refreshPadding();
    }

    public final void updateFocusMode() {
        if (!(C() instanceof MainActivity)) return;

        // Ad visibility is turned on only for displayMode 1.
        boolean enable = displayMode == 1;
        ((MainActivity) C()).setAdVisibilityForPage(enable, 0);
    }

    @Override
    public void U0() {
        super.U0();
        try {
            if (delayReceiverRegistered) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The flag is cleared in both paths so it is never unregistered twice.
                activity.unregisterReceiver(countdownReceiver);
                delayReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored) {
            delayReceiverRegistered = false;
        }
        try {
            if (widgetReceiverRegistered && (activity != null)) {
                activity.unregisterReceiver(widgetActionReceiver);
                widgetReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ignored){
            widgetReceiverRegistered = false;
        }
        centerNumberText = null;
        delayArcView = null;
        if (Objects.nonNull(sensorManager)) {
            // The sensor listener is removed only when a SensorManager was obtained.
            sensorManager.unregisterListener(this);
            handler.removeCallbacks(snackbarRunnable);
        }
        releaseViews();
    }

    // Moves the lap button's start and the reset button's end to the given offsets from the time text's left edge.
    public final void moveButtons(float leftDx, float rightDx) {
        // Does nothing unless isFocusLayoutEnabled() is true.
        if (!isFocusLayoutEnabled()) return;
        if (lapButton == null || resetButton == null) return;
        if (timeText == null) return;

        View p = (View) lapButton.getParent();
        if (p == null) return;

        int w = p.getWidth();
        if (w <= 0) return;

        float baseLeft = timeText.getLeft();

        int leftCenterX = Math.round(leftDx + baseLeft);
        int rightCenterX = Math.round(baseLeft + rightDx);

        // Both positions are clamped to 0..w. For example, with w 1080 and baseLeft 100, a leftDx
        // of -150 gives -50, clamped to 0. A rightDx of 900 gives 1000, which leaves a right space
        // of 80.
        leftCenterX = Math.max(0, Math.min(w, leftCenterX));
        rightCenterX = Math.max(0, Math.min(w, rightCenterX));

        ViewGroup.LayoutParams lp = lapButton.getLayoutParams();
        if (lp instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 mlp = (ConstraintLayout.b_2) lp;

            mlp.setMarginStart(leftCenterX);
            mlp.leftMargin = leftCenterX;
            lapButton.setLayoutParams(mlp);
        }
        ViewGroup.LayoutParams rlp = resetButton.getLayoutParams();
        if (rlp instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 mlp = (ConstraintLayout.b_2) rlp;

            int rightSpace = Math.max(0, w - rightCenterX);
            mlp.setMarginEnd(rightSpace);
            mlp.rightMargin = rightSpace;
            resetButton.setLayoutParams(mlp);
        }
    }

    public final void resetTimer(boolean doUpdateIcons) {
        // The animation thread is stopped before the timing fields are cleared.
        stopAnimationThread();
        stopwatchState = StopwatchState.STOPPED;
        elapsedTime = 0L;
        startTime = 0L;

        // Reset variables
        lapCount = 0;
        lastLapTime = 0;
        // This is set to 0 rather than null, so saveState persists LAST_LAP_TOTAL_TIME again.
        lastLapTotalTime = 0L;

        // Reset the stopwatch view
        if(stopwatchView != null) {
            stopwatchView.lapCount = 0;
            stopwatchView.lastLapTime = 0;
            stopwatchView.lapStartTime = 0;
            stopwatchView.lapElapsedTime = 0;
            stopwatchView.startTime = 0;
            stopwatchView.totalProgress = 0;
            stopwatchView.lapProgress = 0;
            // Redraws the view with the cleared progress.
            stopwatchView.invalidate();
        }

        updateDisplay(0L);

        if (prevLapText != null) setTextFromTime(prevLapText,  0,  com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
        if (currentLapText != null) setTextFromTime(currentLapText,  0,  com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);

        if (doUpdateIcons)
            updateIcons();
    }

    public final boolean isFocusModeRunning() {
        // True only in landscape with displayMode 1 while focusMode is off.
        return isLandscape() && displayMode == 1 && !focusMode;
    }

    public final void saveFocusMode() {
        if (C() == null) return;

        SharedPreferences sharedPref = C().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores displayMode under "sw_focus_view_mode".
        editor.putInt("sw_focus_view_mode", displayMode);
        editor.apply();
    }

    public final void updateBigTimeButtons() {
        if (!q0() || I() == null || l0() == null) return;

        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = l0().findViewById(R.id.retro_big_time_button_bar);
        }

        if (bigTimeButtonBar != null) {
            boolean shouldShow = shouldShowBottomButtons() && !focusMode;
            if(shouldShow) {
                layoutBottomCard();
                updateTimerSize();

                bigTimeButtonBar.setVisibility(View.VISIBLE);
                alignBottomButtons();
                bringButtonsToFront();
                // Repeat once the bar has been laid out.
                StopwatchFragment self = this;
                // Sizing and alignment run again after the bar is laid out. The checks are
                // repeated because the fragment's state can change before the posted code runs.
                bigTimeButtonBar.post(() -> {
                    if (!self.q0() || self.I() == null || self.l0() == null) return;
                    self.updateTimerSize();
                    self.alignBottomButtons();
                    self.bringButtonsToFront();
                });
            } else {
                bigTimeButtonBar.setVisibility(View.GONE);
            }
        }
    }

    public final void layoutTimeViews(boolean belowSeconds, float tx, float ty) {
        // The flip lap row is hidden in focus mode even outside landscape.
        if (focusMode && flipLapRow != null) {
            flipLapRow.setVisibility(View.GONE);
        }

        if (!isLandscape() || displayMode != 1 || focusMode) {
            return;
        }

        // No laps yet: keep the lap views hidden.
        if (lapCount <= 0) {
            setLapVisibility(View.GONE);
            if (flipLapRow != null) flipLapRow.setVisibility(View.GONE);
            return;
        }

        if (isFocusLayoutEnabled()) {
            setLapVisibility(View.GONE);
            if (flipLapRow != null) {
                ViewGroup.LayoutParams lp = flipLapRow.getLayoutParams();
                if (lp instanceof ConstraintLayout.b_2) {
                    ConstraintLayout.b_2 params = (ConstraintLayout.b_2) lp;

                    params.i = -1;
                    params.j = R.id.txt_stopwatch_time;
                    params.t = 0;
                    params.s = -1;
                    params.u = -1;
                    params.v = 0;

                    params.k = -1;
                    params.l = -1;

                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.topMargin = 0;
                    params.bottomMargin = 0;

                    params.G = 0.5f;
                    params.H = 0.5f;
                    flipLapRow.setLayoutParams(params);
                }

                if (flipCurrentLapCard != null) {
                    ViewGroup.LayoutParams clp = flipCurrentLapCard.getLayoutParams();

                    if (clp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) clp;
                        lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        lp1.height = c0().getDimensionPixelSize(R.dimen.bottom_btn_height);

                        flipCurrentLapCard.setLayoutParams(lp1);
                    }

                    int pv = dpToPx(3);
                    flipCurrentLapCard.setPadding(dpToPx(8), pv, dpToPx(10), pv);
                    flipCurrentLapCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    flipCurrentLapCard.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }

                flipLapRow.setVisibility(View.VISIBLE);
                flipLapRow.setTranslationX(0);
                flipLapRow.setTranslationY(ty);

                updateStatusText();
                return;
            }
            return;

        } else {
            if (flipLapRow != null) flipLapRow.setVisibility(View.GONE);
            setLapVisibility(View.VISIBLE);

            if (currentLapText2 != null) {
                View sep = null;
                if(l0() != null) sep = l0().findViewById(R.id.lap_inline_separator);

                if (currentLapText2 != null) {
                    ViewGroup.LayoutParams lp = currentLapText2.getLayoutParams();
                    if (lp instanceof ConstraintLayout.b_2) {
                        ConstraintLayout.b_2 params = (ConstraintLayout.b_2) lp;
                        params.i = -1;
                        // Lap text is anchored below the seconds view or below the whole time
                        // text.
                        params.j = belowSeconds ? R.id.txt_stopwatch_time_seconds : R.id.txt_stopwatch_time;
                        params.topMargin = 0;
                        currentLapText2.setLayoutParams(params);
                    }
                }

                // Shift the lap views along with the time text.
                float baseLeft = (timeText != null) ? timeText.getLeft() : 0;
                // The offset is measured from the time text's left edge and never drops below 0.
                // For example, a baseLeft of 40 and a tx of -60 give 0.
                float left = Math.max(0, baseLeft + tx);

                if (currentLapText2 != null) {
                    currentLapText2.setTranslationX(left);
                    currentLapText2.setTranslationY(ty);
                }

                if (prevLapText != null) {
                    prevLapText.setTranslationX(left);
                    prevLapText.setTranslationY(ty);
                }
                if (sep != null) {
                    sep.setTranslationX(left);
                    sep.setTranslationY(ty);
                }
                if (elapsedLabel != null) {
                    elapsedLabel.setTranslationX(left);
                    elapsedLabel.setTranslationY(ty);
                }
                if (currentLapText != null) {
                    currentLapText.setTranslationX(left);
                    currentLapText.setTranslationY(ty);
                }
            }
        }
    }

    public final void layoutTimeText(boolean hasLap, boolean isFocusLayout) {
        if (timeText == null) return;

        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (lp instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 params = (ConstraintLayout.b_2) lp;
            // All anchors and margins are reset first, so no earlier branch's settings carry over.
            params.i = 0;
            params.j = -1;
            params.l = 0;
            params.k = -1;
            params.t = 0;
            params.s = -1;
            params.u = -1;
            params.v = 0;
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;

            // Branches take priority in order: focus layout, then a lap, then landscape mode 1,
            // then the default.
            if (isFocusLayout) {
                params.H = 0.34f;
                params.j = -1;
            } else if (hasLap) {
                params.H = 0.4f;
                params.i = -1;
                params.j = R.id.prev_lap_number;
                params.topMargin = (int)(8 * c0().getDisplayMetrics().density);
            } else if (isLandscape() && displayMode == 1) {
                params.l = -1;
                params.k = -1;
                params.i = 0;
                params.j = -1;
                params.topMargin = (int)(6 * c0().getDisplayMetrics().density);
                params.H = 0f;
                params.width = 0;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.H = 0.5f;
            }
            timeText.setLayoutParams(params);

            // With min and max lines both 3, the text always takes three lines of height.
            timeText.setSingleLine(false);
            timeText.setMaxLines(3);
            timeText.setMinLines(3);

            // Lap views are placed at the top when there is a lap, or else below the time text.
            setLapViewsMargins(hasLap);
        }
    }

    public final boolean isFocusModeOnly() {
        // True only for the flip focus conditions in portrait.
        return isFocusModeActive() && !isLandscape();
    }

    public final void saveState() {
        Context c = C();
        if(c == null) return;

        // The data goes to the "MainActivity" preferences file. A null state is stored as the
        // string "null".
        SharedPreferences sharedPref = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("STOPWATCH_STATE", String.valueOf(stopwatchState));
        // While the timer runs, its own start time is stored instead of the startTime field.
        if ((stopwatchRunnable != null) && stopwatchRunnable.isRunning())
            edit.putLong("START_TIME", stopwatchRunnable.getStartTime());
        else
            edit.putLong("START_TIME", startTime);
        edit.putInt("LAP_COUNTER", lapCount);
        edit.putLong("LAST_LAP_TIME", lastLapTime);
        // A null lastLapTotalTime leaves any stored LAST_LAP_TOTAL_TIME unchanged.
        if (lastLapTotalTime != null) {
            edit.putLong("LAST_LAP_TOTAL_TIME", lastLapTotalTime);
        }
        // apply() writes asynchronously, so widgets are updated from the in-memory values.
        edit.apply();

        StopwatchWidgetProvider.updateAllWidgets(c.getApplicationContext());
    }
}
