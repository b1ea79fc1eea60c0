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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.content.res.AppCompatResources;
import java.util.WeakHashMap;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Window;
import com.ncorti.slidetoact.SlideToActView;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import java.util.ArrayList;
import java.util.List;
import androidx.core.view.ViewCompat;
import android.graphics.PorterDuff;
import android.view.Gravity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import android.view.MenuItem;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;
import java.util.Objects;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;
import android.graphics.drawable.LayerDrawable;
import android.content.DialogInterface;
import android.view.KeyEvent;
import androidx.constraintlayout.widget.ConstraintSet;
import dialog.AlertDialogBase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import android.view.ViewTreeObserver;
import android.content.res.Resources;
import android.hardware.SensorEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.appbar.AppBarLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stopwatch screen that also receives touch and sensor events. The state fields are static, so
 * every instance sees the same stopwatch and delay-start state.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;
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
    public ConstraintSet constraintSet;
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
    public ValueAnimator alphaAnimator;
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
                delayArcView.remainingMillis = millisUntilFinished;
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
     * A MainActivity host computes the insets itself. With no insets, Insets.NONE is returned. Otherwise
     * the insets for the two OR-ed type masks are returned.
     */
    private Insets applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).computeSystemInsets(view, windowInsetsCompat);
        }
        if (windowInsetsCompat == null) {
            return Insets.NONE;
        }
        return windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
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
            resetDelayStart();
        } else if (delayStartState == DelayStartState.FINISHED || delayStartState == DelayStartState.INACTIVE || stopwatchState != StopwatchState.STOPPED) {
            refreshDisplay();
        }

        updateControlsVisibility();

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
        return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Appends three spaces and puts the crown image over the last one. For "Lap", the builder
     * length is 6 and the span covers 5..6. The icon is 14 dp square; at density 2.75 that is 38
     * px after truncation. Without the flag or the drawable, the label is returned unchanged.
     */
    private CharSequence withPremiumBadge(final String label) {
        CharSequence cs = label;
        if (StopwatchUtils.hideInvalidVisible) {
            Drawable icon = AppCompatResources.getDrawable(requireContext(), R.drawable.crown_premium_24px);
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

                if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    constraintParams.topMargin = 0;
                    lapButton.setLayoutParams(constraintParams);
                    return;
                }

                if (shouldAlignToStopwatch) {
                    constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    constraintParams.topToBottom = R.id.stopwatchView;
                } else {
                    constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                }
                constraintParams.topMargin = 0;
                lapButton.setLayoutParams(constraintParams);
            }
        }
    }
    public TextView currentLapText2;
    public int counterValue;
    public int secondaryValue;
    public boolean stateFlag;
    public int lastIndex;

    public final void updateTimeText(long t) {
        if (timeText == null) return;

        String formatted = StopwatchUtils.formatElapsed(t);
        // A null result shows as empty text. Anything shorter than 8 characters is shown unstyled,
        // because the fixed offsets below would throw.
        if (formatted == null || formatted.length() < 8) {
            timeText.setText(formatted == null ? "" : formatted);
            return;
        }

        // Fixed offsets assume "HH:MM:SS" with colons at 2 and 5, and any fraction starting at 8.
        // parseInt below throws if the hour or minute characters are not digits.
        String hPart = formatted.substring(0, 2);
        String mPart = formatted.substring(3, 5);
        String sPart = formatted.substring(6, 8);
        String msPart = formatted.length() > 8 ? formatted.substring(8) : "";
        boolean noCs = msPart.isEmpty();
        boolean noHours = Integer.parseInt(hPart) <= 0;
        boolean noMinutes = Integer.parseInt(mPart) <= 0;
        String realDisplay = hPart + ":" + mPart + ":" + sPart;

        int timeLen = realDisplay.length();

        View measureRef = (getView() != null) ? getView().findViewById(R.id.stopwatch_container) : null;
        int availW = measureDisplayWidth(measureRef, timeText);
        int availH = (measureRef != null ? measureRef : timeText).getHeight();
        // Before the first layout pass the sizes are zero, so plain text is shown and full sizing
        // waits for a later call.
        if (availW <= 0 || availH <= 0) {
            timeText.setText(realDisplay);
            return;
        }

        float baseHSidePct = 0.05f;
        float baseHMinDp = 14.0f;
        if (focusMode) {
            baseHSidePct = 0.03f;
            baseHMinDp = 10.0f;
        }
        // Padding is the larger of a percentage and a dp floor. With availW 1080, 5% is 54px and
        // 14dp at density 3 is 42px, so each side gets 54px and 972px remain.
        int target = (int) (availW * baseHSidePct);
        int minSide = (int) (baseHMinDp * getResources().getDisplayMetrics().density);
        int horizontalPadding = Math.max(target, minSide);
        availW = Math.max(1, availW - horizontalPadding * 2);

        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) lp;
            cp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            cp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.width = 0;
            cp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            cp.bottomMargin = 0;

            if (focusMode) {
                cp.topToTop     = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.topToBottom     = ConstraintLayout.LayoutParams.UNSET;
                cp.topMargin = 0;
                cp.bottomToBottom   = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.verticalBias   = 0.5f;
            } else {
                cp.topToTop     = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.topToBottom     = ConstraintLayout.LayoutParams.UNSET;
                cp.topMargin = 0;
                cp.bottomToBottom   = ConstraintLayout.LayoutParams.UNSET;
                cp.verticalBias   = 0f;
            }
            timeText.setLayoutParams(cp);
        }

        // All advances are measured at 100px and scaled linearly, so an advance at size s is
        // advance * s / 100.
        final float MASTER_BASE = 100f;

        TextPaint basePaint = new TextPaint(timeText.getPaint());
        basePaint.setFakeBoldText(false);
        basePaint.setTextSize(MASTER_BASE);

        float xAdvance = measureTextWidth(basePaint, realDisplay);
        float deciAdvance = noCs ? 0f : measureTextWidth(basePaint, msPart);
        float hmLhsAdvance = measureTextWidth(basePaint, hPart + ":" + mPart + ":");
        float secAdvance = measureTextWidth(basePaint, sPart);

        TextPaint boldPaint = new TextPaint(basePaint);
        boldPaint.setFakeBoldText(true);
        float secBoldAdvance = measureTextWidth(boldPaint, sPart);
        float widthGuardAdvance = secBoldAdvance - secAdvance;
        // Leave room for the bold seconds when fitting the width.
        float fitAdvance = xAdvance;
        if (widthGuardAdvance > 0) {
            fitAdvance += widthGuardAdvance;
        }

        float fillPct = StopwatchUtils.isModernTheme ? 0.9f : 0.84f;
        if (focusMode) fillPct = StopwatchUtils.isModernTheme ? 0.94f : 0.88f;

        // widthFit is the text size at which fitAdvance exactly fills availW. With availW 972 and
        // fitAdvance 400 it is 243px, and fillPct 0.84 brings it to about 204px.
        float widthFit = (availW * MASTER_BASE) / Math.max(1.0f, fitAdvance);
        float mainPt = widthFit * fillPct;
        // The main digits are also capped by the container height.
        mainPt = Math.min(mainPt, (noCs ? (focusMode ? 0.76f : 0.74f) : (focusMode ? 0.66f : 0.62f)) * availH);

        float minuteFactor = 0.28f;
        float microFactor = 0.15f * availH;
        float microFactor2 = 0.65f *
                ((availW * MASTER_BASE) / Math.max(1.0f, deciAdvance));
        // The fraction size is the smallest of 28% of the main size, 15% of the height, and 65% of
        // the size that fits the fraction alone into the width. In the no-fraction case it is
        // zero.
        float deciPt = noCs ? 0f
                : Math.min(Math.min(minuteFactor * mainPt, microFactor), microFactor2);

        if (!noCs && StopwatchUtils.isFlipTheme) {
            deciPt *= 0.82f;
        }

        float capPlacement = focusMode
                ? (noCs ? 0.014f : 0.024f)
                : (noCs ? 0.04f : 0.07f);

        // A negative translation lifts the text upward. Retro style without focus mode then pushes
        // it back down.
        float baseYLift = -availH * capPlacement;

        if (StopwatchUtils.isFlipTheme && !focusMode) {
            float retro = noCs ? 0.06f : 0.075f;
            baseYLift += availH * retro;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(realDisplay);

        CharSequence animBase = transitionText(realDisplay, timeText);

        // Leading zero fields are dimmed to white at 0x66 alpha. The hours dim when they are zero,
        // and the minutes only when hours and minutes are both zero.
        int colorHot  = noHours   ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorWarm = noHours   ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorMain = (noHours && noMinutes) ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorSub = (noHours && noMinutes) ? 0x66FFFFFF : StopwatchUtils.colorPrimary;

        // Span ranges follow the fixed layout: hours 0-2, colon 2-3, minutes 3-5, colon 5-6,
        // seconds 6-8.
        sb.setSpan(new ForegroundColorSpan(colorHot),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorWarm), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorMain), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorSub),  5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) mainPt), 0, timeLen,           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) mainPt), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int accent = StopwatchUtils.colorPrimary;
        if (StopwatchUtils.isFlipTheme && stopwatchState != StopwatchState.RUNNING) {
            accent = pickAccentColor();
        }
        if (StopwatchUtils.isFlipTheme) {
            SpanHelper.applyDigitSpan(sb, 0, 2, colorHot,  animBase, 0, this::getPulseProgress);
            SpanHelper.applyDigitSpan(sb, 3, 5, colorMain, animBase, 3, this::getPulseProgress);

            int accentText = getContrastTextColor(accent);
            SpanHelper.applyAccentDigitSpan(sb, 6, 8, accentText, accent, animBase, 6, this::getPulseProgress);
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        timeText.setText(sb);
        timeText.setLineSpacing(0f, 1.0f);

        timeText.setTranslationY(baseYLift);

        // This reads the width from the last completed layout, since the padding and layout params
        // set above only request a new pass.
        int tvW   = timeText.getWidth();
        int padL  = timeText.getPaddingLeft();
        int padR  = timeText.getPaddingRight();
        int contentW = Math.max(1, tvW - padL - padR);
        float measuredW = xAdvance / MASTER_BASE * mainPt;
        float alignStart = padL + (contentW - measuredW)/2f;

        // msStartX is the x position just past the seconds: the centred start plus the widths of
        // "HH:MM:" and the seconds at mainPt.
        float msStartX = alignStart +
                (hmLhsAdvance / MASTER_BASE * mainPt) +
                (secAdvance / MASTER_BASE * mainPt);

        if (!shouldShowBottomButtons()) {
            moveButtons(alignStart, msStartX);
        }

        float microYLift = baseYLift - (mainPt * 0.22f);
        float buttonYLift = microYLift;

        if (StopwatchUtils.isFlipTheme && !focusMode) {
            buttonYLift = baseYLift - (mainPt * 0.04f);
        }

        int backShiftPx = dpToPx(10);
        buttonYLift += backShiftPx;

        if (bigTimeText == null) {
            layoutTimeViews(false, alignStart, buttonYLift);
            return;
        }

        boolean hideDeci = noCs;
        // Translations are reset so a hidden fraction view does not keep stale offsets when it is
        // shown again.
        if (hideDeci) {
            bigTimeText.setVisibility(View.GONE);
            bigTimeText.setTranslationX(0f);
            bigTimeText.setTranslationY(0f);
            layoutTimeViews(false, alignStart, buttonYLift);
            return;
        }

        bigTimeText.setVisibility(View.VISIBLE);

        if (StopwatchUtils.isFlipTheme) {
            SpannableStringBuilder msSb = new SpannableStringBuilder(msPart);
            SpanHelper.applyAccentSpan(msSb, 0, msSb.length(), getContrastTextColor(accent), accent, StopwatchUtils.colorBackground);
            bigTimeText.setText(msSb);
        } else {
            bigTimeText.setText(msPart);
        }

        bigTimeText.setTextColor(StopwatchUtils.colorPrimary);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deciPt);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        ViewGroup.LayoutParams msLp = bigTimeText.getLayoutParams();
        if (msLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) msLp;
            cp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
            cp.topToTop = cp.bottomToTop = cp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            // Anchoring below timeText with startToStart, endToEnd and bias 0.5 centres this view
            // horizontally on timeText, which is what the translationX below relies on.
            cp.topToBottom = R.id.txt_stopwatch_time;
            cp.startToStart = R.id.txt_stopwatch_time;
            cp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            cp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = R.id.txt_stopwatch_time;
            cp.topMargin = 0;

            cp.width  = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.horizontalBias = 0.5f;
            bigTimeText.setLayoutParams(cp);
        }

        float tinyWidth = (deciAdvance / MASTER_BASE) * deciPt;

        // The fraction view is centred on timeText, so translationX is an offset from that centre.
        // Moving its centre to msStartX minus half its width makes its right edge meet the end of
        // the seconds, provided the view is as wide as its text. For example, with frameW 1080,
        // msStartX 800 and tinyWidth 100, the offset is 750 - 540 = 210.
        float msStartX2 = msStartX - tinyWidth/2f;
        float frameW = timeText.getWidth();
        float msEmbedX = msStartX2 - frameW/2f;
        bigTimeText.setTranslationX(msEmbedX);
        bigTimeText.setTranslationY(microYLift);

        layoutTimeViews(false, alignStart, buttonYLift);
    }

    /**
     * Returns the remaining share of the arc, clamped to 0..1. With maxProgress 10 and progress 4
     * it gives 0.6, and progress past the maximum gives 0. No view, or a maxProgress of zero or
     * less, returns 0, which avoids dividing by zero.
     */
    public final float getArcFraction() {
        DelayStartArcView arcView = delayArcView;
        if (arcView != null) {
            float maxProgress = arcView.totalMillis;
            if (!(maxProgress <= 0.0f)) {
                return Math.max(0.0f, Math.min(1.0f,
                        1.0f - Math.max(0.0f, Math.min(maxProgress, arcView.remainingMillis)) / delayArcView.totalMillis));
            }
        }
        return 0.0f;
    }

    /**
     * True only in landscape, when displayMode is not 1, and when the dial view exists with a
     * positive radius.
     */
    public final boolean isMaterialActive() {
        return isLandscape()
                && displayMode != 1
                && stopwatchView != null
                && stopwatchView.getDialRadius() > 0;
    }

    public final void applyTextSizes(boolean portrait) {
        final float SCALE_PORTRAIT_TIME = 1.28f;
        final float SCALE_PORTRAIT_LABEL = 1.35f;

        float baseTime = getResources().getDimension(R.dimen.left_small_text_size);
        float baseLbls = getResources().getDimension(R.dimen.lap_number_text);
        float landTime = getResources().getDimension(R.dimen.land_secondary_times);
        float landLabl = getResources().getDimension(R.dimen.land_text_headers);

        final float SCALE_LAND_TIME  = 1.22f;   // +22%
        final float SCALE_LAND_LABEL = 1.22f;

        boolean isLand = isLandscape();

        boolean doScale = portrait && !isLand;

        boolean landScaled = portrait && isLandscape();

        // With the flag set in landscape, the time size comes from the lap label dimension, not
        // left_small_text_size. Without the flag, landscape uses its own dimensions, and portrait
        // keeps the base ones unscaled.
        if (landScaled) {
            baseTime = baseLbls * SCALE_LAND_TIME;
            baseLbls = baseLbls * SCALE_LAND_LABEL;
        } else if (doScale) {
            baseTime = baseTime * SCALE_PORTRAIT_TIME;
            baseLbls = baseLbls * SCALE_PORTRAIT_LABEL;
        } else if (isLand) {
            baseTime = landTime;
            baseLbls = landLabl;
        }

        if (currentLapText != null)
            currentLapText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);
        if (prevLapText != null)
            prevLapText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);

        if (flipCurrentLapCard != null)
            flipCurrentLapCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);

        if (currentLapText2 != null)
            currentLapText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);
        if (flipLapNumberCard != null)
            flipLapNumberCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        if (elapsedLabel != null)
            elapsedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        // The separator is resized only when it is a TextView.
        View sep = (getView() != null) ? getView().findViewById(R.id.lap_inline_separator) : null;
        if (sep instanceof TextView) {
            ((TextView) sep).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        }
    }

    public final void updateLapText(long t) {
        if (timeText == null) return;

        // Unlike updateTimeText, this assumes at least 8 characters in "HH:MM:SS" layout;
        // substring throws otherwise.
        String formatted = StopwatchUtils.formatElapsed(t);
        String hPart = formatted.substring(0, 2);
        String mPart = formatted.substring(3, 5);
        String sPart = formatted.substring(6, 8);
        String msPart;
        if (formatted.length() > 8) {
            msPart = formatted.substring(8);
        } else {
            msPart = "";
        }
        boolean noCs = msPart.isEmpty();
        int hours = Integer.parseInt(hPart);
        int minutes = Integer.parseInt(mPart);

        boolean hasHours = hours > 0;
        boolean alignMinute = StopwatchUtils.isFlipTheme && !hasHours;
        boolean showMin = hasHours;

        // The fixed 0-2 and 3-5 spans below are only valid when hours are shown, so the
        // minute-only case colours the whole 0..idxMin range instead.
        String minuteForDisplay = showMin ? (hPart + ":" + mPart) : mPart;
        // The extra blank line keeps the minutes apart from the seconds.
        String lineBreak = alignMinute ? "\n \n" : "\n";

        StringBuilder sb = new StringBuilder();
        sb.append(minuteForDisplay).append(lineBreak).append(sPart);
        if (!noCs) sb.append("\n").append(msPart);
        String display = sb.toString();

        // For example, with no hours in retro style the display is "05\n \n12\n34". Minutes span
        // 0-2, the spacer blank is 3-4, seconds are 5-7 and the fraction starts at 8.
        int idxMin = minuteForDisplay.length();
        int idxMinEnd, idxDummy, idxDummyEnd;
        if (alignMinute) {
            idxMinEnd   = idxMin + 1;
            idxDummy    = idxMinEnd;
            idxDummyEnd = idxDummy + 1;
        } else {
            // -1 marks the unused spacer indices; they are only read when alignMinute is true.
            idxMinEnd   = -1;
            idxDummy    = -1;
            idxDummyEnd = -1;
        }
        int idxSec    = idxMin + lineBreak.length();
        int idxSecEnd = idxSec + sPart.length();
        int idxCs    = noCs ? -1 : idxSecEnd + 1;
        int idxCsEnd = noCs ? -1 : idxCs + msPart.length();

        View measureRef = (getView() != null) ? getView().findViewById(R.id.stopwatch_container) : null;
        int availW = measureDisplayWidth(measureRef, timeText);
        int availH = (measureRef != null ? measureRef : timeText).getHeight();
        // fullW keeps the unpadded width, which deciPt uses.
        float fullW = availW;
        int paddingPx = Math.max((int)(availW * 0.07f),
                (int)(16 * getResources().getDisplayMetrics().density));
        availW = Math.max(1, availW - paddingPx * 2);

        TextPaint basePaint = new TextPaint(timeText.getPaint());
        basePaint.setFakeBoldText(false);
        basePaint.setTextSize(100f);
        float minuteAdvance = measureTextWidth(basePaint, minuteForDisplay);

        TextPaint bigPaint = new TextPaint(timeText.getPaint());
        bigPaint.setFakeBoldText(true);
        bigPaint.setTextSize(100f);
        // Seconds are measured bold because they are drawn bold.
        float secAdvance  = measureTextWidth(bigPaint, sPart);

        float widthFactor    = StopwatchUtils.isModernTheme ? 0.84f : 0.88f;
        float heightFactor   = 0.115f;
        float hMinuteByWidth = (availW * widthFactor) * 100f / minuteAdvance;
        float hMinuteByHeight= heightFactor * availH;
        float mainMinutePt   = Math.min(hMinuteByWidth, hMinuteByHeight);

        float secWidthFactor  = StopwatchUtils.isModernTheme ? 0.84f : 0.88f;
        float secHeightFactor = 0.245f;
        float hSecByWidth     = (availW * secWidthFactor) * 100f / secAdvance;
        float hSecByHeight    = secHeightFactor * availH;
        float mainSecondPt    = Math.min(hSecByWidth, hSecByHeight);

        // Without hours the minute line takes the seconds size, not the minute size.
        float mainPt = showMin ? mainMinutePt : mainSecondPt;
        float deciPt = Math.min(0.12f * fullW, 0.052f * availH);

        SpannableStringBuilder sb2 = new SpannableStringBuilder(display);

        // The animation base text leaves out the fraction line.
        CharSequence animBase = transitionText(minuteForDisplay + lineBreak + sPart, timeText);

        sb2.setSpan(new ForegroundColorSpan(0xCCFFFFFF),
                0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb2.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary),
                idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int hotColor = StopwatchUtils.primaryTextColor;
        int warmColor =  StopwatchUtils.primaryTextColor;
        boolean iconHasHours  = hours > 0;
        boolean iconHasMinutes = minutes > 0;
        if (!iconHasHours)   hotColor  = 0x66FFFFFF;
        if (!iconHasHours && !iconHasMinutes) warmColor = 0x66FFFFFF;

        if (showMin) {
            sb2.setSpan(new ForegroundColorSpan(hotColor),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new ForegroundColorSpan(hotColor), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new ForegroundColorSpan(warmColor), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb2.setSpan(new ForegroundColorSpan(warmColor), 0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb2.setSpan(new AbsoluteSizeSpan((int) mainPt),
                0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (alignMinute) {
            // The spacer line's size span sets the blank line's height to at least 10dp, or 5.2%
            // of the seconds size if that is larger. The transparent colour hides its blank
            // character.
            int extraPx = Math.max(dpToPx(10), Math.round(mainSecondPt * 0.052f));
            sb2.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                    idxDummy, idxDummyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new AbsoluteSizeSpan(extraPx),
                    idxDummy, idxDummyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb2.setSpan(new AbsoluteSizeSpan((int) mainSecondPt), idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb2.setSpan(new StyleSpan(Typeface.BOLD), idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!noCs) {
            sb2.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary),
                    idxCs, idxCsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new AbsoluteSizeSpan((int) deciPt),
                    idxCs, idxCsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int accent = StopwatchUtils.colorPrimary;
        if (StopwatchUtils.isFlipTheme && stopwatchState != StopwatchState.RUNNING) {
            accent = pickAccentColor();
        }
        if (StopwatchUtils.isFlipTheme) {
            if (showMin) {
                SpanHelper.applyDigitSpan(sb2, 0, 2, hotColor,  animBase, 0, this::getPulseProgress);
                SpanHelper.applyDigitSpan(sb2, 3, 5, warmColor,  animBase, 3, this::getPulseProgress);
            } else {
                SpanHelper.applyDigitSpan(sb2, 0, idxMin, warmColor,  animBase, 0, this::getPulseProgress);
            }

            int FF = getContrastTextColor(accent);
            int BB = accent;
            SpanHelper.applyAccentDigitSpan(sb2, idxSec, idxSecEnd, FF, BB, animBase, idxSec, this::getPulseProgress);

            if (!noCs) {
                FF = getContrastTextColor(accent);
                BB = accent;
                int SS = StopwatchUtils.colorBackground;
                SpanHelper.applyAccentSpan(sb2, idxCs, idxCsEnd, FF, BB, SS);
            }
        }

        // One line each for minutes, seconds and fraction, plus the spacer line in retro style,
        // minus the fraction when there is none.
        int lines = 3;
        if (alignMinute) lines++;
        if (noCs) lines--;

        timeText.setSingleLine(false);
        timeText.setMaxLines(lines);
        timeText.setMinLines(lines);
        timeText.setPadding(paddingPx, 0, paddingPx, 0);
        timeText.setText(sb2);
        timeText.setTranslationY(focusMode ? 0 : availH * 0.012f);

        float newLineSpacing;
        if (StopwatchUtils.isFlipTheme) {
            newLineSpacing = noCs ? 0.92f : 0.86f;
        } else {
            newLineSpacing = showMin
                    ? (noCs ? 0.90f : 0.96f)
                    : (noCs ? 0.80f : 0.82f);
        }
        timeText.setLineSpacing(0f, newLineSpacing);
        arrangeLabDebug(mainPt, mainSecondPt, showMin);
    }

    public final int pickAccentColor() {
        boolean isDarkBg = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        return isDarkBg ? StopwatchUtils.colorTrack : StopwatchUtils.primaryTextColor;
    }

    public void showUnlockDialog() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View subView = inflater.inflate(R.layout.unlock_layout, null);
        SlideToActView slider = subView.findViewById(R.id.unlock_slider);
        slider.setInnerColor(StopwatchUtils.colorPrimary);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorPrimary)) {
            slider.setIconColor(Color.WHITE);
        } else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(StopwatchUtils.primaryTextColor);
        slider.setAnimDuration(0L);
        final Dialog dialog = new Dialog(getContext());
        slider.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                // The dialog closes only after unlockAndReset has run.
                showPausedState();
                dialog.dismiss();
            }
        });
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(subView);
        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public final void setTextFromTime(TextView textView, long millis, int flag) {
        if (textView != null) {
            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(millis),
                    textView,
                    flag,
                    false);
            // The status text is refreshed only when the target is the current-lap view.
            if (textView == currentLapText) updateFlipLapInfo();
        }
    }

    public final int getIconSizePx() {
        // When getContext() returns null, the system display density is used instead. At density 2.75 this
        // gives 38px in landscape and 33px otherwise.
        Context ctx = getContext();
        float density = (ctx != null)
                ? ctx.getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
        float dp = isLandscape() ? 14f : 12f;
        return (int) (dp * density);
    }

    public final Insets resolveStyleFor(View anchor, WindowInsetsCompat insets) {
        // Outside landscape, and when no insets can be found, Insets.NONE is returned.
        if (!isLandscape()) return Insets.NONE;
        if (insets == null) insets = getWindowInsets(anchor);
        if (insets == null) return Insets.NONE;

        return insets.getInsets(WindowInsetsCompat.Type.displayCutout());
    }


    /**
     * A displayMode of 0, the initial value, means hybrid. Only 1 and 2 select the single-view
     * layouts.
     */
    private static final int _UiMode_Analog = 2;
    private static final int _UiMode_Text = 1;
    private static final float DisplayPulse_Base = 1.0F;
    private static final long DisplayPulse_Duration = 520L;
    private static final int CMDListenerView_btn = 0;
    /**
     * This field and elapsedTime may be null. Callers substitute 0 before updating the display.
     */
    public Long lastLapTotalTime;
    public float touchStartY;
    public int loadCounter;
    public boolean bottomInsetApplied;
    public int clickX;
    public int lastLapPx;
    public int clickY;
    public float pulseProgress = 1.0F;

    public final void showFocusModeUnlockDialog() {
        if (!focusMode || getContext() == null) return;
        if (dialog != null && dialog.isShowing()) return;

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = dialogLayout.findViewById(R.id.unlock_slider);
        int primaryColor = StopwatchUtils.colorPrimary;
        slider.setInnerColor(primaryColor);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        slider.setIconColor(
                StopwatchUtils.isNotVeryLight(primaryColor) ? Color.WHITE : Color.BLACK
        );
        slider.setTextColor(StopwatchUtils.primaryTextColor);
        // A zero duration makes the slider complete with no animation.
        slider.setAnimDuration(0L);

        Dialog unlockDialog = new Dialog(getContext());
        // The field is cleared on dismiss, so the isShowing guard above lets a new dialog open
        // after the old one closes.
        dialog = unlockDialog;
        slider.setOnSlideCompleteListener(sliderView -> {
            // Focus mode is left before dismissing, so the dismiss listener's reset of the field
            // comes last.
            setFocusMode(false, true);
            unlockDialog.dismiss();
        });
        unlockDialog.setOnDismissListener(dialogInterface -> dialog = null);

        unlockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unlockDialog.setContentView(dialogLayout);

        if (unlockDialog.getWindow() != null) {
            unlockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        unlockDialog.show();
    }

    public final void applyTimerStateDefault() {
        applyTimerState(false);
    }

    public final DelayStartState getDelayStartState() {
        DelayStartState state = DelayStartState.INACTIVE;
        if (preferences != null) {
            // Enum.valueOf throws IllegalArgumentException unless the stored string exactly
            // matches a constant name. Without preferences this returns INACTIVE.
            state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        }
        return state;
    }

    public final int getLayoutResId() {
        int resId;
        if (displayMode == _UiMode_Text) {
            resId = R.layout.stopwatch_landscape_content_text_only;
        } else if (displayMode == _UiMode_Analog) {
            resId = R.layout.stopwatch_landscape_content_analog_only;
        } else {
            resId = R.layout.stopwatch_landscape_content_hybrid;
        }
        return resId;
    }

    public final void showViewModePicker() {
        // The view-mode picker is not offered while milliseconds are shown.
        if (StopwatchUtils.showMillis) return;

        List<ModeOption> options = new ArrayList<>();
        options.add(new ModeOption(
                withPremiumBadge(getResources().getString(R.string.focus_mode_view_text_only)),
                R.drawable.looks_two_24px
        ));
        options.add(new ModeOption(
                getResources().getString(R.string.focus_mode_view_analog_only),
                R.drawable.circle_circle_24px
        ));
        options.add(new ModeOption(
                getResources().getString(R.string.focus_mode_view_hybrid),
                R.drawable.timer_5_24px
        ));

        // The indices must follow the order of the options added above: text 0, analog 1, hybrid
        // 2. Any other displayMode maps to hybrid.
        int checkedIndex = 2;
        if (displayMode == _UiMode_Text) {
            checkedIndex = 0;
        } else if (displayMode == _UiMode_Analog) {
            checkedIndex = 1;
        }
        options.get(checkedIndex).setSelected(true);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(getContext(), options, StopwatchUtils.colorPrimary);
        adapter.setSelectionListener((position, option) -> {
            // CMDListenerView_btn is 0, which is the index of the text-only row. That row is gated
            // behind checkPremiumAccess while hideInvalidVisible is set.
            if (position == CMDListenerView_btn && StopwatchUtils.hideInvalidVisible) {
                checkPremium();
                return false;
            }
            return true;
        });

        int positiveButtonTextColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(appContext)
                .setTitle(getResources().getString(R.string.layout_btn))
                .setIcon(R.drawable.visibility_24px)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    // If advanceStartPhase rejects the chosen index, focus mode, the display and
                    // the icons are left untouched.
                    if (!selectDisplayMode(adapter.findCheckedIndex())) return;
                    setFocusMode(focusMode, false);
                    // A null elapsed time is drawn as 0.
                    updateDisplay(elapsedTime != null ? elapsedTime : 0L);
                    updateIcons();
                })
                .setNegativeButton(getResources().getString(R.string.cancel_btn), (dialogInterface, which) -> {});

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (builder.getBackground() != null) {
            builder.getBackground().setTint(positiveButtonTextColor);
        }
        dialog.show();
    }

    //updates the most of the states
    public final void applyTimerState(boolean deferSizing) {
        if (!isActiveFragment()) return;

        if (isCompactLayout()) {
            updateButtonsLayout();
            refreshButtonImages();
            // deferSizing only matters on the compact layout. The other branch never schedules a
            // size update.
            if (!deferSizing) {
                scheduleStartButtonLayout();
            }
        }
        else {
            updateBigTimeButtons();
        }

    }

    //utility methods
    public final float getDialRadius() {
        if (isMaterialActive()) {
            // For example, a radius of 350 gives 100. The result is 0 whenever the material view
            // is not active.
            return (stopwatchView.getDialRadius() / 3.5F);
        }
        return (float) 0;
    }

    public final int computeDialSize() {
        if (stopwatchView == null
                || !isAdded()) return 0;
        // A divisor of 3.8 on the radius matches 7.6 on the full side in the fallback, since the
        // radius is about half the side. For example, a 760x900 view with no radius yet gives
        // 760/7.6 = 100.
        int requested = (int) (stopwatchView.getDialRadius() / 3.8F);
        if (requested <= 0 && stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
            requested = (int) (Math.min(stopwatchView.getWidth(), stopwatchView.getHeight()) / 7.6f);
        }

        float density = getResources()
                .getDisplayMetrics().density;
        int minReadablePx = (int) (24 * density);

        if (requested > 0) {
            // A positive size is never below 24dp, which is 72px at density 3. A zero or negative
            // request is returned as is, without that floor.
            return Math.max(minReadablePx, requested);
        }
        return requested;
    }

    public void restoreDelayStart() {
        delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            if (!ensureViewsReady()) return;
            delayStartSeconds = preferences.getLong("DELAY_START_TIME", 3L);

            updateTextSize();
            // The offset is in milliseconds. The default delay of 3 seconds gives 3000.
            delayArcView.totalMillis = delayStartSeconds * 1000L;
            // Text-only mode hides the arc and the countdown number and relies on the start
            // button. The button is only forced visible on the compact layout.
            boolean hideIconMode = displayMode == _UiMode_Text;
            delayArcView.setVisibility(hideIconMode ? View.INVISIBLE : View.VISIBLE);
            centerNumberText.setVisibility(hideIconMode ? View.INVISIBLE : View.VISIBLE);
            if (hideIconMode && isCompactLayout() && startPauseButton != null) {
                updateStartButtonEnabled();
                startPauseButton.setVisibility(View.VISIBLE);
                startPauseButton.setAlpha(DisplayPulse_Base);
                updateStartButton();
                updateButtonsLayout();
                updateBigTimeButtons();
            } else if (hideIconMode && StopwatchUtils.isModernTheme && startPauseButton != null) {
                updateStartButtonEnabled();
                startPauseButton.setVisibility(View.INVISIBLE);
            } else {
                setLockIconVisible(false);
            }
            if (isLandscape()) updateLapViewVisibility();
            if (hideIconMode) {
                updateDisplay(elapsedTime != null ? elapsedTime : 0L);
            }
        }
    }

    public final void updateButtonBarLayout() {
        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
        boolean showButtonBar = !focusMode && shouldShowBottomButtons();

        // With the button bar shown, the time text sits above the bar with a 6dp gap. Otherwise it
        // spans to the parent bottom.
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = showButtonBar ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToTop = showButtonBar ? R.id.retro_big_time_button_bar : ConstraintLayout.LayoutParams.UNSET;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        params.endToStart = ConstraintLayout.LayoutParams.UNSET;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = showButtonBar ? dpToPx(6)
                : 0;
        params.verticalBias = (float) 0.5;
        timeText.setLayoutParams(params);
    }

    public final float getSecondaryTextSize() {
        if (isMaterialActive()) {
            // For example, a radius of 300 gives a text size of 50.
            return stopwatchView.getDialRadius() / 6.0F;
        }
        return 0.0F;
    }

    public final int getContrastTextColor(int incomingColor) {
        if (StopwatchUtils.isNotVeryLight(incomingColor)) {
            // White is used on colors that are not very dark. Otherwise the text is black at alpha
            // 0xE6, which is about 90%.
            return 0xFFFFFFFF;
        }
        return 0xE6000000;
    }

    public void resetDelayStart() {
        if (!ensureViewsReady()) return;

        delayStartSeconds = preferences.getLong("DELAY_START_TIME", 3L);
        updateTextSize();
        centerNumberText.setText("" + delayStartSeconds);
        // The countdown arc is reset with no progress and both its offset and its total set to the
        // delay in ms. For example, 3s gives 3000.
        delayArcView.sweepAngle = 0.0F;
        long delayMillis = delayStartSeconds * 1000L;
        delayArcView.totalMillis = delayMillis;
        delayArcView.remainingMillis = delayMillis;
        delayArcView.invalidate();

        boolean textOnly = displayMode == _UiMode_Text;
        centerNumberText.setVisibility(textOnly ? View.INVISIBLE : View.VISIBLE);
        // The arc is hidden first, and showDelayViews is expected to reveal it outside text-only
        // mode.
        delayArcView.setVisibility(View.INVISIBLE);
        if (!textOnly) {
            showDelayViews();
        }
        // The start button is shown in text-only mode unless focus mode is on
        boolean showStartButton = textOnly && !focusMode;
        updateStartButtonEnabled();
        startPauseButton.setVisibility(showStartButton ? View.VISIBLE : View.INVISIBLE);
        if (showStartButton) {
            if (!StopwatchUtils.isModernTheme) {
                refreshButtonImages();
            }
            updateButtonsLayout();
            if (!StopwatchUtils.isModernTheme) {
                refreshButtonImages();
            }
        }
        if (isLandscape()) updateLapViewVisibility();
        if (textOnly) {
            updateDisplay(elapsedTime != null ? elapsedTime : 0L);
        }
    }

    public final void applyBottomInset(int insetPx) {
        if (lapButton == null || resetButton == null) return;

        // The base size and padding are captured on every call, before any inset is added.
        saveButtonLayout();
        saveBottomButtonParams();
        if (isCompactLayout() && insetPx > 0) {
            updateButtonPadding(insetPx);
            applyButtonPadding(insetPx);
            bottomInsetApplied = true;
            return;
        }
        // Padding is restored only if an earlier call enlarged it. A zero or negative inset never
        // enlarges it.
        if (bottomInsetApplied) {
            restoreButtonLayouts();
        }
    }

    public final int getStartButtonHeight() {
        Context context = getContext();
        if (context == null) {
            return dpToPx(56);
        }
        // For example, a 48px bottom_btn_height gives round(56.64) = 57. Without a context this
        // falls back to 56dp.
        return Math.round(context.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18F);
    }

    public final int getTextColor() {
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorPrimary)) {
            return 0xFFFFFFFF;
        }
        // Black at alpha 0xDE is about 87%.
        return 0xDE000000;
    }

    public final void startStopwatch() {
        delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

        //delay start logic
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            if (delayStartState.equals(DelayStartState.STOPPED)) {
                startDelayStartService();
                // A stopped delay start launches the countdown service in place of the timer. A
                // running countdown returns before any timer is created.
                return;
            }
        }
        if (delayStartState.equals(DelayStartState.RUNNING)) return;

        //normal start logic
        if (stopwatchRunnable == null) {
            stopwatchRunnable = new ElapsedTimer(appContext, getActivity());
            timerThread = new Thread(stopwatchRunnable);
            // The thread is started before startTimer is called on the same runnable.
            timerThread.start();
            stopwatchRunnable.startTimer();
            lapCount = 0;
            lastLapTotalTime = 0L;
            lastLapTime = 0L;
            stopwatchView.lapDuration = 0L;
            stopwatchView.totalMillis = 0L;
            stopwatchView.lapElapsed = 0L;
            stopwatchState = StopwatchState.RUNNING;
            updateIcons();
            applyUiState();
            SharedPreferences localSharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (localSharedPreferences.getBoolean("lockSwArray_3", false)) {
                restoreLockState(localSharedPreferences);
            }
            // The application base time is only copied while the runnable reports that it is
            // running.
            if (stopwatchRunnable != null && stopwatchRunnable.isRunning()) {
                if (getActivity() != null) {
                    ((StopwatchApplication) getActivity().getApplication()).setBaseTime(stopwatchRunnable.getBaseTime());
                }
            }
            if (MainActivity.startBeepEnabled) StopwatchUtils.playBeep(getContext());
        }
        // This runs on every path that reaches the normal start, including when a timer already
        // existed.
        saveState();
    }

    public final void applyButtonPadding(int verticalPaddingPx) {
        ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) return;

        int baseHeight = bottomBtnHeight > 0
                ? bottomBtnHeight
                : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
        // The button grows by the inset while its bottom margin shrinks by the same amount, so it
        // reaches into the inset area. The extra bottom padding keeps its content above the inset.
        // For example, height 48+24 = 72 and margin 16-24 = -8, so the margin can go negative.
        params.height = baseHeight + verticalPaddingPx;
        params.bottomMargin = bottomBtnBottomMargin - verticalPaddingPx;
        resetButton.setLayoutParams(params);
        resetButton.setPadding(
                bottomBtnPaddingLeft,
                bottomBtnPaddingTop,
                buttonPaddingRight,
                buttonPaddingBottom + verticalPaddingPx
        );
    }

    public final float getPulseProgress() {
        return pulseProgress;
    }

    /**
     * The lookup tries the decor view first, then the content view, then fallbackView. The result
     * may be null.
     */
    public final WindowInsetsCompat getWindowInsets(View fallbackView) {
        WindowInsetsCompat insets;
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) {
                    insets = ViewCompat.getRootWindowInsets(decor);
                    if (insets != null) return insets;
                }
            }
            View content = getActivity().findViewById(android.R.id.content);
            if (content != null) {
                insets = ViewCompat.getRootWindowInsets(content);
                if (insets != null) return insets;
            }
        }
        if (fallbackView != null) {
            return ViewCompat.getRootWindowInsets(fallbackView);
        }
        return null;
    }

    public void startDelayStartService() {
        delayStartPending = false;
        delayStartSeconds = preferences.getLong("DELAY_START_TIME", 3L);
        Intent intent = new Intent(getActivity(), HSWDelayStartService.class);
        intent.putExtra("DELAY_START_TIME", delayStartSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(activity, intent);
        } else {
            activity.startService(intent);
        }
        // This runs before RUNNING is written below, so it still reads the stored STOPPED state.
        // That state is not INACTIVE, so the countdown views get set up. Moving the preference
        // write above this call would not change that, but writing INACTIVE first would skip the
        // view setup.
        restoreDelayStart();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
        editor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        setHasOptionsMenu(true);
        return paramLayoutInflater.inflate(R.layout.stopwatch_main_fragment, paramViewGroup, false);
    }

    public final void layoutDialViews() {
        // This runs only in portrait, and only while the fragment is attached with a view and a
        // dial present.
        if (!isAdded() || getView() == null || stopwatchView == null || isLandscape()) return;

        View container = getView().findViewById(R.id.stopwatch_container);
        int bottomReserve = (int) (getResources().getDisplayMetrics().density * 6.0F);

        int measuredWidth = stopwatchView.getWidth();
        int measuredHeight = stopwatchView.getHeight();
        // Sizes of 2px or less count as not yet measured.
        int preferredSize = (measuredWidth > 2 && measuredHeight > 2)
                ? Math.min(measuredWidth, measuredHeight)
                : 0;
        int topMargin = 0;
        int bottomMargin = bottomReserve;

        if (container != null) {
            int availableWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            int availableHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();

            int byWidth = Math.max(1, availableWidth);
            int byHeight = Math.max(2, availableHeight - bottomReserve);
            if (availableWidth > 2 && availableHeight > 2) {
                // Worked example at density 3: a container of 1080x1500 gives a reserve of 18, so
                // byWidth is 1080 and byHeight is 1482. The dial is 1080, the extra is
                // 1500-1080-18 = 402, the top margin is 201 and the bottom margin is 18+201 = 219.
                // An odd extra puts the spare pixel at the bottom.
                int safeLayoutSize = Math.max(2, Math.min(byWidth, byHeight));
                if (preferredSize > 2) {
                    preferredSize = Math.min(preferredSize, safeLayoutSize);
                } else {
                    preferredSize = safeLayoutSize;
                }
                // Split the leftover height evenly above and below the dial
                int extraSpace = Math.max(0, availableHeight - preferredSize - bottomReserve);
                topMargin = extraSpace / 2;
                bottomMargin = bottomReserve + (extraSpace - topMargin);
            }
        }

        if (preferredSize <= 2 && measuredWidth > 2 && measuredHeight > 2) {
            preferredSize = Math.min(measuredWidth, measuredHeight);
        }
        // The last fallback is the screen width, so the dial is never smaller than 2px.
        if (preferredSize <= 2) {
            preferredSize = Math.max(2, getResources().getDisplayMetrics().widthPixels);
        }

        ViewGroup.LayoutParams stopwatchParamsRaw = stopwatchView.getLayoutParams();
        if (stopwatchParamsRaw instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams stopwatchParams = (ConstraintLayout.LayoutParams) stopwatchParamsRaw;
            stopwatchParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            stopwatchParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            stopwatchParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            stopwatchParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            stopwatchParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            stopwatchParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            stopwatchParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            stopwatchParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            stopwatchParams.leftMargin = 0;
            stopwatchParams.rightMargin = 0;
            stopwatchParams.topMargin = topMargin;
            stopwatchParams.bottomMargin = bottomMargin;
            // The dial and the delay arc get identical square bounds and margins so the arc
            // overlays the dial.
            stopwatchParams.width = preferredSize;
            stopwatchParams.height = preferredSize;
            stopwatchParams.horizontalBias = 0.5f;
            stopwatchParams.verticalBias = 0.5f;
            stopwatchView.setLayoutParams(stopwatchParams);
        }

        if (delayArcView != null) {
            ViewGroup.LayoutParams delayParamsRaw = delayArcView.getLayoutParams();
            if (delayParamsRaw instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams delayParams = (ConstraintLayout.LayoutParams) delayParamsRaw;
                delayParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                delayParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                delayParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                delayParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                delayParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                delayParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                delayParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                delayParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                delayParams.leftMargin = 0;
                delayParams.rightMargin = 0;
                delayParams.topMargin = topMargin;
                delayParams.bottomMargin = bottomMargin;
                delayParams.width = preferredSize;
                delayParams.height = preferredSize;
                delayParams.horizontalBias = 0.5f;
                delayParams.verticalBias = 0.5f;
                delayArcView.setLayoutParams(delayParams);
            }
        }

        // Sizes are recomputed only after the new layout params are set.
        updateTextSize();
        layoutStopwatchForLaps();
    }

    public final int getStrokeWidth() {
        float density = getResources()
                .getDisplayMetrics().density;
        // The stroke is 1dp in landscape and 2dp in portrait.
        float scale = isLandscape() ? 1.0f : 2.0f;
        return (int) (scale * density);
    }

    public final void animatePulse(TextView incomingTimeText) {
        // Any earlier pulse is cancelled, so only one animator writes pulseProgress at a time.
        if (alphaAnimator != null) alphaAnimator.cancel();
        alphaAnimator = ValueAnimator.ofFloat(0.0F, DisplayPulse_Base);
        alphaAnimator.setDuration(DisplayPulse_Duration);
        alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // pulseProgress goes from 0 to 1 over 520ms, and the text is redrawn on every frame.
        alphaAnimator.addUpdateListener(incomingAnimation -> {
            pulseProgress = (float) incomingAnimation.getAnimatedValue();
            if (incomingTimeText != null) incomingTimeText.invalidate();
        });
        alphaAnimator.start();
    }

    //drops the system UI visibility listener
    @Override
    public void onDestroy() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            View decor = getActivity().getWindow().getDecorView();
            if (decor != null) {
                decor.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        super.onDestroy();
    }

    public final void layoutBottomCard() {
        if (bigTimeButtonBar == null) return;

        int cardHeight = dpToPx(66);
        ViewGroup.LayoutParams cardParamsRaw = bigTimeButtonBar.getLayoutParams();
        if (cardParamsRaw instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cardParams = (ConstraintLayout.LayoutParams) cardParamsRaw;
            int startButtonHeight = Math.round(getResources()
                    .getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18F);
            int verticalSafeInset = isLandscape() ? 0 : dpToPx(6);
            int minCardHeight = dpToPx(66);
            // Worked example at density 1 in portrait: a 48px bottom_btn_height gives a 57px start
            // button. The card is max(66, round(57*1.28)=73 + 12) = 85px tall and the corner width
            // is max(34, 37) = 37. With a 24px icon the gap is 16, and the side margin is max(6,
            // 37 - (85-57-8) + 6) = 23.
            cardHeight = Math.max(minCardHeight, Math.round(startButtonHeight * 1.28f) + (verticalSafeInset * 2));
            cardParams.height = cardHeight;
            int targetCornerWidth = Math.max(dpToPx(34), Math.round(startButtonHeight * 0.65f));

            int bottomGap = Math.max(0, getIconSizePx() - dpToPx(8));
            cardParams.bottomMargin = bottomGap;
            int phoneCutl = Math.max(dpToPx(6), targetCornerWidth - Math.max(0, cardHeight - startButtonHeight - (getIconSizePx() - bottomGap)) + verticalSafeInset);
            cardParams.leftMargin = phoneCutl;
            cardParams.rightMargin = phoneCutl;
            cardParams.setMarginStart(phoneCutl);
            cardParams.setMarginEnd(phoneCutl);
            bigTimeButtonBar.setLayoutParams(cardParams);
        }

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD6292929, 0xF0070707}
        );
        // A corner radius of half the height gives the card fully rounded ends.
        gradient.setCornerRadius(cardHeight * 0.5F);
        gradient.setStroke(dpToPx(1), 0x33000000);
        bigTimeButtonBar.setBackground(gradient);
        bigTimeButtonBar.setAlpha(0.96F);
        bigTimeButtonBar.setElevation(0);
    }

    public final void recordLapFromButton() {
        recordLap();
    }
    public TextView clockText;

    public LinearLayout lapInfoContainer;
    public TextView lapInfoLabel;
    public int layoutMode;

    // Cached layout state captured when updating button layout
    public boolean buttonLayoutCaptured;
    public boolean resetLayoutCaptured;
    public boolean resetButtonExpanded;

    public int buttonBaseHeight;
    public int buttonPaddingRight2, buttonPaddingBottom2;
    public boolean lapButtonExpanded;

    // Saved constraints and size of the stopwatch view
    public int dialTopToTop, dialTopToBottom, dialBottomToTop, dialBottomToBottom;
    public int dialLeftMargin, dialTopMargin, dialRightMargin, dialBottomMargin;
    public float dialVerticalBias;
    public int dialWidth, dialHeight;

    // Saved constraints of the time text
    public int timeTopToTop, timeTopToBottom, timeBottomToTop, timeBottomToBottom;
    public int timeStartToStart, timeStartToEnd, timeEndToStart, timeEndToEnd;
    public float timeVerticalBias;
    public int timeLeftMargin, timeTopMargin, timeRightMargin, timeBottomMargin;

    // Saved constraints and size of the start button
    public int startTopToTop, startTopToBottom, startBottomToTop, startBottomToBottom;
    public int startStartToStart, startStartToEnd, startEndToStart, startEndToEnd;
    public int startLeftMargin, startTopMargin, startRightMargin, startBottomMargin;
    public int startButtonWidth, startButtonHeight;
    /**
     * -1 means no override; any value of 0 or less falls back to the saved size.
     */
    public int startButtonWidthOverride = -1;
    public int startButtonHeightOverride = -1;
    public boolean buttonsLaidOut;

    /**
     * A snapshot of a text button's look, taken before the first restyle and used to restore it.
     */
    public static final class ButtonStyle {
        public Drawable background;
        public int width;
        public int leftPadding;
        public int topPadding;
        public int rightPadding;
        public int bottomPadding;
        public int height;
        public int textColor;
        public int gravity;

        public ButtonStyle() {}
    }

    /**
     * Entries are dropped once a view is no longer strongly reachable, so detached views are not
     * held here.
     */
    public final WeakHashMap<View, ButtonStyle> viewStates = new WeakHashMap<>();

    public final void updateButtonStyles() {
        // The modern theme leaves the buttons untouched. Timer style is checked before focus mode,
        // so it wins when both apply.
        if (StopwatchUtils.isModernTheme) return;

        if (isCompactLayout()) {
            applyTimerStateDefault();
            return;
        }

        if (isFocusModeActive()) {
            updateButtonColors();
            return;
        }

        applyRetroStyle(startPauseButton, StopwatchUtils.colorPrimary);
        applyRetroStyle(resetButton, StopwatchUtils.colorPrimary);
        // The lap button switches to the lap color once at least one lap is recorded.
        applyRetroStyle(lapButton, lapCount > 0 ? StopwatchUtils.colorLap : StopwatchUtils.colorPrimary);

        styleBottomButton(resetButton);
        styleBottomButton(lapButton);
    }

    public final void applyTextButtonStyle(TextView button, boolean active, boolean isPrimaryButton) {
        if (button == null) return;

        // The first call for a view snapshots its look and later calls never overwrite it, so
        // deactivating always returns to the look before the first call. If the first call comes
        // after the view was restyled, that restyled look becomes the baseline.
        ButtonStyle state = viewStates.get(button);
        if (state == null) {
            state = new ButtonStyle();
            state.background = button.getBackground();
            state.leftPadding = button.getPaddingLeft();
            state.topPadding = button.getPaddingTop();
            state.rightPadding = button.getPaddingRight();
            state.bottomPadding = button.getPaddingBottom();
            state.height = button.getMinHeight();
            state.textColor = button.getCurrentTextColor();
            state.gravity = button.getGravity();
            viewStates.put(button, state);
        }

        if (!active) {
            button.setBackground(state.background);
            button.setPadding(state.leftPadding, state.topPadding, state.rightPadding, state.bottomPadding);
            button.setMinHeight(state.height);
            button.setTextColor(state.textColor);
            button.setGravity(state.gravity);
            return;
        }

        if (isPrimaryButton) {
            // Once at least one lap exists, the primary button takes the lap color; the text color
            // is picked to contrast with whichever background is used.
            final int bg = (lapCount > 0) ? StopwatchUtils.colorLap : StopwatchUtils.secondaryTextColor;
            button.setBackground(new PillDrawable(bg,
                    StopwatchUtils.darken(bg), false));
            button.setTextColor(getContrastTextColor(bg));
        } else {
            // In the portrait flip clock the current-lap box gets a flat
            // background; the padding and minimum height below still apply.
            boolean isFlipBoxButton = StopwatchUtils.isFlipTheme
                    && displayMode == 1
                    && !isLandscape()
                    && (button == flipCurrentLapCard);
            if (isFlipBoxButton) {
                button.setBackground(new PillDrawable(false));
            } else if (!(button.getBackground() instanceof PillDrawable)) {
                button.setBackground(new PillDrawable());
            }
        }

        final float density = getResources().getDisplayMetrics().density;
        final int padH = Math.round((isPrimaryButton ? 8f : 12f) * density);
        // At density 2, primary padding is 16px horizontal and 4px vertical, and other buttons get
        // 24px and 6px. While focus mode is running, vertical padding is 8px for both. The minimum
        // height is 52px.
        final int padV = Math.round(((isFocusModeRunning()) ? 4f : (isPrimaryButton ? 2f : 3f)) * density);
        button.setPadding(padH, padV, padH, padV);
        button.setMinHeight(Math.round(26 * density));

        // In the portrait flip clock, left-align the current-lap text within
        // its box. Elsewhere keep the default centred text.
        if (button == flipCurrentLapCard && StopwatchUtils.isFlipTheme
                && displayMode == 1 && !isLandscape()) {
            button.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else {
            button.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            button.setGravity(Gravity.CENTER);
        }
    }

    public final void applyRetroStyle(View button, int color) {
        if (button == null || StopwatchUtils.isModernTheme) return;

        // An existing pill is reused and only invalidated so it redraws with current colors.
        if (!(button.getBackground() instanceof PillDrawable)) {
            button.setBackground(new PillDrawable());
        } else {
            button.getBackground().invalidateSelf();
        }

        final float density = getResources().getDisplayMetrics().density;
        // At density 2 this gives 26px horizontal and 18px vertical padding and an 8px elevation.
        final int padHorizontal = Math.round(13 * density);
        final int padVertical = Math.round(9 * density);
        button.setPadding(padHorizontal, padVertical, padHorizontal, padVertical);
        button.setElevation(4 * density);

        if (button instanceof ImageView) {
            ImageView imageButton = (ImageView) button;
            imageButton.setScaleType(ImageView.ScaleType.CENTER);
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public final boolean tryHandleBack() {
        // Always false, so back presses are never consumed here.
        return false;
    }

    public final void refreshButtonImages() {
        updateStartButton();

        setImageButtonDrawable(
                lapButton,
                R.drawable.lap_retro_btn,
                lapCount > 0 ? StopwatchUtils.colorLap : null,
                true,
                false
        );

        setImageButtonDrawable(
                resetButton,
                R.drawable.reset_retro_btn,
                StopwatchUtils.colorPrimary,
                true,
                false
        );

        updateBigTimeButtons();
    }

    public final void setImageButtonDrawable(View button, int drawableId, Integer tintColor, boolean applyShadow, boolean applyGlow) {
        if (!(button instanceof ImageView) || StopwatchUtils.isModernTheme) return;

        // When no drawable is produced, the button keeps its current image and layout.
        Drawable drawable = createButtonDrawable(drawableId, tintColor, applyShadow, applyGlow);
        if (drawable != null) {
            applyButtonDrawable(button, drawable);
        }
    }

    public final void applyButtonDrawable(View button, Drawable drawable) {
        if (!(button instanceof ImageView) || StopwatchUtils.isModernTheme) return;

        ImageView imageButton = (ImageView) button;
        // Tints, tint lists and color filters are cleared before the new image is set, so an
        // SRC_IN filter left by applyRetroStyle cannot recolor it. tintIcon runs after this reset
        // so its tint is not wiped by it.
        imageButton.setImageTintList(null);
        imageButton.setBackgroundTintList(null);
        imageButton.clearColorFilter();
        imageButton.setImageDrawable(drawable);
        // Removing the background drops any pill from applyRetroStyle, and the button becomes a
        // bare image sized by layoutCircleButton.
        imageButton.setBackground(null);

        tintButton(imageButton);
        imageButton.setAlpha(1f);
        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Layout runs after padding is zeroed, so the image fills the square sized from the bottom
        // bar height.
        layoutCircleButton(imageButton);
        if (imageButton.getDrawable() != null) {
            imageButton.getDrawable().invalidateSelf();
        }
        imageButton.invalidate();
    }

    public final void layoutCircleButton(ImageView button) {
        ViewGroup.LayoutParams layoutParamsController = button.getLayoutParams();
        if (layoutParamsController instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParamsController;
            final int buttonSize = getStartButtonHeight();
            // The side margin is at least 34dp, otherwise 65% of the button size. For example, at
            // density 2 with a 120px bar, 34dp is 68px and 0.65 × 120 is 78px, so the margin is
            // 78px.
            final int horizontalMargin = Math.max(dpToPx(34), Math.round(buttonSize * 0.65f));
            constraintParams.width = buttonSize;
            constraintParams.height = buttonSize;

            constraintParams.bottomMargin = getIconSizePx();

            constraintParams.horizontalWeight = 0f;

            // All other vertical anchors are cleared so only the parent-bottom anchor applies and
            // no earlier constraint pulls the button.
            constraintParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            if (button == lapButton) {
                constraintParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                // Left/right and start/end margins are both written so they agree; once start/end
                // margins are set they take precedence over left/right.
                constraintParams.leftMargin = horizontalMargin;
                constraintParams.setMarginStart(horizontalMargin);
                constraintParams.rightMargin = 0;
                constraintParams.setMarginEnd(0);
            } else if (button == resetButton) {
                constraintParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParams.rightMargin = horizontalMargin;
                constraintParams.setMarginEnd(horizontalMargin);
                constraintParams.leftMargin = 0;
                constraintParams.setMarginStart(0);
            } else if (button == startPauseButton) {
                constraintParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                constraintParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                constraintParams.leftMargin = 0;
                constraintParams.rightMargin = 0;
                constraintParams.setMarginStart(0);
                constraintParams.setMarginEnd(0);
            }
            // Writing the params back is what triggers the relayout; changing the fields alone is
            // not enough.
            button.setLayoutParams(constraintParams);
        }
        button.setElevation(0f);
    }

    public final void restoreButtonLayouts() {
        // Each button is guarded by its captured flag; without a capture the saved fields are
        // still 0 and would collapse the button. Only height, bottom margin and padding are
        // restored here; width and side margins are restored by the per-button methods.
        if (lapButton != null && buttonLayoutCaptured) {
            ViewGroup.LayoutParams layoutParamsController = lapButton.getLayoutParams();
            if (layoutParamsController instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParamsController;
                constraintParams.height = buttonBaseHeight;
                constraintParams.bottomMargin = bottomMarginBase;
                lapButton.setLayoutParams(constraintParams);
            }
            lapButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2);
        }
        if (resetButton != null && resetLayoutCaptured) {
            ViewGroup.LayoutParams layoutParamsController = resetButton.getLayoutParams();
            if (layoutParamsController instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParamsController;
                constraintParams.height = bottomBtnHeight;
                constraintParams.bottomMargin = bottomBtnBottomMargin;
                resetButton.setLayoutParams(constraintParams);
            }
            resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, buttonPaddingRight, buttonPaddingBottom);
        }
        // Cleared so the next layout pass lays the buttons out again.
        buttonsLaidOut = false;
    }

    public final void restoreLapButtonLayout() {
        if (lapButton == null || !buttonLayoutCaptured) return;

        ViewGroup.LayoutParams layoutParamsController = lapButton.getLayoutParams();
        if (layoutParamsController instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParamsController;
            constraintParams.width = buttonWidth;
            constraintParams.leftMargin = bottomBtnLeftMargin;
            constraintParams.setMarginStart(bottomBtnStartMargin);
            lapButton.setLayoutParams(constraintParams);
        }
        lapButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2);
        // Marks the lap button as back at its saved width and margins.
        lapButtonExpanded = false;
    }

    public final void restoreResetButtonLayout() {
        if (resetButton == null || !resetLayoutCaptured) return;

        ViewGroup.LayoutParams layoutParamsController = resetButton.getLayoutParams();
        if (layoutParamsController instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParamsController;
            constraintParams.width = bottomBtnWidth;
            constraintParams.rightMargin = bottomBtnRightMargin;
            constraintParams.setMarginEnd(bottomBtnEndMargin);
            resetButton.setLayoutParams(constraintParams);
        }
        resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, buttonPaddingRight, buttonPaddingBottom);
        resetButtonExpanded = false;
    }

    public final void restoreLayouts() {
        // Nothing is restored before content is attached, since the saved fields would still hold
        // defaults.
        if (!contentAttached) return;
        // Restore stopwatch view layout and dimensions
        if (stopwatchView != null) {
            ViewGroup.LayoutParams layoutParams = stopwatchView.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParams;

                // Restore constraints
                constraintParams.topToTop = dialTopToTop;
                constraintParams.topToBottom = dialTopToBottom;
                constraintParams.bottomToTop = dialBottomToTop;
                constraintParams.bottomToBottom = dialBottomToBottom;

                // Restore margins
                constraintParams.leftMargin = dialLeftMargin;
                constraintParams.topMargin = dialTopMargin;
                constraintParams.rightMargin = dialRightMargin;
                constraintParams.bottomMargin = dialBottomMargin;

                // Restore vertical bias and size
                constraintParams.verticalBias = dialVerticalBias;
                constraintParams.width = dialWidth;
                constraintParams.height = dialHeight;

                stopwatchView.setLayoutParams(constraintParams);
            }
        }

        // The arc copies the dial after the dial is restored, so both share the restored
        // constraints and size.
        copyLayoutToDelayView();

        if (timeText != null) {
            ViewGroup.LayoutParams layoutParams = timeText.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParams;

                // Restore constraints
                constraintParams.topToTop = timeTopToTop;
                constraintParams.topToBottom = timeTopToBottom;
                constraintParams.bottomToTop = timeBottomToTop;
                constraintParams.bottomToBottom = timeBottomToBottom;
                constraintParams.startToStart = timeStartToStart;
                constraintParams.startToEnd = timeStartToEnd;
                constraintParams.endToStart = timeEndToStart;
                constraintParams.endToEnd = timeEndToEnd;

                // Restore vertical bias
                constraintParams.verticalBias = timeVerticalBias;

                // Restore margins
                constraintParams.leftMargin = timeLeftMargin;
                constraintParams.topMargin = timeTopMargin;
                constraintParams.rightMargin = timeRightMargin;
                constraintParams.bottomMargin = timeBottomMargin;

                timeText.setLayoutParams(constraintParams);
            }
            // The time text is kept to one line after its constraints are restored.
            timeText.setSingleLine(true);
        }

        // The start button is laid out after the dial, because in landscape it is anchored to
        // stopwatchView.
        updateStopwatchLayout();
        applyBottomMargins();
    }

    public void stopDelayStart() {
        SharedPreferences.Editor editor = preferences.edit();
        // valueOf throws IllegalArgumentException if the stored string is not a constant name. A
        // missing key reads as INACTIVE.
        delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // When inactive, the service is stopped and nothing is written, so the stored state stays
        // INACTIVE.
        if (delayStartState.equals(DelayStartState.INACTIVE)) {
            Intent intent = new Intent(getContext(), HSWDelayStartService.class);
            activity.stopService(intent);
            return;
        }
        // The stopped countdown is shown and the service stopped only when the state is not
        // FINISHED, the number view exists and the stopwatch is stopped. Otherwise the service is
        // left alone here.
        if (!delayStartState.equals(DelayStartState.FINISHED) && centerNumberText != null && stopwatchState == StopwatchState.STOPPED) {
            delayStartPending = true;
            resetDelayStart();
            Intent intent = new Intent(getContext(), HSWDelayStartService.class);
            activity.stopService(intent);
        }
        // Every non-inactive state, FINISHED included, is stored as STOPPED. apply() updates
        // memory at once and writes to disk in the background.
        editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
        editor.apply();
    }

    // Copies the stopwatch view's constraints and size onto the delay-start arc
    public final void copyLayoutToDelayView() {
        if (stopwatchView == null || delayArcView == null) return;

        ViewGroup.LayoutParams sourceParams = stopwatchView.getLayoutParams();
        ViewGroup.LayoutParams targetParams = delayArcView.getLayoutParams();
        if (sourceParams instanceof ConstraintLayout.LayoutParams && targetParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams source = (ConstraintLayout.LayoutParams) sourceParams;
            ConstraintLayout.LayoutParams target = (ConstraintLayout.LayoutParams) targetParams;
            target.topToTop = source.topToTop;
            target.topToBottom = source.topToBottom;
            target.bottomToTop = source.bottomToTop;
            target.bottomToBottom = source.bottomToBottom;
            target.startToStart = source.startToStart;
            target.startToEnd = source.startToEnd;
            target.endToStart = source.endToStart;
            target.endToEnd = source.endToEnd;
            target.leftMargin = source.leftMargin;
            target.topMargin = source.topMargin;
            target.rightMargin = source.rightMargin;
            target.bottomMargin = source.bottomMargin;
            target.horizontalBias = source.horizontalBias;
            target.verticalBias = source.verticalBias;
            target.width = source.width;
            target.height = source.height;
            delayArcView.setLayoutParams(target);
        }
    }

    public final void updateDelayStartIcon() {
        Drawable startButton = createStartButtonDrawable();

        if (startButton != null){
            // When no start drawable is produced, the retro start image tinted with the primary
            // color is used instead.
            applyButtonDrawable(startPauseButton, startButton);
        } else {
            setImageButtonDrawable(
                    startPauseButton,
                    R.drawable.start_retro_btn,
                    StopwatchUtils.colorPrimary,
                    true,
                    false
            );
        }
    }

    public final void updateOrientationState() {
        // This only acts in display mode 1 in portrait; everything else returns unchanged.
        if (!isAdded() || timeText == null || displayMode != 1 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
        // Laps are shown only outside focus mode and only after at least one lap.
        final boolean showLaps = !focusMode && (lapCount > 0);
        layoutTimeText(showLaps, !focusMode);
    }

    public final void refreshDisplay() {
        final boolean delayActive = shouldShowDelayStart();
        updateStartButtonEnabled();
        updateControlsVisibility();
        // This runs after updateControlVisibility, so these two views stay invisible even if that
        // call showed them.
        if (delayActive) {
            centerNumberText.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }

        if (isLandscape()) {
            resetLayoutState();
        }
        if (displayMode == 1) {
            updateOrientationState();
            // A null elapsed time is shown as zero.
            updateDisplay(elapsedTime != null ? elapsedTime : 0L);
        }
    }

    public final void updateStopwatchLayout() {
        if (!contentAttached || startPauseButton == null) return;

        ViewGroup.LayoutParams layoutParams = startPauseButton.getLayoutParams();
        if (!(layoutParams instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) layoutParams;
        if (isLandscape()) {
            // Centre the start button on the stopwatch view
            int margin = (int) (getResources().getDisplayMetrics().density * 8.0F);
            // Anchoring all four sides to the dial centres the button on it.
            constraintParams.topToTop = R.id.stopwatchView;
            constraintParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.bottomToBottom = R.id.stopwatchView;
            constraintParams.startToStart = R.id.stopwatchView;
            constraintParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            constraintParams.endToEnd = R.id.stopwatchView;
            constraintParams.leftMargin = margin;
            constraintParams.topMargin = margin;
            constraintParams.rightMargin = margin;
            constraintParams.bottomMargin = margin;
        } else {
            constraintParams.topToTop = startTopToTop;
            constraintParams.topToBottom = startTopToBottom;
            constraintParams.bottomToTop = startBottomToTop;
            constraintParams.bottomToBottom = startBottomToBottom;
            constraintParams.startToStart = startStartToStart;
            constraintParams.startToEnd = startStartToEnd;
            constraintParams.endToStart = startEndToStart;
            constraintParams.endToEnd = startEndToEnd;
            constraintParams.leftMargin = startLeftMargin;
            constraintParams.topMargin = startTopMargin;
            constraintParams.rightMargin = startRightMargin;
            constraintParams.bottomMargin = startBottomMargin;
        }

        // The modern theme outside display mode 1 ignores overrides. An override of 0 or less (the
        // default is -1) falls back to the saved size.
        final boolean useDefaultSize = StopwatchUtils.isModernTheme && displayMode != 1;
        int width;
        if (useDefaultSize) {
            width = startButtonWidth;
        } else {
            width = startButtonWidthOverride;
            if (width <= 0) {
                width = startButtonWidth;
            }
        }
        int height;
        if (useDefaultSize) {
            height = startButtonHeight;
        } else {
            height = startButtonHeightOverride;
            if (height <= 0) {
                height = startButtonHeight;
            }
        }
        // A positive size from getStartButtonSize overrides both values and makes the button
        // square.
        final int size = computeDialSize();
        if (size > 0) {
            width = size;
            height = size;
        }
        constraintParams.width = width;
        constraintParams.height = height;
        startPauseButton.setLayoutParams(constraintParams);
        scheduleStartButtonResize();
    }

    public final void restoreDelayStartState() {
        ensurePreferences();
        if (preferences == null) return;

        DelayStartState state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // RUNNING wins whatever the stopwatch state is. STOPPED is shown only while the stopwatch
        // is also stopped; every other case falls through to a normal refresh.
        if (state == DelayStartState.RUNNING) {
            restoreDelayStart();
            return;
        }
        if (state == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
            resetDelayStart();
            return;
        }
        refreshDisplay();
    }

    public final void stopAnimationThread() {
        // The runnable is stopped before the thread is interrupted. Both references are cleared,
        // so a second call does nothing.
        if (stopwatchRunnable != null) stopwatchRunnable.stop();
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
        stopwatchRunnable = null;
    }

    public final boolean tryStopSession() {
        // A session is consumed only in display mode 1 while focus mode is on. Returning true
        // means the caller should not act further.
        if (focusMode && displayMode == 1) {
            if (StopwatchUtils.isFlipTheme) {
                setFocusMode(false, true);
                return true;
            }
            setFocusMode(false, true);
            return true;
        }
        return false;
    }

    public final boolean tryCancelDelayStart() {
        // Returns false when no delay is ready. Otherwise the start/stop handler runs and the
        // event is consumed.
        if (!isDelayReadyToStart()) return false;
        onStartPausePressed();
        return true;
    }

    public final void updateStartButtonEnabled() {
        if (startPauseButton == null) return;

        // The button is always re-enabled. The modern theme dims it to half alpha unless running;
        // other themes keep its current alpha.
        startPauseButton.setEnabled(true);
        startPauseButton.setClickable(true);
        if (StopwatchUtils.isModernTheme) {
            if (stopwatchState == StopwatchState.RUNNING) {
                startPauseButton.setAlpha(1f);
                return;
            }
            startPauseButton.setAlpha(0.5f);
        }
    }

    public final void updateFlipLapInfo() {
        if (lapInfoContainer == null || lapInfoLabel == null || flipCurrentLapCard == null || !isAdded()
                || !StopwatchUtils.isFlipTheme || displayMode != 1) return;

        // Focus mode hides the whole lap info block.
        if (focusMode) {
            lapInfoContainer.setVisibility(View.GONE);
            return;
        }
        lapInfoLabel.setVisibility(View.GONE);
        // The current-lap card follows the clock text color, or the default color when there is no
        // clock text.
        final int textColor = clockText != null ? clockText.getCurrentTextColor() : StopwatchUtils.primaryTextColor;
        flipCurrentLapCard.setTextColor(textColor);
        flipCurrentLapCard.setText(buildTimeText());
    }

    public final void resetStoppedDisplay() {
        if (!isAdded() || getActivity() == null || getView() == null) return;

        refreshColors();
        applyTextColors();
        updateControlsVisibility();
        if (stopwatchState == StopwatchState.STOPPED) {
            resetTimer(true);
            View view = getView();
            if (view != null) {
                // The update is posted so it runs after the current layout pass. Stopwatch state
                // is checked again because it may change before the runnable runs.
                view.post(() -> {
                    if (isAdded() && stopwatchState == StopwatchState.STOPPED) {
                        updateDisplay(0L);
                        HSWMaterialView materialView = stopwatchView;
                        if (materialView != null) {
                            // Time and both hand angles are zeroed so the dial redraws with its
                            // hands at rest.
                            materialView.elapsedMillis = 0L;
                            materialView.minuteAngle = 0.0;
                            materialView.hourAngle = 0.0;
                            materialView.invalidate();
                        }
                    }
                });
            }
        }
    }

    public final boolean isDelayStartActive() {
        ensurePreferences();
        if (preferences == null) return false;

        DelayStartState state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // This is the same rule restoreDelayStartState uses to decide whether to show the
        // countdown.
        return state == DelayStartState.RUNNING || (state == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED);
    }

    public final boolean isDelayStartRunning() {
        ensurePreferences();
        if (preferences == null) return false;
        return DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))) == DelayStartState.RUNNING;
    }

    public final void applySystemBars(Window window, View decorView) {
        // Flags are applied only in focus mode; leaving focus mode does not undo them here.
        if (!focusMode) {
            return;
        }
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller != null) {
            controller.setSystemBarsBehavior(2);

            controller.setAppearanceLightStatusBars(false);

            // This call runs only on API 26 and newer. Its argument is true when the theme color
            // is not dark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                controller.setAppearanceLightNavigationBars(!StopwatchUtils.isDarkColor(StopwatchUtils.colorBackground));
            }

            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }
    public int counter;
    public boolean delayReceiverRegistered = false, widgetReceiverRegistered = false;

    public final void startTimer() {
        stopwatchState = StopwatchState.RUNNING;

        timeText.clearAnimation();

        // The running timer is seeded with the time since startTime. For example, a startTime of
        // 10000 and a current time of 15000 give an elapsed of 5000.
        long elapsed = System.currentTimeMillis() - startTime;
        stopwatchRunnable = new ElapsedTimer(getContext(), elapsed, getActivity());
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

        if ((getActivity() != null)) {
            StopwatchApplication application = (StopwatchApplication) getActivity().getApplication();
            application.onStopwatchStarted(stopwatchRunnable.elapsedOffset);
        }
        if (MainActivity.resumeBeepEnabled)
            com.lansabex.stopwatch.StopwatchUtils.playBeep(getContext());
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
        if (isStoppedInFocusView(s)) {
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

    public final void enterFullscreen() {
        // Nothing happens unless focusMode is on and isAdded() is true.
        if (!focusMode || !isAdded()) {
            return;
        }

        if (getActivity() != null) {
            // Hide the app bars for immersive full screen.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(true);
            }

            View appbar = getActivity().findViewById(R.id.appbar);
            if(appbar != null) appbar.setVisibility(View.GONE);

            View toolbar = getActivity().findViewById(R.id.toolbar);
            if(toolbar != null) toolbar.setVisibility(View.GONE);

            Window window = getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if(decorView != null) applySystemBars(window, decorView);
            }
        }

        // Insets and padding are reapplied even when getActivity() is null.
        applyLayoutInsets();
        refreshPadding();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Centers the stopwatch view with a 1:1 square aspect ratio
     */
    public final void updateLayoutParams() {
        // The square layout applies only in portrait, outside the modern theme and with
        // displayMode 0.
        if (!isAdded() || getView() == null || stopwatchView == null || isLandscape()) {
            return;
        }

        if (com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            return;
        }

        if (displayMode != 0) {
            return;
        }

        View container = getView().findViewById(R.id.stopwatch_container);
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

        float density = getResources().getDisplayMetrics().density;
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
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;

            // Reset Constraints
            clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            // Set Margins
            clp.leftMargin = 0;
            clp.rightMargin = 0;
            clp.topMargin = marginTop;
            clp.bottomMargin = marginBottom;

            clp.width = targetSize;
            clp.height = targetSize;

            // Center View Bias
            clp.horizontalBias = 0.5f;
            clp.verticalBias = 0.5f;

            stopwatchView.setLayoutParams(clp);
        }

        copyLayoutToDelayView();
        updateTextSize();
        layoutStopwatchCentered();
    }

    public final boolean isFocusLayoutEnabled() {
        return false;
    }

    public final void restoreView() {
        if (!isAdded() || focusMode) {
            return;
        }

        View view = getView();
        if (view == null) return;

        View container = view.findViewById(R.id.stopwatch_container);

        ViewCompat.requestApplyInsets(view);
        if(container != null) ViewCompat.requestApplyInsets(container);

        refreshPadding();
        updateControlsVisibility();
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
        if (getView() == null) return;
        // Lap margins are left alone in landscape.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return;

        View currentLap = getView().findViewById(R.id.current_lap_container);
        if (currentLapText2 != null) {
            ViewGroup.LayoutParams clp = currentLapText2.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) clp;
                if (isFullHeightMode) {
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    float d = getResources().getDisplayMetrics().density;
                    // The lap view is placed 10 dp from the top, for example 30 px at density 3.
                    params.topMargin = (int) (10 * d);
                } else {
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                currentLapText2.setLayoutParams(params);
            }
        }
        if (prevLapText != null) {
            ViewGroup.LayoutParams lp = prevLapText.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
                if (isFullHeightMode) {
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    float d = getResources().getDisplayMetrics().density;
                    params.topMargin = (int) (10 * d);
                } else {
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                prevLapText.setLayoutParams(params);
            }
        }
        if (currentLap != null) {
            ViewGroup.LayoutParams lp = currentLap.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
                if (isFullHeightMode) {
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    float d = getResources().getDisplayMetrics().density;
                    params.topMargin = (int) (10 * d);
                } else {
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.txt_stopwatch_time;
                    params.topMargin = 0;
                }
                currentLap.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean value) {
        super.setMenuVisibility(value);

        // Pending work resumes only when value is true, the view exists and the screen is
        // landscape.
        if (value && isAdded() && getView() != null && isLandscape()) {
            refreshLandscapeLayout();
        }
    }

    public final void applyBottomMargins() {
        if (!isAdded() || com.lansabex.stopwatch.StopwatchUtils.isModernTheme || isLandscape()) return;

        int mode = displayMode;
        // Bottom margins are applied only for display modes other than 0 and 2.
        if (mode == 2 || mode == 0) {
            return;
        }

        int padding = (int) getResources().getDimension(R.dimen.custom_view_margin);

        if (stopwatchView != null) {
            ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                // setMargins also zeroes the left, top and right margins.
                layoutParams.setMargins(0, 0, 0, padding);
                stopwatchView.setLayoutParams(layoutParams);
            }
        }
        if (delayArcView != null) {
            ViewGroup.LayoutParams params = delayArcView.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.setMargins(0, 0, 0, padding);
                delayArcView.setLayoutParams(layoutParams);
            }
        }
    }

    public final void hideButtons() {
        if (!isAdded() || getView() == null || isLandscape() || focusMode) return;

        View container = getView().findViewById(R.id.stopwatch_container);
        if (container != null) ViewCompat.requestApplyInsets(container);

        refreshPadding();
    }

    public final void updateFocusMode() {
        if (!(getActivity() instanceof MainActivity)) return;

        // Ad visibility is turned on only for displayMode 1.
        boolean enable = displayMode == 1;
        ((MainActivity) getActivity()).setAdVisibilityForPage(enable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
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
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams mlp = (ConstraintLayout.LayoutParams) lp;

            mlp.setMarginStart(leftCenterX);
            mlp.leftMargin = leftCenterX;
            lapButton.setLayoutParams(mlp);
        }
        ViewGroup.LayoutParams rlp = resetButton.getLayoutParams();
        if (rlp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams mlp = (ConstraintLayout.LayoutParams) rlp;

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
            stopwatchView.lapDuration = 0;
            stopwatchView.totalMillis = 0;
            stopwatchView.lapElapsed = 0;
            stopwatchView.elapsedMillis = 0;
            stopwatchView.minuteAngle = 0;
            stopwatchView.hourAngle = 0;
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
        if (getActivity() == null) return;

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores displayMode under "sw_focus_view_mode".
        editor.putInt("sw_focus_view_mode", displayMode);
        editor.apply();
    }

    public final void updateBigTimeButtons() {
        if (!isAdded() || getContext() == null || getView() == null) return;

        if (bigTimeButtonBar == null) {
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        }

        if (bigTimeButtonBar != null) {
            boolean shouldShow = shouldShowBottomButtons() && !focusMode;
            if(shouldShow) {
                layoutBottomCard();
                updateTextSize();

                bigTimeButtonBar.setVisibility(View.VISIBLE);
                alignBottomButtons();
                bringControlsToFront();
                // Repeat once the bar has been laid out.
                StopwatchFragment self = this;
                // Sizing and alignment run again after the bar is laid out. The checks are
                // repeated because the fragment's state can change before the posted code runs.
                bigTimeButtonBar.post(() -> {
                    if (!self.isAdded() || self.getContext() == null || self.getView() == null) return;
                    self.updateTextSize();
                    self.alignBottomButtons();
                    self.bringControlsToFront();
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
                if (lp instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;

                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.txt_stopwatch_time;
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                    params.endToStart = ConstraintLayout.LayoutParams.UNSET;
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    params.topMargin = 0;
                    params.bottomMargin = 0;

                    params.horizontalBias = 0.5f;
                    params.verticalBias = 0.5f;
                    flipLapRow.setLayoutParams(params);
                }

                if (flipCurrentLapCard != null) {
                    ViewGroup.LayoutParams clp = flipCurrentLapCard.getLayoutParams();

                    if (clp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) clp;
                        lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        lp1.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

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

                updateFlipLapInfo();
                return;
            }
            return;

        } else {
            if (flipLapRow != null) flipLapRow.setVisibility(View.GONE);
            setLapVisibility(View.VISIBLE);

            if (currentLapText2 != null) {
                View sep = null;
                if(getView() != null) sep = getView().findViewById(R.id.lap_inline_separator);

                if (currentLapText2 != null) {
                    ViewGroup.LayoutParams lp = currentLapText2.getLayoutParams();
                    if (lp instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
                        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                        // Lap text is anchored below the seconds view or below the whole time
                        // text.
                        params.topToBottom = belowSeconds ? R.id.txt_stopwatch_time_seconds : R.id.txt_stopwatch_time;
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
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lp;
            // All anchors and margins are reset first, so no earlier branch's settings carry over.
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;

            // Branches take priority in order: focus layout, then a lap, then landscape mode 1,
            // then the default.
            if (isFocusLayout) {
                params.verticalBias = 0.34f;
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            } else if (hasLap) {
                params.verticalBias = 0.4f;
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params.topToBottom = R.id.prev_lap_number;
                params.topMargin = (int)(8 * getResources().getDisplayMetrics().density);
            } else if (isLandscape() && displayMode == 1) {
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.topMargin = (int)(6 * getResources().getDisplayMetrics().density);
                params.verticalBias = 0f;
                params.width = 0;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.verticalBias = 0.5f;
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
    public long lastWholeSecond = 0;
    public Snackbar snackbar2;
    public int storedValue;
    public int storedIndex;
    public boolean pendingFlag;
    public int storedLevel;
    public boolean restoredFlag;
    public int storedCount;

    public void updateDisplay(Long l) {
        activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {


            // Checked again here because the posted task runs later than the checks before
            // posting.
            if (getActivity() == null||!isAdded()) return;

            if (getView() == null) {
                return;
            }

            // In mode 1, a pending delayed start shows the countdown instead of the elapsed time.
            if (displayMode == 1) {
                if (isDelayStartPending()) {
                    displayElapsedTime(getDelayStartMillis());
                } else if (isAdded() && getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    resetTimeViewTransform();
                    updateLapText(l);
                } else {
                    resetTimeViewTransform();
                    updateTimeText(l);
                }
            } else if (isAdded() && getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                resetTimeViewTransform();
                cancelFlipAnimation();
                if (bigTimeText != null) {
                    bigTimeText.setTranslationX(0f);
                    bigTimeText.setTranslationY(0f);
                }
                if (timeText != null) {
                    StopwatchUtils.styleCompactTime(
                            StopwatchUtils.formatElapsed(l),
                            timeText,
                            false
                    );
                }
                if (bigTimeText != null) {
                    // Size is copied only when positive, so the large text matches the compact one
                    // once that has been sized.
                    if (timeText != null && timeText.getTextSize() > 0) {
                        bigTimeText.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                timeText.getTextSize()
                        );
                    }
                    StopwatchUtils.styleLapTime(
                            StopwatchUtils.formatElapsed(l),
                            bigTimeText,
                            StopwatchUtils.colorPrimary
                    );
                }
            } else {
                resetTimeViewTransform();
                cancelFlipAnimation();
                if (timeText != null) {
                    StopwatchUtils.styleTime(
                            StopwatchUtils.formatElapsed(l),
                            timeText,
                            StopwatchUtils.colorPrimary,
                            false
                    );
                }
            }

            if (stopwatchView != null) {
                stopwatchView.elapsedMillis = l;
                stopwatchView.invalidate();
            }

            // Stored after the views are drawn; recordLap reads this value as the current total.
            elapsedTime = l;

            // Integer division: 2999 ms gives second 2, and 3000 ms gives 3.
            long currentWholeSecond = l / 1000;

            // Tick once per whole second while the stopwatch page is visible
            if (stopwatchState == StopwatchState.RUNNING) {
                // lastWholeSecond advances only when a tick actually plays. If ticking is off or
                // another page is showing, it falls behind, so the first update after returning
                // ticks at once.
                if (currentWholeSecond != lastWholeSecond
                        && MainActivity.tickBeepEnabled && MainActivity.resumed && (MainActivity.viewPager.getCurrentItem() == 0)) {
                    lastWholeSecond = currentWholeSecond;
                    StopwatchUtils.playTick(getContext());
                }
            } else {
                // Kept in step while not running, so starting again does not tick for the second
                // already on screen.
                lastWholeSecond = currentWholeSecond;
            }

            if (lapCount > 0) {
                // The running lap switches to primaryTextColor once it is at least as long as the
                // last finished lap. With lastLapTotalTime 60000 and lastLapTime 20000, l = 75000
                // gives 15000 (colorPrimary), and l = 80000 gives 20000 (primaryTextColor). When
                // stopped past that point, the text is left as it was.
                if ((l - lastLapTotalTime) >= lastLapTime) {
                    if (stopwatchState != StopwatchState.STOPPED) {
                        setTextFromTime(currentLapText,
                                (l - lastLapTotalTime),
                                StopwatchUtils.primaryTextColor);
                    }
                } else {
                    setTextFromTime(currentLapText,
                            (l - lastLapTotalTime),
                            StopwatchUtils.colorPrimary);
                }

                if (stopwatchView != null) {
                    stopwatchView.lapElapsed = l - lastLapTotalTime;
                }
            }
        });
    }

    public final void alignBottomButtons() {
        if (!isAdded() || getContext() == null) return;
        if (!shouldShowBottomButtons()) return;
        if (bigTimeButtonBar == null || lapButton == null || resetButton == null) return;

        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if(!(params instanceof ConstraintLayout.LayoutParams))
            return;

        ViewGroup.MarginLayoutParams clp = (ConstraintLayout.LayoutParams) params;
        int barHeight = getStartButtonHeight();
        int btnSize = clp.height > 0 ? clp.height : dpToPx(66);
        // Centers the taller button on the bar, with at least 6dp. Example in px: button 198, bar
        // 120 gives (198 - 120) / 2 = 39. If the bar is taller than the button, the result is
        // negative and the 6dp floor applies.
        int extraMargin = Math.max(dpToPx(6), (btnSize - barHeight) / 2);
        int bottomMargin = clp.bottomMargin + extraMargin;
        View parent = (View) bigTimeButtonBar.getParent();
        int containerW = (parent != null) ? parent.getWidth() : 0;
        int barW = clp.width > 0 ? clp.width : bigTimeButtonBar.getWidth();

        // Not measured yet: retry after layout
        if (isFocusModeRunning() && (containerW <= 0 || barW <= 0)) {
            bigTimeButtonBar.post(this::updateBigTimeButtons);
            return;
        }

        // Centers the bar horizontally. A container of 1080 with a bar of 600 gives 240. It clamps
        // to 0 when the bar is wider than the container.
        int sideMargin = (isFocusModeRunning() && containerW > 0 && barW > 0)
                ? Math.max(0, (containerW - barW) / 2)
                : 0;
        // Outside focus mode, the bar's own side margins are kept.
        int leftMargin = isFocusModeRunning() ? sideMargin : clp.leftMargin;
        int rightMargin = isFocusModeRunning() ? sideMargin : clp.rightMargin;

        placeButton(lapButton, leftMargin + extraMargin, 0, bottomMargin);
        placeButton(resetButton, 0, rightMargin + extraMargin, bottomMargin);
        placeStartButtonBottom(bottomMargin);
    }

    public final void resetStopwatch() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // commit() writes synchronously, so the zeroed state is stored before resetTimer runs.
        // lapList is removed, not zeroed.
        edit.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        edit.putLong("START_TIME", 0L);
        edit.putInt("LAP_COUNTER", 0);
        edit.putLong("LAST_LAP_TIME", 0L);
        edit.putLong("LAST_LAP_TOTAL_TIME", 0L);
        edit.remove("lapList");
        edit.commit();
        resetTimer(true);
    }

    public final boolean shouldShowBottomButtons() {
        return !StopwatchUtils.isModernTheme && displayMode == 1;
    }

    public final void saveState() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("STOPWATCH_STATE", String.valueOf(stopwatchState));
        // While the runnable is running, its start time takes precedence over the startTime field.
        if (stopwatchRunnable != null && stopwatchRunnable.isRunning()) {
            edit.putLong("START_TIME", stopwatchRunnable.getStartTime());
        } else {
            edit.putLong("START_TIME", startTime);
        }
        edit.putInt("LAP_COUNTER", lapCount);
        edit.putLong("LAST_LAP_TIME", lastLapTime);
        // When null, the previously stored LAST_LAP_TOTAL_TIME is left unchanged.
        if (lastLapTotalTime != null) {
            edit.putLong("LAST_LAP_TOTAL_TIME", lastLapTotalTime);
        }
        edit.commit();
        // Called after commit so the widgets read the new values.
        StopwatchWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public final void styleBottomButton(View button) {
        if (button == null || StopwatchUtils.isModernTheme) return;

        ViewGroup.LayoutParams params = button.getLayoutParams();
        if(!(params instanceof ConstraintLayout.LayoutParams))
            return;
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
            clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            clp.bottomMargin = getIconSizePx();
            clp.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            clp.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            button.setLayoutParams(clp);

    }

    public final void applyInsets(View root) {
        if (root == null) {
            return;
        }
        // Lets children draw into the padding that comes from the insets.
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).setClipToPadding(false);
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            applyContainerPadding(insets);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    public final boolean isActiveFragment() {
        if (!isAdded() || getContext() == null) return false;
        return true;
    }

    public final void saveLockState() {
        SharedPreferences.Editor editor =
                activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("swUiLocked", lockEnabled);
        editor.apply();
    }

    public final void animateLapPulse() {
        if (timeText == null) return;
        // Cancel and reset first so quick successive laps restart from scale 1 instead of
        // compounding.
        timeText.animate().cancel();
        timeText.setRotationX(0f);
        timeText.setScaleX(1f);
        timeText.setScaleY(1f);
        timeText.animate()
                .scaleX(1.16f)
                .scaleY(1.16f)
                .setDuration(120)
                .withEndAction(() -> {
                    // The view may be cleared before the grow phase ends.
                    if (timeText == null) return;
                    timeText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180)
                            .start();
                })
                .start();
    }

    public final CharSequence buildTimeText() {
        // Negative lap counts are shown as 0.
        String lapNumber = String.valueOf(Math.max(0, lapCount));
        CharSequence lastLapText = getTextOrZero(prevLapText);
        CharSequence totalTimeText = getTextOrZero(currentLapText);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(lapNumber);
        // Offsets are taken right after each append. The single space after the number gets no
        // span.
        int lapEnd = builder.length();
        builder.append(" ");
        int lastStart = builder.length();
        builder.append(lastLapText);
        int lastEnd = builder.length();
        int slashStart = builder.length();
        builder.append(" / ");
        int slashEnd = builder.length();
        int totalStart = builder.length();
        builder.append(totalTimeText);
        int totalEnd = builder.length();

        int badgeBackground = lapCount > 0 ? StopwatchUtils.colorLap : StopwatchUtils.secondaryTextColor;
        // The badge spans only the lap number. It uses colorLap once a lap exists and the
        // secondary color at zero.
        builder.setSpan(new RoundedLabelSpan(lapNumber,
                        badgeBackground,
                        getContrastTextColor(badgeBackground),
                        dpToPx(7),
                        dpToPx(2),
                        0.68f,
                        dpToPx(50),
                        dpToPx(8)
                ),
                0,
                lapEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), lastStart, lastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.90f), slashStart, slashEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), totalStart, totalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    // True when (x, y) lies inside the square around the dial's center
    public final boolean hitTestMaterialView(int x, int y) {
        if (stopwatchView == null) return false;
        int cx = stopwatchView.centerX;
        int cy = stopwatchView.centerY;
        float r = stopwatchView.glowRadius;
        // The range is half-open with side 2r. For center 500 and r 100, x must lie in [400, 600).
        return x >= cx - r && x < cx + r && y >= cy - r && y < cy + r;
    }

    public final void scheduleLayoutUpdate() {
        if (focusMode || displayMode != 1) return;
        View anchor = bigTimeButtonBar != null ? bigTimeButtonBar :
                (startPauseButton != null ? startPauseButton : getView());
        if (anchor == null) return;
        anchor.post(() -> {
            // Re-checked because focus mode or display mode may change before the posted task
            // runs.
            if (!isAdded() || focusMode || displayMode != 1) return;
            if (isCompactLayout()) {
                applyTimerStateDefault();
            } else {
                updateButtonsLayout();
            }
            updateButtonStyles();
            updateBigTimeButtons();
            resetLayoutState();

        });
    }

    @Override
    public void onResume() {

        super.onResume();
        if (activity == null) {
            activity = getActivity();
        }

        restoreState();
        updateIcons();
        restoreIdleState();

        // Runs after restoreState, so a restored STOPPED state also clears the display.
        if (stopwatchState == StopwatchState.STOPPED) {
            resetTimer(true);
        }

        if (getActivity() != null) {
            View parentView = null;
            int snackbarTextId=0;
            // parentView stays null unless one of these features is on. The snackbars below are
            // built only under the same flags.
            if (MainActivity.proximityStopwatchEnabled || MainActivity.volumeStopwatchEnabled) {
                parentView = getActivity().findViewById(android.R.id.content);
                snackbarTextId = R.id.snackbar_text;
            }

            // Read from the same activity preferences and key "swUiLocked" that saveLockState
            // writes.
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("swUiLocked", false)) {
                restoreLockState(sharedPref);
            }

            if (MainActivity.proximityStopwatchEnabled) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                snackbar = Snackbar.make(parentView, "None", 2000);
                View snackbarView = snackbar.getView();
                panHintText = snackbarView.findViewById(snackbarTextId);
                panHintText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                snackbarView.getBackground().setTint(StopwatchUtils.colorDark);
                panHintText.setCompoundDrawablePadding(50);
                snackbarView.setClickable(false);
            }

            if (MainActivity.volumeStopwatchEnabled) {
                snackbar2 = Snackbar.make(parentView, "None", 2000);
                View snackbar2View = snackbar2.getView();
                TextView snackbarText2 = snackbar2View.findViewById(snackbarTextId);
                snackbarText2.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_volume_up_24dp, 0, 0, 0);
                snackbarText2.setTextColor(Color.WHITE);
                snackbar2View.getBackground().setTint(StopwatchUtils.colorDark);
                snackbarText2.setCompoundDrawablePadding(50);
                snackbar2View.setClickable(false);
            }
        }

        if (activity != null) {
            // These flags keep repeated calls from registering the same receiver twice.
            if (!delayReceiverRegistered) {
                // From O on, the receiver is registered as not exported; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.registerReceiver(
                            countdownReceiver,
                            new IntentFilter("com.lansabex.stopwatch.delayStart"),
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    activity.registerReceiver(
                            countdownReceiver,
                            new IntentFilter("com.lansabex.stopwatch.delayStart")
                    );
                }
                delayReceiverRegistered = true;
            }
            if (!widgetReceiverRegistered) {
                IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED");
                filter.addAction("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.registerReceiver(
                            widgetActionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    activity.registerReceiver(widgetActionReceiver, filter);
                }
                widgetReceiverRegistered = true;
            }
        }

        updateButtonTint(false);
    }

    public final void adjustTextLayout() {
        if (!isAdded() || getView() == null || !isLandscape()) return;
        if (displayMode != 0 || focusMode) {
            layoutLapTexts();
            return;
        }

        View container = getView();
        int h = container.getHeight();
        // Height is 0 before the first layout pass, so this retries once layout has run.
        if (h <= 0) {
            container.post(this::adjustTextLayout);
            return;
        }

        float hdp = h / getResources().getDisplayMetrics().density;

        // Shrink factor: 0 at 500dp and taller, up to 1 on short screens
        float t = hdp < 500f ? Math.min(1f, Math.max(0f, (500f - hdp) / 260f)) : 0f;

        // At t = 0.5: label 10.775sp, time 27.1sp.
        float labelSp = 11f - 0.45f * t;
        float timeSp = 28f - 1.8f * t;

        int marginTopDp = 2 + Math.round(2f * t);
        // At t = 0.5: top margin 2 + 1 = 3dp, bottom margin 30 + 17 = 47dp.
        int marginBottomDp = 30 + Math.round(34f * t);

        // Always negative, so lines are pulled closer. At t = 0.5 this is -(2 + 4) = -6dp.
        int lineSpacingDp = -(2 + Math.round(8f * t));
        float lineSpacingShift = -dpToPx(Math.abs(lineSpacingDp));

        styleLapText(currentLapText2, true, labelSp, lineSpacingShift);
        styleLapText(elapsedLabel, false, labelSp, lineSpacingShift);

        configureTimeView(prevLapText, true, timeSp, dpToPx(marginTopDp), dpToPx(marginBottomDp), lineSpacingShift);
        configureTimeView(currentLapText, false, timeSp, dpToPx(marginTopDp), dpToPx(marginBottomDp), lineSpacingShift);
    }

    public final void recordLap() {
        if (stopwatchRunnable == null) {
            Toast.makeText(getActivity(), R.string.warning_lap_button, Toast.LENGTH_SHORT).show();
            return;
        }

        // lastLapTime is the lap just finished. On the first lap it equals the total; after that
        // it is the total minus where the previous lap ended. For example, elapsedTime 95000 with
        // lastLapTotalTime 60000 gives 35000. This must run before lapCount is incremented and
        // before lastLapTotalTime is overwritten below.
        lastLapTime = (lapCount > 0) ? (elapsedTime - lastLapTotalTime) : elapsedTime;

        if (currentLapText2.getBackground() != null) {
            currentLapText2.getBackground().setColorFilter(
                    new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
        }
        if (shouldShowBottomButtons()) {
            updateBottomButtonsForLap();
        } else if (lapButton != null && lapButton.getBackground() != null) {
            lapButton.getBackground().setColorFilter(
                    new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
        }

        (lapCount)++;
        // Set after the increment, so the view's lapCount includes this lap.
        stopwatchView.totalMillis = elapsedTime;
        stopwatchView.lapCount = (lapCount);
        stopwatchView.lapDuration = lastLapTime;

        // Landscape shows "Lap N" in the lap color; portrait shows only the number.
        if (isAdded() && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            currentLapText2.setText(getResources().getString(R.string.lap) + " " + (lapCount));
            currentLapText2.setTextColor(StopwatchUtils.colorLap);
        } else {
            currentLapText2.setText(String.valueOf(lapCount));
            if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorLap)) {
                currentLapText2.setTextColor(Color.WHITE);
            } else {
                currentLapText2.setTextColor(Color.BLACK);
            }
        }

        StopwatchUtils.lastTickTime=lapCount;

        setTextFromTime(prevLapText, lastLapTime, StopwatchUtils.colorLap);
        // Set only after lastLapTime and the previous-lap text have used the old value. From here
        // on, updateDisplay measures the running lap from this point.
        lastLapTotalTime = elapsedTime;

        if (getActivity() != null) {
            ((StopwatchApplication) getActivity().getApplication()).reportLap(
                    lapCount, lastLapTime, stopwatchRunnable.elapsedBase);
        }

        // If the laps fragment is not found, this lap is not added to the history.
        if (findLapHistory() != null) {
            lapHistory.addLap(lastLapTime, elapsedTime, lapCount);
        }

        if (MainActivity.lapBeepEnabled) {
            StopwatchUtils.playBeep(getContext());
        }
        if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
            vibrator.vibrate(40L);
        }

        onLapRecorded();
        updateButtonTint(false);
        if (isFocusModeRunning()) {
            refreshDisplay2();
        } else {
            applyUiState();
        }
    }

    // Applied several times since the window may reset its flags shortly after layout
    public final void applyWindowFlagsDelayed(Window window, View root) {
        if(!focusMode)
        return;

        root.post(() -> applySystemBars(window, root));
        // Applied at 0, 120 and 260 ms after the call.
        root.postDelayed(() -> applySystemBars(window, root), 120L);
        root.postDelayed(() -> applySystemBars(window, root), 260L);
    }
    public boolean delayStartPending2;
    public int dialSizePx;

    /**
     * Sizes the stopwatch dial as a centred square inside its container (portrait only).
     */
    public final void layoutStopwatch() {
        if (stopwatchView == null) return;

        if (isLandscape()) {
            return;
        }

        ViewGroup.LayoutParams rawParams = stopwatchView.getLayoutParams();
        if (!(rawParams instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rawParams;

        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

        View stopwatchContainer = getView() != null
                ? getView().findViewById(R.id.stopwatch_container)
                : null;

        int containerWidth = 0;
        int containerHeight = 0;
        if (stopwatchContainer != null) {
            containerWidth = stopwatchContainer.getWidth()
                    - stopwatchContainer.getPaddingLeft()
                    - stopwatchContainer.getPaddingRight();
            containerHeight = stopwatchContainer.getHeight()
                    - stopwatchContainer.getPaddingTop()
                    - stopwatchContainer.getPaddingBottom();
        }

        int horizontalPadding = (int) (8 * getResources().getDisplayMetrics().density);
        int bottomGap = (int) (6 * getResources().getDisplayMetrics().density);

        // When the container is measured, the dial is the largest square that fits. Take 1080x1200
        // px at density 3: inset = max(24, 37) = 37, width space 1006, gap 18, size 1006, reserve
        // 176, top 88, bottom 88 + 18 = 106.
        if (containerWidth > 0 && containerHeight > 0) {
            int sideInset = Math.max(
                    horizontalPadding,
                    (int) (containerWidth * 0.035f));
            int widthSpace = Math.max(1, containerWidth - (sideInset * 2));
            // The gap never takes the last 2 px of a very short container, so the dial keeps at
            // least 2 px.
            int clampedBottomGap = Math.min(bottomGap, Math.max(0, containerHeight - 2));
            int stopwatchSize = Math.max(2, Math.min(widthSpace, Math.max(2, containerHeight - clampedBottomGap)));
            int reserveHeight = Math.max(0, containerHeight - stopwatchSize - clampedBottomGap);
            int topGap = reserveHeight / 2;

            params.leftMargin = sideInset;
            params.topMargin = topGap;
            params.rightMargin = sideInset;
            params.bottomMargin = reserveHeight - topGap + clampedBottomGap;
            params.verticalBias = 0.5f;
            params.width = stopwatchSize;
            params.height = stopwatchSize;

            stopwatchView.setLayoutParams(params);

            // Runs after the dial's params are set so the delay view copies the new size and
            // margins.
            copyLayoutToDelayView();

            updateTextSize();
            // This branch returns before layoutLargeStopwatch(). Only the fallback branch below
            // calls it.
            return;
        } else {
            int horizontalInset = horizontalPadding;
            if (stopwatchContainer != null && stopwatchContainer.getWidth() > 0) {
                horizontalInset = Math.max(
                        horizontalInset,
                        (int) (stopwatchContainer.getWidth() * 0.035f));
            }

            // The fallback size order is the dial's measured size, then its current params, then
            // the screen width. Values of 1 or less are skipped, which also rules out MATCH_PARENT
            // and WRAP_CONTENT.
            int resolvedMeasuredSize = 0;
            if (stopwatchView.getWidth() > 1 && stopwatchView.getHeight() > 1) {
                resolvedMeasuredSize = Math.min(stopwatchView.getWidth(), stopwatchView.getHeight());
            }

            if (resolvedMeasuredSize <= 1 && params.width > 1 && params.height > 1) {
                resolvedMeasuredSize = Math.min(params.width, params.height);
            }

            // Last resort: derive size from screen width minus horizontal insets
            if (resolvedMeasuredSize <= 1) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                resolvedMeasuredSize = Math.max(2, screenWidth - horizontalInset * 2);
            }

            params.leftMargin = horizontalInset;
            params.topMargin = 0;
            params.rightMargin = horizontalInset;
            params.bottomMargin = bottomGap;
            params.verticalBias = 0.5f;
            params.width = resolvedMeasuredSize;
            params.height = resolvedMeasuredSize;
        }

        stopwatchView.setLayoutParams(params);

        copyLayoutToDelayView();

        updateTextSize();

        layoutLargeStopwatch();
    }

    /**
     * Builds a button drawable from the given resource, optionally tinted, with an
     * optional shine layer and an optional delay-start badge.
     */
    public final Drawable createButtonDrawable(int drawableId,
                                               Integer buttonGlyphColor,
                                               boolean includeShine,
                                               boolean includeDelayBadge) {
        if (getContext() == null) return null;

        Drawable buttonDrawable = ContextCompat.getDrawable(getContext(), drawableId);

        if (buttonDrawable == null) return null;

        boolean retroButton = drawableId == R.drawable.start_retro_btn
                || drawableId == R.drawable.pause_retro_btn;

        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable drawable = retroButton
                ? DrawableCompat.wrap(buttonDrawable.mutate())
                : buttonDrawable.mutate();

        if (buttonGlyphColor != null) {
            // Retro buttons use SRC_IN so the glyph takes the color flatly. The others use
            // MULTIPLY so the drawable's own shading stays visible.
            PorterDuff.Mode glyphMode = retroButton
                    ? PorterDuff.Mode.SRC_IN
                    : PorterDuff.Mode.MULTIPLY;
            if (retroButton) {
                DrawableCompat.setTint(drawable, buttonGlyphColor);
                DrawableCompat.setTintMode(drawable, glyphMode);
            }
            drawable.setColorFilter(buttonGlyphColor.intValue(), glyphMode);
        } else {
            drawable.clearColorFilter();
        }

        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(drawable);

        if (includeShine) {
            Drawable shineDrawable = ContextCompat.getDrawable(getContext(),
                    R.drawable.start_btn_shine);
            if (shineDrawable != null) {
                layers.add(shineDrawable.mutate());
            }
        }

        // The badge needs preferences. Without them, a request with only the badge returns the
        // bare drawable.
        if (includeDelayBadge && preferences != null) {
            // The badge shows at least 1 second, even if 0 or a negative value was saved. It
            // defaults to 3 when nothing is saved.
            int delaySeconds = Math.max(1, Math.round(preferences.getLong("DELAY_START_TIME", 3L)));
            layers.add(new CountBadgeDrawable(delaySeconds, StopwatchUtils.colorPrimary, getTextColor()));
        }

        // A single layer is returned as is, without a LayerDrawable wrapper.
        if (layers.size() == 1) {
            return layers.get(0);
        }

        LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
        if (includeDelayBadge && !layers.isEmpty()) {
            // The badge is a 22 dp square pinned to the top-left corner. With a 168 px button
            // height at density 3: parent = 198, near inset 9, badge 66, far inset 198 - 9 - 66 =
            // 123.
            int parentHeight = Math.round(getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int nearInset = dpToPx(3);
            int badgeSize = dpToPx(22);
            int farInset = Math.max(nearInset, parentHeight - nearInset - badgeSize);
            layerDrawable.setLayerInset(layers.size() - 1, nearInset, nearInset, farInset, farInset);
        }

        return layerDrawable;
    }

    /**
     * Restores laps, stopwatch state and the timer thread from the saved preferences.
     */
    public final void restoreState() {
        getContext();

        ensurePreferences();

        View root = getView();
        // Views are only looked up when the field is still null, so references that are already
        // set are kept.
        if (root != null) {
            if (stopwatchView == null) {
                stopwatchView = root.findViewById(R.id.stopwatchView);
            }
            if (lapButton == null) {
                lapButton = root.findViewById(R.id.btn_lap_land);
            }
            if (resetButton == null) {
                resetButton = root.findViewById(R.id.btn_reset);
            }
            saveButtonLayout();
            saveBottomButtonParams();
            if (currentLapText2 == null) {
                currentLapText2 = root.findViewById(R.id.prev_lap_number);
            }
            if (prevLapText == null) {
                prevLapText = root.findViewById(R.id.tv_prevLap);
            }
            if (currentLapText == null) {
                currentLapText = root.findViewById(R.id.tv_currentLap);
            }
        }

        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

            lapCount = prefs.getInt("LAP_COUNTER", 0);

            String stopwatchRestoredState = prefs.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));

            long lastSavedTime = prefs.getLong("LAST_LAP_TIME", 0);

            // With saved laps, the lap button and the lap badge take the lap color. Without laps,
            // both lap texts show the saved last-lap time in the secondary color.
            if (lapCount > 0) {
                lastLapTotalTime = prefs.getLong("LAST_LAP_TOTAL_TIME", 0);
                if (stopwatchView != null) {
                    stopwatchView.totalMillis = lastLapTotalTime;
                    stopwatchView.lapDuration = lastSavedTime;
                }
                lastLapTime = lastSavedTime;
                setTextFromTime(prevLapText, lastSavedTime, StopwatchUtils.colorLap);
                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
                }
                if (currentLapText2 != null && isAdded()
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentLapText2.getBackground() != null) {
                        currentLapText2.getBackground().setColorFilter(
                                new PorterDuffColorFilter(StopwatchUtils.colorLap,
                                        PorterDuff.Mode.SRC_IN));
                    }
                    currentLapText2.setText(String.valueOf(lapCount));
                    // The badge text is white on a lap color that is not very dark and black
                    // otherwise.
                    if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorLap)) {
                        currentLapText2.setTextColor(Color.WHITE);
                    } else {
                        currentLapText2.setTextColor(Color.BLACK);
                    }
                } else if (currentLapText2 != null) {
                    currentLapText2.setText(getResources().getString(R.string.lap) + " " + lapCount);
                    currentLapText2.setTextColor(StopwatchUtils.colorLap);
                }
            } else {
                setTextFromTime(prevLapText, lastSavedTime, StopwatchUtils.secondaryTextColor);
                setTextFromTime(currentLapText, lastSavedTime, StopwatchUtils.secondaryTextColor);
                if (currentLapText2 != null && isAdded()
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentLapText2.getBackground() != null) {
                        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                            currentLapText2.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorTrack,
                                    PorterDuff.Mode.SRC_IN));
                        } else {
                            currentLapText2.getBackground().setColorFilter(new PorterDuffColorFilter(0x1A000000,
                                    PorterDuff.Mode.SRC_IN));
                        }
                    }
                } else if (currentLapText2 != null) {
                    currentLapText2.setText(getResources().getString(R.string.lap) + " 0");
                }
                if (currentLapText2 != null) {
                    currentLapText2.setTextColor(StopwatchUtils.secondaryTextColor);
                }
                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.SRC_IN));
                }

            }
            if (stopwatchView != null) {
                stopwatchView.lapCount = lapCount;
            }

            long restoredStartTime = prefs.getLong("START_TIME", 0);

            delayStartState = DelayStartState.INACTIVE;
            if (preferences != null) {
                delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
            }

            // When a delayed start has finished, its saved state and start time come from the
            // fragment's own preferences rather than the "MainActivity" file read above, and only
            // replace the main values when the main state is STOPPED.
            if (delayStartState.equals(DelayStartState.FINISHED)) {
                String delayedState = preferences.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
                long delayedStartTime = preferences.getLong("START_TIME", 0);

                // the delayed start only wins when the main state is stopped
                if (StopwatchState.STOPPED.name().equals(stopwatchRestoredState)) {
                    stopwatchRestoredState = delayedState;
                    restoredStartTime = delayedStartTime;
                }

                // Marking the delay as STOPPED consumes the finished delay, so a later restore
                // does not apply the delayed state again.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                editor.apply();
            }

            // Any stale animation thread is stopped unless the stopwatch is RUNNING with a nonzero
            // start time. Without a runnable, the thread is stopped only if it is still alive.
            if (!stopwatchRestoredState.equals("RUNNING") || restoredStartTime == 0) {
                if (stopwatchRunnable == null) {
                            if (timerThread != null && timerThread.isAlive()) {
                        stopAnimationThread();
                    }
                            } else {
                    stopAnimationThread();
                }
            }

            if (stopwatchRestoredState.equals("RUNNING")) {

                // A RUNNING state with no start time returns early. Then stopwatchState, the
                // display and the application are left as they were.
                if (restoredStartTime == 0) return;

                // A new timer is made only when none exists, so restoring while already running
                // never starts a second thread. A leftover thread is interrupted and dropped
                // first.
                if (stopwatchRunnable == null) {
                    if (timerThread != null) {
                        timerThread.interrupt();
                        timerThread = null;
                            }
                    stopwatchRunnable = new ElapsedTimer(getContext(), restoredStartTime, getActivity());

                    timerThread = new Thread(stopwatchRunnable);
                    timerThread.start();

                    stopwatchRunnable.start();

                    stopwatchState = StopwatchState.RUNNING;
                            }

                // The application gets the start time even when the runnable already existed. Lap
                // info is passed only when at least one lap was saved.
                StopwatchApplication application = (StopwatchApplication) getActivity()
                        .getApplication();
                application.setStartTime(restoredStartTime);
                int reconnectLapCount = lapCount;
                if (reconnectLapCount > 0) {
                    application.setLapInfo(reconnectLapCount, lastLapTime,
                            lastLapTotalTime, restoredStartTime);
                        }

            } else if (stopwatchRestoredState.equals("PAUSED")) {

                // In the PAUSED state this value is used as the elapsed time. The current lap is
                // it minus the total at the last lap, e.g. 95000 - 60000 = 35000 ms.
                startTime = prefs.getLong("START_TIME", 0);

                stopwatchState = StopwatchState.PAUSED;

                updateDisplay(startTime);

                // The current lap text is only set from the second lap on. It uses the secondary
                // color when the current lap is at least as long as the last one (35000 >= 30000),
                // otherwise the primary color.
                if (lapCount > 1) {
                    if (startTime - lastLapTotalTime >= lastLapTime) {
                        setTextFromTime(currentLapText, startTime - lastLapTotalTime, StopwatchUtils.secondaryTextColor);
                    } else {
                        setTextFromTime(currentLapText, startTime - lastLapTotalTime, StopwatchUtils.colorPrimary);
                    }
                    if (stopwatchView != null) {
                        stopwatchView.lapElapsed = startTime - lastLapTotalTime;
                    }
                }

                if (stopwatchView != null) {
                    stopwatchView.invalidate();
                }
            } else {
                // Every dial field is zeroed so a STOPPED restore draws empty arcs, whatever was
                // saved for laps.
                stopwatchState = StopwatchState.STOPPED;
                lastLapTime = 0;
                lastLapTotalTime = 0L;
                if (stopwatchView != null) {
                    stopwatchView.lapCount = 0;
                    stopwatchView.totalMillis = 0L;
                    stopwatchView.lapDuration = 0L;
                    stopwatchView.lapElapsed = 0L;
                    stopwatchView.elapsedMillis = 0L;
                    stopwatchView.minuteAngle = 0.0;
                    stopwatchView.hourAngle = 0.0;
                }
                updateDisplay(0L);
                if (stopwatchView != null) {
                    stopwatchView.invalidate();
                }
            }
        }
    }

    public final void postLayoutRefresh() {
        // Only acts in focus mode and when isAdded() is true. enterFullscreen() runs three times: on
        // the next frame, then after 120 ms and 260 ms.
        if (!focusMode || !isAdded()) return;
        View root = animationView != null ? animationView : getView();
        if (root == null) return;

        root.post(this::enterFullscreen);
        root.postDelayed(this::enterFullscreen, 120);
        root.postDelayed(this::enterFullscreen, 260);
    }

    public final void updateButtonsLayout() {
        if (startPauseButton == null) return;

        // In focus-only mode without bottom buttons, start/pause is hidden and lap and reset split
        // one row. Both get width 0 and equal weight, half the 10 dp gap goes on each side, and
        // each keeps a 16 dp outer pad.
        if (isFocusModeOnly() && !shouldShowBottomButtons() && lapButton != null && resetButton != null) {
            int pad = dpToPx(16);
            int gap = dpToPx(10);
            int iconPx = getIconSizePx();
            int btnHeight = dpToPx(52);

            ViewGroup.LayoutParams lapLp = lapButton.getLayoutParams();
            if (lapLp instanceof ConstraintLayout.LayoutParams lapParams) {
                lapParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lapParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                lapParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                lapParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                lapParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lapParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                lapParams.endToStart = R.id.btn_reset;
                lapParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lapParams.leftMargin = pad;
                lapParams.rightMargin = gap / 2;
                lapParams.topMargin = 0;
                lapParams.bottomMargin = iconPx;
                lapParams.width = 0;
                lapParams.height = btnHeight;
                lapParams.horizontalWeight = 1.0f;
                lapButton.setLayoutParams(lapParams);
            }

            ViewGroup.LayoutParams resetLp = resetButton.getLayoutParams();
            if (resetLp instanceof ConstraintLayout.LayoutParams resetParams) {
                resetParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                resetParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                resetParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                resetParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                resetParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
                resetParams.startToEnd = R.id.btn_lap_land;
                resetParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                resetParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                resetParams.leftMargin = gap / 2;
                resetParams.rightMargin = pad;
                resetParams.topMargin = 0;
                resetParams.bottomMargin = iconPx;
                resetParams.width = 0;
                resetParams.height = btnHeight;
                resetParams.horizontalWeight = 1.0f;
                resetButton.setLayoutParams(resetParams);
            }

            lapButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            startPauseButton.setVisibility(View.GONE);
            return;
        }

        ViewGroup.LayoutParams p = startPauseButton.getLayoutParams();
        if (!(p instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) p;
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        boolean landNow = isLandscape();
        lp.bottomMargin = getIconSizePx();

        // With bottom buttons, start/pause is a square the height of the bottom bar.
        if (shouldShowBottomButtons()) {
            int barHeight = getStartButtonHeight();
            lp.width = barHeight;
            lp.height = barHeight;
            startPauseButton.setLayoutParams(lp);
            startPauseButton.setAlpha(1f);
        } else {
            int base = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int w  = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            int minH = (int) (24 * getResources().getDisplayMetrics().density);
            // Portrait uses 82% of the base height, but never less than 24 dp. For example, base
            // 168 px gives 138 px. Landscape keeps the full base.
            int h  = landNow ? base : Math.max(minH, Math.round(base * 0.82f));
            // The modern theme makes the button square (h by h). The other themes use the
            // dimension width with the full base height.
            lp.width = StopwatchUtils.isModernTheme ? h : w;
            lp.height = StopwatchUtils.isModernTheme ? h : base;
            startPauseButton.setLayoutParams(lp);
        }
    }

    public final android.graphics.drawable.Drawable createGradientBackground(int baseColor) {
        android.graphics.drawable.GradientDrawable gradient =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{
                                StopwatchUtils.lighten(baseColor, .30), baseColor,
                                StopwatchUtils.darken(baseColor)});
        gradient.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gradient.setStroke(dpToPx(1), ColorUtils.blendARGB(baseColor, 0xFF000000, .45f));
        return gradient;
    }

    public final void postStartButtonRefresh() {
        if (!isAdded() || getView() == null) return;
        // Only acts in landscape outside focus mode. resetLayoutState() runs on the next frame,
        // then after 120 ms and 260 ms.
        if (!isLandscape() || focusMode) return;
        View root = (resetButton != null) ? resetButton : getView();
        if (root == null) return;
        root.post(this::resetLayoutState);
        root.postDelayed(this::resetLayoutState, 120);
        root.postDelayed(this::resetLayoutState, 260);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAnimationThread();
    }

    /**
     * Scales the center stopwatch text according to the current dial size.
     */
    public final void updateTextSize() {
        updateTimerText();
        if (centerNumberText == null || stopwatchView == null) return;

        // defaultTextSize is -1 until set, so the text's current size is used instead.
        float baseSize = defaultTextSize > 0 ? defaultTextSize
                : centerNumberText.getTextSize();

        // Under Material, the text size in px equals the dial radius. Otherwise the size is at
        // least radius / 3.5, e.g. 100 px for a 350 px radius.
        if (isMaterialActive()) {
            float targetRadius = getDialRadius();
            if (targetRadius > 0f) {
                baseSize = targetRadius;
            }
        } else if (stopwatchView.getDialRadius() > 0f) {
            baseSize = Math.max(baseSize, stopwatchView.getDialRadius() / 3.5f);
        }
        // A size of zero or less is never applied.
        if (baseSize > 0) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize);
        }
    }

    public final Drawable createStartButtonDrawable() {
        if (getContext() == null) return null;

        Drawable baseDrawable = createGradientBackground(StopwatchUtils.colorPrimary);
        Drawable startDrawable = createStartIconDrawable(StopwatchUtils.colorPrimary);

        if (baseDrawable == null || startDrawable == null) return null;

        Drawable shineDrawable = ContextCompat.getDrawable(getContext(), R.drawable.start_btn_shine);

        int glowColor = ColorUtils.blendARGB(StopwatchUtils.colorPrimary, 0xFF000000, .20f);
        Drawable haloDrawable = new ArcProgressDrawable(glowColor);

        LayerDrawable layerDrawable;
        int glowInsetLayerIndex;
        // The halo is always the top layer, at index 3 with the shine and index 2 without it. The
        // inset calls below must use the same index shift.
        if (shineDrawable != null) {
            Drawable[] layers = new Drawable[]{baseDrawable, shineDrawable.mutate(), startDrawable, haloDrawable};
            layerDrawable = new LayerDrawable(layers);
            glowInsetLayerIndex = 3;
        } else {
            Drawable[] layers = new Drawable[]{baseDrawable, startDrawable, haloDrawable};
            layerDrawable = new LayerDrawable(layers);
            glowInsetLayerIndex = 2;
        }

        // The button size is at least 1, so the insets are never negative. For a 200 px button at
        // density 3: circle inset 45, glow inset 64, icon inset 109 on each side.
        int buttonSize = Math.max(1, getStartButtonHeight());
        int circleInset = dpToPx(15);
        int glowInset = Math.round(buttonSize * 0.32f);

        layerDrawable.setLayerInset(0, circleInset, circleInset, circleInset, circleInset);
        if (shineDrawable != null) {
            layerDrawable.setLayerInset(1, circleInset, circleInset, circleInset, circleInset);
            layerDrawable.setLayerInset(2, circleInset + glowInset, circleInset + glowInset,
                    circleInset + glowInset, circleInset + glowInset);
        } else {
            layerDrawable.setLayerInset(1, circleInset + glowInset, circleInset + glowInset,
                    circleInset + glowInset, circleInset + glowInset);
        }
        // The halo gets no inset, so it fills the whole bounds around the circle.
        layerDrawable.setLayerInset(glowInsetLayerIndex, 0, 0, 0, 0);

        return layerDrawable;
    }
    public boolean startButtonLayoutPending;
    public boolean constraintsLoaded;
    public boolean displayUpdatePending;
    public long pausedTime;
    public boolean largeLayout;
    public int selectedColor;
    public int selectedTextColor;
    public boolean initialized;
    public com.lansabex.stopwatch.StopwatchListener listener;
    public int offsetX;
    public int offsetY;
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
                        getContext(),
                        items,
                        com.lansabex.stopwatch.StopwatchUtils.colorPrimary
                );

        int iconTint;
        // Keep the lock icon readable across Stopwatch themes.
        if (com.lansabex.stopwatch.StopwatchUtils.chooseTextColors(com.lansabex.stopwatch.StopwatchUtils.colorBackground)) {
            iconTint = com.lansabex.stopwatch.StopwatchUtils.colorBackground;
        } else {
            iconTint = com.lansabex.stopwatch.StopwatchUtils.primaryTextColor;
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
                    showPausedState();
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
                // null elapsedTime is shown as 0.
                if (isAdded() && isLandscape() && displayMode == 0) {
                    applyLandscapeConstraints();
                    Long time = elapsedTime;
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
            centerNumberText.setTextColor(com.lansabex.stopwatch.StopwatchUtils.primaryTextColor);
        }
        // Material faces take their text size from the dial when it is known.
        float textSize = defaultTextSize;
        if (isMaterialActive()) {
            float innerRadius = getDialRadius();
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

    public final Drawable createStartIconDrawable(int color) {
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
        if (isAdded() && getView() != null) {
            // The activity is notified right away, before either refresh runs.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshMenuAndLayout();
            }
            View view = getView();
            // Both runnables are queued on every call: the next turn, and again after 120 ms.
            view.post(() -> resetLayoutState());
            view.postDelayed(() -> resetLayoutState(), 120L);
        }
    }

    public final void updateTimerIcon() {
        if (centerNumberText == null) return;
        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.baseline_timelapse_24);
        if (icon == null) return;
        // Size the timer glyph to fit inside the dial.
        int iconSize;
        if (isMaterialActive()) {
            iconSize = (int) getDialRadius();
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
            action = MainActivity.volumeDownStopwatchAction;
        } else {
            action = MainActivity.volumeUpStopwatchAction;
        }
        switch (action) {
            case "start_pause":
                if (stopwatchState.equals(StopwatchState.RUNNING)) {
                    pauseStopwatch();
                    snackbar2.setText(getResources().getString(R.string.pause));
                    break;
                }
                if (stopwatchState.equals(StopwatchState.PAUSED)) {
                    startTimer();
                    snackbar2.setText(getResources().getString(R.string.resume));
                    break;
                }
                if (stopwatchState.equals(StopwatchState.STOPPED)) {
                    startStopwatch();
                    snackbar2.setText(getResources().getString(R.string.start));
                }
                break;
            case "add_lap":
                recordLap();
                snackbar2.setText(getResources().getString(R.string.lap));
                break;
            case "none":
                snackbar2.setText(getResources().getString(R.string.none));
                break;
            // The lap_reset text stays only when stopped. Paused resets and refreshes the lap
            // list; running adds a lap.
            case "lap_restart":
                snackbar2.setText(getResources().getString(R.string.lap_reset));
                if (stopwatchState.equals(StopwatchState.PAUSED)) {
                    resetStopwatch2();
                    snackbar2.setText(getResources().getString(R.string.reset));
                    updateLapViewVisibility();
                    break;
                }
                if (stopwatchState.equals(StopwatchState.RUNNING)) {
                    recordLap();
                    snackbar2.setText(getResources().getString(R.string.lap));
                }
                break;
            case "restart":
                resetStopwatch2();
                snackbar2.setText(getResources().getString(R.string.reset));
                break;
            default:
                break;
        }
        snackbar2.show();
    }

    public final void scheduleButtonRefresh() {
        if (isAdded() && getView() != null && !isLandscape() && !largeLayout) {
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
        if (!contentAttached) {
            View dial = stopwatchView;
            if (dial != null && timeText != null) {
                ViewGroup.LayoutParams dialParams = dial.getLayoutParams();
                if (dialParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialParams;
                    dialTopToTop = params.topToTop;
                    dialTopToBottom = params.topToBottom;
                    dialBottomToTop = params.bottomToTop;
                    dialBottomToBottom = params.bottomToBottom;
                    dialLeftMargin = params.leftMargin;
                    dialTopMargin = params.topMargin;
                    dialRightMargin = params.rightMargin;
                    dialBottomMargin = params.bottomMargin;
                    dialVerticalBias = params.verticalBias;
                    dialWidth = params.width;
                    dialHeight = params.height;
                }
                ViewGroup.LayoutParams timeParams = timeText.getLayoutParams();
                if (timeParams instanceof ConstraintLayout.LayoutParams) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) timeParams;
                    timeTopToTop = params.topToTop;
                    timeTopToBottom = params.topToBottom;
                    timeBottomToTop = params.bottomToTop;
                    timeBottomToBottom = params.bottomToBottom;
                    timeStartToStart = params.startToStart;
                    timeStartToEnd = params.startToEnd;
                    timeEndToStart = params.endToStart;
                    timeEndToEnd = params.endToEnd;
                    timeVerticalBias = params.verticalBias;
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
                        startTopToTop = params.topToTop;
                        startTopToBottom = params.topToBottom;
                        startBottomToTop = params.bottomToTop;
                        startBottomToBottom = params.bottomToBottom;
                        startStartToStart = params.startToStart;
                        startStartToEnd = params.startToEnd;
                        startEndToStart = params.endToStart;
                        startEndToEnd = params.endToEnd;
                        startLeftMargin = params.leftMargin;
                        startTopMargin = params.topMargin;
                        startRightMargin = params.rightMargin;
                        startBottomMargin = params.bottomMargin;
                        startButtonWidth = params.width;
                        startButtonHeight = params.height;
                    }
                }
                contentAttached = true;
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
                        showUnlockDialog();
                    } else {
                        pauseStopwatch();
                    }
                } else {
                    pauseStopwatch();
                }
            } else if (stopwatchState == StopwatchState.PAUSED) {
                if (lockEnabled) {
                    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_0", false)) {
                        showUnlockDialog();
                    } else {
                        startTimer();
                    }
                } else {
                    startTimer();
                }
            } else if (lockEnabled) {
                if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_0", false)) {
                    showUnlockDialog();
                } else {
                    startStopwatch();
                }
            } else {
                startStopwatch();
            }
            // Vibrates after any handled press, including one refused by the lock.
            if (MainActivity.vibrateOnTapEnabled) {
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
        if (!startButtonLayoutPending && hasStartButton() && isCompactLayout()) {
            // Posted on the button bar if present, otherwise on the start button.
            View target = bigTimeButtonBar;
            if (target == null) {
                target = startPauseButton;
            }
            if (target != null) {
                startButtonLayoutPending = true;
                target.post(() -> {
                    startButtonLayoutPending = false;
                    if (hasStartButton() && isCompactLayout()) {
                        layoutStartButton(true);
                        View next = bigTimeButtonBar;
                        if (next == null) {
                            next = startPauseButton;
                        }
                        if (next != null) {
                            next.post(() -> {
                                if (hasStartButton() && isCompactLayout()) {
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
        if (shouldShowBottomButtons() && !com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
            View bar = bigTimeButtonBar;
            if (bar != null) {
                View parent = (View) bar.getParent();
                if (parent != null) {
                    int width = parent.getWidth();
                    View barView = bigTimeButtonBar;
                    // Not measured yet: try again once the parent has a width.
                    if (width <= 0) {
                        barView.post(() -> fitButtonBar());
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
                        params.horizontalBias = 0.5F;
                        bigTimeButtonBar.setLayoutParams(params);
                    }
                }
            }
        }
    }

    public final void loadDefaultConstraints() {
        // Loaded at most once per fragment, and only in landscape. If the root is not a
        // ConstraintLayout the flag stays false and a later call tries again.
        if (!constraintsLoaded && isLandscape() && isAdded()) {
            // The layout is inflated fresh, with no parent and not attached, so the live views and
            // their current params are not touched.
            View layoutView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.stopwatch_main_fragment, null, false);
            if (layoutView instanceof ConstraintLayout) {
                constraintSet = new ConstraintSet();
                constraintSet.clone((ConstraintLayout) layoutView);
                constraintsLoaded = true;
            }
        }
    }

    public final void pauseStopwatch() {
        // With no elapsedTime the state is left unchanged, but updateButtons still runs.
        if (elapsedTime != null) {
            stopwatchState = StopwatchState.PAUSED;
            // While paused, startTime holds the elapsed time, which saveState stores as START_TIME.
            startTime = elapsedTime;
            // Runs after the state is already PAUSED, so addLap sees the paused state, and before
            // the timer stops, since recordLap refuses without one.
            if (MainActivity.lapOnPauseEnabled) {
                recordLap();
            }
            stopAnimationThread();
            saveState();
            stopwatchView.postInvalidate();
            if (listener != null) {
                // pausedTime is only updated when a listener is attached.
                pausedTime = elapsedTime;
                notifyListener();
            }
            if (getActivity() != null) {
                ((StopwatchApplication) getActivity().getApplication()).onStopwatchPaused();
            }
            if (MainActivity.pauseBeepEnabled) {
                com.lansabex.stopwatch.StopwatchUtils.playBeep(getContext());
            }
        }
        updateIcons();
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
                    int size = computeDialSize();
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

    public final void updateButtonColors() {
        // Classic theme only. Material buttons take their own styling path and skip the rest.
        if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme && lapButton != null && resetButton != null) {
            if (shouldShowBottomButtons()) {
                refreshButtonImages();
                return;
            }
            int resetColor = getButtonColor();
            int lapColor;
            // Lap color: secondary while running with laps, primary while running with none,
            // otherwise the reset color.
            if (stopwatchState == StopwatchState.RUNNING) {
                if (lapCount > 0) {
                    lapColor = com.lansabex.stopwatch.StopwatchUtils.colorLap;
                } else {
                    lapColor = com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
                }
            } else {
                lapColor = resetColor;
            }
            int lapIconColor = getContrastTextColor(lapColor);
            int resetIconColor = getContrastTextColor(resetColor);
            lapButton.setBackground(new PillDrawable(lapColor, com.lansabex.stopwatch.StopwatchUtils.darken(lapColor), false, false));
            resetButton.setBackground(new PillDrawable(resetColor, com.lansabex.stopwatch.StopwatchUtils.darken(resetColor), false, false));
            lapButton.setImageResource(R.drawable.ic_flag_24dp);
            resetButton.setImageResource(R.drawable.ic_replay_24dp);
            tintButtonIcon(lapButton, lapIconColor);
            tintButtonIcon(resetButton, resetIconColor);
        }
    }

    // Saves the lap button's original size, margins and padding once.
    public final void saveButtonLayout() {
        View button = lapButton;
        if (button != null && !buttonLayoutCaptured) {
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                buttonWidth = params.width;
                buttonBaseHeight = params.height;
                bottomBtnLeftMargin = params.leftMargin;
                bottomMarginBase = params.bottomMargin;
                bottomBtnStartMargin = params.getMarginStart();
            } else {
                buttonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
                buttonBaseHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
                bottomBtnLeftMargin = 0;
                bottomMarginBase = 0;
                bottomBtnStartMargin = 0;
            }
            // Padding is recorded in both branches, and the flag makes this a one-time snapshot.
            buttonPaddingLeft = lapButton.getPaddingLeft();
            buttonPaddingTop = lapButton.getPaddingTop();
            buttonPaddingRight2 = lapButton.getPaddingRight();
            buttonPaddingBottom2 = lapButton.getPaddingBottom();
            buttonLayoutCaptured = true;
        }
    }

    // Pins the start button to the bottom center of the parent.
    public final void placeStartButtonBottom(int bottomMargin) {
        View startButton = startPauseButton;
        if (startButton != null) {
            ViewGroup.LayoutParams layoutParams = startButton.getLayoutParams();
            if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                params.width = getStartButtonHeight();
                params.height = getStartButtonHeight();
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params.endToStart = ConstraintLayout.LayoutParams.UNSET;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                params.horizontalWeight = 0.0F;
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
    public int containerPaddingLeft;
    public int containerPaddingTop;
    public int containerPaddingBottom;
    public boolean extraFlag;
    public int extraValue;

    /**
     * One-shot size pass for the play/pause icon after its first layout. Does nothing if either
     * view is not bound yet.
     */
    public final void setupLayoutListener() {
        if (startPauseButton == null || stopwatchView == null) return;

        startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Return if the icon is not ready
                if (startPauseButton == null) return;

                // Mode 1 with no widget visible starts the timer and refreshes laps instead of
                // sizing the icon. The listener is removed here too, so this path runs only once.
                if (displayMode == 1 && !isLandscape()) {
                    startTimer();
                    updateLapViewVisibility();
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams params = startPauseButton.getLayoutParams();

                // A positive value forces a square icon of that many pixels. Otherwise
                // WRAP_CONTENT replaces a missing or non-positive size so the icon keeps its
                // aspect ratio.
                int dynamicMinSize = computeDialSize();
                if (dynamicMinSize > 0) {
                    params.width = dynamicMinSize;
                    params.height = dynamicMinSize;
                } else {
                    // Use WRAP_CONTENT for ImageView to maintain its aspect ratio automatically
                    if (params.width <= 0 || params.height <= 0) {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }

                startPauseButton.setLayoutParams(params);

                // WRAP_CONTENT and MATCH_PARENT are negative, so only explicit pixel sizes are
                // passed on.
                if (params.width > 0 && params.height > 0) {
                    startButtonWidth = params.width;
                    startButtonHeight = params.height;
                }

                if (centerNumberText != null) {
                    DelayStartState state = delayStartState;
                    // A null state counts as inactive, so labels are refreshed only during an
                    // actual delay start.
                    if(state != null && !state.equals(DelayStartState.INACTIVE)) {
                        // During the delay start state
                        refreshLabels();
                    }
                }

                // The listener is removed only after a full pass. If the icon was null at the
                // start, it stays registered and retries on the next layout.
                startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Restores the flag and replay icons, but only in focus mode and only when both buttons exist.
     */
    public final void showResetControls() {
        if (isFocusModeActive() && lapButton != null && resetButton != null) {
            lapButton.setImageResource(R.drawable.ic_flag_24dp);
            resetButton.setImageResource(R.drawable.ic_replay_24dp);
            updateButtonColors();
        }
    }

    /**
     * Captures the reset button's original size, margins and padding once. Later calls return at
     * once, so the saved values survive placeButton rewriting the params.
     */
    public final void saveBottomButtonParams() {
        if (resetButton == null || resetLayoutCaptured) return;

        ViewGroup.LayoutParams params = resetButton.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
            bottomBtnWidth = clp.width;
            bottomBtnHeight = clp.height;
            bottomBtnRightMargin = clp.rightMargin;
            bottomBtnBottomMargin = clp.bottomMargin;
            bottomBtnEndMargin = clp.getMarginEnd();
        } else {
            // Without ConstraintLayout params, the size comes from dimension resources and all
            // margins are taken as zero.
            int fallbackSize = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            bottomBtnWidth = fallbackSize;
            bottomBtnHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            bottomBtnRightMargin = 0;
            bottomBtnBottomMargin = 0;
            bottomBtnEndMargin = 0;
        }

        // Padding is captured in both branches.
        bottomBtnPaddingLeft = resetButton.getPaddingLeft();
        bottomBtnPaddingTop = resetButton.getPaddingTop();
        buttonPaddingRight = resetButton.getPaddingRight();
        buttonPaddingBottom = resetButton.getPaddingBottom();

        resetLayoutCaptured = true;
    }

    /**
     * Makes the button a square bottom-bar-sized button with the given margins. Views without
     * ConstraintLayout params are left untouched.
     */
    public final void placeButton(View view, int margin, int endMargin, int marginBottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;

        clp.width = getStartButtonHeight();
        clp.height = getStartButtonHeight();

        //reset constraints
        int navBarHeight = 0;
        clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        clp.bottomToBottom = navBarHeight;

        clp.horizontalWeight = 0f;

        // Absolute and relative margins are both set, so either layout direction resolves to the
        // same values.
        clp.bottomMargin = marginBottom;
        clp.leftMargin = margin;
        clp.rightMargin = endMargin;
        clp.setMarginStart(margin);
        clp.setMarginEnd(endMargin);

        if (view == lapButton) {
            int horizontalMargin = 0;
            clp.startToStart = horizontalMargin;
            clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            clp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else if (view == resetButton) {
            clp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            clp.endToEnd = navBarHeight;
        }

        view.setLayoutParams(clp);
    }

    /**
     * Precedence: bottom-button mode, then focus mode, then theme tinting. Each earlier case
     * returns before the later ones.
     */
    public final void updateButtonTint(boolean hideChecks) {
        if(lapButton == null) {
            return;
        }

        if (shouldShowBottomButtons()) {
            refreshButtonImages();
            return;
        }

        if(isFocusModeActive()) {
            updateButtonColors();
            return;
        }

        int color = StopwatchUtils.colorPrimary;
        // The lap color is used only once at least one lap exists and hideChecks is false.
        // Otherwise the primary color is used.
        if(lapCount > 0 && !hideChecks) {
            color = StopwatchUtils.colorLap;
        }

        if (!StopwatchUtils.isModernTheme) {
            applyRetroStyle(lapButton, color);
            return;
        }

        // Modern Theme Logic
        if (StopwatchUtils.isModernTheme && lapButton.getBackground() != null) {
            // mutate() keeps the color filter from reaching other views that share this drawable's
            // state.
            Drawable bgDrawable = lapButton.getBackground();
            // Tint the background drawable with the actual color
            bgDrawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        // Set the icon tint based on color brightness
        int iconColor = StopwatchUtils.isNotVeryLight(color) ? Color.WHITE : 0x73000000;
        // White icons sit on colors that are not very dark; translucent black is used on very dark
        // ones.
        lapButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resets all lap text views to the non-button style, hides the flip row, then restores the
     * default lap anchors.
     */
    public final void hideLapViews() {
        applyTextButtonStyle(currentLapText2, false, true);
        applyTextButtonStyle(prevLapText, false, false);
        applyTextButtonStyle(currentLapText, false, false);
        applyTextButtonStyle(flipLapNumberCard, false, true);
        applyTextButtonStyle(flipCurrentLapCard, false, false);
        if(flipLapRow != null) flipLapRow.setVisibility(View.GONE);
        arrangeLabDebug(-1.0f, -1.0f, false);
    }

    /**
     * Keys lockSwArray_0, _1 and _2 lock start/pause, reset and lap respectively. The matching
     * button must be non-null when its key is true.
     */
    public void restoreLockState(SharedPreferences sharedStpWtchPrefs){
        if (sharedStpWtchPrefs.getBoolean("lockSwArray_0", false)) {
            startPauseButton.setAlpha(0.5f);
            startPauseButton.setImageResource(R.drawable.baseline_lock_24);
            lockEnabled = true;
        }
        if (sharedStpWtchPrefs.getBoolean("lockSwArray_1", false)) {
            resetButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        if (sharedStpWtchPrefs.getBoolean("lockSwArray_2", false)) {
            lapButton.setImageResource(R.drawable.outline_lock_24);
            lockEnabled = true;
        }
        // lockEnabled is only ever set here, never cleared. If it is true, activity must be
        // set so the menu can be rebuilt and the lock state saved.
        if (lockEnabled){
            activity.invalidateOptionsMenu();
            saveLockState();
        }
    }

    /**
     * Sizes the dial for display mode 2 in portrait. Posting defers the work until the container
     * has been measured.
     */
    public final void layoutLargeStopwatch() {
        if (stopwatchView == null || getView() == null) return;

        if (isLandscape()) return;

        stopwatchView.post(() -> {
            if (!isAdded()) return;
            // Rechecked inside the runnable because the fragment may detach, or the mode or
            // orientation may change, before it runs.
            if (displayMode != 2 || stopwatchView == null || getView() == null) return;
            if (isLandscape()) return;

            View container = getView().findViewById(R.id.stopwatch_container);
            if (container == null) return;

            int availableWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            int availableHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
            // A container that is unmeasured or fully padded has no usable size, so nothing
            // changes.
            if (availableWidth <= 0 || availableHeight <= 0) return;

            float dp = getResources().getDisplayMetrics().density;
            int sidePadding = (int) (8 * dp);
            int verticalPadding = (int) (6 * dp);
            // Example at density 2 with 1000x1200 available: margin max(16, 35)=35, diameter 930,
            // topPadding 12, size 930, verticalSpace 258.
            int margin = Math.max(sidePadding, (int) (availableWidth * 0.035f));
            int diameter = Math.max(1, availableWidth - margin * 2);
            int topPadding = Math.min(verticalPadding, Math.max(0, availableHeight - 2));
            int bottomPadding = Math.max(2, Math.min(diameter, Math.max(2, availableHeight - topPadding)));
            int verticalSpace = Math.max(0, availableHeight - bottomPadding - topPadding);

            ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();
            if (!(params instanceof ConstraintLayout.LayoutParams)) return;

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.topMargin = verticalSpace / 2;
            // Continuing the example: top 129 and bottom 141, so 129+930+141 fills the 1200 height
            // exactly.
            layoutParams.bottomMargin = verticalSpace - layoutParams.topMargin + topPadding;
            layoutParams.verticalBias = 0.5f;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTextSize();
        });
    }

    /**
     * persist writes the flag only when attached. Page swiping is disabled for as long as focus
     * mode is on.
     */
    public final void setFocusMode(boolean enabled, boolean persist) {
        boolean previousFocusMode = focusMode;
        focusMode = enabled;
        CustomViewPager.swipeEnabled = !enabled;

        if (persist && getActivity() != null) {
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("sw_focus_mode", focusMode);
            editor.apply();
        }

        updateControlsVisibility();
        applyUiState();
        applyImmersiveMode();
        applyLayoutInsets();
        refreshPadding();
        if (focusMode) {
            postLayoutRefresh();
        }
        if (!focusMode) {
            refreshButtons();
        }
        updateButtonTints();
        scheduleLayoutUpdate();

        // The display is refreshed only on a real switch from on to off, not when focus mode stays
        // off.
        if (previousFocusMode && !focusMode) {
            refreshDisplay();
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Restores the default portrait anchors and sizes for the lap rows. Does nothing in landscape
     * or without a view.
     */
    public final void arrangeLabDebug(float offsetX, float offsetY, boolean clearMargins) {
        if(getView() == null || isLandscape()) return;

        View currentLapContainer = getView().findViewById(R.id.current_lap_container);

        // Reset anchors
        if(flipLapRow != null) flipLapRow.setVisibility(View.GONE);

        // Reset widths to WRAP_CONTENT
        setViewWidth(currentLapText2, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(prevLapText, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewWidth(currentLapContainer, ViewGroup.LayoutParams.WRAP_CONTENT);

        setViewHeight(currentLapText2, ViewGroup.LayoutParams.WRAP_CONTENT);
        setViewHeight(currentLapText, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Reset Container Gravity to Default
        if (currentLapContainer instanceof LinearLayout) {
            ((LinearLayout) currentLapContainer).setGravity(Gravity.NO_GRAVITY);
        }

        // A height of 0 lets ConstraintLayout size these views from their constraints.
        if(!isLandscape()) {
            setViewHeight(prevLapText, 0);
            setViewHeight(currentLapContainer, 0);
        }

        if (currentLapText2 != null) {
            ViewGroup.LayoutParams clp = currentLapText2.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clp;
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                currentLapText2.setLayoutParams(lp);
            }
        }

        if (prevLapText != null) {
            ViewGroup.LayoutParams clp = prevLapText.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clp;
                int anchorEnd = -1;
                lp.startToStart = anchorEnd;
                lp.endToStart = R.id.prev_lap_number;
                prevLapText.setLayoutParams(lp);
            }
        }

        if (currentLapContainer != null) {
            ViewGroup.LayoutParams clp = currentLapContainer.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clp;
                lp.startToEnd = R.id.prev_lap_number;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                currentLapContainer.setLayoutParams(lp);
            }
        }
    }

    /**
     * Looks views up in the fragment first, then in the host activity, which is cached on first
     * need. Returns true only when both views are found.
     */
    public final boolean ensureViewsReady() {
        if (centerNumberText == null || delayArcView == null) {
            View view = getView();
            if (view != null) {
                if (centerNumberText == null) centerNumberText = view.findViewById(R.id.center_number_sw);
                if (delayArcView == null) delayArcView = view.findViewById(R.id.stopwatch_delay_arc);
            }
        }

        if ((centerNumberText == null || delayArcView == null) && activity == null) {
            activity = getActivity();
        }
        if (activity != null) {
            if (centerNumberText == null) centerNumberText = activity.findViewById(R.id.center_number_sw);
            if (delayArcView == null) delayArcView = activity.findViewById(R.id.stopwatch_delay_arc);
        }

        // The text size is captured whenever the center text exists, even if the arc view is still
        // missing.
        if (centerNumberText != null) {
            captureTextSize();
        }

        return centerNumberText != null && delayArcView != null;
    }

    /**
     * Classic-theme counterpart of layoutLargeStopwatch. It uses the full width with no side
     * margin.
     */
    public final void layoutStopwatchForLaps() {
        if (stopwatchView == null || getView() == null) return;

        if (isLandscape()) return;

        stopwatchView.post(() -> {
            if (!isAdded()) return;
            // The modern theme is sized by layoutLargeStopwatch instead.
            if (StopwatchUtils.isModernTheme) return;
            if (displayMode != 2 || stopwatchView == null || getView() == null) return;
            if (isLandscape()) return;

            View container = getView().findViewById(R.id.stopwatch_container);
            if (container == null) return;

            int availableWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            int availableHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
            if (availableWidth <= 2 || availableHeight <= 2) return;

            int dp = (int) (6 * getResources().getDisplayMetrics().density);
            int diameter = Math.max(1, availableWidth);
            // Example at density 2 with 1000x800 available: dp 12, size min(1000, 788)=788,
            // verticalSpace 0, top margin 0, bottom margin 12.
            int bottomPadding = Math.max(2, Math.min(diameter, Math.max(2, availableHeight - dp)));
            int verticalSpace = Math.max(0, availableHeight - bottomPadding - dp);
            int topBottomMargin = verticalSpace / 2;
            int bottomMargin = verticalSpace - topBottomMargin + dp;

            ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();
            if (!(params instanceof ConstraintLayout.LayoutParams)) return;

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = topBottomMargin;
            layoutParams.bottomMargin = bottomMargin;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            layoutParams.horizontalBias = 0.5f;
            layoutParams.verticalBias = 0.5f;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTextSize();
        });
    }

    /**
     * The separator is looked up on every call. The elapsed label is forced to GONE whatever
     * visibility is passed.
     */
    public final void setLapVisibility(int visibility) {
        if (currentLapText2 != null) currentLapText2.setVisibility(visibility);
        if (prevLapText != null) prevLapText.setVisibility(visibility);

        View inlineSeparator = getView() != null ? getView().findViewById(R.id.lap_inline_separator) : null;
        if (inlineSeparator != null) inlineSeparator.setVisibility(visibility);

        if (currentLapText != null) currentLapText.setVisibility(visibility);

        // The elapsed label always stays hidden
        if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
    }

    public final void refreshPadding() {
        applyContainerPadding(null);
    }

    /**
     * true keeps the view in layout but at zero alpha with clicks disabled. false makes it
     * INVISIBLE without restoring alpha or enabled state.
     */
    public final void setLockIconVisible(boolean visible) {
        if (startPauseButton == null) return;

        if (visible) {
            startPauseButton.setVisibility(android.view.View.VISIBLE);
            startPauseButton.setAlpha(0.0f); // invisible
            startPauseButton.setEnabled(false);
            startPauseButton.setClickable(false);
        } else {
            startPauseButton.setVisibility(android.view.View.INVISIBLE);
        }
    }

    /**
     * Same sizing as layoutStopwatchForLaps, but for display mode 0 and with no early landscape
     * check before posting.
     */
    public final void layoutStopwatchCentered() {
        if (stopwatchView == null || getView() == null) return;

        stopwatchView.post(() -> {
            if (!isAdded()) return;
            if (StopwatchUtils.isModernTheme) return;
            if (displayMode != 0 || stopwatchView == null || getView() == null) return;
            if (isLandscape()) return;

            View container = getView().findViewById(R.id.stopwatch_container);
            if (container == null) return;

            int availableWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            int availableHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
            if (availableWidth <= 2 || availableHeight <= 2) return;

            int dp = (int) (6 * getResources().getDisplayMetrics().density);
            int diameter = Math.max(1, availableWidth);
            int bottomPadding = Math.max(2, Math.min(diameter, Math.max(2, availableHeight - dp)));
            int verticalSpace = Math.max(0, availableHeight - bottomPadding - dp);
            int topBottomMargin = verticalSpace / 2;
            int bottomMargin = verticalSpace - topBottomMargin + dp;

            ViewGroup.LayoutParams params = stopwatchView.getLayoutParams();
            if (!(params instanceof ConstraintLayout.LayoutParams)) return;

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = topBottomMargin;
            layoutParams.bottomMargin = bottomMargin;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            layoutParams.horizontalBias = 0.5f;
            layoutParams.verticalBias = 0.5f;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTextSize();
        });
    }

    /**
     * Skips setLayoutParams when the height already matches, avoiding an extra layout request.
     */
    public final void setViewHeight(View v, int height) {
        if (v != null) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                v.setLayoutParams(params);
            }
        }
    }

    /**
     * Sets the container padding to its original padding plus insets. Passing null reads the root
     * insets instead.
     */
    public final void applyContainerPadding(WindowInsetsCompat providedInsets) {
        if (getView() == null) return;

        View container = getView().findViewById(R.id.stopwatch_container);
        if (container == null) return;

        // The original padding is captured only once, so repeated calls add insets to it rather
        // than stacking them.
        if (!delayStartPending2) {
            containerPaddingLeft = container.getPaddingLeft();
            containerPaddingTop = container.getPaddingTop();
            arcStartOffset = container.getPaddingRight();
            containerPaddingBottom = container.getPaddingBottom();
            delayStartPending2 = true;
        }

        WindowInsetsCompat insetsCompat = providedInsets != null ? providedInsets : ViewCompat.getRootWindowInsets(container);
        Insets systemInsets = applyWindowInsets(container, insetsCompat);

        int left;
        int top;
        int right;
        int bottom;
        if (focusMode) {
            Insets ui = resolveStyleFor(container, insetsCompat);
            left = ui.left;
            right = ui.right;
            top = isLandscape() ? 0 : Math.max(0, systemInsets.top) + dpToPx(8);
            bottom = 0;
        } else {
            left = systemInsets.left;
            right = systemInsets.right;
            top = 0;
            bottom = systemInsets.bottom;
        }

        // bottomPadding keeps the clamped, non-negative inset. The base padding is added only when
        // setting padding.
        bottomPadding = Math.max(0, bottom);
        bottom = bottomPadding;
        container.setPadding(left + containerPaddingLeft, top + containerPaddingTop, right + arcStartOffset, bottom + containerPaddingBottom);
        resetLayoutState();

        // Padding changes the space available to the dial, so mode 2 is resized to match the
        // theme.
        if (displayMode == 2) {
            if (StopwatchUtils.isModernTheme) {
                layoutLargeStopwatch();
            } else {
                layoutStopwatchForLaps();
            }
        }
    }
    public String currentAnimText; // what was last committed (not mid-animation)
    public String pendingFlipText; // the previous text that is animating out
    // Blocks repeated proximity actions while the sensor stays covered
    public boolean enabled1 = true;
    public int storedMode;
    public boolean storedFlag;

    // ── Delay Start dialog ──────────────────────────────────────────────────

    /**
     * Shows a custom dialog with a number picker for the start delay.
     * The dialog:
     * - has OK + Cancel, plus "OFF" while delayStartState != INACTIVE
     * - arms the delay start when OK is tapped with a value above 0
     * - fully resets state when user picks 0 or taps "OFF"
     */
    public final void showDelayStartDialog() {
        final SharedPreferences.Editor editor = preferences.edit();

        final View view = getLayoutInflater().inflate(R.layout.numberpicker_custom_delay, null);
        final NumberPicker repeatPicker = view.findViewById(R.id.repeat_picker);
        View pickerCircle = view.findViewById(R.id.delay_picker_circle);

        // NumberPicker.setTextColor and setSelectionDividerHeight exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            repeatPicker.setTextColor(Color.WHITE);
            repeatPicker.setSelectionDividerHeight(0);
        }

        pickerCircle.getBackground().setTint(StopwatchUtils.colorPrimary);

        repeatPicker.setMinValue(0);
        repeatPicker.setMaxValue(60);
        // The delay is stored as a long and cast to int, with a default of 3. Min and max are set
        // first, so the value is placed within 0..60.
        repeatPicker.setValue((int) preferences.getLong("DELAY_START_TIME", 3));
        repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                MainActivity.vibrateOnce();
            }
        });

        // The dialog tint is the background colour when chooseTextColors says so; otherwise it is
        // the primary text colour.
        boolean param = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        int clockText = StopwatchUtils.colorBackground;
        if (!param) {
            clockText = StopwatchUtils.primaryTextColor;
        }

        AlertDialogBase base = new AlertDialogBase(appContext)
                .setTitle(getString(R.string.delay_start))
                .setIcon(R.drawable.baseline_timelapse_24)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delayStartSeconds = repeatPicker.getValue();
                        // The stored value is whatever getStartTimeMillis returns after setting it
                        // from the picker, not the raw picker value.
                        editor.putLong("DELAY_START_TIME", delayStartSeconds);

                        // A positive delay arms the delay start (state STOPPED);
                        // zero switches the delay start off.
                        if (repeatPicker.getValue() > 0) {
                            // The state is written and applied before resetDelayStartState and the
                            // menu refresh, so both see STOPPED.
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            stopDelayStart();
                            activity.invalidateOptionsMenu();
                            if (stopwatchView != null) {
                                stopwatchView.invalidate();
                            }
                        } else {
                            // User explicitly changed value to 0?  Treat as "OFF".
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            // A zero delay does the same as "OFF": it stops HSWDelayStartService
                            // and finishes the countdown.
                            Intent serviceIntent = new Intent(getContext(), HSWDelayStartService.class);
                            activity.stopService(serviceIntent);
                            onCountdownFinished();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just cancel – nothing else to do.
                    }
                });

        // Look at the current state and decide whether to show "OFF"
        delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // "OFF" is offered only while a delay start is armed or running.
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            base.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Tap "OFF" -> explicitly switch service OFF.
                    delayStartState = DelayStartState.INACTIVE;
                    editor.putString("DELAY_START_STATE", String.valueOf(delayStartState));
                    editor.apply();
                    Intent serviceIntent = new Intent(getContext(), HSWDelayStartService.class);
                    activity.stopService(serviceIntent);
                    onCountdownFinished();
                    if (stopwatchView != null) {
                        stopwatchView.invalidate();
                    }

                    // Menu can be updated in case it needs to reflect "off" state.
                    activity.invalidateOptionsMenu();
                }
            });
        }

        AlertDialog dialog = base.create();
        // The background is tinted after create() and before show().
        if (base.getBackground() != null) {
            base.getBackground().setTint(clockText);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface i) {
                // Nothing extra needed here.
            }
        });

        dialog.show();
        // -3 is DialogInterface.BUTTON_NEUTRAL. It is read after show() because AlertDialog
        // buttons exist only once the dialog is shown.
        dialog.getButton(-3).setTextColor(StopwatchUtils.colorPrimary);
    }

    // ── Flip card helpers ─────────────────────────────────────────────────────

    /**
     * Handle a text update with a fade animation in flip card mode.
     * Returns the text to draw: while a fade is in progress the previous text
     * is returned, otherwise the new one.
     */
    public final CharSequence transitionText(String newText, TextView tv) {
        // ── Not in flip card mode: nothing to intercept here. ─────────────
        if (tv == null || !StopwatchUtils.isFlipTheme || displayMode != 1) {
            // Leaving flip mode clears the fade state, so returning to flip mode starts again at
            // the first-call branch.
            cancelFlipAnimation();
            return newText;
        }

        // ── First call or text length changed ─────────────────────────────
        if (currentAnimText == null || currentAnimText.length() != newText.length()) {
            currentAnimText = newText;
            pendingFlipText = newText;
            pulseProgress = 1f;
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                alphaAnimator = null;
            }
            return newText;
        }

        if (newText.equals(currentAnimText)) {
            // No change — keep showing the old text while a fade is in progress
            if (pulseProgress >= 1f || pendingFlipText == null) return newText;
            return pendingFlipText;
        }

        // ── New text arrived: start the crossfade ─────────────────────────
        pendingFlipText = currentAnimText; // old string becomes the "outgoing" layer
        currentAnimText = newText; // new string is already "committed" underneath
        pulseProgress = 0f; // crossfade progress restarts

        // animatePulse is started only after pulseProgress is set to 0, so each fade runs from the
        // start.
        animatePulse(tv);
        return pendingFlipText; // draw old string until alpha reaches 1
    }

    /**
     * Update view width to match expected measured width.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // setLayoutParams requests a layout, so it is called only when the width actually changes.
        if (lp != null && lp.width != width) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Applies the correct layout insets for the current fragment mode.
     * In focus mode all system-window padding from the Activity is cleared and
     * the pager's scrolling behaviour is removed.
     * In normal mode the backgrounds are set to the theme colour and the
     * scrolling behaviour is restored.
     */
    public final void applyLayoutInsets() {
        if (getActivity() == null) return;

        final View _drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        final View _mainContent  = getActivity().findViewById(R.id.main_content);
        final View _pager        = getActivity().findViewById(R.id.pager);

        if (focusMode) {
            // ── Focus mode ──────────────────────────────────────────────
            // Tell every ancestor: "do not inset anything."
            if (_drawerLayout != null) _drawerLayout.setFitsSystemWindows(false);
            if (_mainContent  != null) {
                _mainContent.setFitsSystemWindows(false);
                _mainContent.setPadding(0, 0, 0, 0);
            }
            if (_pager != null) {
                _pager.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams lp = _pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
                    // Remove the scrolling behaviour.
                    params.setBehavior(null);
                    _pager.setLayoutParams(params);
                }
            }
        } else {
            // ── Normal mode ─────────────────────────────────────────────
            if (_drawerLayout != null) {
                _drawerLayout.setFitsSystemWindows(false);
                _drawerLayout.setBackgroundColor(StopwatchUtils.colorBackground);
            }
            if (_mainContent  != null) {
                _mainContent.setFitsSystemWindows(false);
                _mainContent.setPadding(0, 0, 0, 0);
                _mainContent.setBackgroundColor(StopwatchUtils.colorBackground);
            }
            if (_pager != null) {
                _pager.setPadding(0, 0, 0, 0);
                _pager.setBackgroundColor(StopwatchUtils.colorBackground);
                ViewGroup.LayoutParams lp = _pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
                    // Restores the AppBarLayout scrolling link that focus mode removed by setting
                    // the behaviour to null.
                    params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                    _pager.setLayoutParams(params);
                }
            }
        }

        // Request fresh inset dispatch so the new layout params take effect.
        if (_drawerLayout != null) _drawerLayout.requestApplyInsets();
        if (_mainContent  != null) _mainContent.requestApplyInsets();
        if (_pager        != null) {
            _pager.requestApplyInsets();
            _pager.requestLayout();
        }
    }

    public final int dpToPx(int dp) {
        Context ctx = getContext();
        // Falls back to system density when the fragment has no context. For example, 16 dp at
        // density 2.75 gives Math.round(44.0) = 44 px.
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Refresh the layout based on mode.
     */
    public final void refreshLayoutMode() {
        if (isCompactLayout()) {
            applyTimerStateDefault();
        } else {
            updateBigTimeButtons();
        }
    }

    /**
     * Both button visibility checks return false in focus mode and outside the modern theme.
     */
    public final boolean isLapButtonVisible() {
        return StopwatchUtils.isModernTheme
                && shouldShowProgress()
                && lapButton != null
                && !focusMode;
    }

    public final void applyImmersiveMode() {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        final WindowInsetsControllerCompat insetController = WindowCompat.getInsetsController(window, decorView);

        if (focusMode) {
            // ── Expose focus-mode to the Activity ───────────────────────────
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(true);
            }
            // ── Let content lay out behind the system bars ──────────────────
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // Let the window draw the system bar backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Drop the translucent status bar flag.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Transparent status and nav bars.
            WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarDividerColor(window, Color.TRANSPARENT);

            // Extend into display cutouts so the layout fills the full screen.
            WindowColorUtils.applyCutoutMode(window, true);

            // API 29+: stop the system from enforcing a contrast overlay on
            // the bars, which would otherwise override our transparent colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // These contrast settings exist only from API 29.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            // Apply padding so content fits around the system bars
            applySystemBarPadding(window, decorView);

            // Install the visibility change listener once. It re-applies the
            // padding whenever the status bar or the navigation bar shows again.
            if (systemUiListener == null) {
                // The listener is created once and reused on later focus-mode entries. It checks
                // focusMode itself because it can fire after focus mode ends.
                systemUiListener = visibility -> {
                    if (!focusMode || getActivity() == null) return;
                    Window win = getActivity().getWindow();
                    if (win == null) return;
                    View dv = win.getDecorView();
                    if (dv == null) return;
                    // A cleared flag means the bar is visible, so padding is re-applied whenever
                    // either bar reappears.
                    boolean tLeak = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                    boolean sLeak = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN)      == 0;
                    if (tLeak || sLeak) {
                        // Posted so the padding is applied after the current visibility change has
                        // been dispatched.
                        dv.post(() -> applySystemBarPadding(win, dv));
                    }
                };
            }
            // Installed on every focus-mode entry and removed on exit, below.
            decorView.setOnSystemUiVisibilityChangeListener(systemUiListener);

            // Runs last, after the padding and listener are set up.
            applyWindowFlagsDelayed(window, decorView);

        } else {
            // ── Remove system UI listener ────────────────────────────────────
            decorView.setOnSystemUiVisibilityChangeListener(null);

            // ── Restore hidden icons when leaving focus mode ─────────────────
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(false);
                ((MainActivity) getActivity()).refreshMenuAndLayout();
                // MainActivity restores the bars itself, so the fallback below runs only for other
                // activities.
                return;
            }

            // ── Fallback: only reached when getActivity() is NOT MainActivity ──────────
            boolean lightIcons = !StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);

            if (insetController != null) {
                // Show the status bar again and set the bar behaviour and icon appearance
                insetController.show(WindowInsetsCompat.Type.statusBars());
                insetController.setSystemBarsBehavior(1);
                insetController.setAppearanceLightStatusBars(lightIcons);
                // A light navigation bar is supported only from API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    insetController.setAppearanceLightNavigationBars(false);
                }
            }
        }

    }

    public final void activateFlipCards() {
        // No-op when hidden, outside the flip theme, or already in mode 1, so saveFocusMode runs
        // only on a real switch.
        if (StopwatchUtils.hideInvalidVisible) return;
        if (!StopwatchUtils.isFlipTheme || displayMode == 1) return;

        displayMode = 1; // Set to Flip Card mode (displayMode = 1)
        saveFocusMode();
    }

    /**
     * Looks up the landscape views, applies the theme colours and wires up
     * their click handlers.
     */
    public final void bindViews() {
        // Binds views only in landscape with a root view; otherwise every view field keeps its
        // previous value.
        if (isLandscape() && getView() != null) {
            stopwatchView = getView().findViewById(R.id.stopwatchView);
            if (stopwatchView != null) stopwatchView.setOnTouchListener(this);

            bigTimeText = getView().findViewById(R.id.txt_stopwatch_time_seconds);
            secondsLabel = getView().findViewById(R.id.seconds_text_label);
            hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
            elapsedLabel = getView().findViewById(R.id.elapsed_text_label);

            lapButton = getView().findViewById(R.id.btn_lap_land);
            resetButton = getView().findViewById(R.id.btn_reset);

            saveButtonLayout();
            saveBottomButtonParams();

            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
            currentLapText2 = getView().findViewById(R.id.prev_lap_number);
            // Flip card views
            flipLapRow          = getView().findViewById(R.id.flip_lap_row);
            flipLapNumberCard   = getView().findViewById(R.id.flip_lap_number_card);
            flipCurrentLapCard  = getView().findViewById(R.id.flip_current_lap_card);
            timeText            = getView().findViewById(R.id.txt_stopwatch_time);

            currentLapText = getView().findViewById(R.id.tv_currentLap);
            prevLapText = getView().findViewById(R.id.tv_prevLap);

            centerNumberText = getView().findViewById(R.id.center_number_sw);
            delayArcView = getView().findViewById(R.id.stopwatch_delay_arc);
            startPauseButton = getView().findViewById(R.id.start_pause_button_sw);

            // Override DelayStartArcView default color with the active theme's primary accent
            if (delayArcView != null) {
                delayArcView.color = StopwatchUtils.colorPrimary;
            }

            // Color the labels to match the theme
            if (hoursSecondsLabel != null)
                hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
            if (elapsedLabel != null)
                elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
            if (secondsLabel != null)
                secondsLabel.setTextColor(StopwatchUtils.colorPrimary);

            // Modern theme: give the lap and reset buttons their corner backgrounds;
            // other themes hide both buttons.
            if (StopwatchUtils.isModernTheme && getContext() != null) {
                if (lapButton != null) {
                    lapButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                    if (lapButton.getBackground() != null) {
                        // Mutated so the lap button's later colour changes do not spread to other
                        // users of the same drawable.
                        lapButton.getBackground().mutate();
                    }
                }
                if (resetButton != null) {
                    resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                if (lapButton != null) lapButton.setVisibility(View.GONE);
                if (resetButton != null) resetButton.setVisibility(View.GONE);
            }

            // Reset maintains a high-contrast color based on the active theme's background
            if (resetButton != null && StopwatchUtils.isModernTheme && resetButton.getBackground() != null) {
                // The reset background colour filter depends on the same background contrast test
                // as the icon colours.
                boolean useDarkIcons = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
                if (useDarkIcons) {
                    resetButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(
                                    StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(
                                    StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if (startPauseButton != null) {
                // Modern theme: tint the start/pause icon with the theme's text color
                if (StopwatchUtils.isModernTheme) {
                    startPauseButton.setColorFilter(StopwatchUtils.primaryTextColor);
                } else {
                    startPauseButton.clearColorFilter();
                }
                startPauseButton.setOnClickListener(view -> onStartPausePressed());
            }

            // Centralized button style handling
            updateButtonStyles();

            // Runs after the button styles are applied, so the layout refresh sees final
            // visibility.
            refreshLayoutMode();

            if (resetButton != null) {
                resetButton.setOnClickListener(view -> {
                    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                    if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch2();
                    }
                });
            }

            if (lapButton != null) {
                lapButton.setOnClickListener(view -> {
                    if (lockEnabled) {
                        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                        if (prefs.getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                        } else {
                            recordLapFromButton();
                        }
                    } else {
                        recordLapFromButton();
                    }
                });
                // The long click counts as consumed only when shouldShowDelayStart returns true.
                lapButton.setOnLongClickListener(v -> shouldShowDelayStart());
            }

            setupLayoutListener();
        }
    }

    public final boolean isResetButtonVisible() {
        return StopwatchUtils.isModernTheme
                && shouldShowProgress()
                && resetButton != null
                && !focusMode;
    }


    // Sensor Part  ------------------------------------------------------------------------------------------

    /**
     * Called when proximity sensor accuracy changes — not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used, but required to override. So keep empty.
    }

    /**
     * Handles proximity sensor changes and triggers chosen stopwatch actions.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Act only when the proximity sensor gets covered, once per cover.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && MainActivity.viewPager.getCurrentItem() == 0) {
            // A reading below the sensor's maximum range counts as covered; a reading at or above
            // it counts as uncovered.
            if (event.values[0] < event.sensor.getMaximumRange()) { // cover the proximity sensor
                if (enabled1) {
                    // Cleared before any action runs, so repeated covered readings do nothing
                    // until the 300 ms re-enable below fires.
                    enabled1 = false;

                    // Show a short message naming the action that was done
                    snackbar.setText(getResources().getString(R.string.none));
                    switch (MainActivity.proximityMoveStopwatchAction) {
                        case "start_pause":
                            if (stopwatchState.equals(StopwatchState.RUNNING)) { // is running
                                pauseStopwatch();
                                snackbar.setText(getResources().getString(R.string.pause));
                            } else if (stopwatchState.equals(StopwatchState.PAUSED)) { // is paused
                                startTimer();
                                snackbar.setText(getResources().getString(R.string.resume));
                            } else if (stopwatchState.equals(StopwatchState.STOPPED)) { // is stopped
                                startStopwatch();
                                snackbar.setText(getResources().getString(R.string.start));
                            }
                            break;

                        case "add_lap":
                            snackbar.setText(getResources().getString(R.string.lap));
                            recordLap();
                            break;

                        case "restart":
                            snackbar.setText(getResources().getString(R.string.reset));
                            resetStopwatch2();
                            break;
                    }

                    if (MainActivity.proximityMoveStopwatchAction.equals("none")) {
                        snackbar.setText(getResources().getString(R.string.none));
                    }

                    // Light up labels (opacity 100)
                    Drawable[] drawables = panHintText.getCompoundDrawables();
                    // Relies on panHintText having a left compound drawable; index 0 is the left
                    // (start) slot.
                    drawables[0].setAlpha(255);

                    panHintText.setTextColor(Color.WHITE);

                    snackbar.setDuration(2000);
                    snackbar.show();

                    // The snackbar runnable is posted on the field handler so that uncovering the
                    // sensor, below, can cancel it. The re-enable runs on a separate Handler and
                    // is never cancelled.
                    handler.postDelayed(snackbarRunnable, 2000);

                    // Re-enable the sensor action shortly after
                    new Handler().postDelayed(() -> enabled1 = true, 300);
                }
            } else { // proximity sensor uncovered
                // Uncovering before 2000 ms drops the pending snackbar runnable.
                handler.removeCallbacks(snackbarRunnable);

                // Darker labels (opacity 50)
                Drawable[] drawables = panHintText.getCompoundDrawables();
                // mutate() gives this drawable its own state, so the alpha change does not reach
                // other users of the same resource.
                drawables[0].mutate();
                drawables[0].setAlpha(128);
                panHintText.setTextColor(0x80FFFFFF); // 50% opacity white
            }
        }
    }

    // ── onTouch ───────────────────────────────────────────────────────────────

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // ── Focus mode: every tap goes to the focus mode handler ──
        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
                if (isTouchHoldActive()) {
                    return true; // hold already handled
                }
                showFocusModeUnlockDialog();
            }
            // Every event is consumed in focus mode, but only ACTION_UP does anything, and only
            // when no touch hold is active.
            return true; // consume all events in focus mode
        }

        // ── Normal mode: reset/lap hit areas + start/stop logic ──
        v.performClick();

        // The compact layout consumes the touch without any hit testing.
        if (isCompactLayout()) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!StopwatchUtils.isModernTheme) {
                // Hit areas include left and top and exclude right and bottom. Reset and lap are
                // tested separately with no else, so a point inside both areas triggers both.
                if (x >= stopwatchView.resetButtonDrawable.getBounds().left && x < stopwatchView.resetButtonDrawable.getBounds().right) {
                    if (y >= stopwatchView.resetButtonDrawable.getBounds().top && y < stopwatchView.resetButtonDrawable.getBounds().bottom) {
                        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                        // The reset lock uses key "lockSwArray_1" and the lap lock uses
                        // "lockSwArray_2"; each is read only when lockEnabled is set.
                        if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) {
                            showUnlockDialog();
                        } else {
                            resetStopwatch2();
                        }
                    }
                }
                if (x >= stopwatchView.lapButtonDrawable.getBounds().left && x < stopwatchView.lapButtonDrawable.getBounds().right) {
                    if (y >= stopwatchView.lapButtonDrawable.getBounds().top && y < stopwatchView.lapButtonDrawable.getBounds().bottom) {
                        if (lockEnabled) {
                            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                            if (prefs.getBoolean("lockSwArray_2", false)) {
                                showUnlockDialog();
                            } else {
                                recordLap();
                            }
                        } else {
                            recordLap();
                        }
                    }
                }
            }
            // Runs for every theme and also after a reset or lap hit, so one tap can fire both a
            // button and start/stop.
            if (hitTestMaterialView(x, y)) {
                onStartPausePressed();
            }
        }
        return true;
    }
  public int bottomButtonMargin;
  public int bottomButtonPadding;
  public int lapCounterWidth;
  public int lapCounterHeight;

  /**
   * Shows or hides the time, label, progress and lap views for the current display mode and
   * orientation.
   */
  public final void updateDisplayMode() {
    // getResources() below needs the fragment to be attached, so a detached fragment returns
    // before touching any view.
    if (!isAdded()) {
      return;
    }
    resetTimeViewTransform();
    boolean landscape = isLandscape();
    boolean delayStartMode = displayMode == 1;
    boolean progressMode = displayMode == 2;
    // Delay details appear only in portrait outside focus mode, and delay laps only once at least
    // one lap exists.
    boolean showDelayDetails = delayStartMode && !focusMode && !landscape;
    boolean showDelayLaps = showDelayDetails && lapCount > 0;
    if (landscape) {
      // Forcing the refresh rebinds the view fields to the landscape content before they are
      // styled below.
      inflateLandscapeContent(true);
      applyLandscapeConstraints();
      if (!delayStartMode) {
        if (bigTimeText != null) {
          bigTimeText.setTranslationX(0.0F);
          bigTimeText.setTranslationY(0.0F);
          bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
          bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
      }
      if (!delayStartMode) {
        if (timeText != null) {
          timeText.setPadding(0, 0, 0, 0);
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        }
      }
      if (delayStartMode) {
        layoutTimeText(false, false);
        restoreDelayStartState();
      }
      updateDelayStartViews(delayStartMode);
      updateTextSize();
      postStartButtonRefresh();
      refreshTimeText();
      // The landscape branch always returns here, so everything below runs only in portrait.
      return;
    }
    boolean showTime;
    boolean showProgress;
    boolean showLapInfo;
    // Mode 1 shows the time without progress, mode 2 shows only progress, and mode 0 shows time,
    // progress and lap info.
    if (delayStartMode) {
      showTime = true;
      showProgress = false;
      showLapInfo = showDelayLaps;
    } else if (progressMode) {
      showProgress = true;
      showTime = false;
      showLapInfo = false;
    } else {
      showTime = true;
      showProgress = true;
      showLapInfo = true;
    }
    // Here landscape is always false, so the big time shows only in mode 0 and the labels only
    // outside mode 1.
    boolean showBigTime = showTime && (!delayStartMode || landscape);
    boolean showLabels = showTime && !delayStartMode;
    if (timeText != null) {
      timeText.setVisibility(showTime ? View.VISIBLE : View.GONE);
    }
    if (bigTimeText != null) {
      bigTimeText.setVisibility(showBigTime ? View.VISIBLE : View.GONE);
    }
    if (hoursSecondsLabel != null) {
      hoursSecondsLabel.setVisibility(showLabels ? View.VISIBLE : View.GONE);
    }
    if (secondsLabel != null) {
      secondsLabel.setVisibility(showLabels ? View.VISIBLE : View.GONE);
    }
    if (stopwatchView != null) {
      // INVISIBLE keeps the progress view's space in the layout, unlike the GONE used for the text
      // views.
      stopwatchView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }
    if (delayArcView != null) {
      // While progress is shown, the arc keeps whatever visibility it already had. It is only ever
      // forced hidden here.
      delayArcView.setVisibility(showProgress ? delayArcView.getVisibility() : View.INVISIBLE);
    }
    // The center number is only hidden here, never shown again.
    if (centerNumberText != null && !showProgress) {
      centerNumberText.setVisibility(View.INVISIBLE);
    }
    if (currentLapText != null) {
      currentLapText.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (prevLapText != null) {
      prevLapText.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (currentLapText2 != null) {
      currentLapText2.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (elapsedLabel != null) {
      elapsedLabel.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (progressMode) {
      if (com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        layoutLargeStopwatch();
      } else {
        layoutStopwatchForLaps();
      }
    } else if (delayStartMode) {
      layoutTimeText(showDelayLaps, showDelayDetails);
    } else if (isLandscape()) {
      applyLandscapeConstraints();
      adjustTextLayout();
    } else {
      restoreLayouts();
      if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        updateStartButton();
      }
      updateArcView(false);
    }
    if (!delayStartMode && isLandscape()) {
      if (bigTimeText != null) {
        bigTimeText.setTranslationX(0.0F);
        bigTimeText.setTranslationY(0.0F);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      }
    }
    // Lap views are disabled only in progress mode.
    setLapViewsEnabled(!progressMode);
    if (delayStartMode) {
      restoreDelayStartState();
    } else {
      restoreDelayStartState();
    }
    if (!delayStartMode) {
      if (timeText != null) {
        timeText.setPadding(0, 0, 0, 0);
        // getDimension returns pixels, so the portrait size must be set in PX units. Passing it as
        // SP would scale it twice.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        } else {
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(com.lansabex.stopwatch.R.dimen.big_text_size));
        }
      }
    }
    updateDelayStartViews(delayStartMode);
    updateTextSize();
    refreshTimeText();
    updateLapViewVisibility();
    enterFullscreen();
  }

  /**
   * Mode 1 is not allowed while sync is enabled. selectDisplayMode refuses it for the same reason.
   */
  public final void resetDisplayModeIfSynced() {
    if (com.lansabex.stopwatch.StopwatchUtils.hideInvalidVisible && displayMode == 1) {
      displayMode = 0;
      onDisplayModeChanged();
    }
  }

  /**
   * Refills the landscape views with the current elapsed and lap times.
   */
  public final void restoreLandscapeState() {
    if (!isLandscape()) {
      return;
    }
    applyLandscapeConstraints();
    long currentLapTime = 0L;
    // This primary-colored zero is overwritten with the secondary color when there are no laps.
    setTextFromTime(currentLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.colorPrimary);
    long elapsed;
    // A missing elapsed value falls back to startTime only while paused; otherwise it counts as
    // zero.
    if (elapsedTime != null) {
      elapsed = elapsedTime;
    } else if (stopwatchState == StopwatchState.PAUSED) {
      elapsed = startTime;
    } else {
      elapsed = 0L;
    }
    if (lapCount > 0) {
      if (currentLapText2 != null) {
        currentLapText2.setText(getResources().getString(com.lansabex.stopwatch.R.string.lap) + " " + lapCount);
        currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.colorLap);
      }
      setTextFromTime(prevLapText, lastLapTime, com.lansabex.stopwatch.StopwatchUtils.colorLap);
    } else {
      if (currentLapText2 != null) {
        currentLapText2.setText(getResources().getString(com.lansabex.stopwatch.R.string.lap) + " 0");
        currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
      }
      setTextFromTime(prevLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
      setTextFromTime(currentLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
    }
    if (stopwatchView != null) {
      stopwatchView.lapCount = lapCount;
      stopwatchView.lapDuration = lastLapTime;
      // A null lap total is passed to the view as 0.
      stopwatchView.totalMillis = lastLapTotalTime != null ? lastLapTotalTime : 0L;
      if (lapCount > 0 && lastLapTotalTime != null) {
        // Current lap time is elapsed minus the total at the last lap, clamped at zero. For
        // example, 65000 - 60000 gives 5000, and a total larger than elapsed gives 0.
        currentLapTime = Math.max(0L, elapsed - lastLapTotalTime);
      }
      stopwatchView.lapElapsed = currentLapTime;
      stopwatchView.elapsedMillis = elapsed;
      stopwatchView.invalidate();
    }
    updateControlsVisibility();
    if (stopwatchState != null) {
      updateStopwatchViews();
    }
    updateDisplay(elapsed);
    Activity hostActivity = activity;
    if (hostActivity != null) {
      SharedPreferences activityPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
      // The lock flag is read from the activity's own preferences and defaults to unlocked.
      lockEnabled = activityPreferences.getBoolean("swUiLocked", false);
      if (lockEnabled) {
        restoreLockState(activityPreferences);
      }
    }
    setLapsEmpty(lapCount == 0);
  }

  public final boolean canShowBottomButtons() {
    return com.lansabex.stopwatch.StopwatchUtils.isModernTheme && !focusMode && !isLandscape()
      && lapButton != null && resetButton != null;
  }

  /**
   * Updates visibility and enabled state of the start, lap and reset buttons and of the app bar.
   */
  public final void updateControlsVisibility() {
    if (!isAdded()) {
      return;
    }
    int buttonVisibility = focusMode ? View.GONE : View.VISIBLE;
    // When bottom buttons should not show, lap and reset are hidden even outside focus mode.
    if (!shouldShowBottomButtons()) {
      buttonVisibility = View.GONE;
    }
    if (startPauseButton != null) {
      // In focus mode the start button may stay visible, but it is disabled and not clickable.
      if (focusMode) {
        boolean show = com.lansabex.stopwatch.StopwatchUtils.isModernTheme && displayMode != 1
          && !isCurrentDelayStartWaiting();
        startPauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        startPauseButton.setEnabled(false);
        startPauseButton.setClickable(false);
      } else if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        startPauseButton.setEnabled(true);
        startPauseButton.setClickable(true);
        boolean show = displayMode == 1 && !focusMode
          && !(shouldShowDelayStart() && !isDelayStartIdle());
        startPauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
      } else {
        startPauseButton.setEnabled(true);
        startPauseButton.setClickable(true);
        boolean delayConfigured = displayMode == 1 && shouldShowDelayStart();
        boolean focusedDelay = focusMode && displayMode == 1 && stopwatchState != StopwatchState.STOPPED;
        boolean countdownActive = isCurrentDelayStartWaiting() && displayMode != 1;
        if (delayConfigured) {
          startPauseButton.setVisibility(View.INVISIBLE);
        } else if (focusedDelay) {
          startPauseButton.setVisibility(View.GONE);
        } else if (countdownActive) {
          startPauseButton.setVisibility(View.INVISIBLE);
        } else {
          startPauseButton.setVisibility(View.VISIBLE);
        }
      }
    }
    // This block runs after the start button block so it can override it: when lap and reset show
    // in a non-compact layout, the start button is hidden.
    if (!focusMode && canShowBottomButtons() && !isCompactLayout()) {
      if (lapButton != null) {
        lapButton.setVisibility(View.VISIBLE);
      }
      if (resetButton != null) {
        resetButton.setVisibility(View.VISIBLE);
      }
      if (startPauseButton != null) {
        startPauseButton.setVisibility(View.GONE);
      }
      if (isDelayStartActive()) {
        restoreDelayStartState();
      }
    } else {
      if (lapButton != null) {
        lapButton.setVisibility(buttonVisibility);
      }
      if (resetButton != null) {
        resetButton.setVisibility(buttonVisibility);
      }
    }
    // Button states and the lap icon are refreshed after all visibilities are settled.
    updateButtonTints();
    updateLapButtonIcon();
    if (getActivity() != null) {
      View appBar = getActivity().findViewById(com.lansabex.stopwatch.R.id.appbar);
      if (appBar != null) {
        appBar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
      }
      View toolbar = getActivity().findViewById(com.lansabex.stopwatch.R.id.toolbar);
      if (toolbar != null) {
        toolbar.setVisibility(!focusMode ? View.VISIBLE : View.GONE);
      }
    }
    updateMenu();
  }

  /**
   * Tints the icon of the given button with the primary color, or the lap color for the lap
   * button once laps exist.
   */
  public final void tintButton(ImageView view) {
    if (shouldTintButtons()) {
      Integer color;
      // Start and reset take the primary color, and lap takes the lap color only once laps exist.
      // Any other view is left untouched.
      if (view != startPauseButton && view != resetButton) {
        if (view == lapButton && lapCount > 0) {
          color = com.lansabex.stopwatch.StopwatchUtils.colorLap;
        } else {
          color = null;
        }
      } else {
        color = com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
      }
      if (color != null) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
          // mutate() gives this view its own drawable state, so the filter does not spread to
          // other users of the same resource.
          Drawable mutated = drawable.mutate();
          if (mutated instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) mutated;
            // Only the first layer is tinted; the other layers keep their colors.
            Drawable baseLayer = layers.getDrawable(0);
            if (baseLayer != null) {
              baseLayer.mutate()
                .setColorFilter(new PorterDuffColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY));
            }
            view.setImageDrawable(layers);
            return;
          }
          mutated.setColorFilter(new PorterDuffColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY));
          view.setImageDrawable(mutated);
          return;
        }
      }
    }
  }

  public final void updateButtonTints() {
    if (shouldTintButtons()) {
      tintButtons();
    }
  }

  public final boolean isFocusModeActive() {
    if (!focusMode) {
      return false;
    }
    // Mode 1 never counts as active focus. A stopped stopwatch counts only while a delay countdown
    // runs.
    if (displayMode == 1) {
      return false;
    }
    if (stopwatchState != StopwatchState.STOPPED) {
      return true;
    }
    return isCurrentDelayStartWaiting();
  }

  /**
   * Maps a selection index to a display mode: 0 selects mode 1, 1 selects mode 2, anything else
   * mode 0. Returns false when mode 1 is unavailable.
   */
  public final boolean selectDisplayMode(int selection) {
    // With sync enabled, selection 0 is refused: displayMode stays as it was and no change
    // callback fires.
    if (selection == 0 && com.lansabex.stopwatch.StopwatchUtils.hideInvalidVisible) {
      return false;
    }
    if (selection == 0) {
      displayMode = 1;
    } else if (selection == 1) {
      displayMode = 2;
    } else {
      displayMode = 0;
    }
    onDisplayModeChanged();
    return true;
  }

  public final void ensurePreferences() {
    if (preferences == null) {
      // appContext is preferred because getContext() is null while detached. If both are null,
      // preferences stays null.
      Context context = appContext;
      if (context == null) {
        context = getContext();
      }
      if (context != null) {
        // The preference file is named after the package.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
      }
    }
  }

  public void refreshLandscapeLayout() {
    if (isAdded() && getView() != null && isLandscape()) {
      // The work is posted so it runs after the current layout pass. Attachment, view and
      // orientation are checked again because any of them may change before the runnable runs.
      getView().post(() -> {
        if (isAdded() && getView() != null && isLandscape()) {
          updateControlsVisibility();
          updateDisplayMode();
          Long elapsed = elapsedTime;
          updateDisplay(elapsed != null ? elapsed.longValue()
            : stopwatchState == StopwatchState.PAUSED ? startTime : 0L);
          updateStopwatchViews();
          refreshArcView();
        }
      });
    }
  }

  public final boolean isLandscapeDelayStart() {
    return isLandscape() && displayMode == 1 && isDelayStartPending();
  }

  /**
   * Centers the time text in its parent and clears its margins.
   */
  public final void resetContentLayout() {
    if (timeText != null) {
      ViewGroup.LayoutParams layoutParams = timeText.getLayoutParams();
      if (layoutParams instanceof ConstraintLayout.LayoutParams) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) layoutParams;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        lp.verticalBias = 0.5f;
        timeText.setLayoutParams(lp);
        return;
      }
    }
  }

  /**
   * Inflates the landscape content into its host when the host or the layout changed, then binds
   * and refreshes the views.
   *
   * @param forceRefresh rebinds the views even when nothing was inflated
   */
  public final void inflateLandscapeContent(boolean forceRefresh) {
    final View root = getView();
    if (isLandscape() && root != null) {
      final FrameLayout content = (FrameLayout) root.findViewById(com.lansabex.stopwatch.R.id.stopwatch_landscape_content_host);
      // A different host invalidates the cached layout id and binding flags, so the content is
      // inflated again.
      final boolean hostChanged = this.frameLayout != content;
      this.frameLayout = content;
      if (content != null) {
        if (hostChanged) {
          contentLayoutId = 0;
          contentBound = false;
          contentAttached = false;
        }
        final int targetLayoutId = getLayoutResId();
        // Inflation also happens when the target layout changed or the host lost its children.
        final boolean needsInflate =
          hostChanged || contentLayoutId != targetLayoutId || this.frameLayout.getChildCount() == 0;
        if (needsInflate) {
          // Old children are removed first so the host holds only one copy of the content.
          this.frameLayout.removeAllViews();
          LayoutInflater.from(requireContext()).inflate(targetLayoutId, this.frameLayout, true);
          contentLayoutId = targetLayoutId;
        }
        if (forceRefresh || needsInflate) {
          // Views are bound before the state restore, so the restored values go into the newly
          // inflated views.
          bindViews();
          restoreLandscapeState();
        }
      }
    }
  }

  /**
   * Stops the stopwatch, clears laps and saved state and resets all time views to zero.
   */
  public final void resetStopwatch2() {
    cancelScheduledTasks();
    lapCount = 0;
    if (lockEnabled) {
      resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
      lapButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_flag_24dp);
      activity.invalidateOptionsMenu();
      lockEnabled = false;
    }
    boolean timerActive;
    // The timer counts as active if a runnable exists or the timer thread is still alive.
    if (stopwatchRunnable == null) {
      Thread thread = timerThread;
      timerActive = thread != null && thread.isAlive();
    } else {
      timerActive = true;
    }
    if (timerActive) {
      stopAnimationThread();
    }
    // If the stopwatch was already stopped with no timer, only the lap display is cleared. The
    // saved state and laps are left as they are, apart from saveState below.
    if (stopwatchState == StopwatchState.STOPPED && !timerActive) {
      resetTimer(false);
    } else {
      if (com.lansabex.stopwatch.StopwatchUtils.hideInvalidVisible) {
        InterstitialAd syncClient = MainActivity.interstitialAd;
        if (syncClient != null) {
          syncClient.show(MainActivity.activeInstance);
        }
      }
      // Both shared timestamps are cleared so no later restore can resume the old run.
      com.lansabex.stopwatch.StopwatchUtils.shortestLapTime = null;
      com.lansabex.stopwatch.StopwatchUtils.longestLapTime = null;
      elapsedTime = 0L;
      startTime = 0L;
      stopwatchState = StopwatchState.STOPPED;
      stopwatchView.lapCount = 0;
      stopwatchView.totalMillis = 0L;
      stopwatchView.lapDuration = 0L;
      stopwatchView.lapElapsed = 0L;
      lastLapTime = 0L;
      lastLapTotalTime = 0L;
      updateStopwatchViews();
      updateIcons();
      if (findLapHistory() != null) {
        lapHistory.clearLaps();
        lapHistory.clearChart();
        StopwatchUtils.lastTickTime = 0;
        StopwatchUtils.savedPosition = 0;
      }
      Activity hostActivity = activity;
      if (hostActivity != null) {
        ((StopwatchApplication) hostActivity.getApplication()).onStopwatchReset();
      }
      if (isCompactLayout()) {
        resetLapButtonStyle();
      } else {
        if (lapButton != null && lapButton.getBackground() != null) {
          lapButton.getBackground()
            .setColorFilter(new PorterDuffColorFilter(com.lansabex.stopwatch.StopwatchUtils.colorPrimary,
              PorterDuff.Mode.SRC_IN));
        }
      }
      accumulatedTime = 0L;
      Activity prefsActivity = activity;
      if (prefsActivity != null) {
        final SharedPreferences.Editor editor = prefsActivity.getPreferences(Context.MODE_PRIVATE).edit();
        // Only the saved lap list is removed. apply() writes in the background.
        editor.remove("lapList");
        editor.apply();
      }
      if (MainActivity.resetBeepEnabled) {
        com.lansabex.stopwatch.StopwatchUtils.playBeep(getContext());
      }
    }
    if (MainActivity.vibrateOnTapEnabled) {
      if (vibrator != null) {
        // vibrate takes milliseconds, so this is a 40 ms pulse.
        vibrator.vibrate(40L);
      }
    }
    if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Landscape shows the word "lap" before the zero, portrait only the number.
      currentLapText2.setText(String.format("%s 0", getResources().getString(com.lansabex.stopwatch.R.string.lap)));
    } else {
      currentLapText2.setText("0");
    }
    if (currentLapText2.getBackground() != null) {
      if (com.lansabex.stopwatch.StopwatchUtils.chooseTextColors(com.lansabex.stopwatch.StopwatchUtils.colorBackground)) {
        currentLapText2.getBackground()
          .setColorFilter(new PorterDuffColorFilter(com.lansabex.stopwatch.StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
      } else {
        currentLapText2.getBackground().setColorFilter(new PorterDuffColorFilter(0x1A000000, PorterDuff.Mode.SRC_IN));
      }
    }
    currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
    com.lansabex.stopwatch.StopwatchUtils.styleTime(com.lansabex.stopwatch.StopwatchUtils.formatElapsed(0L),
      currentLapText, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor, false);
    com.lansabex.stopwatch.StopwatchUtils.styleTime(com.lansabex.stopwatch.StopwatchUtils.formatElapsed(0L),
      prevLapText, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor, false);
    // State is saved and the display mode reapplied last, so the views and stored values reflect
    // the reset.
    saveState();
    setLapsEmpty(true);
    updateDisplayMode();
  }

  /**
   * Whether a delay start is running, or has stopped before the stopwatch was started.
   */
  public final boolean isDelayStartPending() {
    // Only mode 1 can have a pending delay start. Without preferences, none is pending.
    if (displayMode == 1) {
      SharedPreferences prefs = preferences;
      if (prefs != null) {
        // A missing key reads as INACTIVE. A stored name that is not a DelayStartState makes
        // valueOf throw IllegalArgumentException.
        DelayStartState delayState = DelayStartState.valueOf(
          prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (delayState == DelayStartState.RUNNING) {
          return true;
        }
        // A stopped delay counts as pending only while the stopwatch itself has not started.
        if (delayState == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies the main constraints to the stopwatch container and single-line styling to the time
   * and label views.
   */
  public final void applyLandscapeConstraints() {
    if (isAdded() && getView() != null) {
      View container = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container);
      if (container instanceof ConstraintLayout) {
        // ensureConstraintSet can leave constraintSet null, and the fallback path covers that
        // case.
        loadDefaultConstraints();
        ConstraintSet set = constraintSet;
        if (set != null) {
          set.applyTo((ConstraintLayout) container);
        } else {
          ConstraintSet fallbackSet = new ConstraintSet();
          fallbackSet.clone(requireContext(), com.lansabex.stopwatch.R.layout.stopwatch_main_fragment);
          fallbackSet.applyTo((ConstraintLayout) container);
        }
        ((ConstraintLayout) container).requestLayout();
      }
      if (timeText != null) {
        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setLineSpacing(0.0F, 1.0F);
        timeText.setPadding(0, 0, 0, 0);
      }
      if (bigTimeText != null) {
        bigTimeText.setSingleLine(true);
        bigTimeText.setMaxLines(1);
        bigTimeText.setMinLines(1);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        bigTimeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        bigTimeText.setTranslationX(0.0F);
        bigTimeText.setTranslationY(0.0F);
      }
      if (secondsLabel != null) {
        // Both labels are set to 11sp and shifted down by 4dp relative to the single-line time
        // text.
        secondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        secondsLabel.setTranslationY(dpToPx(4));
      }
      if (hoursSecondsLabel != null) {
        hoursSecondsLabel.setSingleLine(true);
        hoursSecondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        hoursSecondsLabel.setTranslationY(dpToPx(4));
      }
      applyTextColors();
    }
  }
    public int startButtonSize;
    public boolean viewsInitialized;
    public View containerView;

    // Returns true when the feature may be used; otherwise opens the premium screen.
    public final boolean checkPremium() {
        if (!StopwatchUtils.hideInvalidVisible) {
            return true;
        }
        if (!isAdded()) {
            return false;
        }
        startActivity(new Intent(requireContext(), PremiumActivity.class));
        return false;
    }

    public final void layoutLapTexts() {
        if (!isAdded()) {
            return;
        }
        styleLapText(currentLapText2, true, 11.0F, 0.0F);
        styleLapText(elapsedLabel, false, 11.0F, 0.0F);
        configureTimeView(prevLapText, true, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
        configureTimeView(currentLapText, false, 24.0F, dpToPx(2), dpToPx(36), 0.0F);
    }

    /**
     * Only applies to the classic theme in view mode 1 once preferences are loaded. An armed delay
     * start always yields false.
     */
    public final boolean isStoppedInFocusView(DelayStartState state) {
        if (!StopwatchUtils.isModernTheme && displayMode == 1 && preferences != null) {
            if (isDelayStartRunning()) {
                return false;
            }
            if (state == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
                return true;
            }
        }
        return false;
    }

    public final void widenLapButton(int extraWidth) {
        if (lapButton != null) {
            saveButtonLayout();
            if (isCompactLayout() && extraWidth > 0) {
                // If the params are not ConstraintLayout params, nothing changes and
                // lapButtonExpanded keeps its previous value.
                ViewGroup.LayoutParams layoutParams = lapButton.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    int width = this.buttonWidth;
                    // A captured width of zero or less (a match-constraint width, or the negative
                    // WRAP_CONTENT and MATCH_PARENT constants) falls back to the bottom button
                    // dimension.
                    int baseWidth = width <= 0 ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_width) : width;
                    ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                    params.width = baseWidth + extraWidth;
                    // Width grows by extraWidth while the left and start margins shrink by the
                    // same amount, and the left padding grows to match. The button extends on its
                    // left side and its icon keeps its position. Offsets are added to the captured
                    // fields, not to the live params.
                    params.leftMargin = bottomBtnLeftMargin - extraWidth;
                    params.setMarginStart(bottomBtnStartMargin - extraWidth);
                    lapButton.setLayoutParams(params);
                    lapButton.setPadding(buttonPaddingLeft + extraWidth, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2);
                    lapButtonExpanded = true;
                    return;
                }
            } else if (lapButtonExpanded) {
                restoreLapButtonLayout();
            }
        }
    }

    /**
     * Order matters: each bringToFront call puts that view above the ones before it, so the reset
     * button ends up topmost.
     */
    public final void bringControlsToFront() {
        View bar = bigTimeButtonBar;
        if (bar != null) {
            bar.bringToFront();
        }
        View startPause = startPauseButton;
        if (startPause != null) {
            startPause.bringToFront();
        }
        View lap = lapButton;
        if (lap != null) {
            lap.bringToFront();
        }
        View reset = resetButton;
        if (reset != null) {
            reset.bringToFront();
        }
        if (getView() != null) {
            getView().invalidate();
        }
    }

    public final void animateResetStopwatch() {
        int[] values = new int[2];
        long elapsed = stopwatchView.elapsedMillis;
        // Seconds within the current minute plus milliseconds, animated back to zero
        values[0] = (int) (elapsed / 1000L % 60L * 1000L + elapsed % 1000L);
        values[1] = 0;
        // Example: 125,430 ms gives 125 % 60 = 5 s, so 5 * 1000 + 430 = 5430. Whole minutes are
        // dropped here, and the minute and hour hands are wound back by the two angle animators
        // below.
        ValueAnimator timeAnimator = ValueAnimator.ofInt(values);
        // All three animators share the 300 ms duration and the same interpolator, so the digits
        // and both hands reach zero together.
        timeAnimator.setDuration(300L);
        timeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        timeAnimator.addUpdateListener(animation -> updateDisplay((long) ((Integer) animation.getAnimatedValue()).intValue()));
        timeAnimator.start();
        ValueAnimator minuteAnimator = ValueAnimator.ofFloat((float) stopwatchView.minuteAngle, 0.0F);
        minuteAnimator.setDuration(300L);
        minuteAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        minuteAnimator.addUpdateListener(animation -> stopwatchView.minuteAngle = ((Float) animation.getAnimatedValue()).floatValue());
        minuteAnimator.start();
        ValueAnimator hourAnimator = ValueAnimator.ofFloat((float) stopwatchView.hourAngle, 0.0F);
        hourAnimator.setDuration(300L);
        hourAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        hourAnimator.addUpdateListener(animation -> stopwatchView.hourAngle = ((Float) animation.getAnimatedValue()).floatValue());
        hourAnimator.start();
    }

    public final boolean isCurrentDelayStartWaiting() {
        return isDelayStartWaiting(getDelayStartState());
    }

    public final void updateLapViewVisibility() {
        View separatorView = null;
        // The focus layout hides every inline lap view and shows the flip row instead, but only
        // outside focus mode and after at least one lap.
        if (isFocusLayoutEnabled()) {
            if (currentLapText != null) {
                currentLapText.setVisibility(View.GONE);
            }
            if (prevLapText != null) {
                prevLapText.setVisibility(View.GONE);
            }
            if (currentLapText2 != null) {
                currentLapText2.setVisibility(View.GONE);
            }
            if (getView() != null) {
                separatorView = getView().findViewById(R.id.lap_inline_separator);
            }
            if (separatorView != null) {
                separatorView.setVisibility(View.GONE);
            }
            if (elapsedLabel != null) {
                elapsedLabel.setVisibility(View.GONE);
            }
            if (flipLapRow != null) {
                boolean showFlip = !focusMode && lapCount > 0;
                flipLapRow.setVisibility(showFlip ? View.VISIBLE : View.GONE);
                if (showFlip) {
                    updateFlipLapInfo();
                    return;
                }
            }
        } else {
            // Display mode 2 hides the inline laps, and mode 1 shows them only after a lap outside
            // focus mode. A running delay start hides them in every mode.
            boolean showFullLaps = displayMode != 2;
            if (displayMode == 1) {
                showFullLaps = !focusMode && lapCount > 0;
            }
            if (isDelayStartRunning()) {
                showFullLaps = false;
            }
            if (getView() != null) {
                separatorView = getView().findViewById(R.id.lap_inline_separator);
            }
            if (currentLapText != null) {
                currentLapText.setVisibility(showFullLaps ? View.VISIBLE : View.GONE);
            }
            if (prevLapText != null) {
                prevLapText.setVisibility(showFullLaps ? View.VISIBLE : View.GONE);
            }
            if (currentLapText2 != null) {
                currentLapText2.setVisibility(showFullLaps ? View.VISIBLE : View.GONE);
            }
            if (separatorView != null) {
                separatorView.setVisibility(showFullLaps ? View.VISIBLE : View.GONE);
            }
            if (elapsedLabel != null) {
                // The elapsed label additionally stays hidden while focus mode is running.
                boolean showElapsed = showFullLaps && !isFocusModeRunning();
                elapsedLabel.setVisibility(showElapsed ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final void enterFocusMode() {
        if (!checkPremium()) {
            return;
        }
        setFocusMode(true, true);
        Long elapsed = elapsedTime;
        // A null elapsedTime is shown as zero.
        updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
    }

    public final void resetTimeViewTransform() {
        // animStartValue equal to Integer.MIN_VALUE means no value is set. With that sentinel and an
        // unscaled time view there is nothing to reset, so the method returns early.
        if (animStartValue == Integer.MIN_VALUE) {
            View time = this.timeText;
            if (time != null && time.getScaleX() == 1.0F && this.timeText.getScaleY() == 1.0F) {
                return;
            }
        }
        animStartValue = Integer.MIN_VALUE;
        animationState = DelayStartState.INACTIVE;
        View time = this.timeText;
        if (time != null) {
            // Pending view animations are cancelled first, so they cannot reapply a transform
            // after the reset.
            time.animate().cancel();
            this.timeText.setRotationX(0.0F);
            this.timeText.setScaleX(1.0F);
            this.timeText.setScaleY(1.0F);
            this.timeText.setTranslationY(0.0F);
        }
    }

    /**
     * True only when a delay start is armed and counting down while the stopwatch itself has not
     * started.
     */
    public final boolean isDelayStartWaiting(DelayStartState state) {
        return isDelayStartRunning() && state == DelayStartState.RUNNING && stopwatchState == StopwatchState.STOPPED;
    }

    /**
     * Mirror of widenLapButton on the other side: the right and end margins shrink, and the right
     * padding grows by extraWidth.
     */
    public final void widenResetButton(int extraWidth) {
        if (resetButton != null) {
            saveBottomButtonParams();
            if (isCompactLayout() && extraWidth > 0) {
                ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    int width = this.bottomBtnWidth;
                    int baseWidth = width <= 0 ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_width) : width;
                    ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                    params.width = baseWidth + extraWidth;
                    params.rightMargin = bottomBtnRightMargin - extraWidth;
                    params.setMarginEnd(bottomBtnEndMargin - extraWidth);
                    resetButton.setLayoutParams(params);
                    resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, buttonPaddingRight + extraWidth, buttonPaddingBottom);
                    resetButtonExpanded = true;
                    return;
                }
            } else if (resetButtonExpanded) {
                restoreResetButtonLayout();
            }
        }
    }

    /**
     * A null view, null text or empty text all yield the formatted zero time.
     */
    public final CharSequence getTextOrZero(TextView view) {
        CharSequence text;
        if (view != null) {
            text = view.getText();
        } else {
            text = null;
        }
        if (text != null && text.length() != 0) {
            return text;
        }
        return StopwatchUtils.formatElapsed(0L);
    }

    public final void resetLapTranslations() {
        // Translations are cleared only in the alternate layout.
        if (isLandscape() && getView() != null) {
            View divider = getView().findViewById(R.id.lap_inline_separator);
            if (currentLapText2 != null) {
                currentLapText2.setTranslationX(0.0F);
                currentLapText2.setTranslationY(0.0F);
            }
            if (prevLapText != null) {
                prevLapText.setTranslationX(0.0F);
                prevLapText.setTranslationY(0.0F);
            }
            if (currentLapText != null) {
                currentLapText.setTranslationX(0.0F);
                currentLapText.setTranslationY(0.0F);
            }
            if (elapsedLabel != null) {
                elapsedLabel.setTranslationX(0.0F);
                elapsedLabel.setTranslationY(0.0F);
            }
            if (divider != null) {
                divider.setTranslationX(0.0F);
                divider.setTranslationY(0.0F);
            }
        }
    }

    public final boolean isFocusViewActive() {
        return StopwatchUtils.isModernTheme || displayMode == 1;
    }

    public final void styleLapText(TextView textView, boolean alignEnd, float textSizeSp, float translationY) {
        if (textView == null) {
            return;
        }
        // Font padding is turned off so the given sp size matches the glyph height; horizontal
        // translation is always reset to zero.
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        textView.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        textView.setTranslationX(0.0F);
        textView.setTranslationY(translationY);
    }

    public void refreshState() {
        // In focus mode this only leaves focus mode; the refresh sequence below is not run from
        // here.
        if (focusMode) {
            setFocusMode(false, true);
            return;
        }
        updateControlsVisibility();
        refreshLabels();
        applyUiState();
        applyLayoutInsets();
        refreshPadding();
    }

    public final void cancelFlipAnimation() {
        ValueAnimator animator = alphaAnimator;
        if (animator != null) {
            animator.cancel();
            // The reference is cleared so a later check sees no running flip animation.
            alphaAnimator = null;
        }
        currentAnimText = null;
        pendingFlipText = null;
        pulseProgress = 1.0F;
        View time = this.timeText;
        // Rotation is reset only when set, and the view's pending animation is cancelled so it
        // cannot rotate the text again.
        if (time != null && time.getRotationX() != 0.0F) {
            this.timeText.animate().cancel();
            this.timeText.setRotationX(0.0F);
        }
    }

    public final boolean isFocusStopped() {
        return focusMode && stopwatchState == StopwatchState.STOPPED && !hasRecordedTime();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        appContext = getContext();
        applyTheme();
        if (getActivity() != null) {
            // Focus mode and view mode come from the activity's private preferences, defaulting to
            // off and mode 0.
            SharedPreferences activityPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            focusMode = activityPreferences.getBoolean("sw_focus_mode", false);
            displayMode = activityPreferences.getInt("sw_focus_view_mode", 0);
            initFocusMode();
            ensurePreferences();
        }
        inflateLandscapeContent(false);
        if (getView() != null) {
            // The container is cast to ConstraintLayout, so a different view type under this id
            // throws ClassCastException.
            View container = (ConstraintLayout) getView().findViewById(R.id.stopwatch_container);
            this.containerView = container;
            container.setBackgroundColor(StopwatchUtils.colorBackground);
            applyInsets(container);
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
        View container = this.containerView;
        if (container != null) {
            container.setClickable(true);
            // Only ACTION_UP is acted on; every other action returns false so the view's own touch
            // handling continues. Returning true on ACTION_UP consumes the event, and performClick
            // is called explicitly instead.
            this.containerView.setOnTouchListener((touched, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isTouchHoldActive()) {
                        return true;
                    }
                    if (focusMode) {
                        showFocusModeUnlockDialog();
                        touched.performClick();
                        return true;
                    }
                    if (isDelayStartRunning()) {
                        if (!focusMode) {
                            touched.performClick();
                            return true;
                        }
                        setFocusMode(false, true);
                        touched.performClick();
                        return true;
                    }
                    if (isFocusStopped()) {
                        setFocusMode(false, true);
                        touched.performClick();
                        return true;
                    }
                    boolean handled = handleContainerTap();
                    if (handled) {
                        touched.performClick();
                    }
                    return handled;
                }
                return false;
            });
            // performClick above also invokes this listener, so it repeats the guards: in focus
            // mode, with a delay start armed, or with focus-view taps locked in mode 1, it returns
            // without acting.
            this.containerView.setOnClickListener(clicked -> {
                if (isTouchHoldActive() || focusMode || isDelayStartRunning() || StopwatchUtils.hideInvalidVisible && displayMode == 1) {
                    return;
                }
                if (isFocusStopped()) {
                    setFocusMode(false, true);
                    return;
                }
                handleContainerTap();
            });
        }
        if (isLandscape()) {
            setFocusMode(focusMode, false);
            if (getView() != null) {
                // The posted block runs after this method returns, so it rechecks isAdded() before
                // touching views. In the alternate layout nothing below is bound.
                getView().post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    refreshLabels();
                    Long elapsed = elapsedTime;
                    updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
                    refreshLandscapeLayout();
                });
                return;
            }
        } else {
            // This branch calls findViewById without a null check on getView().
            stopwatchView = (HSWMaterialView) getView().findViewById(R.id.stopwatchView);
            stopwatchView.setOnTouchListener(this);
            bigTimeText = (TextView) getView().findViewById(R.id.txt_stopwatch_time_seconds);
            secondsLabel = (TextView) getView().findViewById(R.id.seconds_text_label);
            hoursSecondsLabel = (TextView) getView().findViewById(R.id.hours_seconds_text_label);
            elapsedLabel = (TextView) getView().findViewById(R.id.elapsed_text_label);
            TextView hoursLabel = hoursSecondsLabel;
            if (hoursLabel != null) {
                hoursLabel.setTextColor(StopwatchUtils.primaryTextColor);
                elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
                secondsLabel.setTextColor(StopwatchUtils.colorPrimary);
            }
            lapButton = (ImageButton) getView().findViewById(R.id.btn_lap_land);
            resetButton = (ImageButton) getView().findViewById(R.id.btn_reset);
            // The button layouts are captured right after lookup, before any widening, so they
            // hold the inflated values.
            saveButtonLayout();
            saveBottomButtonParams();
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
            // applyTheme runs again here, after the lap and reset buttons have been looked up.
            applyTheme();
            centerNumberText = (TextView) getView().findViewById(R.id.center_number_sw);
            delayArcView = (DelayStartArcView) getView().findViewById(R.id.stopwatch_delay_arc);
            delayArcView.color = StopwatchUtils.colorPrimary;
            if (StopwatchUtils.isModernTheme) {
                if (getContext() != null) {
                    lapButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                    // mutate() gives the lap background its own state, so later color changes do
                    // not affect other users of the same drawable.
                    lapButton.getBackground().mutate();
                    resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                // The classic theme hides the lap and reset buttons.
                lapButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }
            currentLapText2 = (TextView) getView().findViewById(R.id.prev_lap_number);
            flipLapRow = (LinearLayout) getView().findViewById(R.id.flip_lap_row);
            flipLapNumberCard = (TextView) getView().findViewById(R.id.flip_lap_number_card);
            flipCurrentLapCard = (TextView) getView().findViewById(R.id.flip_current_lap_card);
            timeText = (TextView) getView().findViewById(R.id.txt_stopwatch_time);
            currentLapText = (TextView) getView().findViewById(R.id.tv_currentLap);
            prevLapText = (TextView) getView().findViewById(R.id.tv_prevLap);
            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(0L), currentLapText, StopwatchUtils.colorPrimary, false);
            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(0L), prevLapText, StopwatchUtils.colorPrimary, false);
            if (StopwatchUtils.isModernTheme) {
                boolean lightBackground = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
                View reset = resetButton;
                // When chooseTextColors returns true the reset background is tinted with
                // colorTrack, otherwise with primaryTextColor. SRC_IN keeps the drawable's shape
                // and replaces its color.
                if (lightBackground) {
                    reset.getBackground()
                            .setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorTrack,
                            PorterDuff.Mode.SRC_IN));
                } else {
                    reset.getBackground()
                            .setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor,
                            PorterDuff.Mode.SRC_IN));
                }
            }
            ImageView startPause = (ImageView) getView().findViewById(R.id.start_pause_button_sw);
            startPauseButton = startPause;
            if (StopwatchUtils.isModernTheme) {
                startPause.setColorFilter(StopwatchUtils.primaryTextColor);
            } else {
                startPause.clearColorFilter();
            }
            startPauseButton.setOnClickListener(clicked -> onStartPausePressed());
            updateButtonStyles();
            updateStartButton();
            // This listener only removes itself on the first layout pass and changes nothing else.
            startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // This listener runs at most once: every path through it removes it. The alternate
            // layout and view mode 1 skip the button sizing.
            startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    boolean alternate = isLandscape();
                    StopwatchFragment fragment = StopwatchFragment.this;
                    if (alternate) {
                        updateStopwatchLayout();
                        startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    int viewMode = displayMode;
                    StopwatchFragment owner = StopwatchFragment.this;
                    if (viewMode == 1) {
                        startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // Size the start/pause button relative to the dial unless a size was stored
                    ViewGroup.LayoutParams layoutParams = startPauseButton.getLayoutParams();
                    // The button is a fixed fraction of the dial: a dial radius of 380 px gives
                    // 380 / 3.8 = 100 px for both width and height.
                    layoutParams.width = (int) (stopwatchView.getDialRadius() / 3.8F);
                    layoutParams.height = (int) (stopwatchView.getDialRadius() / 3.8F);
                    // A stored size greater than zero overrides the dial-based size; zero or less
                    // keeps the computed value.
                    int storedSize = computeDialSize();
                    if (storedSize > 0) {
                        layoutParams.width = storedSize;
                        layoutParams.height = storedSize;
                    }
                    startPauseButton.setLayoutParams(layoutParams);
                    int width = layoutParams.width;
                    // Width and height are recorded only when both are positive, so an unmeasured
                    // layout never overwrites earlier sizes.
                    if (width > 0 && layoutParams.height > 0) {
                        startButtonWidth = width;
                        startButtonHeight = layoutParams.height;
                    }
                    saveOriginalLayout();
                    if (preferences != null) {
                        // delayStartState is static, so every instance sees this value. valueOf
                        // throws IllegalArgumentException if the stored string is not the name of
                        // a DelayStartState constant.
                        StopwatchFragment.delayStartState = DelayStartState.valueOf(preferences
                                .getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
                    } else {
                        StopwatchFragment.delayStartState = DelayStartState.INACTIVE;
                    }
                    // The delay start is restored only when a countdown view exists and the stored
                    // state is not INACTIVE.
                    if (centerNumberText != null && !StopwatchFragment.delayStartState.equals(DelayStartState.INACTIVE)) {
                        restoreDelayStart();
                    }
                    resetLayoutState();
                    startPauseButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            resetButton.setOnClickListener(clicked -> {
                // Preferences are read on every click, so a lock change takes effect at once.
                // Reset is blocked only when lockEnabled is set and "lockSwArray_1" is true.
                SharedPreferences activityPreferences = activity.getPreferences(Context.MODE_PRIVATE);
                if (lockEnabled && activityPreferences.getBoolean("lockSwArray_1", false)) {
                    showUnlockDialog();
                    return;
                }
                resetStopwatch2();
            });
            lapButton.setOnClickListener(clicked -> {
                // Lap recording is blocked only when lockEnabled is set and "lockSwArray_2" is
                // true; otherwise a lap is recorded either way.
                if (lockEnabled) {
                    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_2", false)) {
                        showUnlockDialog();
                        return;
                    }
                    recordLap();
                    return;
                }
                recordLap();
            });
            lapButton.setOnLongClickListener(clicked -> shouldShowDelayStart());
            setFocusMode(focusMode, false);
            if (getView() != null) {
                // Like the alternate-layout path, the display is redrawn after this method
                // returns, with a null elapsedTime shown as zero.
                getView().post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    refreshLabels();
                    Long elapsed = elapsedTime;
                    updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
                });
            }
        }
    }
    public int counterWidth;
    public int counterHeight;
    public int arcPaddingPx;

    public static final class RoundedLabelSpan extends ReplacementSpan {
        public final String label;
        public final int backgroundColor;
        public final int textColor;
        public final int horizontalPadding;
        public final int verticalPadding;
        public final float textScale;
        public final float cornerRadius;
        public final int extraWidth;

        public RoundedLabelSpan(String label, int backgroundColor, int textColor,
                                int horizontalPadding, int verticalPadding,
                                float textScale, float cornerRadius, int extraWidth) {
            this.label = label;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.horizontalPadding = Math.max(0, horizontalPadding);
            this.verticalPadding = Math.max(0, verticalPadding);
            // Negative paddings, radius and extra width clamp to 0, and the scale never drops
            // below 0.1.
            this.textScale = Math.max(0.1f, textScale);
            this.cornerRadius = Math.max(0f, cornerRadius);
            this.extraWidth = Math.max(0, extraWidth);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetrics) {
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(label);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent;
            float width = textWidth + horizontalPadding * 2f;
            // Restored before the line metrics are copied, so the line height follows the
            // surrounding text, not the scaled label.
            paint.setTextSize(originalTextSize);
            if (fontMetrics != null) {
                Paint.FontMetricsInt replacementMetrics = paint.getFontMetricsInt();
                fontMetrics.ascent = replacementMetrics.ascent;
                fontMetrics.descent = replacementMetrics.descent;
                fontMetrics.top = replacementMetrics.top;
                fontMetrics.bottom = replacementMetrics.bottom;
            }
            // extraWidth widens only the reported size, not the drawn pill, so it becomes empty
            // space after the label.
            return Math.round(width + extraWidth);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the text, so every property changed below is
            // restored at the end of draw.
            Paint.Style previousStyle = paint.getStyle();
            int previousColor = paint.getColor();
            boolean antiAlias = paint.isAntiAlias();
            Paint.Align previousAlign = paint.getTextAlign();
            float previousSize = paint.getTextSize();

            paint.setTextSize(previousSize * textScale);

            float textWidth = paint.measureText(label);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float centerY = (top + bottom) / 2f;
            float radius = cornerRadius;

            // The pill is centered on the line box, and its height is the scaled text height plus
            // the vertical padding on both sides.
            float rectTop = centerY - (textHeight + verticalPadding * 2f) / 2f;
            float rectBottom = centerY + (textHeight + verticalPadding * 2f) / 2f;
            float rectLeft = x;
            float rectRight = rectLeft + textWidth + horizontalPadding * 2f;

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), radius, radius, paint);

            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            float textX = (rectLeft + rectRight) / 2f;
            // Offsets the baseline by the midpoint of ascent and descent, so the glyphs sit
            // centered on centerY.
            float textY = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(label, textX, textY, paint);

            paint.setTextAlign(previousAlign);
            paint.setStyle(previousStyle);
            paint.setColor(previousColor);
            paint.setAntiAlias(antiAlias);
            paint.setTextSize(previousSize);
        }
    }

    public static class ClockIconDrawable extends Drawable {
        public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path handPath = new Path();
        public int alpha = 255;

        public ClockIconDrawable(int color) {
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeWidth(2f);
            ringPaint.setColor(color);

            handPaint.setStyle(Paint.Style.FILL);
            handPaint.setColor(color);

            // Filled wedge in a 24x24 viewport, scaled to the bounds in draw().
            handPath.moveTo(12f, 6f);
            handPath.lineTo(12f, 12f);
            handPath.lineTo(7.76f, 16.24f);
            handPath.cubicTo(10.10f, 18.58f, 13.90f, 18.58f, 16.25f, 16.24f);
            handPath.cubicTo(18.59f, 13.90f, 18.59f, 10.10f, 16.24f, 7.76f);
            handPath.cubicTo(15.07f, 6.59f, 13.54f, 6.00f, 12.00f, 6.00f);
            handPath.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // Uniform scale from the 24-unit viewport, centered in the bounds. For example, 48x32
            // bounds give a scale of 1.333 and dx = 8, dy = 0.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            float dx = bounds.left + (bounds.width() - 24f * scale) / 2f;
            float dy = bounds.top + (bounds.height() - 24f * scale) / 2f;

            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            // The width is in viewport units and scales with the canvas. A radius of 9 plus half
            // of the 2-unit stroke reaches from 2 to 22, inside the 24-unit box.
            ringPaint.setStrokeWidth(2f);
            canvas.drawCircle(12f, 12f, 9f, ringPaint);
            canvas.drawPath(handPath, handPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            ringPaint.setAlpha(alpha);
            handPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ringPaint.setColorFilter(colorFilter);
            handPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public class CountBadgeDrawable extends Drawable {
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final String text;

        public CountBadgeDrawable(int count, int background, int textColor) {
            this.text = String.valueOf(count);
            fillPaint.setColor(background);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The circle is anchored at the top-left corner, so on non-square bounds it hugs the
            // left or top edge instead of centering.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, fillPaint);

            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textY = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, centerX, textY, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public class ArcProgressDrawable extends Drawable {
        public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();

        public ArcProgressDrawable(int color) {
            float strokeWidth = dpToPx(8);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setColor(color);
            // setAlpha must come after setColor, because setColor replaces the alpha with the
            // color's own, which would undo the 215.
            arcPaint.setAlpha(215);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The inset is at least half the stroke width, so the round-capped stroke is not
            // clipped at the bounds, with a 2 dp minimum.
            float inset = Math.max(arcPaint.getStrokeWidth() / 2f, dpToPx(2));
            arcBounds.set(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            float progress = getArcFraction();
            // Nothing is drawn for a negative progress value or while the stopwatch is not paused.
            if (progress < 0f || stopwatchState != StopwatchState.PAUSED) {
                return;
            }
            // A 14 degree floor keeps tiny progress visible. The sweep starts at 12 o'clock (-90)
            // and is capped at a full circle.
            float sweep = Math.max(14f, progress * 360f);
            canvas.drawArc(arcBounds, -90f, Math.min(360f, sweep), false, arcPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            arcPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            arcPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The progress arc shows only in landscape outside focus mode.
     */
    public final boolean shouldShowProgress() { return isLandscape() && !focusMode; }

    public final void restoreIdleState() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String storedState = sharedPreferences.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
        long storedStartTime = sharedPreferences.getLong("START_TIME", 0);
        int storedLapCounter = sharedPreferences.getInt("LAP_COUNTER", 0);
        long storedLastLapTime = sharedPreferences.getLong("LAST_LAP_TIME", 0);
        long storedLastLapTotalTime = sharedPreferences.getLong("LAST_LAP_TOTAL_TIME", 0);

        // Resets only when every stored value still has its default: the state is STOPPED and all
        // times and the lap counter are zero.
        boolean needsReset = StopwatchState.STOPPED.name().equals(storedState)
                && storedStartTime == 0 && storedLapCounter == 0 && storedLastLapTime == 0 && storedLastLapTotalTime == 0;
        if (needsReset) {
            resetTimer(false);
        }
    }

    public final long getDelayStartMillis() {
        if (preferences == null) return 0;
        // valueOf throws IllegalArgumentException if the stored string is not a DelayStartState
        // name.
        DelayStartState delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // While the countdown runs, the arc view's positive elapsed time wins over the stored
        // value. A zero or negative arc value falls through to the preference.
        if (delayStartState == DelayStartState.RUNNING && delayArcView != null) {
            long arcMillis = delayArcView.remainingMillis;
            if (arcMillis > 0) {
                return arcMillis;
            }
        }
        long delaySeconds = preferences.getLong("DELAY_START_TIME", 0);
        // The preference holds seconds, so 5 becomes 5000 ms. A negative stored value gives 0.
        return Math.max(0, delaySeconds * 1000);
    }

    public final void updateButtonPadding(int extra) {
        ViewGroup.LayoutParams buttonLayoutParams = lapButton.getLayoutParams();
        if (!(buttonLayoutParams instanceof ConstraintLayout.LayoutParams)) return;

        // A buttonBaseHeight of 0 or less means it was never captured, so the dimension resource
        // is used instead.
        int baseHeight = buttonBaseHeight > 0 ? buttonBaseHeight
                : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) buttonLayoutParams;
        // Height grows by extra while the bottom margin shrinks by the same amount. When the
        // button is constrained to the bottom, its top edge therefore stays put.
        layoutParams.height = baseHeight + extra;
        layoutParams.bottomMargin = bottomMarginBase - extra;
        lapButton.setLayoutParams(layoutParams);

        // The same extra goes into bottom padding, so the content keeps its position inside the
        // taller button.
        lapButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2 + extra);
    }

    // ================= Display =================
    public final int measureDisplayWidth(@Nullable View container, @Nullable View timeTextView) {
        // getWidth is 0 before layout, so the container's inner width is the fallback. The result
        // is 0 when neither is available.
        int timeViewSize = timeTextView == null ? 0 : timeTextView.getWidth();
        if (timeViewSize > 0) return timeViewSize;
        if (container == null) return 0;
        int innerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        return Math.max(0, innerWidth);
    }

    public final void displayElapsedTime(long timeMillis) {
        if (timeText == null) return;

        // Rounds up to whole seconds: 1 ms and 1000 ms both show 1, 1001 ms shows 2, and zero or
        // negative input shows 0.
        int seconds = (int) Math.max(0, (timeMillis + 999) / 1000);
        String secondsText = String.valueOf(seconds);
        View stopwatchContainer = getView() != null ? getView().findViewById(R.id.stopwatch_container) : null;

        // Use the real display width (from the view, not the config)
        int displayWidth = measureDisplayWidth(stopwatchContainer, timeText);
        int containerHeight = (stopwatchContainer != null ? stopwatchContainer : timeText).getHeight();

        // Horizontal inset guard
        int paddingPx = Math.max(
                (int) (displayWidth * 0.06f),
                (int) (16 * getResources().getDisplayMetrics().density)
        );
        int targetWidth = Math.max(1, displayWidth - paddingPx * 2);
        float targetHeight = Math.max(1, containerHeight * 0.5f);

        // Bold metrics at a reference size of 100
        TextPaint measurePaint = new TextPaint(timeText.getPaint());
        measurePaint.setFakeBoldText(true);
        measurePaint.setTextSize(100f);
        float measuredWidth = measureTextWidth(measurePaint, secondsText);

        // Text width scales linearly with size, so the width measured at 100 px gives the fitting
        // size directly. For example, a 952 px target and a 200 px measurement give 476 px, and
        // the 0.90 safety factor brings that to 428.4 px.
        float fitByWidth = (targetWidth * 100f) / measuredWidth;
        float fitByHeight = targetHeight;
        float safety = 0.90f;
        // The height cap is half the container height. AbsoluteSizeSpan reads the result as
        // pixels, truncated by the int cast.
        float bestSize = Math.min(fitByWidth * safety, fitByHeight);

        DelayStartState state = DelayStartState.INACTIVE;
        if (preferences != null)
            state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(state)));

        int solidColor = (StopwatchUtils.isFlipTheme && state == DelayStartState.STOPPED) ? pickAccentColor() : StopwatchUtils.colorPrimary;

        SpannableStringBuilder spannableText = new SpannableStringBuilder(secondsText);
        CharSequence swapText = transitionText(secondsText, timeText);
        spannableText.setSpan(new ForegroundColorSpan(solidColor), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new AbsoluteSizeSpan((int) bestSize), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (StopwatchUtils.isFlipTheme) {
            SpanHelper.apply(spannableText, 0, secondsText.length(), getContrastTextColor(solidColor), solidColor, swapText, 0, this::getPulseProgress);
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(paddingPx, 0, paddingPx, 0);

        boolean isInPortraitMode = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isInPortraitMode && StopwatchUtils.isFlipTheme) {
            updateButtonBarLayout();
        }
        if (!isInPortraitMode && focusMode) {
            resetContentLayout();
        }
        timeText.setTranslationY(0f);
        timeText.setLineSpacing(0f, 1.0f);

        // Apply to the TIMETEXT ONLY
        timeText.setText(spannableText);

        // Pulse when the displayed second changes while the countdown runs
        if (state == com.lansabex.stopwatch.DelayStartState.RUNNING) {
            // A pulse fires only when the previous call also saw RUNNING and the rounded second
            // has changed, so the first RUNNING frame after another state never pulses.
            if (animationState == DelayStartState.RUNNING && seconds != animStartValue) {
                animateLapPulse();
            }
            animStartValue = seconds;
        } else {
            // Cancels any running pulse and restores the scale, so an interrupted pulse cannot
            // leave the text enlarged.
            if (timeText.getScaleX() != 1f || timeText.getScaleY() != 1f) {
                timeText.animate().cancel();
                timeText.setScaleX(1f);
                timeText.setScaleY(1f);
            }
            animStartValue = seconds;
        }

        // Assigned only after the pulse check above, which compares against the state from the
        // previous call.
        animationState = state;

        // The large time view stays hidden with its offsets cleared after every update, and all
        // text goes to timeText.
        if (bigTimeText != null) {
            bigTimeText.setVisibility(View.GONE);
            bigTimeText.setTranslationX(0f);
            bigTimeText.setTranslationY(0f);
        }
    }


    public final void configureTimeView(TextView view, boolean alignEnd, float sizeSp,
                                        int marginTopPx, int marginBottomPx, float translationYPx) {
        if (view == null) return;

        view.setIncludeFontPadding(false);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        view.setGravity(Gravity.CENTER_VERTICAL | (alignEnd ? Gravity.END : Gravity.START));
        view.setTranslationX(0f);
        view.setTranslationY(translationYPx);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            // setLayoutParams requests a new layout, so it is called only when a margin actually
            // changed.
            ConstraintLayout.LayoutParams marginParams = (ConstraintLayout.LayoutParams) layoutParams;
            boolean changed = marginParams.topMargin   != marginTopPx
                    || marginParams.bottomMargin != marginBottomPx;
            if (changed) {
                marginParams.topMargin    = marginTopPx;
                marginParams.bottomMargin = marginBottomPx;
                view.setLayoutParams(marginParams);
            }
        }
    }

    public final boolean isCompactLayout() {
        // True only for display mode 1, outside focus mode, without the modern theme.
        return !StopwatchUtils.isModernTheme && displayMode == 1 && !focusMode;
    }


    /**
     * Leaves focus mode and stores that choice (MainActivity calls this when the page changes).
     */
    public void exitFocusMode() {
        setFocusMode(false, true);
    }

    public final void toggleFocusMode() {
        if (focusMode) {
            exitFocusMode();
        } else {
            enterFocusMode();
        }
    }

    /**
     * The compact layout keeps its start button during a delay countdown, so it can still be used.
     */
    public final boolean isStartAllowedNow() {
        return isCompactLayout();
    }

    /**
     * An armed delay start (STOPPED) is shown as a badge on the start button.
     */
    public final boolean canResumeDelayStartState(DelayStartState state) {
        return state == DelayStartState.STOPPED;
    }

    public final boolean isDelayReadyToStart() {
        return getDelayStartState() == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED;
    }

    /**
     * True while a delay start is set (armed, counting down or just finished) and its views are
     * there: onPause lets go of them, and callers such as refreshDisplay then use them.
     */
    public final boolean shouldShowDelayStart() {
        return getDelayStartState() != DelayStartState.INACTIVE && ensureViewsReady();
    }

    public final boolean isDelayStartIdle() {
        return getDelayStartState() != DelayStartState.RUNNING;
    }

    /**
     * Lays out the dial for the current orientation and display mode.
     */
    public final void resetLayoutState() {
        if (!isAdded() || getView() == null) return;
        if (isLandscape()) {
            updateStopwatchLayout();
            return;
        }
        layoutStopwatch();
        updateLayoutParams();
    }

    /**
     * Shows the views of the current display mode and the lap rows that go with it.
     */
    public final void applyUiState() {
        if (!isAdded() || getView() == null) return;
        updateDisplayMode();
        updateLapViewVisibility();
    }

    /**
     * Landscape text-only view: shows the new lap row at once instead of at the next tick.
     */
    public final void refreshDisplay2() {
        updateLapViewVisibility();
        updateDisplay(elapsedTime != null ? elapsedTime : 0L);
    }

    public final void refreshLabels() {
        applyTextSizes(displayMode == 1);
        applyTextColors();
        updateFlipLapInfo();
    }

    /**
     * Gives the lap and reset buttons back their own size and style after focus mode.
     */
    public final void refreshButtons() {
        restoreLapButtonLayout();
        restoreResetButtonLayout();
        updateButtonStyles();
        updateButtonTint(false);
    }

    /**
     * In the text-only view the countdown is drawn by the time text, so the arc and the number
     * stay hidden there.
     */
    public final void updateDelayStartViews(boolean textOnly) {
        if (!ensureViewsReady()) return;
        if (textOnly) {
            centerNumberText.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }
        delayArcView.invalidate();
    }

    public final void showDelayViews() {
        if (delayArcView != null) {
            delayArcView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The delay start was switched off: the countdown views go and the normal display returns.
     */
    public final void onCountdownFinished() {
        delayStartPending = false;
        if (ensureViewsReady()) {
            centerNumberText.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }
        refreshDisplay();
        updateIcons();
    }

    public final void updateArcView(boolean show) {
        copyLayoutToDelayView();
        if (delayArcView != null) {
            if (show) delayArcView.setVisibility(View.VISIBLE);
            delayArcView.invalidate();
        }
    }

    public final void refreshArcView() {
        updateArcView(false);
    }

    public final void setLapViewsEnabled(boolean enabled) {
        if (currentLapText != null) currentLapText.setEnabled(enabled);
        if (prevLapText != null) prevLapText.setEnabled(enabled);
        if (currentLapText2 != null) currentLapText2.setEnabled(enabled);
        if (elapsedLabel != null) elapsedLabel.setEnabled(enabled);
    }

    /**
     * Redraws the time; a paused stopwatch without a drawn time shows its stored elapsed time.
     */
    public final void refreshTimeText() {
        Long elapsed = elapsedTime;
        updateDisplay(elapsed != null ? elapsed.longValue()
                : stopwatchState == StopwatchState.PAUSED ? startTime : 0L);
    }

    /**
     * Hands the lap state to the dial. The dial keeps its hand angles while stopped, so they are
     * zeroed here when the stopwatch is stopped.
     */
    public final void updateStopwatchViews() {
        if (stopwatchView == null) return;
        stopwatchView.lapCount = lapCount;
        stopwatchView.lapDuration = lastLapTime;
        stopwatchView.totalMillis = lastLapTotalTime != null ? lastLapTotalTime : 0L;
        if (stopwatchState == StopwatchState.STOPPED) {
            stopwatchView.elapsedMillis = 0L;
            stopwatchView.minuteAngle = 0.0;
            stopwatchView.hourAngle = 0.0;
        }
        stopwatchView.invalidate();
    }

    /**
     * Stores the chosen display mode, sets the ads for it and goes back to the saved layout, which
     * the new mode then changes.
     */
    public final void onDisplayModeChanged() {
        saveFocusMode();
        updateFocusMode();
        restoreLayouts();
    }

    /**
     * Laps can be shared only when there are some.
     */
    public final void setLapsEmpty(boolean empty) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setShareEnabled(!empty);
        }
    }

    /**
     * Drops a pending proximity hold action.
     */
    public final void cancelScheduledTasks() {
        handler.removeCallbacks(snackbarRunnable);
    }

    public final void resetLapButtonStyle() {
        updateButtonTint(true);
    }

    public final void updateLapButtonIcon() {
        if (lapButton == null || !StopwatchUtils.isModernTheme || activity == null) return;
        boolean locked = lockEnabled && activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_2", false);
        lapButton.setImageResource(locked ? R.drawable.outline_lock_24 : R.drawable.ic_flag_24dp);
    }

    public final void updateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The image buttons of the classic themes take the theme colours.
     */
    public final boolean shouldTintButtons() {
        return !StopwatchUtils.isModernTheme;
    }

    public final void tintButtons() {
        if (startPauseButton != null) tintButton(startPauseButton);
        if (resetButton != null) tintButton(resetButton);
        if (lapButton != null) tintButton(lapButton);
    }

    /**
     * The neutral colour of the focus-mode buttons.
     */
    public final int getButtonColor() {
        return StopwatchUtils.colorTrack;
    }

    public final void tintButtonIcon(ImageButton button, int color) {
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * While the proximity sensor is covered, screen touches are ignored.
     */
    public final boolean isTouchHoldActive() {
        return !enabled1;
    }

    public final boolean hasRecordedTime() {
        return lapCount > 0 || (elapsedTime != null && elapsedTime > 0L);
    }

    /**
     * A tap on the screen of a focus view brings the controls and the system bars back.
     */
    public final boolean handleContainerTap() {
        if (!isFocusViewActive()) return false;
        restoreView();
        return true;
    }

    /**
     * The text-only view needs premium; the flip theme starts in it.
     */
    public final void initFocusMode() {
        resetDisplayModeIfSynced();
        activateFlipCards();
    }

    public final void releaseViews() {
        cancelFlipAnimation();
        resetTimeViewTransform();
    }

    public final boolean hasStartButton() {
        return startPauseButton != null && startPauseButton.getVisibility() == View.VISIBLE;
    }

    public final void layoutStartButton(boolean onBottomBar) {
        if (onBottomBar) {
            alignBottomButtons();
        } else {
            updateStopwatchLayout();
        }
    }

    public final void setDialOffset(int px) {
        if (stopwatchView != null) stopwatchView.setTranslationY(px);
        if (delayArcView != null) delayArcView.setTranslationY(px);
    }

    public final void setHorizontalOffset(int px) {
        if (timeText != null) timeText.setTranslationX(px);
    }

    public final void setVerticalOffset(int px) {
        if (timeText != null) timeText.setTranslationY(px);
    }

    public final void applySystemBarPadding(Window window, View decorView) {
        ViewCompat.requestApplyInsets(decorView);
        refreshPadding();
    }

    public final void applyTheme() {
        refreshColors();
        updateButtonTint(false);
    }

    public final void applyTextColors() {
        if (hoursSecondsLabel != null) hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (elapsedLabel != null) elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (secondsLabel != null) secondsLabel.setTextColor(StopwatchUtils.colorPrimary);
    }

    public final void refreshColors() {
        if (getView() != null) getView().setBackgroundColor(StopwatchUtils.colorBackground);
        if (delayArcView != null) delayArcView.color = StopwatchUtils.colorPrimary;
    }

    public final void updateBottomButtonsForLap() {
        setImageButtonDrawable(lapButton, R.drawable.lap_retro_btn, StopwatchUtils.colorLap, true, false);
    }

    /**
     * Saves the lap counters at once (they are read back on every restore) and pulses the time.
     */
    public final void onLapRecorded() {
        saveState();
        animateLapPulse();
    }

    /**
     * The widget changed the stored stopwatch state and laps: read both again.
     */
    public final void refreshOnResume() {
        restoreState();
        updateIcons();
        if (findLapHistory() != null) {
            lapHistory.reloadLaps();
        }
    }

    /**
     * The laps fragment, looked up by tag only when no cached reference exists; null when it is
     * not found.
     */
    public final LapsFragment findLapHistory() {
        if (lapHistory == null) {
            lapHistory = (LapsFragment) activity.getSupportFragmentManager().findFragmentByTag(
                    MainActivity.getFragmentTag(1));
        }
        return lapHistory;
    }

    public final void notifyListener() {
        listener.onStopwatchPaused(pausedTime);
    }

}
