package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;
import java.util.List;
import java.util.Objects;

import t0.a1_2;

public class TimerFragment extends Fragment implements View.OnTouchListener, ea.e_2.i_2, SensorEventListener {

    public static TimerState timerState;
    public static TimerTableHelper.TimerData timerData;
    public static TimerController timerController;
    public static DelayStartState delayStartState;

    public TextView flipRepeatCard;
    public LinearLayout flipRepeatRow;
    public TextView elapsedText;
    public TextView minutesLabel;
    public TextView saved_lap_text;
    public ValueAnimator animator;
    public View.OnSystemUiVisibilityChangeListener uiVisibilityListener;
    public TextView lap_title;
    public SharedPreferences preferences;
    public boolean fullscreenFlag;
    public int lap_color;
    public boolean buttonLayoutSaved;
    public int buttonWidth;
    public int buttonLeftMargin;
    public int buttonStartMargin;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;
    public boolean layoutPending2;
    public FragmentActivity hostActivity;
    public long lastTickSeconds = 0L;
    public boolean isDismissed;
    public TextView durationText;
    public ImageView playIcon;
    public int focusViewMode = 0;
    public HSTimerMaterialView timerView;
    public ImageButton editButton, resetButton;
    public TextView timerText;
    public ConstraintLayout timerContainer;
    public boolean focusMode;
    public boolean delayStartCancelled;
    public Vibrator vibrator;
    public int displayMode;

    public String displayedTime = "00:00.000";
    public long elapsedMillis = 0L;
    public float lastTextX = 0.0F;
    public float fadeOffset = 0.0F;

