package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.c_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;

import g.a_2;
import java.util.WeakHashMap;

import k0.b_2;
import t0.c2_2;

/**
 * Stopwatch screen that also receives touch and sensor events. The state fields are static, so
 * every instance sees the same stopwatch and delay-start state.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;
    public Long lastWholeSecond;
    public int accentColor;
    public int textColor;
    public Long elapsedTime;
    public int backgroundColor;
    public ImageButton resetButton;
    public int buttonColor;
    public View animationView;
    public LapsFragment lapHistory;
    public int lapTextColor;
    public boolean delayStartActive;
    public long startTime;
    public int highlightColor;
    public c_2 constraintSet;
    public HSWMaterialView stopwatchView;
    public int dividerColor;
    public boolean contentBound;
    public TextView currentLapText;
    public int iconColor;
    public boolean contentAttached;
    public TextView prevLapText;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public long lastLapTime;
    public long delayStartSeconds;
    public ImageView startPauseButton;
    public boolean keepScreenOn;
    public TextView centerNumberText;
    public SensorManager sensorManager;
    public int secondaryTextColor;
    public DelayStartArcView delayArcView;
    public Snackbar snackbar;
    public int bottomMarginBase;
    public TextView panHintText;
    public int bottomPadding;
    public int lastLapIndex;
    public boolean delayStartPending;
    public Snackbar hintSnackbar;
    public int bottomBtnWidth;
    public SharedPreferences preferences;
    public TextView bigTimeText;
    public int bottomBtnHeight;
    public TextView flipCurrentLapCard;
    public int bottomBtnLeftMargin;
    public TextView flipLapNumberCard;
    public int bottomBtnRightMargin;
    public TextView secondsLabel;
    public float dialStrokeScale;
    public ImageButton lapButton;
    public int bottomBtnStartMargin;
    public String timeFormat;
    public TextView hoursSecondsLabel;
    public int bottomBtnEndMargin;
    public String lapFormat;
    public LinearLayout flipLapRow;
    public int bottomBtnBottomMargin;
    public TextView elapsedLabel;
    public int bottomBtnPaddingLeft;
    public ValueAnimator fadeAnimator;
    public TextView lapCountText;
    public int bottomBtnPaddingTop;
    public Vibrator vibrator;
    public int bottomBtnPaddingRight;
    public boolean lockEnabled;
    public int bottomBtnPaddingBottom;
    public Dialog dialog;
    public int buttonPaddingLeft;
    public boolean focusMode;
    public int buttonPaddingTop;
    public boolean vibrationEnabled;
    public int buttonPaddingRight;
    public int buttonWidth;
    public float bigTimeScale;
    public int buttonHeight;
    public int buttonPaddingBottom;
    public int cachedLapPx;
    public int screenWidth;
    public int cachedMarginPx;
    public int screenHeight;
    public int contentLayoutId;
    public int statusBarHeight;
    public int cachedLapHeightOverride;
    public int navigationBarHeight;
    public boolean soundEnabled;
    public int timeTextSize;
    public boolean proximityEnabled;
    public int lapTextSize;
    public boolean showMillis;
    public int timeTextWidth;
    public int arcStartOffset;
    public int timeTextHeight;
    public int lapListHeight;
    public int lapListWidth;
    public int topMargin;
    public int sideMargin;
    public int viewWidth;
    public int viewHeight;
    public int dialSize;
    public int dialMargin;
    public int bigTimeWidth;
    public int bigTimeHeight;
    public int landscapeWidth;
    public int landscapeHeight;
    public int lapRowHeight;
    public int lapRowWidth;
    public int headerHeight;
    public int footerHeight;
    public TextView timeText;
    public boolean fullScreen;
    public int controlsHeight;
    public boolean landscapeLayout;
    public int controlsWidth;
    public ElapsedTimer stopwatchRunnable;
    public int insetTop;
    public Thread timerThread;
    public int insetBottom;
    public Context appContext;
    public int primaryTextColor;
    public View bigTimeButtonBar;
    public FragmentActivity activity;
    public int lapNumberColor;
    public FrameLayout frameLayout;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * posted runnables run there.
     */
    public final Handler handler = new Handler();
    public int displayedLapCount = 0;
    public long accumulatedTime = 0L;
    public boolean firstStart = true;
    public int displayMode = 0;
    public int lapWidthOverride = -1;
    public int lapHeightOverride = -1;
    /**
     * Entries drop out once their keys are no longer strongly referenced elsewhere.
     */
    public final WeakHashMap viewStates = new WeakHashMap<>();
    public float defaultTextSize = -1.0F;
    public int lapCount = 0;
    public boolean animationRunning = false;
    public boolean delayStartFinished = false;
    public int animStartValue = Integer.MIN_VALUE;
    public DelayStartState animationState = DelayStartState.INACTIVE;
    public float timeScale = 1.0F;

    /**
     * Performs the configured proximity-hold action and shows its label. A new snackbar is built
     * only while an activity is attached; otherwise the snackbar and panHintText from the previous
     * run are reused.
     */
    public final Runnable snackbarRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentActivity hostActivity = getActivity();

            if (hostActivity != null) {
                // The text starts empty and is filled by the switch below; 1500 is a custom
                // duration in milliseconds.
                snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", 1_500 /* 1.5 seconds */);

                View snackbarView = snackbar.getView();
                panHintText = snackbarView.findViewById(R.id.snackbar_text);

                panHintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);

                snackbarView.getBackground().setTint(StopwatchUtils.colorDark);

                // The padding is in pixels, not dp.
                panHintText.setCompoundDrawablePadding(50);
                snackbarView.setClickable(false);
            }

            // Any value other than these four cases leaves the text empty, but the snackbar is
            // still shown.
            switch (MainActivity.proximityHoldStopwatchAction) {
                case "start_pause":
                    if (stopwatchState.equals(StopwatchState.RUNNING)) {
                        pauseStopwatch();
                        snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.pause));
                    } else if (stopwatchState.equals(StopwatchState.PAUSED)) {
                        // A paused watch resumes through startTimer; only a stopped watch goes
                        // through startStopwatch.
                        startTimer();
                        snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.resume));
                    } else if (stopwatchState.equals(StopwatchState.STOPPED)) {
                        startStopwatch();
                        snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.start));
                    }
                    break;
                case "add_lap":
                    snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.lap));
                    recordLap();
                    break;
                case "restart":
                    snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.reset));
                    // The reset is followed by showPausedState so the controls match the reset
                    // state.
                    resetStopwatch2();
                    showPausedState();
                    break;
                case "none":
                    snackbar.setText(StopwatchFragment.this.getResources().getString(R.string.none));
                    break;
            }
            // Set after the switch so it applies to whichever label was chosen.
            panHintText.setTextColor(StopwatchUtils.colorPrimary);

            snackbar.show();
        }
    };

    public final BroadcastReceiver widgetActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            // Comparing from the constant side means a null action matches neither branch.
            if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED".equals(action)) {
                resetStopwatch();
            } else if ("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED".equals(action)) {
                refreshOnResume();
            }
        }
    };

    /**
     * Ticks are ignored while a delay start is pending. The finishing broadcast always refreshes
     * and starts the stopwatch.
     */
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean timerFinished = intent.getBooleanExtra("countdownTimerFinished", false);
            if (timerFinished || delayStartPending) {
                if (timerFinished) {
                    refreshDisplay();
                    startStopwatch();
                }
                return;
            }

            restoreDelayStart();

            long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0L);
            if (ensureViewsReady()) {
                // Integer division plus one gives 2500 ms -> "3", 999 ms -> "1", 3000 ms -> "4". A
                // missing extra reads as 0 and shows "1".
                centerNumberText.setText(String.valueOf(millisUntilFinished / 1000L + 1L));
                // The arc is given the remaining time, not the elapsed time.
                delayArcView.elapsedMillis = millisUntilFinished;
                delayArcView.invalidate();
            }

            if (isStartAllowedNow() && startPauseButton != null) {
                startPauseButton.invalidate();
            }

            if (displayMode == 1) {
                // A null elapsedTime is drawn as zero.
                updateDisplay(elapsedTime != null ? elapsedTime : 0L);
            }
        }
    };

    /**
     * A MainActivity host computes the insets itself. With no insets, b_2.e is returned. Otherwise
     * the insets for the two OR-ed type masks are returned.
     */
    private b_2 applyWindowInsets(View view, c2_2 windowInsetsCompat) {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).computeSystemInsets(view, windowInsetsCompat);
        }
        if (windowInsetsCompat == null) {
            return b_2.e;
        }
        return windowInsetsCompat.g(c2_2.m_2.g() | c2_2.m_2.a());
    }

    /**
     * The icons are set first. The delay-start state is then reloaded from preferences before
     * deciding between reset and refresh, and the layout is refreshed last.
     */
    private void updateIcons() {

        if (StopwatchUtils.isModernTheme) {
            // In focus mode on display mode 1, the play icon is always shown, dimmed unless
            // running.
            boolean playFocusVisible = focusMode && displayMode == 1;
            if (startPauseButton != null) {
                if (playFocusVisible) {
                    startPauseButton.setImageResource(R.drawable.play_icon);
                    startPauseButton.setAlpha(stopwatchState == StopwatchState.RUNNING ? 1.0f : 0.5f);
                } else if (stopwatchState == StopwatchState.RUNNING) {
                    startPauseButton.setImageResource(R.drawable.pause_icon);
                    startPauseButton.setAlpha(1.0f);
                } else {
                    startPauseButton.setImageResource(R.drawable.play_icon);
                    startPauseButton.setAlpha(0.5f);
                }
            }
        } else {
            // The button is shown only on display mode 1, outside focus mode, and not during a
            // delay countdown unless starting is allowed now.
            boolean isButtonVisible = displayMode == 1 && !focusMode && !(isDelayStartRunning() && !isStartAllowedNow());
            if (startPauseButton != null) {
                if (isButtonVisible) {
                    refreshButtonImages();
                    startPauseButton.setVisibility(View.VISIBLE);
                    startPauseButton.setAlpha(1.0f);
                } else {
                    startPauseButton.setVisibility(View.GONE);
                }
            }

            updateButtonStyles();
        }

        ensurePreferences();
        if (preferences != null) {
            // Enum.valueOf throws on a stored string that names no constant.
            delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        } else {
            delayStartState = DelayStartState.INACTIVE;
        }

        // Any other delay-start state while the stopwatch is stopped leaves the display untouched.
        if (delayStartState == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
            resetDelayStartView();
        } else if (delayStartState == DelayStartState.FINISHED || delayStartState == DelayStartState.INACTIVE || stopwatchState != StopwatchState.STOPPED) {
            refreshDisplay();
        }

        updateControlVisibility();

        if (isFocusModeActive() && !shouldShowBottomButtons()) {
            if (isFocusModeOnly()) {
                updateButtonsLayout();
            }
            showResetControls();
        } else if (StopwatchUtils.isModernTheme) {
            if (this.lapButton != null) {
                this.lapButton.setImageResource(R.drawable.ic_flag_24dp);
            }
        }

        refreshLayoutMode();
        resetLayoutState();
    }

    private boolean isLandscape() {
        return q0() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Appends three spaces and puts the crown image over the last one. For "Lap", the builder
     * length is 6 and the span covers 5..6. The icon is 14 dp square; at density 2.75 that is 38
     * px after truncation. Without the flag or the drawable, the label is returned unchanged.
     */
    private CharSequence withPremiumBadge(final String label) {
        CharSequence cs = label;
        if (StopwatchUtils.showPremiumBadge) {
            Drawable icon = a_2.b(K1(), R.drawable.crown_premium_24px);
            if (icon != null) {
                int size = (int) (getResources().getDisplayMetrics().density * 14);
                icon.setBounds(0, 0, size, size);
                SpannableStringBuilder textList = new SpannableStringBuilder(label)
                        .append("   ");
                int start = textList.length() - 1;
                textList.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), start, textList.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cs = textList;
            }
        }
        return cs;
    }

    /**
     * Only ConstraintLayout params are changed. In landscape both fields are set to -1 and the
     * flag is ignored.
     */
    public final void updateLayoutParams(boolean shouldAlignToStopwatch) {
        if (lapButton != null) {
            ViewGroup.LayoutParams params = lapButton.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;

                if (q0() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    constraintParams.i = -1;
                    constraintParams.j = -1;
                    constraintParams.topMargin = 0;
                    lapButton.setLayoutParams(constraintParams);
                    return;
                }

                if (shouldAlignToStopwatch) {
                    constraintParams.i = -1;
                    constraintParams.j = R.id.stopwatchView;
                } else {
                    constraintParams.i = -1;
                    constraintParams.j = -1;
                }
                constraintParams.topMargin = 0;
                lapButton.setLayoutParams(constraintParams);
            }
        }
    }

}
