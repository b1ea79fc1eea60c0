package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.o_2;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import app.picker.TimerSettingsDialog;

import t0.a1_2;

public class TimerFragment extends Fragment implements View.OnTouchListener,
        TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {

    /**
     * These static fields are shared by every instance of the fragment, so the last writer wins.
     */
    public static TimerState timerState;
    public static TimerModel.TimerSnapshot timerData;
    public static TimerController timerController;
    public static DelayStartState delayStartState;
    public long lastEventTime;
    public int paddingTop;
    public SensorManager sensorManager;
    public int paddingRight;
    public Snackbar snackbar;
    public int paddingBottom;
    public TextView snackbarText;
    public boolean bigPaddingSaved;
    public boolean bigWidthApplied;
    public int buttonStartOffset;
    public Snackbar infoSnackbar;
    public int buttonBottomOffset;
    public TextView infoSnackbarText;
    public int bottomBtnWidth;
    public ValueAnimator animator;
    public int bottomBtnHeight;
    public TextView timerSetTitle;
    public int bottomBtnRightMargin;
    public TextView durationText;
    public int bottomBtnBottomMargin;
    public TextView elapsedText;
    public int bottomBtnEndMargin;
    public Vibrator vibrator;
    public int bottomBtnPaddingLeft;
    public boolean isLocked;
    public int bottomBtnPaddingTop;
    public Dialog optionsDialog;
    public int bottomBtnPaddingRight;
    public ImageButton resetButton;
    public int bottomBtnPaddingBottom;
    public o_2 hostActivity;
    public View.OnSystemUiVisibilityChangeListener uiVisibilityListener;
    public long accumulatedTime;
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public boolean fullscreenFlag;
    public TextView timerSetText;
    public boolean hasSensor;
    public int extraBottomPadding;
    public ConstraintLayout timerContainer;
    public String currentText;
    public View bigButtonBar;
    public String lastSettingValue;
    public TextView hoursText;
    public TextView minutesText;
    public ValueAnimator pulseAnimator;
    public TextView secondsText;
    public FrameLayout landscapeContentHost;
    public TextView millisText;
    public int landscapeLayoutId;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    public float arcProgress;
    public boolean focusMode;
    public boolean delayStartCancelled;
    public boolean constraintAdjusted;
    public androidx.constraintlayout.widget.c_2 constraintSet;
    public boolean layoutUpdateScheduled;
    public int basePaddingLeft;
    public int basePaddingTop;
    public int basePaddingRight;
    public int basePaddingBottom;
    public boolean layoutLogicPending;
    public int animationWidth;
    public boolean layoutRestorePending;
    public boolean buttonLayoutSaved;
    public ImageButton editButton;
    public boolean layoutUpdatePending;
    public TextView hintText;
    public int buttonStartMargin;
    public HSTimerMaterialView timerView;
    public int buttonHeight;
    public HSTimerModel model;
    public int buttonWidth;
    public TextView centerNumberText;
    public int buttonBottomMargin;
    public ImageView playIcon;
    public int buttonLeftMargin;
    public long lastTickTime;
    public int paddingLeft;
    public Handler handler = new Handler();
    public boolean sensorArmed = true;
    public long lastTickSeconds = 0L;
    public int focusViewMode = 0;
    public String displayedTime = "00:00.000";
    public long elapsedMillis = 0L;
    public float lastTextX = 0.0F;
    public float fadeOffset = 0.0F;
    /**
     * Integer.MIN_VALUE is a sentinel that no real second value matches, so the first tick is
     * treated as new.
     */
    public int lastSecond = Integer.MIN_VALUE;
    public DelayStartState delayState = DelayStartState.INACTIVE;
    public float animationProgress = 1.0F;
    /**
     * -1 marks that no hash has been stored yet.
     */
    public int textViewHash = -1;
    public Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            // The snackbar and hint are created only when C() is non-null. The calls after the if
            // statement reuse whatever is stored in these fields.
            if (C() != null) {
                TimerFragment.setSnackbar(TimerFragment.this,
                        Snackbar.h0(C().findViewById(android.R.id.content), "", 1500));
                View view = TimerFragment.getSnackbar(TimerFragment.this)
                        .F();
                TimerFragment.setHintText(
                        TimerFragment.this, view.findViewById(com.lansabex.stopwatch.R.id.snackbar_text));
                TimerFragment.getHintText(TimerFragment.this)
                        .setCompoundDrawablesWithIntrinsicBounds(com.lansabex.stopwatch.R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                view.getBackground().setTint(StopwatchUtils.colorDark);
                TimerFragment.getHintText(TimerFragment.this).setCompoundDrawablePadding(50);
                view.setClickable(false);
            }
            // Switching on a null String throws NullPointerException, so the action must be set
            // before this runs. Values not listed here leave the snackbar text as it is.
            String x = MainActivity.proximityHoldTimerAction;
            switch (x) {
                case "start_pause":
                    if (timerState.equals(TimerState.RUNNING)) {
                        TimerFragment.refreshTimerView(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).j0(TimerFragment.this.c0().getString(com.lansabex.stopwatch.R.string.pause));
                    } else if (timerState.equals(TimerState.PAUSED)) {
                        TimerFragment.reloadTimerLayout(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).j0(TimerFragment.this.c0().getString(com.lansabex.stopwatch.R.string.resume));
                    } else if (timerState.equals(TimerState.STOPPED)) {
                        TimerFragment.reloadCountdown(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).j0(TimerFragment.this.c0().getString(com.lansabex.stopwatch.R.string.start));
                    }
                    break;
                case "restart":
                    TimerFragment.getSnackbar(TimerFragment.this)
                            .j0(TimerFragment.this.c0().getString(com.lansabex.stopwatch.R.string.reset));
                    TimerFragment.setFullscreenAndRefresh(TimerFragment.this, false);
                    TimerFragment.finishTimerUi(TimerFragment.this);
                    if (MainActivity.resetBeepEnabled)
                        StopwatchUtils.playBeep(TimerFragment.this.I());
                    break;
                case "1min":
                    TimerFragment.getSnackbar(TimerFragment.this).j0("+1 min");
                    TimerFragment.showSnackbarAt(TimerFragment.this, 60, TimerFragment.getSnackbar(TimerFragment.this));
                    break;
                case "15sec":
                    TimerFragment.getSnackbar(TimerFragment.this).j0("+15 sec");
                    TimerFragment.showSnackbarAt(TimerFragment.this, 15, TimerFragment.getSnackbar(TimerFragment.this));
                    break;
            }
            // "none" is handled after the switch because it has no case of its own.
            if (MainActivity.proximityHoldTimerAction.equals("none"))
                TimerFragment.getSnackbar(TimerFragment.this).j0(TimerFragment.this.c0().getString(com.lansabex.stopwatch.R.string.none));

            TimerFragment.getHintText(TimerFragment.this).setTextColor(TimerFragment.timerData.color);
            TimerFragment.getSnackbar(TimerFragment.this).V();
        }
    };

    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finished = intent.getBooleanExtra("countdownTimerFinished", false);
            // Once the countdown has finished, or the delay start has been cancelled, no tick is
            // drawn. Only the finished case reloads the countdown. A cancelled run returns without
            // touching the views.
            if (finished || isInBackground(TimerFragment.this)) {
                if (finished) {
                    TimerFragment.reloadCountdown(TimerFragment.this);
                }
                return;
            }

            // This runs on every live tick, before the text and arc are updated from the same
            // broadcast.
            startDelayedTimer();

            long remainingMs = intent.getLongExtra("millisUntilFinished", 0L);
            // Shows whole seconds rounded up so the last partial second reads "1", never "0". For
            // example, 2500 ms gives 2 + 1 = "3", 999 ms gives "1", and exactly 1000 ms gives "2".
            // A broadcast without the extra counts as 0 ms and shows "1".
            getTimeTextView(TimerFragment.this).setText(String.valueOf(remainingMs / 1000L + 1L));

            // Sync the arc with the broadcast value
            getDelayArcView(TimerFragment.this).elapsedMillis = remainingMs;
            getDelayArcView(TimerFragment.this).invalidate();

            if (isCountingDown(TimerFragment.this) && getIconView(TimerFragment.this) != null) {
                getIconView(TimerFragment.this).invalidate();
            }
        }
    };

    /**
     * Returns the stored value so the call can be used inside an expression.
     */
    public static long setAccumulatedTime(TimerFragment timerFragment, long value) {
        timerFragment.accumulatedTime = value;
        return value;
    }

    private void applyButtonTheme() {
        // The modern theme keeps its own button look, so nothing is restyled here.
        if (StopwatchUtils.isModernTheme) return;
        // The checks run in priority order: start-button layout first, then compact flip mode, and
        // only then per-button tinting.
        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
            return;
        }
        if (isCompactMode()) {
            styleButtons();
            return;
        }
        int color = getFallbackColor();
        styleIconButton(playIcon, getDisplayColor());
        styleIconButton(editButton, color);
        styleIconButton(resetButton, color);
        applyBottomButtonLayout(editButton);
        applyBottomButtonLayout(resetButton);
    }

    public static boolean isInBackground(TimerFragment timerFragment) {
        return timerFragment.delayStartCancelled;
    }

    private void applyButtonStyles() {
        int color = getDisplayColor();
        updateTimerButton(color);
        setButtonDrawable(editButton, com.lansabex.stopwatch.R.drawable.edit_reto_btn, null, true, false);
        setButtonDrawable(resetButton, com.lansabex.stopwatch.R.drawable.reset_retro_btn, color, true, false);
        updateButtonBar();
    }

    private int getButtonTint(int backgroundColor) {
        if (StopwatchUtils.isNotVeryDark(backgroundColor)) return Color.WHITE;
        // This is black at 0xE6 = 230/255 alpha, about 90% opacity.
        return 0xE6000000;
    }

    private void updateDelayStartState() {
        if (preferences == null) return;
        // A running or paused timer takes precedence over whatever delay state is stored, so the
        // delay views are hidden.
        if (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED) {
            hideTimerViews();
            return;
        }

        // A missing key reads as INACTIVE. A stored name that is not a DelayStartState constant
        // makes valueOf throw IllegalArgumentException.
        DelayStartState state = DelayStartState.valueOf(preferences.getString(
                "TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        if (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND) {
            startDelayedTimer();
        } else if (state == DelayStartState.STOPPED || state == DelayStartState.FINISHED) {
            resetDelayStart();
        } else {
            hideTimerViews();
        }
    }

    public static DelayStartArcView getDelayArcView(TimerFragment fragment) {
        return fragment.delayArcView;
    }

    private boolean isDelayStartWaiting() {
        if (preferences == null) return false;
        DelayStartState state = DelayStartState.valueOf(preferences.getString(
                "TIMER_DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)));
        // A stored STOPPED delay counts as waiting only while the timer itself is stopped. RUNNING
        // and IN_BACKGROUND always count.
        return (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND)
                || (state == DelayStartState.STOPPED && timerState == TimerState.STOPPED);
    }

    private int getContrastTint() {

        if (StopwatchUtils.chooseTextColors(getDisplayColor()))
            return Color.WHITE;
        // This is black at 0xDE = 222/255 alpha, about 87% opacity.
        return 0xDE000000;
    }

    public static boolean isCountingDown(TimerFragment fragment) {
        return fragment.canStart();
    }

    private void setButtonDrawable(View view, int drawableRes, Integer fillColor, boolean fill, boolean stroke) {
        // Non-image views and the modern theme are left untouched. When the background cannot be
        // built, the current look is kept.
        if (view instanceof ImageView == false || StopwatchUtils.isModernTheme) return;
        Drawable bg = buildButtonBackground(drawableRes, fillColor, fill, stroke);
        if (bg != null) styleImageButton(view, bg);
    }

    private boolean isDelayStartRunning() {
        if (preferences == null) return false;
        DelayStartState state = DelayStartState.valueOf(preferences.getString(
                "TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        return state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND;
    }

    public static void openEditDialog(TimerFragment fragment) {
        fragment.showEditDialog();
    }

    private void styleImageButton(View view, Drawable drawable) {
        if (!(view instanceof ImageView) || StopwatchUtils.isModernTheme) return;
        ImageView imageView = (ImageView) view;
        // Earlier tints and filters are dropped first so they cannot stack on the new drawable.
        imageView.setImageTintList(null);
        imageView.setBackgroundTintList(null);
        imageView.clearColorFilter();
        imageView.setImageDrawable(drawable);
        imageView.setBackground(null);
        if (imageView == playIcon && shouldShowStartButton()) {
            int color = getDisplayColor();
            Drawable current = imageView.getDrawable();
            if (current != null) {
                // The drawable is mutated before filtering so the color does not spread to other
                // views that share the same drawable state.
                Drawable mutated = current.mutate();
                if (mutated instanceof LayerDrawable) {
                    // Only the base layer takes the theme color
                    LayerDrawable layers = (LayerDrawable) mutated;
                    Drawable baseLayer = layers.getDrawable(0);
                    if (baseLayer != null) {
                        baseLayer.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    }
                    imageView.setImageDrawable(layers);
                } else {
                    mutated.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    imageView.setImageDrawable(mutated);
                }
            }
            // This clears only the ImageView's own filter. The MULTIPLY filter set on the drawable
            // above stays in place.
            imageView.clearColorFilter();
        } else {
            imageView.clearColorFilter();
        }
        if (imageView == resetButton && shouldShowStartButton()) {
            tintImage(imageView);
        }
        imageView.setAlpha(1.0f);
        imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyButtonLayout(imageView);
        Drawable shown = imageView.getDrawable();
        if (shown != null) {
            shown.invalidateSelf();
        }
        imageView.invalidate();
    }

    private boolean isCompactMode() {
        // Compact mode needs a flip device in focus view without focusMode. isTimerMode instead
        // depends on the theme.
        return StopwatchUtils.isFlip && focusViewMode == 1 && !focusMode;
    }

    private t0.c2_2 getWindowInsetsCompat(View view) {
        // Insets are looked up on the window's decor view first, then on the content view. The
        // passed view is used only when neither gives a result.
        if (C() != null) {
            Window window = C().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    t0.c2_2 insets = a1_2.D(decorView);
                    if (insets != null) return insets;
                }
            }
            View contentView = C().findViewById(android.R.id.content);
            if (contentView != null) {
                t0.c2_2 insets = a1_2.D(contentView);
                if (insets != null) return insets;
            }
        }
        return view != null ? a1_2.D(view) : null;
    }

    private void resetViews() {
        isLocked = false;
        refreshState();
        saveUiLocked();
        resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
        editButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_edit_24dp);
        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
        }

        // The options menu is rebuilt after the lock flag changes. MainActivity.activeInstance
        // must be set when this runs.
        MainActivity.activeInstance.invalidateOptionsMenu();
    }

    public static boolean isTimerLayoutVisible(TimerFragment fragment) {
        return fragment.isTimerMode();
    }

    private void applyButtonLayout(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params instanceof ConstraintLayout.b_2) {
            ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
            int height = getBottomButtonHeight();
            // The side buttons sit at least 34 dp in from the edges, or at 65% of the button
            // height if that is larger. For example, at density 3 with a 120 px button: 34 dp =
            // 102 px and 0.65 * 120 = 78 px, so the margin is 102 px.
            int edgeMargin = Math.max(dpToPx(34), Math.round(height * 0.65f));

            layoutParams.width = height;
            layoutParams.height = height;
            layoutParams.bottomMargin = getStartOffsetPx();
            layoutParams.L = 0.0f;

            layoutParams.i = -1;
            layoutParams.j = -1;
            layoutParams.k = -1;
            layoutParams.l = 0;

            if (imageView == editButton) {
                layoutParams.t = 0;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = -1;
                layoutParams.leftMargin = edgeMargin;
                // Both the absolute and the start/end margins are written, so a stale value in one
                // pair cannot win once the layout direction is resolved.
                layoutParams.setMarginStart(edgeMargin);
                layoutParams.rightMargin = 0;
                layoutParams.setMarginEnd(0);
            } else if (imageView == resetButton) {
                layoutParams.t = -1;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = 0;
                layoutParams.rightMargin = edgeMargin;
                layoutParams.setMarginEnd(edgeMargin);
                layoutParams.leftMargin = 0;
                layoutParams.setMarginStart(0);
            } else if (imageView == playIcon) {
                layoutParams.t = 0;
                layoutParams.s = -1;
                layoutParams.u = -1;
                layoutParams.v = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);
            }

            imageView.setLayoutParams(layoutParams);
        }
        imageView.setElevation(0f);
    }

    private k0.b_2 getWindowInsets(View view, t0.c2_2 windowInsetsCompat) {
        // A MainActivity host computes the insets itself. Any other host uses the compat insets
        // directly.
        if (C() instanceof MainActivity) {
            return ((MainActivity) C()).computeSystemInsets(view, windowInsetsCompat);
        }
        return windowInsetsCompat == null ? k0.b_2.e :
                windowInsetsCompat.g(t0.c2_2.m_2.g() | t0.c2_2.m_2.a());
    }

    public static void applyDefaultBottomLayout(TimerFragment fragment) {
        fragment.refreshBottomLayoutDefault();
    }

    public static ImageView getIconView(TimerFragment fragment) {
        return fragment.playIcon;
    }

    // Sizes the timer view as a centered square inside the container
    private void fitTimerViewToContainer() {
        // This runs only in portrait, with the classic theme, in normal view (focusViewMode 0),
        // and only while a root view exists.
        if (q0() && l0() != null && timerView != null && !isLandscape() && !StopwatchUtils.isModernTheme && focusViewMode == 0) {
            if (timerContainer == null) {
                timerContainer = (ConstraintLayout) l0().findViewById(com.lansabex.stopwatch.R.id.timer_container);
            }
            if (timerContainer != null) {
                int gap = (int) (c0().getDisplayMetrics().density * 6.0F);
                int width = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
                int height = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();
                // When the container has not been measured yet (2 px or less either way), the
                // params are left alone and only the resize runs.
                if (width > 2 && height > 2) {
                    // Fits the largest square into the padded width and into the height minus the
                    // gap, never below 2 px. For example, at density 3 the gap is 18 px, so a 1000
                    // x 1200 area gives a 1000 px square. That leaves 1200 - 1000 - 18 = 182 px
                    // spare, split into a 91 px top margin and a 109 px bottom margin (91 + 18).
                    int size = Math.max(2, Math.min(Math.max(1, width), Math.max(2, height - gap)));
                    int spare = Math.max(0, height - size - gap);
                    int topMargin = spare / 2;
                    // The gap always goes below the square. With an odd spare amount, the extra
                    // pixel also lands at the bottom, because integer division rounds the top half
                    // down.
                    int bottomMargin = spare - topMargin + gap;
                    ViewGroup.LayoutParams params = timerView.getLayoutParams();
                    if (params instanceof ConstraintLayout.b_2) {
                        ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                        layoutParams.i = 0;
                        layoutParams.j = -1;
                        layoutParams.k = -1;
                        layoutParams.l = 0;
                        layoutParams.t = 0;
                        layoutParams.s = -1;
                        layoutParams.u = -1;
                        layoutParams.v = 0;
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        layoutParams.topMargin = topMargin;
                        layoutParams.bottomMargin = bottomMargin;
                        layoutParams.width = size;
                        layoutParams.height = size;
                        layoutParams.G = 0.5F;
                        layoutParams.H = 0.5F;
                        timerView.setLayoutParams(layoutParams);
                        copyLayoutParams();
                        resizeTimerView();
                    }
                } else {
                    resizeTimerView();
                }
            }
        }
    }

    private boolean isLandscape() {
        return q0() && c0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void applyConstraintSet() {
        // The stored constraint set is applied only after an adjustment was recorded and while the
        // container exists.
        if (constraintAdjusted) {
            androidx.constraintlayout.widget.c_2 set = this.constraintSet;
            if (set != null) {
                ConstraintLayout layout = timerContainer;
                if (layout != null) {
                    set.c(layout);
                    timerContainer.requestLayout();
                }
            }
        }
    }

    private void updateFullscreenMode() {
        if (!(C() instanceof MainActivity)) return;
        ((MainActivity) C()).applyFullscreenMode(focusViewMode == 1, 2);
    }

    public static int getFocusViewMode(TimerFragment fragment) {
        return fragment.focusViewMode;
    }

    private boolean isLandscapeCompact() {
        return isLandscape() && focusViewMode == 1 && !focusMode;
    }

    private void restoreLayoutParams() {
        // Each button is restored only if its values were saved earlier. The pending flag below is
        // cleared either way.
        if (editButton != null && buttonLayoutSaved) {
            ViewGroup.LayoutParams params = editButton.getLayoutParams();
            if (params instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                layoutParams.height = buttonHeight;
                layoutParams.bottomMargin = buttonBottomMargin;
                editButton.setLayoutParams(layoutParams);
            }
            editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (resetButton != null && bigPaddingSaved) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                layoutParams.height = bottomBtnHeight;
                layoutParams.bottomMargin = bottomBtnBottomMargin;
                resetButton.setLayoutParams(layoutParams);
            }
            resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, bottomBtnPaddingRight, bottomBtnPaddingBottom);
        }
        layoutRestorePending = false;
    }

    // Shows and lays out the big button bar in focus view, hides it otherwise.
    private void updateButtonBar() {
        if (!q0() || I() == null) return;
        if (l0() == null) return;
        if (bigButtonBar == null) {
            bigButtonBar = l0().findViewById(com.lansabex.stopwatch.R.id.retro_big_time_button_bar);
        }
        if (bigButtonBar == null) return;
        // The bar appears only in focus view with the classic theme, and never while focusMode is
        // set.
        if (!isTimerMode() || focusMode) {
            bigButtonBar.setVisibility(View.GONE);
            return;
        }
        layoutRetroBackground();
        fitButtonBarWidth();
        bigButtonBar.setVisibility(View.VISIBLE);
        layoutButtons();
        bringControlsToFront();
        // The bar is sized once right away and again on the next message-loop pass, after the view
        // has been laid out. The posted code checks the fragment again because it may have been
        // detached by the time it runs.
        bigButtonBar.post(() -> {
            if (!q0() || I() == null || l0() == null) return;
            fitButtonBarWidth();
            layoutButtons();
            bringControlsToFront();
        });
    }

    public static HSTimerMaterialView getTimerView(TimerFragment fragment) {
        return fragment.timerView;
    }

    private boolean isPortraitCompact() {
        return isCompactMode() && !isLandscape();
    }

    private void restoreBigButtonLayout() {
        // bigWidthApplied is cleared only when saved values were actually put back.
        if (resetButton != null && bigPaddingSaved) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.b_2) {
                ConstraintLayout.b_2 layoutParams = (ConstraintLayout.b_2) params;
                layoutParams.width = bottomBtnWidth;
                layoutParams.rightMargin = bottomBtnRightMargin;
                layoutParams.setMarginEnd(bottomBtnEndMargin);
                resetButton.setLayoutParams(layoutParams);
            }
            resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, bottomBtnPaddingRight, bottomBtnPaddingBottom);
            bigWidthApplied = false;
        }
    }

    private boolean isTimerMode() {
        return !StopwatchUtils.isModernTheme && focusViewMode == 1;
    }

    // Positions and sizes the play icon.
    private void layoutIconView() {
        if (playIcon == null) return;
        android.view.ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.b_2)) return;
        ConstraintLayout.b_2 iconParams = (ConstraintLayout.b_2) lp;

        // Only the modern theme outside focus view centers the icon on timerView. Other modes keep
        // their existing anchors and change only the size.
        if (StopwatchUtils.isModernTheme && focusViewMode != 1) {
            // Modern theme: center the icon on the timer view
            iconParams.i = com.lansabex.stopwatch.R.id.timerView;
            iconParams.j  = -1;
            iconParams.k    = -1;
            iconParams.l   = com.lansabex.stopwatch.R.id.timerView;
            iconParams.t = com.lansabex.stopwatch.R.id.timerView;
            iconParams.s  = -1;
            iconParams.u = -1;
            iconParams.v = com.lansabex.stopwatch.R.id.timerView;
            iconParams.leftMargin = 0;
            iconParams.topMargin  = 0;
            iconParams.rightMargin    = 0;
            iconParams.bottomMargin  = 0;
            iconParams.G  = 0.5f;
            iconParams.H = 0.5f;
        }
        int arcRadius = getArcRadius();
        // A positive arc radius sets both width and height, so the icon stays square.
        if (arcRadius > 0) {
            iconParams.width = arcRadius;
            iconParams.height = arcRadius;
        } else if (StopwatchUtils.isModernTheme && focusViewMode != 1) {
            // No arc size: wrap to the drawable's natural size
            iconParams.width = -2;
            iconParams.height = -2;
        }
        playIcon.setLayoutParams(iconParams);
        updateIconSize();
    }
}