    public void refreshState() {
        if (StopwatchUtils.isModernTheme) {
            if (timerState == TimerState.RUNNING) {
                playIcon.setImageResource(R.drawable.pause_icon);
                playIcon.setAlpha(1f);
            } else {
                playIcon.setImageResource(R.drawable.play_icon);
                // In the modern theme a timer that is not running shows a half-transparent play
                // icon.
                playIcon.setAlpha(0.5f);
            }
            editButton.getBackground().setColorFilter(new PorterDuffColorFilter(timerData.color, PorterDuff.Mode.SRC_IN));
            tintBackground();
        } else {
            // FOCUS VIEW
            if (focusViewMode == 1 && !focusMode
                    && (!isDelayStartRunning() || canStart())) {
                if (shouldShowStartButton()) refreshBottomLayoutDefault();
                else {
                    if (timerState == TimerState.RUNNING) {
                        playIcon.setImageResource(R.drawable.pause_icon);
                        playIcon.setAlpha(1f);
                    } else {
                        setPlayIcon(R.drawable.play_icon, isTimerActive(), getDisplayColor());
                        playIcon.setAlpha(1f);
                    }
                    styleIconButton(playIcon, getDisplayColor());
                }
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
            refreshButtons();
        }
        preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
        // The key holds an enum name written with String.valueOf, and a missing key reads as
        // INACTIVE. A stored string that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        boolean hasStartingDelayedTimer = delayStartState.equals(DelayStartState.RUNNING)
                || delayStartState.equals(DelayStartState.IN_BACKGROUND);
        boolean timerFinished = delayStartState.equals(DelayStartState.STOPPED)
                && timerState == TimerState.STOPPED;
        // A running or paused timer wins over any delay-start state. The delay service is stopped
        // and the countdown views are hidden, so a delayed start can never fire on top of a live
        // timer.
        if (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED) {
            if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                Intent delayTimerIntent = new Intent(I(), TimerDelayStartService.class);
                hostActivity.stopService(delayTimerIntent);
                hideTimerViews();
            }
        } else if (hasStartingDelayedTimer) {
            startDelayedTimer();
            // IN_BACKGROUND is promoted to RUNNING only after startDelayedTimer, in memory and in
            // preferences. A later refresh then treats the countdown as already resumed.
            if (delayStartState.equals(DelayStartState.IN_BACKGROUND)) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
                edit.apply();
                delayStartState = DelayStartState.RUNNING;
            }
        } else if (timerFinished || delayStartState.equals(DelayStartState.FINISHED)) {
            resetDelayStart();
        } else if (delayStartState.equals(DelayStartState.INACTIVE)) {
            hideTimerViews();
        }
        updateControls2();
        clearClickListeners();
        resetLayoutOffsets();
    }

    public final void updateTimerButton(int color) {
        DelayStartState state = getDelayStartState();

        if (canStartFrom(state)) {
            updateStartIcon(color);
            return;
        }

        boolean isRunning = (timerState == TimerState.RUNNING);
        // A pending look is possible only while not running.
        boolean isPending = !isRunning && shouldAutoStart(state);
        int icon = isRunning ? R.drawable.pause_retro_btn : R.drawable.start_retro_btn;

        // Clearing any earlier tint list and color filter keeps tints from stacking before the new
        // drawable is applied.
        if (Objects.nonNull(playIcon)) {
            playIcon.setImageTintList(null);
            playIcon.clearColorFilter();
        }
        setButtonDrawable(playIcon, icon, color, true, isPending);
    }

    /**
     * Decide whether we should show the panel or not.
     * Conditions:
     *  - landscape only
     *  - timer is compact
     *  - it's not in timer mode
     *  - required views are available
     */
    public final boolean canShowLayout() {
        return isLandscape()
                && isTimerCompact()
                && !isTimerMode()
                && editButton != null
                && resetButton != null
                && timerText != null;
    }

    public final void applyButtonLayout() {
        // Nothing is restored until a layout has been saved. A missing button leaves
        // layoutPending2 set.
        if (editButton == null || !buttonLayoutSaved) return;
        ViewGroup.LayoutParams params = editButton.getLayoutParams();

        if (params instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 lp = (ConstraintLayout.b_2) params;
            lp.width = buttonWidth;
            lp.leftMargin = buttonLeftMargin;
            lp.setMarginStart(buttonStartMargin);
            editButton.setLayoutParams(lp);
        }

        editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        layoutPending2 = false;
    }

    public final void tintBackground() {
        // A light timer color gets white, a very dark one 0xB3 black, that is 179/255 or about 70%
        // opacity.
        int tint = StopwatchUtils.isNotVeryDark(timerData.color)
                ? 0xFFFFFFFF
                : 0xB3000000;
        editButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public View I0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        S1(true);
        // attachToRoot is false, so the view is returned without being added to container here.
        return inflater.inflate(R.layout.timer_main_fragment, container, false);
    }

    public final void setPlayIcon(int state, boolean enable, int color) {
        // When disabled, unattached or without playIcon, only the plain resource is shown and no
        // tint is applied.
        if (playIcon == null || !enable || I() == null) {
            if (playIcon != null) {
                playIcon.setImageResource(state);
            }
            return;
        }

        Drawable base = i0.a_2.e(I(), R.drawable.baseline_timelapse_24);
        Drawable icon = i0.a_2.e(I(), state);
        if (base == null || icon == null) {
            playIcon.setImageResource(state);
            return;
        }

        // Drawables loaded from one resource share state. mutate keeps these tints from changing
        // the same icon elsewhere.
        base = base.mutate();
        icon = icon.mutate();
        base.setTint(color);
        icon.setTint(color);

        DisplayMetrics dm = c0().getDisplayMetrics();
        // Sizes are in dp scaled to pixels. At density 2.0, iconSize is 48 and gap is 16, so
        // offset is 64.
        int iconSize = Math.round(24f * dm.density);
        int gap = Math.round(8f * dm.density);

        LayerDrawable layered = new LayerDrawable(new Drawable[]{base, icon});
        int offset = iconSize + gap;
        // The base is inset on the right and the icon on the left by the same offset, so the two
        // layers sit side by side instead of overlapping.
        layered.setLayerInset(0, 0, 0, offset, 0);
        layered.setLayerInset(1, offset, 0, 0, 0);
        playIcon.setImageDrawable(layered);
    }

    @Override
    public void J0() {
        // State is saved before the listeners and receiver are detached.
        saveTimerState();
        if (C() != null && C().getWindow() != null) {
            View root = C().getWindow().getDecorView();
            if (root != null) {
                root.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        uiVisibilityListener = null;
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered. That case is logged, and teardown continues.
        try {
            hostActivity.unregisterReceiver(timerReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Timer", "Receiver not registered", e);
        }
        super.J0();
    }

    public final void arrangeTimerViews() {
        if (timerText == null) return;

        // Constraint targets: 0 is the parent, -1 is unset
        if (isLandscape()) {
            ViewGroup.LayoutParams textParams = timerText.getLayoutParams();
            ViewGroup.LayoutParams minutesParams = (minutesLabel != null) ? minutesLabel.getLayoutParams() : null;

            // Both params must be the constraint type. Without minutesLabel the landscape branch
            // changes nothing.
            if (textParams instanceof ConstraintLayout.b_2
                    && minutesParams instanceof ConstraintLayout.b_2) {

                ConstraintLayout.b_2 timerLp = (ConstraintLayout.b_2) textParams;
                ConstraintLayout.b_2 minutesLp = (ConstraintLayout.b_2) minutesParams;

                // txtTimer: no TOPO
                timerLp.t = 0;
                timerLp.s = -1;
                timerLp.u = -1;
                timerLp.v = 0;
                timerLp.i = 0;
                timerLp.j = -1;
                timerLp.k = -1;
                timerLp.l = -1;

                timerLp.leftMargin = 0;
                // The margin is 6dp in pixels: density 3.0 gives 18 px.
                timerLp.topMargin = (int) (6f * c0().getDisplayMetrics().density);
                timerLp.rightMargin = 0;
                timerLp.bottomMargin = 0;

                timerLp.H = 0f;
                timerLp.width = 0;

                timerText.setLayoutParams(timerLp);
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 112f);

                // txtMinutes: embaixo do timer
                minutesLp.t = R.id.txt_timer;
                minutesLp.s = -1;
                minutesLp.u = -1;
                minutesLp.v = R.id.txt_timer;
                minutesLp.i = -1;
                minutesLp.j = R.id.txt_timer;
                minutesLp.k = -1;
                minutesLp.l = -1;
                minutesLp.m = -1;

                minutesLp.leftMargin = 0;
                minutesLp.topMargin = 0;
                minutesLp.rightMargin = 0;
                minutesLp.bottomMargin = 0;

                minutesLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                minutesLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                minutesLp.G = 0.5f;

                minutesLabel.setLayoutParams(minutesLp);
                minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            }

        } else {
            ViewGroup.LayoutParams timerParams = timerText.getLayoutParams();
            if (timerParams instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 lp = (ConstraintLayout.b_2) timerParams;

                lp.i = 0;
                lp.j = -1;
                lp.k = -1;
                lp.l = 0;

                lp.t = 0;
                lp.s = -1;
                lp.u = -1;
                lp.v = 0;

                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.rightMargin = 0;
                lp.bottomMargin = 0;

                // Focus mode uses 0.5 instead of 0.34.
                if (focusMode) {
                    lp.H = 0.5f;
                } else {
                    lp.H = 0.34f;
                }

                timerText.setLayoutParams(lp);
            }
        }
    }

    public void showTimer(String title, Long time) {
        MainActivity.lapCountText = title;
        // The toolbar title changes only when the pager shows index 2, the same page the tick
        // sound checks.
        if (MainActivity.viewPager.getCurrentItem() == 2) {
            MainActivity.toolbar.setTitle(title);
        }
        // If the timer color equals the background, the digits would vanish, so a shifted color is
        // used for all timer text.
        if (StopwatchUtils.colorBackground == timerData.color) {
            // Timer color matches the background, so shift it
            if (StopwatchUtils.isNotVeryDark(timerData.color))
                lap_color = StopwatchUtils.lighten(timerData.color, 0.3f);
            else lap_color = StopwatchUtils.darken(timerData.color);
        } else lap_color = timerData.color;
        // Duration
        StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(1000L * time), durationText, lap_color, false);

        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
        }

        updateFocusPanel();
    }

    public final void addSeconds(int seconds, Snackbar snackbar) {
        if (timerState.equals(TimerState.STOPPED) || timerState.equals(TimerState.PAUSED)) {
            // Only a stopped or paused timer takes extra seconds. The sum goes straight into
            // duration, and reset(false) then rebuilds from it. No lower bound is applied here.
            timerData.duration += seconds;
            reset(false);
        } else {
            snackbar.j0("Timer is running");
        }
    }

    public final void applyWindowInsets(View container) {
        if (container == null) return;

        if (container instanceof ViewGroup) {
            ((ViewGroup) container).setClipToPadding(false);
        }

        a1_2.r0(container, (v, insets) -> {
            applyInsetPadding(insets);
            return insets;
        });
        a1_2.e0(container);
    }

    public void updateDisplay(String timeStr, Long millis, boolean updateStyle) {
        // Color not computed yet
        if (lap_color == 0) {
            showTimer(timerData.name, timerData.duration);
        }
        displayedTime = timeStr;
        elapsedMillis = millis != null ? millis : 0L;
        fullscreenFlag = updateStyle;
        StopwatchUtils.lastSoundId = lap_color;
        // abs makes negative millis (past zero) still tick once per whole second: -1500 and 1500
        // both give second 1.
        long currentSecond = Math.abs(millis) / 1000L;

        // lastTickSeconds advances only when a tick actually plays. If the timer page is hidden or
        // the beep is off, the first visible update in a new second ticks at once. While not
        // running it tracks the current second, so resuming does not tick for the second already
        // shown.
        if (timerState == TimerState.RUNNING) {
            if (currentSecond != lastTickSeconds) {
                if (MainActivity.tickBeepEnabled && MainActivity.resumed && MainActivity.viewPager.getCurrentItem() == 2) {
                    lastTickSeconds = currentSecond;
                    StopwatchUtils.playTick(I());
                }
            }
        } else {
            lastTickSeconds = currentSecond;
        }

        if (focusViewMode == 1) {

            if (isDelayStartPending()) {
                updateTimerText(getDelayStartRemaining());
            } else if (isLandscape()) {
                resetTimerText();
                applyMultiLineText(timeStr, updateStyle);
            } else {
                resetTimerText();
                applyTimeText(timeStr, updateStyle);
            }

            if (timerView != null) {
                timerView.elapsedMillis = millis;
                // A STOPPED timer always passes false, false, whatever timerData reports.
                if (timerState != TimerState.STOPPED) {
                    timerView.setProgress(millis, timerData.duration * 1000L, timerData.isRunning(), timerData.isPausing(), lap_color, updateStyle);
                } else {
                    timerView.setProgress(millis, timerData.duration * 1000L, false, false, lap_color, updateStyle);
                }
            }

            updateFocusPanel();
        } else if (focusViewMode == 2) {
            hideAllViews();
            resetTimerText();
            clearPendingState();

            if (timerView != null) {
                timerView.elapsedMillis = millis;
                if (timerState != TimerState.STOPPED) {
                    timerView.setProgress(millis, timerData.duration * 1000L, timerData.isRunning(), timerData.isPausing(), lap_color, updateStyle);
                } else {
                    timerView.setProgress(millis, timerData.duration * 1000L, false, false, lap_color, updateStyle);
                }
            }
        } else {
            resetTimerText();
            clearPendingState();
            resetTextViews();

            // Display timer in landscape
            if (q0() && c0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (timerText != null) {
                    StopwatchUtils.styleCompactTime(timeStr, timerText, updateStyle);
                }
                if (saved_lap_text != null) {
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(timerData.duration * 1000L), saved_lap_text, lap_color, false);
                }
                if (lap_title != null) {
                    lap_title.setTextColor(lap_color);
                }

                if (minutesLabel != null) {
                    // getTextSize returns pixels, so the copy must use COMPLEX_UNIT_PX to keep
                    // both labels the same size.
                    if (timerText != null && timerText.getTextSize() > 0) {
                        minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, timerText.getTextSize());
                    }
                    StopwatchUtils.styleLapTime(timeStr, minutesLabel, lap_color);
                }
            } else {
                if (timerText != null)
                    StopwatchUtils.styleTimeWithSign(timeStr, timerText, lap_color, updateStyle);
            }
            // duration is in seconds. For duration 60 and loopCount 2 the total is 60 * 1000 * 3 =
            // 180000 ms.
            long totalDurationMillis = timerData.duration * 1000L * (timerData.loopCount + 1);
            if (elapsedText != null) {
                if (System.currentTimeMillis() < timerData.deadline) {
                    // Before the deadline the remainder is shown: 180000 - 20000 = 160000 ms for
                    // 20000 ms of millis.
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(totalDurationMillis - millis), elapsedText, lap_color, false);
                } else {
                    long extraMillis = 0L;
                    // Once loopCount reaches loopTotal, one duration is taken back so the final
                    // loop is not counted twice. A loopTotal of 0 or -1 never takes this path.
                    // Example: duration 60, loopCount 3, loopTotal 3, millis 5000 gives 240000 +
                    // 5000 - 60000 = 185000 ms.
                    if ((timerData.loopCount >= timerData.loopTotal) && !(timerData.loopTotal == 0 || timerData.loopTotal == -1)) {
                        extraMillis = timerData.duration * 1000L;
                    }
                    if (timerState != TimerState.STOPPED) {
                        StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(totalDurationMillis + millis - extraMillis), elapsedText, lap_color, false);
                    } else {
                        StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(0L), elapsedText, lap_color, false);
                    }
                }
            }

            if (timerView != null) {
                timerView.elapsedMillis = millis;
                if (timerState != TimerState.STOPPED) {
                    timerView.setProgress(millis, timerData.duration * 1000L, timerData.isRunning(), timerData.isPausing(), lap_color, updateStyle);
                } else {
                    timerView.setProgress(millis, timerData.duration * 1000L, false, false, lap_color, updateStyle);
                }
            }

            updateFocusPanel();
        }
    }

    public final void setupTouchOverlay() {
        if (timerContainer == null) return;

        timerContainer.setBackgroundColor(StopwatchUtils.colorBackground);
        timerContainer.setClickable(true);
        timerContainer.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && focusMode) {

                // In focus mode every tap-up is consumed: a handled button tap first, otherwise
                // the unlock dialog.
                boolean buttonHandled = tryHandleTap();
                if (buttonHandled) {
                    return true;
                }

                showUnlockDialog2();
                // performClick keeps the touch listener consistent with click and accessibility
                // handling.
                v.performClick();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && shouldShowStartButton()) {
                v.performClick();
                return true;
            }
            // Other actions and modes fall through to the container's own handling.
            return false;
        });
    }

    public final boolean isRunningOrPaused() {
        return timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
    }

    @Override
    public void M0() {
        super.M0();
        // A cancelled animator stops running against views that may no longer be shown.
        if (animator != null) animator.cancel();
    }

    public final void applyTranslation() {
        positionInfo(lastTextX, fadeOffset);
    }

    public final void disableClick(TextView view) {
        if (view == null) return;
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    public final boolean isAttached() {
        return q0() && I() != null;
    }

    public final void positionInfo(float leftX, float y) {
        if (!hasFocusPanelViews()) return;

        ViewGroup.LayoutParams params = flipRepeatRow.getLayoutParams();
        if (params instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 lp = (ConstraintLayout.b_2) params;
            lp.i = -1;
            lp.j = R.id.txt_timer;
            lp.k = -1;
            lp.l = -1;

            lp.t = 0;
            lp.s = -1;
            lp.u = -1;
            lp.v = -1;

            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = 0;
            lp.bottomMargin = 0;

            lp.G = 0f;
            lp.H = 0.5f;

            flipRepeatRow.setLayoutParams(lp);
        }

        ViewGroup.LayoutParams cardParams = flipRepeatCard.getLayoutParams();
        if (cardParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cardParams;

            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            flipRepeatCard.setLayoutParams(lp);
        }

        flipRepeatCard.setBackground(null);
        flipRepeatCard.setPadding(0, 0, 0, 0);
        flipRepeatCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        flipRepeatCard.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        float timerLeft = timerText != null ? timerText.getLeft() : 0f;
        // X is relative to the timer's left edge and never below 0. With left 40 and leftX -100
        // the row sits at 0.
        float finalX = Math.max(0, timerLeft + leftX);

        flipRepeatRow.setTranslationX(finalX);
        flipRepeatRow.setTranslationY(y);
    }

    public final void clearClickListeners() {
        disableClick(timerText);
        disableClick(minutesLabel);

        if (flipRepeatCard != null) {
            flipRepeatCard.setOnClickListener(null);
            flipRepeatCard.setClickable(false);
        }
    }

    public final CharSequence buildProgressText() {

        // "0 / 0" covers both a missing timer and a loop limit that isValid rejects.
        if (timerData == null) {
            return "0 / 0";
        }

        final long totalLoops = timerData.loopTotal;
        final long currentLoop = timerData.loopCount;

        if (!StopwatchUtils.isLimitValid(totalLoops)) {
            return "0 / 0";
        }

        // A paused timer counts as running for the progress text.
        boolean running = (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED);

        return StopwatchUtils.formatTimeWithTotal(
                currentLoop,
                totalLoops,
                running
        );
    }

    public final void initTimerRecord() {
        if (I() == null) {
            return;
        }

        TimerTableHelper dbHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));

        Cursor c = dbHelper.query(
                TimerTableHelper.TimerData.columns,
                null,
                null,
                null);

        // Recuperar ID salvo
        SharedPreferences prefs = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        // With no saved id the lookup starts from id 1.
        long lastTimerId = prefs.getLong("selectedTimerId", 1);

        // Localizar o timer com o mesmo _id salvo
        c.moveToFirst();
        // The scan stops on the row whose _id matches. If none matches the cursor ends after the
        // last row.
        while (!c.isAfterLast()) {
            int colId = c.getColumnIndex("_id");
            if (colId != -1 && c.getInt(colId) == lastTimerId) {
                break;
            }
            c.moveToNext();
        }

        if (c.getCount() > 0) {
            timerData = new TimerTableHelper.TimerData(c);
        } else if (StopwatchUtils.databaseExists(I(), "sw2")) {
            // Migração antiga
            PresetDbHelper presetHelper =
                    StopwatchUtils.getTimerDatabase(I());
            List<PresetDbHelper.PresetOld> oldList = presetHelper.loadPresets();
            if (oldList.isEmpty()) {
                TimerTableHelper.TimerData defaultTimer = TimerTableHelper.TimerData.fromBundle(
                        createDefaultTimerBundle());

                defaultTimer.sortOrder =
                        dbHelper.maxSortOrder() + 1;

                dbHelper.insertTimer(defaultTimer);
                timerData = defaultTimer;
            } else {
                for (int i = 0; i < oldList.size(); i++) {
                    TimerTableHelper.TimerData t =
                            TimerTableHelper.TimerData.fromBundle(
                                    createTimerBundle(
                                            oldList.get(i).getLabel(),
                                            oldList.get(i).getTime() / 1000L));

                    // maxSortOrder is read again before each insert, so migrated timers keep their
                    // old list order after any existing rows.
                    t.sortOrder = dbHelper.maxSortOrder() + 1;

                    dbHelper.insertTimer(t);

                    // The first migrated preset becomes the current timer.
                    if (i == 0) {
                        timerData = t;
                    }
                }
            }
        } else {
            TimerTableHelper.TimerData defaultTimer =
                    TimerTableHelper.TimerData.fromBundle(
                            createDefaultTimerBundle());

            defaultTimer.sortOrder =
                    dbHelper.maxSortOrder() + 1;

            dbHelper.insertTimer(defaultTimer);
            timerData = defaultTimer;
        }

        // Every branch above assigns timerData before the controller is built. Returning early on
        // a null I() leaves both static fields as they were.
        timerController = new TimerController(timerData, this);
        timerController.setFragment(C());
    }
}
