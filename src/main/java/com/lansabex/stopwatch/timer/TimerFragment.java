/*
 * Drives the countdown-timer page. It loads the selected timer from the timer table into the
 * static timerData and lays out the dial, the digital text, the start/edit/reset buttons and the
 * delay-start overlay for portrait, landscape and three view modes. Start, pause, resume and reset
 * are forwarded to the timer list page or to a TimerController. Most layout helpers rewrite
 * ConstraintLayout.LayoutParams and are re-run through posted or delayed callbacks, because sizes
 * are only known after a layout pass. Shared state lives in statics such as timerState, timerData
 * and delayStartState, and in preference keys such as TIMER_DELAY_START_STATE, lockTmArray_N and
 * tm_focus_view_mode. onActivityCreated must run first, since it sets hostActivity, preferences
 * and the views that many methods use without null checks.
 */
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
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import app.picker.TimerSettingsDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.ModeOption;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.ShareDialogAdapter;
import java.util.ArrayList;
import java.util.List;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.NumberPicker;
import androidx.constraintlayout.widget.ConstraintSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.lansabex.stopwatch.PillDrawable;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.WindowColorUtils;
import android.animation.Animator;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.animation.AccelerateDecelerateInterpolator;
import com.lansabex.stopwatch.SpanHelper;
import com.ncorti.slidetoact.SlideToActView;
import android.os.Bundle;
import android.util.Log;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.lansabex.stopwatch.SingleChoiceAdapter;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import java.util.Objects;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.view.Menu;
import android.view.MenuItem;
import java.util.Locale;
import android.hardware.SensorEvent;
import android.view.ViewConfiguration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import java.util.HashMap;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class TimerFragment extends Fragment implements View.OnTouchListener,
        TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {

    /**
     * Static, so every instance shares it: the RUNNING, PAUSED or STOPPED state of the shown
     * timer. In this class only stopWithAnimation assigns it. The click, key and sensor handlers
     * branch on it, and saveTimerState stores it as a string under timerStatus.
     */
    public static TimerState timerState;
    /**
     * The selected timer's data, static so that receivers, listeners and static helpers can reach
     * it without a fragment reference. onActivityCreated (portrait) or initTimerRecord (landscape)
     * loads it from the timer table. Many methods read it without a null check, so those loaders
     * must have run before any click, key or sensor path is used.
     */
    public static TimerModel.TimerSnapshot timerData;
    /**
     * Controller built for timerData right after loading. startOrResume replaces it with a fresh
     * controller when no timer list page can be found, so other holders of the old reference keep
     * the previous one.
     */
    public static TimerController timerController;
    /**
     * Static cache of the TIMER_DELAY_START_STATE preference. Several methods reread the
     * preference into it before branching, but onPause reads it without a refresh, so it holds
     * whatever the last reader stored.
     */
    public static DelayStartState delayStartState;
    public long lastEventTime;
    public int paddingTop;
    /**
     * Set in onResume only when the proximity shortcut is enabled. onPause unregisters the
     * listener and drops a pending hold action only when this is non-null.
     */
    public SensorManager sensorManager;
    public int paddingRight;
    /**
     * Proximity-shortcut snackbar. onResume builds it in the same branch that registers the
     * sensor, and actionRunnable rebuilds it before each hold action. onSensorChanged writes to it
     * directly.
     */
    public Snackbar snackbar;
    public int paddingBottom;
    public TextView snackbarText;
    /**
     * Set by captureButtonLayout once the reset button's original size, margins and padding are
     * stored in the bottomBtn* fields. restoreLayoutParams and restoreBigButtonLayout only restore
     * after this is true, so they never write zeros from fields that were never filled.
     */
    public boolean bigPaddingSaved;
    /**
     * True while expandBottomButton has widened the reset button. A later call with no offset uses
     * it to know that the stored width and margins must be put back.
     */
    public boolean bigWidthApplied;
    public int buttonStartOffset;
    public Snackbar infoSnackbar;
    public int buttonBottomOffset;
    public TextView infoSnackbarText;
    public int bottomBtnWidth;
    /**
     * Count-up animation run by stopWithAnimation. reset and startOrResume return early while it
     * is running, so a stop cannot be cut off halfway. onDestroyView cancels it when the view goes
     * away.
     */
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
    /**
     * True when at least one control is locked. restoreLockState sets it from the lockTmArray_0..2
     * flags, resetViews clears it, and saveUiLocked stores it as tmUiLocked so that onResume can
     * lock the controls again.
     */
    public boolean isLocked;
    public int bottomBtnPaddingTop;
    /**
     * The focus-mode unlock dialog while it is showing. Its dismiss listener clears the field, and
     * showFocusModeUnlockDialog returns early while the dialog is showing, so repeated taps do not
     * stack dialogs.
     */
    public Dialog optionsDialog;
    public int bottomBtnPaddingRight;
    public ImageButton resetButton;
    public int bottomBtnPaddingBottom;
    /**
     * Activity captured in onActivityCreated or onResume. Preference reads, receiver registration
     * and service stops go through it, so those paths need it set before they run.
     */
    public FragmentActivity hostActivity;
    public View.OnSystemUiVisibilityChangeListener uiVisibilityListener;
    /**
     * Delay-start length in seconds. The delay-start methods reload it from
     * TIMER_DELAY_START_TIME; showDelayStartDialog sets it from the picker and then writes it back
     * through getStartTime.
     */
    public long accumulatedTime;
    /**
     * Preferences file named after the package, holding TIMER_DELAY_START_STATE and
     * TIMER_DELAY_START_TIME. It is a different file from hostActivity.getPreferences, which holds
     * the lock flags, tm_focus_mode, tm_focus_view_mode and tmUiLocked.
     */
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    /**
     * Last updateStyle flag passed to updateDisplay. redisplayTime and refreshDisplay replay it,
     * so a time shown with the sign prefix keeps it after a relayout.
     */
    public boolean fullscreenFlag;
    public TextView timerSetText;
    /**
     * True between ACTION_DOWN and ACTION_UP on the classic dial while not running. The delayed
     * long-press check in onTouch reads it through isActiveStatic and acts only if the finger is
     * still down.
     */
    public boolean hasSensor;
    /**
     * Bottom system inset last added to the timer container's padding; focus mode sets it to zero.
     */
    public int extraBottomPadding;
    public ConstraintLayout timerContainer;
    /**
     * Text last handed to animateTextViewChange. A change to a new text of the same length starts
     * a flip fade from it.
     */
    public String currentText;
    public View bigButtonBar;
    /**
     * Text shown while a flip fade runs, which is the value before the change.
     */
    public String lastSettingValue;
    public TextView hoursText;
    public TextView minutesText;
    /**
     * Runs the flip fade, moving animationProgress from 0 to 1 over 520 ms. It is replaced on each
     * new change and cancelled and nulled when the text length changes or flip mode is left.
     */
    public ValueAnimator pulseAnimator;
    public TextView secondsText;
    /**
     * Landscape container that inflateLandscapeContent fills with the layout chosen for the
     * current focusViewMode.
     */
    public FrameLayout landscapeContentHost;
    public TextView millisText;
    /**
     * Layout resource now inflated into landscapeContentHost. A different value from
     * getLandscapeLayoutRes makes inflateLandscapeContent inflate again.
     */
    public int landscapeLayoutId;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    /**
     * Holds a text size in pixels: updateTextSizeCache copies centerNumberText's size here once
     * per view instance, and styleCenterNumberText and updateTimeTextSize start from it.
     */
    public float arcProgress;
    /**
     * Focus mode hides the app bar and system bars, locks the dial and turns taps into start or
     * unlock actions. It is stored as tm_focus_mode.
     */
    public boolean focusMode;
    /**
     * Set by stopDelayStartService when it cancels a countdown on a stopped timer, cleared by
     * scheduleDelayStart. While set, countdownReceiver ignores tick broadcasts so the reset
     * overlay is not redrawn by ticks still in flight.
     */
    public boolean delayStartCancelled;
    /**
     * constraintAdjusted and constraintSet hold the container's first constraints.
     * saveInitialConstraints clones them once, and applyConstraintSet reapplies them at the start
     * of each refreshLayout to clear edits made for the previous mode.
     */
    public boolean constraintAdjusted;
    public ConstraintSet constraintSet;
    public boolean layoutUpdateScheduled;
    /**
     * Container padding before any insets are added. applyContainerPadding captures these once and
     * adds insets to them on each call, so repeated inset passes do not make the padding grow.
     */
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
    /**
     * Dial view. onTouch reads its centre, face radius, hand positions and button drawables for
     * hit tests, and updateDisplay feeds it progress.
     */
    public HSTimerMaterialView timerView;
    public int buttonHeight;
    public TimerModel model;
    public int buttonWidth;
    public TextView centerNumberText;
    public int buttonBottomMargin;
    public ImageView playIcon;
    public int buttonLeftMargin;
    /**
     * Second-hand angle during a drag, in degrees, unwrapped so it can go past 360. Every 6
     * degrees is one second of duration.
     */
    public long lastTickTime;
    public int paddingLeft;
    /**
     * Handler on which actionRunnable is posted for the proximity hold action; onPause and
     * onSensorChanged remove it from here.
     */
    public Handler handler = new Handler();
    /**
     * Proximity debounce. A cover event clears it and a runnable sets it again 300 ms later, so
     * one cover runs the move action at most once in that window.
     */
    public boolean sensorArmed = true;
    /**
     * Whole second last ticked. The tick sound plays only when the running display moves into a
     * different second.
     */
    public long lastTickSeconds = 0L;
    /**
     * Value 1 skips icon resizing. Value 2 enables the portrait dial layouts in layoutTimerCircle
     * and layoutTimerView2.
     */
    // 0 = hybrid, 1 = text only, 2 = analog only
    public int focusViewMode = 0;
    /**
     * displayedTime, elapsedMillis and fullscreenFlag keep the last values passed to
     * updateDisplay, so the text can be redrawn after a layout change without new data from the
     * controller.
     */
    public String displayedTime = "00:00.000";
    public long elapsedMillis = 0L;
    /**
     * Left edge of the time text and the vertical offset of the repeat row, saved by applyTimeText
     * so applyTranslation can place the repeat row again later.
     */
    public float lastTextX = 0.0F;
    public float fadeOffset = 0.0F;
    /**
     * Integer.MIN_VALUE is a sentinel that no real second value matches, so the first tick is
     * treated as new.
     */
    // Last delay-start digit shown; MIN_VALUE means nothing shown yet
    public int lastSecond = Integer.MIN_VALUE;
    /**
     * Delay state seen by the previous showDelayCountdown call. The digit pulse runs only when
     * this was RUNNING and the shown second changed.
     */
    public DelayStartState delayState = DelayStartState.INACTIVE;
    /**
     * Flip-fade progress from 0 to 1, where 1 means no fade is running. SpanHelper reads it
     * through getFlipProgress while drawing the flip digits.
     */
    public float animationProgress = 1.0F;
    /**
     * Identity hash of the centerNumberText instance whose size is cached in arcProgress; -1
     * before the first cache.
     */
    public int textViewHash = -1;
    /**
     * Hold action of the proximity shortcut. onSensorChanged posts it 2 s after the sensor is
     * covered and removes it when uncovered, so it runs only when the sensor stays covered. It
     * builds a fresh snackbar, runs MainActivity.proximityHoldTimerAction and shows the result
     * with the timer's colour.
     */
    public Runnable actionRunnable = new Runnable() {
        @Override
        public void run() {
            // The snackbar and hint are created only when getActivity() is non-null. The calls after the if
            // statement reuse whatever is stored in these fields.
            if (getActivity() != null) {
                TimerFragment.setSnackbar(TimerFragment.this,
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "", 1500));
                View view = TimerFragment.getSnackbar(TimerFragment.this)
                        .getView();
                TimerFragment.setHintText(
                        TimerFragment.this, view.findViewById(com.lansabex.stopwatch.R.id.snackbar_text));
                TimerFragment.getHintText(TimerFragment.this)
                        .setCompoundDrawablesWithIntrinsicBounds(com.lansabex.stopwatch.R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                view.getBackground().setTint(StopwatchUtils.colorDark);
                TimerFragment.getHintText(TimerFragment.this).setCompoundDrawablePadding(50);
                view.setClickable(false);
            }
            String x = MainActivity.proximityHoldTimerAction;
            // Each case sets the snackbar text to describe what was done. A value that matches no
            // case leaves the text empty, and "none" is handled after the switch.
            switch (x) {
                case "start_pause":
                    // accessUpdateTimer leads to applyTimerSettings, which pauses through the list
                    // page; reloadTimerLayout leads to resume, and accessStartTimer to
                    // startOrResume, which may arm a delay start instead.
                    if (timerState.equals(TimerState.RUNNING)) {
                        TimerFragment.accessUpdateTimer(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).setText(TimerFragment.this.getResources().getString(com.lansabex.stopwatch.R.string.pause));
                    } else if (timerState.equals(TimerState.PAUSED)) {
                        TimerFragment.reloadTimerLayout(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).setText(TimerFragment.this.getResources().getString(com.lansabex.stopwatch.R.string.resume));
                    } else if (timerState.equals(TimerState.STOPPED)) {
                        TimerFragment.accessStartTimer(TimerFragment.this);
                        TimerFragment.getSnackbar(TimerFragment.this).setText(TimerFragment.this.getResources().getString(com.lansabex.stopwatch.R.string.start));
                    }
                    break;
                case "restart":
                    TimerFragment.getSnackbar(TimerFragment.this)
                            .setText(TimerFragment.this.getResources().getString(com.lansabex.stopwatch.R.string.reset));
                    // refreshFullscreenLayout(false) runs reset(false), which stops any delay
                    // start and then animates the stop or resets at once. finishTimerUi then
                    // clears the locks once more.
                    TimerFragment.refreshFullscreenLayout(TimerFragment.this, false);
                    TimerFragment.finishTimerUi(TimerFragment.this);
                    if (MainActivity.resetBeepEnabled)
                        StopwatchUtils.playBeep(TimerFragment.this.getContext());
                    break;
                case "1min":
                    TimerFragment.getSnackbar(TimerFragment.this).setText("+1 min");
                    // showSnackbarAt forwards to addSeconds, which changes the duration only while
                    // stopped or paused and otherwise replaces this text with a running notice.
                    TimerFragment.showSnackbarAt(TimerFragment.this, 60, TimerFragment.getSnackbar(TimerFragment.this));
                    break;
                case "15sec":
                    TimerFragment.getSnackbar(TimerFragment.this).setText("+15 sec");
                    TimerFragment.showSnackbarAt(TimerFragment.this, 15, TimerFragment.getSnackbar(TimerFragment.this));
                    break;
            }
            if (MainActivity.proximityHoldTimerAction.equals("none"))
                TimerFragment.getSnackbar(TimerFragment.this).setText(TimerFragment.this.getResources().getString(com.lansabex.stopwatch.R.string.none));

            // The hint text takes the timer colour just before the snackbar appears.
            TimerFragment.getHintText(TimerFragment.this).setTextColor(TimerFragment.timerData.color);
            TimerFragment.getSnackbar(TimerFragment.this).show();
        }
    };

    public boolean countdownReceiverRegistered;
    /**
     * Receives the delay-start service's broadcasts; onResume registers it once. Each tick carries
     * millisUntilFinished, and the final broadcast carries countdownTimerFinished, which starts
     * the timer.
     */
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean finished = intent.getBooleanExtra("countdownTimerFinished", false);
            // A finished broadcast starts the timer even after a cancel. A tick after a cancel is
            // dropped so the overlay stays at its reset value.
            if (finished || isInBackground(TimerFragment.this)) {
                if (finished) {
                    TimerFragment.accessStartTimer(TimerFragment.this);
                }
                return;
            }

            // startDelayedTimer runs on each tick to keep the overlay visible and styled before
            // the tick's value is written.
            startDelayedTimer();

            long remainingMs = intent.getLongExtra("millisUntilFinished", 0L);
            // Shows the seconds left rounded up: 2500 ms shows 2 + 1 = 3 and 400 ms shows 1.
            getTimeTextView(TimerFragment.this).setText(String.valueOf(remainingMs / 1000L + 1L));

            // Sync the arc with the broadcast value
            getDelayArcView(TimerFragment.this).remainingMillis = remainingMs;
            getDelayArcView(TimerFragment.this).invalidate();

            // The start button image holds an ArcDrawable whose sweep is read from the arc view's
            // remaining time, so it is redrawn on each tick only while canStart says that image is
            // the one showing.
            if (isCountingDown(TimerFragment.this) && getIconView(TimerFragment.this) != null) {
                getIconView(TimerFragment.this).invalidate();
            }
        }
    };

    /**
     * Static setter used from the delay dialog's OK listener; it returns the stored value.
     */
    public static long setAccumulatedTime(TimerFragment timerFragment, long value) {
        timerFragment.accumulatedTime = value;
        return value;
    }

    /**
     * Restyles the classic-theme controls for the current mode. Start-button mode rebuilds the
     * bottom bar. Compact flip text mode uses pill buttons in the timer and tint colours. Any
     * other case draws pill-backed icon buttons tinted with the timer colour at the standard
     * bottom size.
     */
    private void applyButtonTheme() {
        if (StopwatchUtils.isModernTheme) return;
        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
            return;
        }
        if (isCompactMode()) {
            styleButtons();
            return;
        }
        int color = getTimerColor();
        styleIconButton(playIcon, getVisibleTimerColor());
        styleIconButton(editButton, color);
        styleIconButton(resetButton, color);
        applyBottomButtonLayout(editButton);
        applyBottomButtonLayout(resetButton);
    }

    /**
     * Reports whether the delay countdown was cancelled; countdownReceiver uses it to drop stray
     * ticks.
     */
    public static boolean isInBackground(TimerFragment timerFragment) {
        return timerFragment.delayStartCancelled;
    }

    /**
     * Start-button mode styling: the play button image from updateTimerButton, the edit button
     * with its own image and no tint, the reset button tinted with the timer colour, then the big
     * bar placed around them.
     */
    private void applyButtonStyles() {
        int color = getVisibleTimerColor();
        updateTimerButton(color);
        setButtonDrawable(editButton, com.lansabex.stopwatch.R.drawable.edit_reto_btn, null, true, false);
        setButtonDrawable(resetButton, com.lansabex.stopwatch.R.drawable.reset_retro_btn, color, true, false);
        updateButtonBar();
    }

    /**
     * Icon colour for a button filled with the given colour: white unless the fill is very light,
     * in which case a mostly opaque black.
     */
    private int getButtonTint(int backgroundColor) {
        if (StopwatchUtils.isNotVeryLight(backgroundColor)) return Color.WHITE;
        return 0xE6000000;
    }

    /**
     * Keeps the delay overlay in step with the stored delay state. A running or paused timer hides
     * the overlay. A counting state resumes it, an armed (STOPPED) or FINISHED state shows the
     * reset number, and INACTIVE hides it. Does nothing before preferences is set.
     */
    private void updateDelayStartState() {
        if (preferences == null) return;
        if (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED) {
            hideTimerViews();
            return;
        }

        // Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
        // The default makes a missing key read as INACTIVE.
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

    /**
     * True while a delay counts down, or while it is armed (STOPPED) and the timer is stopped.
     * updateControls2 uses it to keep the modern play icon out of the way.
     */
    private boolean isDelayStartWaiting() {
        if (preferences == null) return false;
        DelayStartState state = DelayStartState.valueOf(preferences.getString(
                "TIMER_DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)));
        return (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND)
                || (state == DelayStartState.STOPPED && timerState == TimerState.STOPPED);
    }

    /**
     * Text colour for the delay badge: white when chooseTextColors accepts the visible timer
     * colour, otherwise a translucent black.
     */
    private int getContrastTint() {

        if (StopwatchUtils.chooseTextColors(getVisibleTimerColor()))
            return Color.WHITE;
        return 0xDE000000;
    }

    /**
     * True only in start-button mode with the timer stopped and a delay counting down; the
     * ArcDrawable draws its sweep only then.
     */
    public static boolean isCountingDown(TimerFragment fragment) {
        return fragment.canStart();
    }

    /**
     * Builds a layered image for a classic ImageView and hands it to styleImageButton. It does
     * nothing in the modern theme, for a view that is not an ImageView, or when the drawable
     * cannot be loaded.
     */
    private void setButtonDrawable(View view, int drawableRes, Integer fillColor, boolean fill, boolean stroke) {
        if (view instanceof ImageView == false || StopwatchUtils.isModernTheme) return;
        Drawable bg = buildButtonBackground(drawableRes, fillColor, fill, stroke);
        if (bg != null) styleImageButton(view, bg);
    }

    /**
     * True while the delay counts down in the foreground or background, judged from the stored
     * state only.
     */
    private boolean isDelayStartRunning() {
        if (preferences == null) return false;
        DelayStartState state = DelayStartState.valueOf(preferences.getString(
                "TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        return state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND;
    }

    public static void openEditDialog(TimerFragment fragment) {
        fragment.showEditDialog();
    }

    /**
     * Puts the drawable into the button as its image with tints, filters and background cleared.
     * In start-button mode the play and reset images get the timer colour multiplied into their
     * base layer only, so shine and badge layers keep their own colours. It ends with the shared
     * square bottom layout.
     */
    private void styleImageButton(View view, Drawable drawable) {
        if (!(view instanceof ImageView) || StopwatchUtils.isModernTheme) return;
        ImageView imageView = (ImageView) view;
        imageView.setImageTintList(null);
        imageView.setBackgroundTintList(null);
        imageView.clearColorFilter();
        imageView.setImageDrawable(drawable);
        imageView.setBackground(null);
        if (imageView == playIcon && shouldShowStartButton()) {
            int color = getVisibleTimerColor();
            Drawable current = imageView.getDrawable();
            if (current != null) {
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
            // The colour now lives in the drawable itself, so the view-level filter is cleared in
            // both branches.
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

    /**
     * Flip theme in text-only mode outside focus mode, the case that uses pill buttons.
     */
    private boolean isCompactMode() {
        return StopwatchUtils.isFlipTheme && focusViewMode == 1 && !focusMode;
    }

    /**
     * Looks for root insets on the decor view, then the content view, then the given view, since a
     * view that is not attached yet returns null.
     */
    private WindowInsetsCompat getWindowInsetsCompat(View view) {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                    if (insets != null) return insets;
                }
            }
            View contentView = getActivity().findViewById(android.R.id.content);
            if (contentView != null) {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(contentView);
                if (insets != null) return insets;
            }
        }
        return view != null ? ViewCompat.getRootWindowInsets(view) : null;
    }

    /**
     * Unlocks the UI: clears isLocked, redraws the controls for the state, stores the unlocked
     * flag and puts back the plain reset and edit icons that restoreLockState swapped for lock
     * icons.
     */
    private void resetViews() {
        isLocked = false;
        refreshState();
        saveUiLocked();
        resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
        editButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_edit_24dp);
        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
        }

        // The menu is rebuilt so the lock icon from onPrepareOptionsMenu goes away.
        MainActivity.activeInstance.invalidateOptionsMenu();
    }

    public static boolean isTimerLayoutVisible(TimerFragment fragment) {
        return fragment.isTimerMode();
    }

    /**
     * Shared square layout for classic bottom buttons. Each is getBottomButtonHeight() wide and
     * high and sits getStartOffsetPx() above the bottom. Edit is pinned left and reset right with
     * an edge margin; the play icon is centred. At density 2 with a 118 px button, the margin is
     * max(68, round(76.7)) = 77 px.
     */
    private void applyButtonLayout(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            int height = getBottomButtonHeight();
            int edgeMargin = Math.max(dpToPx(34), Math.round(height * 0.65f));

            layoutParams.width = height;
            layoutParams.height = height;
            layoutParams.bottomMargin = getStartOffsetPx();
            layoutParams.horizontalWeight = 0.0f;

            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            if (imageView == editButton) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.leftMargin = edgeMargin;
                layoutParams.setMarginStart(edgeMargin);
                layoutParams.rightMargin = 0;
                layoutParams.setMarginEnd(0);
            } else if (imageView == resetButton) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.rightMargin = edgeMargin;
                layoutParams.setMarginEnd(edgeMargin);
                layoutParams.leftMargin = 0;
                layoutParams.setMarginStart(0);
            } else if (imageView == playIcon) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);
            }

            imageView.setLayoutParams(layoutParams);
        }
        imageView.setElevation(0f);
    }

    /**
     * Insets as MainActivity computes them when hosted there; otherwise system bars plus display
     * cutout, or none when no insets are known.
     */
    private Insets getWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).computeSystemInsets(view, windowInsetsCompat);
        }
        return windowInsetsCompat == null ? Insets.NONE :
                windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    }

    /**
     * Static bridges such as this one let anonymous listeners and nested classes reach private
     * members.
     */
    public static void applyDefaultBottomLayout(TimerFragment fragment) {
        fragment.refreshBottomLayoutDefault();
    }

    public static ImageView getIconView(TimerFragment fragment) {
        return fragment.playIcon;
    }

    // Sizes the timer view as a centered square inside the container
    private void fitTimerViewToContainer() {
        if (isAdded() && getView() != null && timerView != null && !isLandscape() && !StopwatchUtils.isModernTheme && focusViewMode == 0) {
            if (timerContainer == null) {
                timerContainer = (ConstraintLayout) getView().findViewById(com.lansabex.stopwatch.R.id.timer_container);
            }
            if (timerContainer != null) {
                // Example at density 2 with a 1000 x 1200 px inner area: gap 12, size min(1000,
                // 1188) = 1000, spare 1200 - 1000 - 12 = 188, top margin 94 and bottom margin 94 +
                // 12 = 106.
                int gap = (int) (getResources().getDisplayMetrics().density * 6.0F);
                int width = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
                int height = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();
                // Before the container is measured the dial keeps its size, and resizeTimerView is
                // posted to try again after layout.
                if (width > 2 && height > 2) {
                    int size = Math.max(2, Math.min(Math.max(1, width), Math.max(2, height - gap)));
                    int spare = Math.max(0, height - size - gap);
                    int topMargin = spare / 2;
                    int bottomMargin = spare - topMargin + gap;
                    ViewGroup.LayoutParams params = timerView.getLayoutParams();
                    if (params instanceof ConstraintLayout.LayoutParams) {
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
                        layoutParams.topMargin = topMargin;
                        layoutParams.bottomMargin = bottomMargin;
                        layoutParams.width = size;
                        layoutParams.height = size;
                        layoutParams.horizontalBias = 0.5F;
                        layoutParams.verticalBias = 0.5F;
                        timerView.setLayoutParams(layoutParams);
                        // The delay arc copies the dial's params so it stays on top of the dial at
                        // the same size.
                        copyLayoutParams();
                        resizeTimerView();
                    }
                } else {
                    resizeTimerView();
                }
            }
        }
    }

    /**
     * Returns false while detached, because getResources needs an attached fragment.
     */
    private boolean isLandscape() {
        return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Puts back the constraint snapshot from saveInitialConstraints, which undoes per-view param
     * edits from the previous mode before the new mode is laid out.
     */
    private void applyConstraintSet() {
        if (constraintAdjusted) {
            ConstraintSet set = this.constraintSet;
            if (set != null) {
                ConstraintLayout layout = timerContainer;
                if (layout != null) {
                    set.applyTo(layout);
                    timerContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Asks MainActivity to change ad visibility for page 2 according to whether text-only mode is
     * on.
     */
    private void updateFullscreenMode() {
        if (!(getActivity() instanceof MainActivity)) return;
        ((MainActivity) getActivity()).setAdVisibilityForPage(focusViewMode == 1, 2);
    }

    public static int getFocusViewMode(TimerFragment fragment) {
        return fragment.focusViewMode;
    }

    /**
     * Text-only mode in landscape outside focus mode. The big bar is centred and its width capped
     * then.
     */
    private boolean isLandscapeCompact() {
        return isLandscape() && focusViewMode == 1 && !focusMode;
    }

    /**
     * Undoes setBottomButtonOffset and applyBottomButtonOffset: the stored heights, bottom margins
     * and padding go back onto both buttons and layoutRestorePending is cleared.
     */
    private void restoreLayoutParams() {
        if (editButton != null && buttonLayoutSaved) {
            ViewGroup.LayoutParams params = editButton.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.height = buttonHeight;
                layoutParams.bottomMargin = buttonBottomMargin;
                editButton.setLayoutParams(layoutParams);
            }
            editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        if (resetButton != null && bigPaddingSaved) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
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
        // Returns early while detached, since findViewById and resource reads need a view and a
        // context.
        if (!isAdded() || getContext() == null) return;
        if (getView() == null) return;
        if (bigButtonBar == null) {
            bigButtonBar = getView().findViewById(com.lansabex.stopwatch.R.id.retro_big_time_button_bar);
        }
        if (bigButtonBar == null) return;
        if (!isTimerMode() || focusMode) {
            bigButtonBar.setVisibility(View.GONE);
            return;
        }
        // Background, width, visibility and positions are set now and again after the next layout,
        // because the parent width that fitButtonBarWidth and layoutButtons need may still be zero
        // on the first pass.
        layoutRetroBackground();
        fitButtonBarWidth();
        bigButtonBar.setVisibility(View.VISIBLE);
        layoutButtons();
        bringControlsToFront();
        bigButtonBar.post(() -> {
            if (!isAdded() || getContext() == null || getView() == null) return;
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

    /**
     * Undoes expandBottomButton with the reset button values stored by captureButtonLayout.
     */
    private void restoreBigButtonLayout() {
        if (resetButton != null && bigPaddingSaved) {
            ViewGroup.LayoutParams params = resetButton.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
                layoutParams.width = bottomBtnWidth;
                layoutParams.rightMargin = bottomBtnRightMargin;
                layoutParams.setMarginEnd(bottomBtnEndMargin);
                resetButton.setLayoutParams(layoutParams);
            }
            resetButton.setPadding(bottomBtnPaddingLeft, bottomBtnPaddingTop, bottomBtnPaddingRight, bottomBtnPaddingBottom);
            bigWidthApplied = false;
        }
    }

    /**
     * Classic theme in text-only mode, the case that shows the big bottom bar.
     */
    private boolean isTimerMode() {
        return !StopwatchUtils.isModernTheme && focusViewMode == 1;
    }

    // Positions and sizes the play icon.
    private void layoutIconView() {
        if (playIcon == null) return;
        android.view.ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) lp;

        if (StopwatchUtils.isModernTheme && focusViewMode != 1) {
            // Modern theme: center the icon on the timer view
            iconParams.topToTop = com.lansabex.stopwatch.R.id.timerView;
            iconParams.topToBottom  = ConstraintLayout.LayoutParams.UNSET;
            iconParams.bottomToTop    = ConstraintLayout.LayoutParams.UNSET;
            iconParams.bottomToBottom   = com.lansabex.stopwatch.R.id.timerView;
            iconParams.startToStart = com.lansabex.stopwatch.R.id.timerView;
            iconParams.startToEnd  = ConstraintLayout.LayoutParams.UNSET;
            iconParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
            iconParams.endToEnd = com.lansabex.stopwatch.R.id.timerView;
            iconParams.leftMargin = 0;
            iconParams.topMargin  = 0;
            iconParams.rightMargin    = 0;
            iconParams.bottomMargin  = 0;
            iconParams.horizontalBias  = 0.5f;
            iconParams.verticalBias = 0.5f;
        }
        // Icon side follows the dial radius. A zero result means the dial is not measured yet, so
        // the classic theme keeps the current size.
        int arcRadius = getArcRadius();
        if (arcRadius > 0) {
            iconParams.width = arcRadius;
            iconParams.height = arcRadius;
        } else if (StopwatchUtils.isModernTheme && focusViewMode != 1) {
            // No arc size: wrap to the drawable's natural size
            iconParams.width = -2;
            iconParams.height = -2;
        }
        playIcon.setLayoutParams(iconParams);
        // Posts a second sizing pass that runs after layout, when the dial radius is known.
        resizePlayIcon();
    }
    public TextView minutesLabel;
    public TextView elapsedLabel;
    public TextView timerText;
    public TimerListFragment timerListPage;

    /**
     * Values of focusViewMode compared in adjustFocusLayout and scheduleFocusLayout: 0 is hybrid
     * and 1 is text only.
     */
    private static final int MODE_SWIPE = 0;
    private static final int MODE_NUMBERS = 1;

    /**
     * Landscape heights at or above this many dp get the full label and digit sizes in
     * adjustFocusLayout.
     */
    private static final float FOCUS_COMPACT_HEIGHT_DP = 500f;

    /**
     * Parsed pieces of an H:MM:SS[.f] string from parseTime. iconRes and colorRes carry the parsed
     * hour and minute numbers, and the text methods treat a value above zero as a nonzero unit
     * when choosing bright or dim colours.
     */
    public static final class TimeParts {
        public final String hours;
        public final String minutes;
        public final String seconds;
        public final String fraction;
        public final boolean hasFraction;
        public final int iconRes;
        public final int colorRes;

        public TimeParts(String hours, String minutes, String seconds, String fraction, boolean hasFraction, int iconRes, int colorRes) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.fraction = fraction;
            this.hasFraction = hasFraction;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }
    }

    /**
     * Lines the edit and reset buttons up with the time text: edit's left edge at startOffset and
     * reset's right edge at endOffset, both from the text's left. Example: parent 1000 px wide,
     * text left 100, offsets 50 and 600 give a start margin of 150 and an end margin of 1000 - 700
     * = 300.
     */
    private void positionButtons(float startOffset, float endOffset) {
        if (!canShowLayout()) return;

        // Use the parent's width
        View parent = (View) editButton.getParent();
        if (parent == null) return;
        int w = parent.getWidth();
        if (w <= 0) return; // not laid out yet, silently skip

        // startOffset / endOffset are measured from the left edge of the timer text.
        float textLeft = timerText.getLeft();
        int startPx = Math.round(textLeft + startOffset);
        int endPx   = Math.round(textLeft + endOffset);

        // Clamp both positions to the parent's width
        int wrapLeft  = Math.max(0, Math.min(w, startPx));
        int wrapRight = Math.max(0, Math.min(w, endPx));

        // Edit button: pin its left edge to the left position
        {
            ViewGroup.LayoutParams lp = editButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams c = (ConstraintLayout.LayoutParams) lp;
                c.setMarginStart(wrapLeft);
                c.leftMargin = wrapLeft;
                editButton.setLayoutParams(c);
            }
        }

        // Reset button: pin its right edge to the right position
        {
            ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams c = (ConstraintLayout.LayoutParams) lp;
                int endMargin = Math.max(0, w - wrapRight);
                c.setMarginEnd(endMargin);
                c.rightMargin = endMargin;
                resetButton.setLayoutParams(c);
            }
        }
    }

    /**
     * Resumes through the list page, saves the state and plays the resume beep. If lock-on-start
     * is on, the controls lock again as soon as the timer runs.
     */
    private void resume() {
        TimerModel.TimerSnapshot prev = timerData;
        findTimerPage();
        if (timerListPage != null) timerListPage.resumeTimer(prev);
        saveTimerState();
        if (MainActivity.resumeBeepEnabled) StopwatchUtils.playBeep(getContext());
        SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
        // lockTmArray_3 is the fourth row of the lock dialog, which locks the controls whenever
        // the timer starts.
        if (prefs.getBoolean("lockTmArray_3", false)) restoreLockState(prefs);
    }

    /**
     * In focus mode hides the app bar, toolbar and system bars, then updates padding and host
     * layout for the full-bleed screen. updateControls2 calls it, and scheduleHideBars repeats it
     * because bars can come back after window changes.
     */
    private void hideSystemBars() {
        if (!focusMode || !isAdded()) return;
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setFocusHidden(true);

            View appbar = getActivity().findViewById(R.id.appbar);
            if (appbar != null) appbar.setVisibility(View.GONE);
            View toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) toolbar.setVisibility(View.GONE);
            Window window = getActivity().getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) applyImmersiveMode(window, decor);
            }
        }
        refreshContainerPadding();
        updateHostLayout();
    }

    /**
     * Hit test against the square around the dial face, not the circle, so a tap in a corner just
     * outside the face still counts.
     */
    private boolean isInsideProgress(int touchX, int touchY) {
        if (timerView == null) return false;
        int centerX = timerView.centerX;
        int centerY = timerView.centerY;
        float radius = timerView.faceRadius;
        if (touchX < centerX - radius || touchX >= centerX + radius) return false;
        if (touchY < centerY - radius || touchY >= centerY + radius) return false;
        return true;
    }

    /**
     * Re-lays the page after focus mode ends: asks for insets again, restores host layout and
     * controls, and redraws the last time shown, or the full duration when nothing was shown yet.
     */
    private void refreshDisplay() {
        if (!isAdded() || focusMode) return;
        View root = getView();
        if (root != null) {
            if (timerContainer == null) {
                timerContainer = root.findViewById(R.id.timer_container);
            }
            ViewCompat.requestApplyInsets(root);
            if (timerContainer != null) ViewCompat.requestApplyInsets(timerContainer);
            updateHostLayout();
            updateControls2();
            refreshState();
            if (displayedTime != null) {
                updateDisplay(displayedTime, elapsedMillis, fullscreenFlag);
            } else if (timerData != null) {
                // Negative durations are drawn as 0 ms.
                long remaining = Math.max(0L, timerData.duration * 1000L);
                updateDisplay(StopwatchUtils.formatElapsed(remaining), remaining, false);
            }
            scheduleOffsetReset();
        }
    }

    /**
     * Places edit, reset and play inside the big bar. The buttons are lifted by half of the bar's
     * spare height, at least 6 dp. Example at density 2 with a 132 px bar and 118 px buttons:
     * max(12, 7) = 12 px above the bar's bottom margin.
     */
    private void layoutButtons() {
        if (!isAdded()) return;
        if (getContext() == null || !isTimerMode()) return;
        if (bigButtonBar == null || editButton == null || resetButton == null) return;
        ViewGroup.LayoutParams containerParams = bigButtonBar.getLayoutParams();
        if (!(containerParams instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams containerCl = (ConstraintLayout.LayoutParams) containerParams;

        // Inset the buttons by half of the bar's spare height, at least 6dp.
        int containerH = getBottomButtonHeight();
        int containerHeightPx = containerCl.height <= 0
                ? dpToPx(66)
                : containerCl.height;
        int verticalOffsetPx = Math.max(dpToPx(6), (containerHeightPx - containerH) / 2);
        int buttonBottomPx = containerCl.bottomMargin + verticalOffsetPx;

        View parent = (View) bigButtonBar.getParent();
        int parentWidth = (parent != null) ? parent.getWidth() : 0;
        int containerW = containerCl.width > 0 ? containerCl.width : bigButtonBar.getWidth();
        // In compact landscape the side gap needs both widths; until they are known the whole bar
        // update is retried after the next layout.
        if (isLandscapeCompact() && (parentWidth <= 0 || containerW <= 0)) {
            bigButtonBar.post(() -> {
                updateButtonBar();
            });
            return;
        }

        // In compact landscape the side inset is the gap between the centred bar and the parent's edge.
        int sideGapPx = isLandscapeCompact() && parentWidth > 0 && containerW > 0
                ? Math.max(0, (parentWidth - containerW) / 2)
                : 0;
        // Outside compact landscape the buttons follow the bar's own side margins.
        int leftBasePx = isLandscapeCompact() ? sideGapPx : containerCl.leftMargin;
        int rightBasePx = isLandscapeCompact() ? sideGapPx : containerCl.rightMargin;

        // Edit button on the left side
        layoutButtonView(editButton, leftBasePx + verticalOffsetPx, 0, buttonBottomPx);

        // Reset button on the right side
        layoutButtonView(resetButton, 0, rightBasePx + verticalOffsetPx, buttonBottomPx);

        // Keep the timer icon on the same bottom line as the buttons.
        layoutTimerIcon(buttonBottomPx);
    }

    /**
     * Asks for insets on the portrait container again after focus mode ends;
     * scheduleSecondaryLayout runs this three times.
     */
    private void applySecondaryLayout() {
        if (!isAdded() || timerContainer == null || isLandscape() || focusMode) return;
        ViewCompat.requestApplyInsets(timerContainer);
        updateHostLayout();
    }

    /**
     * Gives a classic button the standard bottom_btn_width by bottom_btn_height size, anchored to
     * the parent bottom at the start offset.
     */
    private void applyBottomButtonLayout(View button) {
        if (button == null || StopwatchUtils.isModernTheme) return;
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;
        cl.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        cl.bottomMargin = getStartOffsetPx();
        cl.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);

        cl.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        button.setLayoutParams(cl);
    }

    /**
     * Appends a crown after the label while premium gating is on. The image span covers only the
     * last of three appended spaces, so two spaces separate it from the text. A missing crown
     * drawable leaves the plain label.
     */
    @Nullable
    private CharSequence buildLabel(String text) {
        if (StopwatchUtils.hideInvalidVisible) {
            Drawable crown = AppCompatResources.getDrawable(requireContext(), R.drawable.crown_premium_24px);
            if (crown != null) {
                int px = (int) (14 * getResources().getDisplayMetrics().density);
                crown.setBounds(0, 0, px, px);
                SpannableStringBuilder builder = new SpannableStringBuilder(text).append("   ");
                int start = builder.length() - 1;
                builder.setSpan(new ImageSpan(crown, ImageSpan.ALIGN_BOTTOM), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return builder;
            }
        }
        return text;
    }

    /**
     * Lets the user pick which controls lock: rows 0 to 2 are start/pause, reset and edit, and row
     * 3 locks them on start. The checks are stored as lockTmArray_0..3 with lockTmArray_size.
     * DialogShowListener receives the dialog, the preferences and the adapter.
     */
    private void showLockDialog() {
        final List<ModeOption> options = new ArrayList<>();
        options.add(new ModeOption(getResources().getString(R.string.start) + "/" + getResources().getString(R.string.pause), R.drawable.baseline_play_arrow_24));
        options.add(new ModeOption(getResources().getString(R.string.reset), R.drawable.ic_replay_dialog_24dp));
        options.add(new ModeOption(getResources().getString(R.string.edit), R.drawable.ic_edit_24dp));
        options.add(new ModeOption(getResources().getString(R.string.lock_start), 0));

        // Read saved lock state
        final SharedPreferences prefs = MainActivity.activeInstance.getPreferences(Context.MODE_PRIVATE);
        // Restores saved checks; a saved size of 0 leaves every row unchecked so the defaults
        // below apply.
        int savedCount = prefs.getInt("lockTmArray_size", 0);
        boolean[] checkedArray = new boolean[savedCount];
        int anyChecked = 0;
        for (int i = 0; i < savedCount; i++) {
            checkedArray[i] = prefs.getBoolean("lockTmArray_" + i, false);
            if (checkedArray[i]) anyChecked++;
            options.get(i).setChecked(checkedArray[i]);
        }
        // Default when nothing is saved: check the start, reset and edit rows
        if (anyChecked <= 0) {
            options.get(0).setChecked(true); // start row
            options.get(1).setChecked(true); // reset row
            options.get(2).setChecked(true); // edit row
        }

        ShareDialogAdapter adapter = new ShareDialogAdapter(getContext(), options, timerData.color);

        final int dialogTint = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;

        // Without a host activity no dialog can be built, so the method stops after preparing the
        // rows.
        if (hostActivity == null) return;

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity)
                .setTitle(getResources().getString(R.string.lock_buttons))
                .setIcon(R.drawable.outline_lock_24)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(getResources().getString(R.string.cancel_btn), (d, w) -> {});

        // OFF button only appears while the UI is locked or the lock-start row is checked
        if (isLocked || options.get(3).isChecked()) {
            // OFF turns off lock-on-start and unlocks the UI at once through finishTimerUi.
            builder.setNeutralButton("OFF", (d, w) -> {
                SharedPreferences.Editor editor = prefs.edit();
                options.get(3).setChecked(false);
                editor.putBoolean("lockTmArray_3", false);
                editor.apply();
                TimerFragment.finishTimerUi(TimerFragment.this);
            });
        }

        final AlertDialog dialog = builder.create();
        // The dialog background takes the same tint as the other dialogs in this class.
        if (builder.getBackground() != null) builder.getBackground().setTint(dialogTint);
        dialog.setOnShowListener(new DialogShowListener(this, dialog, prefs, adapter));

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(timerData.color);
    }

    /**
     * Stores focusViewMode as tm_focus_view_mode in the activity preferences; onActivityCreated
     * reads it back.
     */
    private void saveFocusViewMode() {
        if (getActivity() == null) return;
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tm_focus_view_mode", focusViewMode);
        editor.apply();
    }

    /**
     * Pops the time text to 112% over 120 ms and back over 180 ms. Any running animation is
     * cancelled first, so a new digit restarts from normal scale.
     */
    private void animatePulse() {
        if (timerText == null) return;

        timerText.animate().cancel();
        timerText.setRotationX(0f);
        timerText.setScaleX(1f);
        timerText.setScaleY(1f);

        // Quick pop-out then back
        timerText.animate()
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(120)
                .withEndAction(() -> {
                    if (timerText == null) return;
                    timerText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180)
                            .start();
                })
                .start();
    }

    /**
     * Loads {@code drawableRes} and optionally tints it or stacks extra layers.
     *
     * @param drawableRes       drawable to load
     * @param tint              colour tint, or null to clear any colour filter
     * @param addShine          when true, also stacks the start_btn_shine drawable on top
     * @param addDelayIndicator when true, also stacks a badge showing the start delay
     */
    @Nullable
    private Drawable buildButtonBackground(int drawableRes, @Nullable Integer tint, boolean addShine, boolean addDelayIndicator) {
        // Returns null when detached or when the resource is missing; setButtonDrawable then keeps
        // the old image.
        if (getContext() == null) return null;
        Drawable base = ContextCompat.getDrawable(getContext(), drawableRes);
        if (base == null) return null;

        // Retro buttons are wrapped and tinted with SRC_IN; all other buttons are
        // tinted with MULTIPLY.
        boolean retroMask = drawableRes == R.drawable.start_retro_btn
                || drawableRes == R.drawable.pause_retro_btn;
        Drawable mainDrawable = retroMask
                ? DrawableCompat.wrap(base.mutate())
                : base.mutate();
        if (tint != null) {
            PorterDuff.Mode mode = retroMask
                    ? PorterDuff.Mode.SRC_IN
                    : PorterDuff.Mode.MULTIPLY;
            if (retroMask) {
                DrawableCompat.setTint(mainDrawable, tint);
                DrawableCompat.setTintMode(mainDrawable, mode);
            }
            // The colour filter is set in both cases, so retro drawables carry a tint and a filter
            // of the same colour.
            mainDrawable.setColorFilter(tint, mode);
        } else {
            mainDrawable.clearColorFilter();
        }

        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(mainDrawable);
        if (addShine) {
            Drawable shine = ContextCompat.getDrawable(getContext(), R.drawable.start_btn_shine);
            if (shine != null) layers.add(shine.mutate());
        }
        if (addDelayIndicator && preferences != null) {
            // The badge shows at least 1 second, so a stored 0 reads as 1.
            long delaySeconds = Math.max(1L, Math.round(preferences.getLong("TIMER_DELAY_START_TIME", 3L)));
            int badgeAccent = tint != null ? tint : getVisibleTimerColor();
            layers.add(new NumberBadgeDrawable(
                    (int) delaySeconds,
                    badgeAccent,
                    getContrastTint()));
        }
        // A single layer is returned as it is, without a LayerDrawable around it.
        if (layers.size() == 1) return layers.get(0);
        LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
        if (addDelayIndicator && !layers.isEmpty()) {
            // Insets the badge into the top-left of the ring. Example with a 100 px button height
            // at density 2: ring round(118) px, inset 6 px, and right and bottom insets max(6, 118
            // - 6 - 44) = 68 px.
            int ringSize = Math.round(getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int inset = dpToPx(3);
            int bottomInset = Math.max(inset, ringSize - inset - dpToPx(22));
            layerDrawable.setLayerInset(layers.size() - 1, inset, inset, bottomInset, bottomInset);
        }
        return layerDrawable;
    }

    /**
     * Width of text at the paint's size, at least 1 so callers can divide by it. In the flip theme
     * each digit run adds 0.56 of the text size for the card gap and a '+' counts 48% of its
     * width. '12:34' measures width('12') + width(':') + width('34') + 2 x 0.56 x size.
     */
    private float measureTextWidth(TextPaint paint, String text) {
        if (!StopwatchUtils.isFlipTheme || text == null) {
            return Math.max(1f, paint.measureText(text == null ? "" : text));
        }
        // Flip theme: add extra space after each group of digits; a '+' counts at about half its width.
        float extraSeparatorSpace = paint.getTextSize() * 0.56f;
        float total = 0f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && Character.isDigit(text.charAt(j))) j++;
                String token = text.substring(i, j);
                total += paint.measureText(token) + extraSeparatorSpace;
                i = j - 1;
            } else {
                String token = String.valueOf(c);
                float charWidth = "+".equals(token) ? paint.measureText(token) * 0.48f : paint.measureText(token);
                total += charWidth;
            }
        }
        return Math.max(1f, total);
    }

    /**
     * Stores state, selected id and colour under timerPrefs for initTimerRecord and the widgets,
     * then refreshes the widgets. Does nothing while detached.
     */
    private void saveTimerState() {
        if (getContext() == null) return;
        SharedPreferences.Editor editor = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("timerStatus", String.valueOf(timerState));
        editor.putLong("selectedTimerId", timerData.id);
        editor.putInt("selectedTimerColor", timerData.color); // Save active timer color
        editor.apply();

        // Push the updated state to home-screen widgets
        TimerWidgetProvider.refreshAllWidgets(getContext().getApplicationContext());
    }

    public static void callRefreshTimerDisplay(TimerFragment fragment) {
        fragment.refreshTimerDisplay();
    }

    /**
     * Scales landscape labels to the screen height, only in hybrid mode outside focus mode; other
     * modes get the fixed sizes of animateLabels. An unmeasured root retries after layout. Example
     * at 370 dp: normalized 130 / 260 = 0.5, labels 10.775 sp, digits 27.1 sp, inner margin 3 dp,
     * stack gap 47 dp and offset -6 dp.
     */
    private void adjustFocusLayout() {
        if (!isAdded() || getView() == null) return;
        if (!isLandscape()) return;

        if (focusViewMode != MODE_SWIPE || focusMode) {
            animateLabels();
            return;
        }
        View root = getView();
        int heightPx = root.getHeight();
        if (heightPx <= 0) {
            root.post(this::adjustFocusLayout);
            return;
        }
        // Shrink labels and digits as the height drops below the compact threshold.
        float heightDp = heightPx / getResources().getDisplayMetrics().density;
        float normalized = 0f;
        if (heightDp < FOCUS_COMPACT_HEIGHT_DP) {
            normalized = Math.min(1f, Math.max(0f, (FOCUS_COMPACT_HEIGHT_DP - heightDp) / (FOCUS_COMPACT_HEIGHT_DP - 240f)));
        }

        float timerScale = 11f;
        float minutesScale = timerScale - normalized * 0.45f;

        float digitScale = 28f - normalized * 1.8f;

        int innerMargin = dpToPx(2 + Math.round(normalized * 2f));
        int stackGap = dpToPx(30 + Math.round(normalized * 34f));
        float offset = -dpToPx(2 + Math.round(normalized * 8f));

        styleTextView(timerSetTitle, true, minutesScale, offset);
        styleTextView(elapsedLabel, false, minutesScale, offset);
        styleTextViewWithMargins(timerSetText, true, digitScale, innerMargin, stackGap, offset);
        styleTextViewWithMargins(elapsedText, false, digitScale, innerMargin, stackGap, offset);
    }

    /**
     * Oval with a top-to-bottom gradient from a 30% lighter shade through the colour to a darker
     * one, outlined in the colour blended 45% toward black.
     */
    private Drawable buildRingDrawable(int color) {
        GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{StopwatchUtils.lighten(color, 0.30), color, StopwatchUtils.darken(color)});
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(dpToPx(1), ColorUtils.blendARGB(color, Color.BLACK, 0.45f));
        return ring;
    }

    /**
     * Stores isLocked as tmUiLocked; onResume restores the lock icons when it is set.
     */
    private void saveUiLocked() {
        SharedPreferences.Editor editor = hostActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("tmUiLocked", isLocked);
        editor.apply();
    }

    public static Vibrator getVibrator(TimerFragment fragment) {
        return fragment.vibrator;
    }

    /**
     * Modern theme, analog mode: anchors the dial to top and bottom with no margins, copies that
     * to the arc and then sizes the dial after layout.
     */
    private void resetTimerLayout() {
        if (timerView == null || isLandscape()) return;

        ViewGroup.LayoutParams lp = timerView.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;

            // Anchor two constraints to the parent, clear the other two and drop all margins.
            cl.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            cl.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            cl.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.leftMargin   = 0;
            cl.topMargin    = 0;
            cl.rightMargin  = 0;
            cl.bottomMargin = 0;

            cl.verticalBias = 0.5f;

            timerView.setLayoutParams(cl);
            copyLayoutParams();
            layoutTimerView2();
        }
    }

    private void scheduleFocusLayout() {
        if (focusMode || focusViewMode != MODE_NUMBERS || !isAttached()) return;

        // Posts to whichever of the bar, play icon or container exists, so the work runs after the
        // next layout pass.
        View anchor = bigButtonBar != null ? bigButtonBar : (playIcon != null ? playIcon : timerContainer);
        if (anchor == null) return;

        anchor.post(() -> {
            if (!isAttached() || focusMode || focusViewMode != MODE_NUMBERS) return;

            // With the start button shown, refreshBottomLayout(true) lays it out without posting
            // this block again (refreshBottomLayoutDefault and applyButtonTheme would), so the
            // block does not repeat on every pass of the message loop.
            if (shouldShowStartButton()) {
                refreshBottomLayout(true);
            } else {
                layoutEditIcon();
                applyButtonTheme();
            }
            updateButtonBar();
            updateFocusPanel();
            resetLayoutOffsets();
        });
    }

    public static SharedPreferences getPrefs(TimerFragment fragment) {
        return fragment.preferences;
    }

    /**
     * Clock glyph in the colour darkened twice, drawn in the middle of the countdown start button.
     */
    private Drawable buildTintedDrawable(int color) {

        int clock = StopwatchUtils.darken(
                StopwatchUtils.darken(
                        color));
        return new ClockIconDrawable(clock);
    }

    /**
     * Start/pause entry point for taps. In flip text focus mode only a stopped timer can start. A
     * locked start shows the unlock slider. Running pauses through applyTimerSettings, paused
     * resumes, and stopped starts or arms a delay through startOrResume.
     */
    private void handleStartClick() {
        if (StopwatchUtils.isFlipTheme && focusMode && focusViewMode == MODE_NUMBERS && timerState != TimerState.STOPPED) {
            return;
        }

        if (MainActivity.vibrateOnTapEnabled && vibrator != null) vibrator.vibrate(40);
        // Outside focus mode, taps are ignored while paging swipes are off, as they are during a
        // hand drag. The vibration still happens before this check.
        if (!CustomViewPager.swipeEnabled && !focusMode) return;
        if (isLocked && hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_0", false)) {
            showUnlockDialog();
            return;
        }
        if (timerState == TimerState.RUNNING) applyTimerSettings();
        else if (timerState == TimerState.PAUSED) resume();
        else startOrResume();
    }

    /**
     * Applies immersive mode now and after 120 and 260 ms, so it still holds after the layout and
     * window changes that the switch triggers.
     */
    private void applyFullscreenDelayed(Window window, View decor) {
        if (!focusMode) return;
        decor.post(() -> applyImmersiveMode(window, decor));
        decor.postDelayed(() -> applyImmersiveMode(window, decor), 120);
        decor.postDelayed(() -> applyImmersiveMode(window, decor), 260);
    }

    public static void callUpdateTimeTextSize(TimerFragment fragment) {
        fragment.updateTimeTextSize();
    }

    /**
     * Caches centerNumberText's size once per view instance. A landscape reinflation creates a new
     * view with a different identity hash, so its size is cached again.
     */
    private void updateTextSizeCache() {
        if (centerNumberText == null) return;
        int hash = System.identityHashCode(centerNumberText);
        if (textViewHash != hash) {
            textViewHash = hash;
            arcProgress = centerNumberText.getTextSize();
        }
    }

    /**
     * Hides the bars after the next layout and again at 120 and 260 ms.
     */
    private void scheduleHideBars() {
        if (!focusMode || !isAdded()) return;
        View target = timerContainer != null ? timerContainer : getView();
        if (target == null) return;
        target.post(this::hideSystemBars);
        target.postDelayed(this::hideSystemBars, 120);
        target.postDelayed(this::hideSystemBars, 260);
    }

    /**
     * Places the play icon at the bottom centre. Portrait compact flip mode without the big bar
     * uses the split edit and reset buttons instead. Text mode gives the icon the enlarged button
     * size; other modes use the dimension size, or in the modern theme a square.
     */
    private void layoutEditIcon() {
        if (playIcon == null) return;
        if (isPortraitCompact() && !isTimerMode()) {
            layoutBottomButtons();
            return;
        }
        ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;

        cl.topToTop = ConstraintLayout.LayoutParams.UNSET;
        cl.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        cl.bottomToTop   = ConstraintLayout.LayoutParams.UNSET;
        cl.bottomToBottom  = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.startToStart     = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.startToEnd   = ConstraintLayout.LayoutParams.UNSET;
        cl.endToStart    = ConstraintLayout.LayoutParams.UNSET;
        cl.endToEnd  = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.leftMargin = 0;
        cl.topMargin = 0;
        cl.rightMargin = 0;
        cl.bottomMargin = getStartOffsetPx();

        if (isTimerMode()) {
            int size = getBottomButtonHeight();
            cl.width = size;
            cl.height = size;
            playIcon.setLayoutParams(cl);
            playIcon.setAlpha(1f);
        } else {
            int heightPx = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int widthPx = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            int edgeSize = (int) (24 * getResources().getDisplayMetrics().density);
            // Modern-theme square: full height in landscape, else 82% of it with a 24 dp floor. At
            // density 2 a 100 px height gives max(48, 82) = 82 px.
            int size = isLandscape() ? heightPx : Math.max(edgeSize, Math.round(heightPx * 0.82f));
            cl.width = StopwatchUtils.isModernTheme ? size : widthPx;
            cl.height = StopwatchUtils.isModernTheme ? size : heightPx;
            playIcon.setLayoutParams(cl);
        }
    }

    public static TimerSettingsDialog dialog;

    /**
     * Guards refreshIfNeeded so that only one deferred refresh is queued at a time.
     */
    public boolean layoutPending;

    public int primaryOffset;
    public int secondaryOffset;

    /**
     * The static accessors below expose private state to the nested drawables and anonymous
     * listeners. getScaledTextSize returns the delay progress from 0 to 1, not a text size.
     */
    public static float getScaledTextSize(TimerFragment ctx) {
        return ctx.getDelayProgress();
    }

    public static void refreshTimerText(TimerFragment f){f.styleCenterNumberText();}
    public static void refreshTimerIcon(TimerFragment f){f.updateTimeIcon();}

    public static TextView getTimeTextView(TimerFragment f){return f.centerNumberText;}
    public static int getIconSize(TimerFragment f){return f.getArcRadius();}

    public static int dpToPxStatic(TimerFragment f, int dp){return f.dpToPx(dp);}

    /**
     * Stores the reset button's first size, margins and padding once, so later offsets apply to
     * the original and can be undone. Params that are not ConstraintLayout ones fall back to the
     * dimension sizes and zero margins.
     */
    private void captureButtonLayout(){
        if(resetButton == null || bigPaddingSaved){
            return;
        }
        ViewGroup.LayoutParams p = resetButton.getLayoutParams();
        if(p instanceof ConstraintLayout.LayoutParams){
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) p;
            bottomBtnWidth = params.width;
            bottomBtnHeight = params.height;
            bottomBtnRightMargin = params.rightMargin;
            bottomBtnBottomMargin = params.bottomMargin;
            bottomBtnEndMargin = params.getMarginEnd();
        }else{
            bottomBtnWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            bottomBtnHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            bottomBtnRightMargin = 0;
            bottomBtnBottomMargin = 0;
            bottomBtnEndMargin = 0;
        }
        bottomBtnPaddingLeft = resetButton.getPaddingLeft();
        bottomBtnPaddingTop = resetButton.getPaddingTop();
        bottomBtnPaddingRight = resetButton.getPaddingRight();
        bottomBtnPaddingBottom = resetButton.getPaddingBottom();
        bigPaddingSaved = true;
    }

    /**
     * Clones the container's constraints the first time only; each later mode switch reapplies
     * this clone.
     */
    private void saveInitialConstraints() {
        if (!constraintAdjusted && timerContainer != null) {
            (constraintSet = new ConstraintSet()).clone(timerContainer);
            constraintAdjusted = true;
        }
    }

    /**
     * One-shot listener for landscape content. After the first layout it sizes the play icon to
     * the dial, resumes or resets the delay overlay from the stored state and sets the dial's
     * bottom margin in classic portrait, then removes itself. Start-button and text modes remove
     * it earlier.
     */
    private void observeLayoutForIcon() {
        if (playIcon == null || timerView == null) {
            return;
        }
        playIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getIconView(TimerFragment.this) == null || getTimerView(TimerFragment.this) == null) return;

                // Start-button mode only needs the bar layout.
                if (isTimerLayoutVisible(TimerFragment.this)) {
                    applyDefaultBottomLayout(TimerFragment.this);
                    getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                if (getFocusViewMode(TimerFragment.this) == 1) {
                    getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams lp = getIconView(TimerFragment.this).getLayoutParams();
                int size = getIconSize(TimerFragment.this);
                if (size > 0) {
                    lp.width = size;
                    lp.height = size;
                    getIconView(TimerFragment.this).setLayoutParams(lp);
                }

                if (getTimeTextView(TimerFragment.this) != null && getPrefs(TimerFragment.this) != null) {
                    // A running or paused timer needs no delay overlay, so it is hidden.
                    if (isRunningOrPausedStatic(TimerFragment.this)) {
                        refreshStatic(TimerFragment.this);
                        getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    SharedPreferences p = getPrefs(TimerFragment.this);
                    delayStartState = DelayStartState.valueOf(
                            p.getString("TIMER_DELAY_START_STATE",
                                    String.valueOf(DelayStartState.INACTIVE)));

                    // Any other delay state: text mode redraws the time, a counting state resumes
                    // the overlay and the rest show the reset number.
                    if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                        if (getFocusViewMode(TimerFragment.this) == 1) {
                            refreshTimerStatic(TimerFragment.this);
                        } else if (delayStartState != DelayStartState.RUNNING
                                && delayStartState != DelayStartState.IN_BACKGROUND) {
                            TimerFragment.this.resetDelayStart();
                        } else {
                            TimerFragment.this.startDelayedTimer();
                        }
                    }
                }

                // Portrait orientation with the classic theme
                if (TimerFragment.this.isAdded() &&
                        TimerFragment.this.getResources().getConfiguration().orientation == 1 &&
                        !StopwatchUtils.isModernTheme) {

                    ViewGroup.LayoutParams svLp = getTimerView(TimerFragment.this).getLayoutParams();
                    if (svLp instanceof ConstraintLayout.LayoutParams) {
                        ViewGroup.MarginLayoutParams cp = (ConstraintLayout.LayoutParams) svLp;
                        int marginPx = (int) TimerFragment.this.getResources().getDimension(R.dimen.custom_view_margin);
                        cp.setMargins(0, 0, 0, marginPx);
                        getTimerView(TimerFragment.this).setLayoutParams(cp);
                    }
                }

                getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Styles the delay number: centred, no compound drawable, translucent black in the classic
     * theme or the primary text colour in the modern one. The size is the cached size, replaced by
     * a sixth of the ring thickness when the landscape progress ring is visible.
     */
    private void styleCenterNumberText() {
        if (centerNumberText == null || timerView == null) return;

        updateTextSizeCache();
        centerNumberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        centerNumberText.setGravity(Gravity.CENTER_HORIZONTAL);
        centerNumberText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        centerNumberText.setIncludeFontPadding(false);
        centerNumberText.setCompoundDrawablePadding(getStrokePixels());
        boolean modern = StopwatchUtils.isModernTheme;
        if (!modern) {
            centerNumberText.setTextColor(0x8C000000);
        } else {
            centerNumberText.setTextColor(StopwatchUtils.primaryTextColor);
        }

        float scaledTextSize = arcProgress;

        if(isProgressVisible()){
            float progressB = getProgressOffsetB();
            if(progressB > 0){
                scaledTextSize = progressB;
            }
        }

        if (scaledTextSize > 0) {
            centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
        }
    }

    /**
     * Sizes the delay number for a running countdown: the cached size or the view's size, replaced
     * by ring thickness / 3.5 when the landscape ring shows, or raised to at least radius / 3.5
     * otherwise. A 350 px radius gives at least 100 px.
     */
    private void updateTimeTextSize() {
        styleCenterNumberText();
        TextView view = centerNumberText;
        if (view != null && timerView != null) {
            float textSize = arcProgress;
            if (!(textSize > 0f)) {
                textSize = view.getTextSize();
            }
            if (isProgressVisible()) {
                float progressA = getProgressOffsetA();
                if (progressA > 0f) {
                    textSize = progressA;
                }
            } else if (timerView.getRadius() > 0f) {
                textSize = Math.max(textSize, timerView.getRadius() / 3.5f);
            }
            if (textSize > 0f) {
                centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    /**
     * Adds the timelapse icon above the delay number. Its side is ring thickness / 6 in landscape,
     * else radius / 6.2 clamped to 20..26 dp, or 24 dp while unmeasured. At density 2 a radius of
     * 186 gives 30 px, raised to the 40 px floor.
     */
    private void updateTimeIcon() {
        if (centerNumberText == null) return;
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.baseline_timelapse_24);
        if (drawable == null) return;
        int size;
        if (isProgressVisible()) {
            size = (int) getProgressOffsetB();
        } else {
            int minSize = (int) (getResources().getDisplayMetrics().density * 20f);
            int maxSize = (int) (getResources().getDisplayMetrics().density * 26f);
            size = (int) (getResources().getDisplayMetrics().density * 24f);
            HSTimerMaterialView dial = timerView;
            if (dial != null && dial.getRadius() > 0f) {
                size = Math.max(minSize, Math.min(maxSize, (int) (timerView.getRadius() / 6.2f)));
            }
        }
        drawable.setBounds(0, 0, size, size);
        if (!StopwatchUtils.isModernTheme) {
            drawable.mutate().setTint(0x8C000000);
        } else {
            drawable.mutate().setTint(timerData.color);
        }
        centerNumberText.setCompoundDrawables(null, drawable, null, null);
        centerNumberText.setCompoundDrawablePadding(getStrokePixels());
    }

    /**
     * Pauses the timer through the list page, redraws the dial, saves the state and plays the
     * pause beep. A locked UI gets its lock icons again.
     */
    private void applyTimerSettings() {
        TimerModel.TimerSnapshot timerSnapshot = timerData;
        findTimerPage();
        if (timerListPage != null) timerListPage.pauseTimer(timerSnapshot);
        timerView.postInvalidate();
        saveTimerState();
        if (MainActivity.pauseBeepEnabled) StopwatchUtils.playBeep(getContext());
        // Mode 0 is Context.MODE_PRIVATE, the same activity preferences file as the other lock
        // reads.
        if (isLocked) restoreLockState(getActivity().getPreferences(0));
    }

    /**
     * While a delay counts down, reruns the start-button layout after the next layout pass and
     * once more after that. layoutPending keeps a single request in flight.
     */
    private void refreshIfNeeded() {
        if (layoutPending || !isAttached() || !isDelayStartRunning()) return;
        View target = bigButtonBar != null ? bigButtonBar : playIcon;
        if (target == null) return;
        layoutPending = true;
        target.post(() -> {
            layoutPending = false;
            if (!isAttached() || !isDelayStartRunning()) return;
            refreshBottomLayout(true);
            View target2 = bigButtonBar != null ? bigButtonBar : playIcon;
            if (target2 == null) return;
            target2.post(() -> {
                if (!isAttached() || !isDelayStartRunning()) return;
                refreshBottomLayout(true);
            });
        });
    }

    /**
     * Undoes any stretching of the buttons toward the screen bottom. Both branches call the three
     * undo helpers with 0; portrait also clears the stored offsets.
     */
    private void resetLayoutOffsets() {
        if (isLandscape()) {
            updateBottomPadding(0);
            applyButtonOffset(0);
            expandBottomButton(0);
            return;
        }
        primaryOffset = 0;
        secondaryOffset = 0;
        applyButtonOffset(0);
        expandBottomButton(0);
        updateBottomPadding(0);
    }

    // Repeats the reset a few times so it also applies after pending layout passes
    private void scheduleOffsetReset() {
        if (isAdded() && getView() != null && isLandscape() && !focusMode) {
            View view = resetButton;
            if (view == null) {
                view = getView();
            }
            if (view != null) {
                view.post(() -> resetLayoutOffsets());
                view.postDelayed(() -> resetLayoutOffsets(), 120L);
                view.postDelayed(() -> resetLayoutOffsets(), 260L);
            }
        }
    }

    /**
     * After focus mode ends, applies the portrait insets after the next layout and again at 120
     * and 260 ms.
     */
    private void scheduleSecondaryLayout() {
        if (isAdded() && timerContainer != null && !isLandscape() && !focusMode) {
            View view = resetButton;
            if (view == null) {
                view = timerContainer;
            }
            if (view != null) {
                view.post(() -> applySecondaryLayout());
                view.postDelayed(() -> applySecondaryLayout(), 120L);
                view.postDelayed(() -> applySecondaryLayout(), 260L);
            }
        }
    }

    /**
     * After leaving focus mode, asks MainActivity to refresh, then redraws after the next layout
     * and once more after 120 ms.
     */
    private void reapplyBottomLayout() {
        if (isAdded() && getView() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshLayout();
            }
            View view = getView();
            view.post(() -> refreshDisplay());
            view.postDelayed(() -> refreshDisplay(), 120L);
        }
    }

    /**
     * After layout, sizes the play icon to getArcRadius for modes other than text; skipped while
     * the radius is still 0.
     */
    private void resizePlayIcon() {
        View dial = timerView;
        if (dial == null) return;
        dial.post(() -> {
            View icon = playIcon;
            if (icon == null || timerView == null || focusViewMode == 1) return;
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
            int size = getArcRadius();
            if (size > 0) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) lp;
                params.width = size;
                params.height = size;
                playIcon.setLayoutParams(params);
            }
        });
    }

    /**
     * Classic analog-only portrait: after layout, fits the dial as a centred square with a 6 dp
     * gap below, using the same arithmetic as fitTimerViewToContainer, then copies it to the arc
     * and resizes the icon.
     */
    private void layoutTimerCircle() {
        if (timerView == null || isLandscape()) return;
        timerView.post(() -> {
            if (!isAdded() || StopwatchUtils.isModernTheme || focusViewMode != 2 || timerView == null || isLandscape())
                return;
            if (timerContainer == null && getView() != null) {
                timerContainer = (ConstraintLayout) getView().findViewById(R.id.timer_container);
            }
            if (timerContainer == null) return;
            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();
            if (availableWidth <= 2 || availableHeight <= 2) return;
            int circleGap = (int) (getResources().getDisplayMetrics().density * 6f);
            int circleSide = Math.max(availableWidth, 1);
            int circleD = Math.max(2, Math.min(circleSide, Math.max(2, availableHeight - circleGap)));
            int freeY = Math.max(0, availableHeight - circleD - circleGap);
            int topSpace = freeY / 2;
            int bottomSpace = freeY - topSpace + circleGap;
            ViewGroup.LayoutParams p = timerView.getLayoutParams();
            if (!(p instanceof ConstraintLayout.LayoutParams)) return;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) p;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.endToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topSpace;
            params.bottomMargin = bottomSpace;
            params.width = circleD;
            params.height = circleD;
            params.horizontalBias = 0.5f;
            params.verticalBias = 0.5f;
            timerView.setLayoutParams(params);
            copyLayoutParams();
            layoutIconView();
        });
    }

    /**
     * Modern analog-only portrait: after layout, sizes the dial with side padding of 3.5% of the
     * width (at least 8 dp) and a gap below of at most 6 dp. At density 2 with 1000 x 1200 px:
     * padding 35, side 930, gap 12, top margin 129 and bottom margin 141.
     */
    private void layoutTimerView2() {
        if (timerView == null || timerContainer == null || isLandscape()) return;
        timerView.post(() -> {
            if (!isAdded() || focusViewMode != 2 || timerView == null || timerContainer == null || isLandscape())
                return;
            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();
            if (availableWidth <= 0 || availableHeight <= 0) return;
            int topGap = (int) (getResources().getDisplayMetrics().density * 8f);
            int sideOps = (int) (getResources().getDisplayMetrics().density * 6f);
            int sidePadding = Math.max(topGap, (int)(availableWidth * 0.035f));
            int size = Math.max(1, availableWidth - sidePadding * 2);
            int diameter = Math.min(sideOps, Math.max(0, availableHeight - 2));
            int length = Math.max(2, Math.min(size, Math.max(2, availableHeight - diameter)));
            int topOffset = Math.max(0, availableHeight - length - diameter);
            int marginTop = topOffset / 2;
            int marginBottom = topOffset - marginTop + diameter;
            ViewGroup.LayoutParams p = timerView.getLayoutParams();
            if (!(p instanceof ConstraintLayout.LayoutParams)) return;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) p;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            params.leftMargin = sidePadding;
            params.rightMargin = sidePadding;
            params.topMargin = marginTop;
            params.bottomMargin = marginBottom;
            params.verticalBias = 0.5f;
            params.width = length;
            params.height = length;
            timerView.setLayoutParams(params);
            copyLayoutParams();
            layoutIconView();
        });
    }

    /**
     * Square button of the enlarged height anchored to the parent bottom. Edit pins its start edge
     * and reset its end edge, and both margin forms are set so left and start margins agree.
     */
    private void layoutButtonView(View view, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
        lp.width = getBottomButtonHeight();
        lp.height = getBottomButtonHeight();
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.horizontalWeight = 0f;
        lp.bottomMargin = bottomMargin;
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        lp.setMarginStart(leftMargin);
        lp.setMarginEnd(rightMargin);
        if (view == editButton) {
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else if (view == resetButton) {
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Centres the play icon horizontally at the given bottom margin with the enlarged button size.
     */
    private void layoutTimerIcon(int iconBottomMargin) {
        if (playIcon == null) return;
        ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams iconLp = (ConstraintLayout.LayoutParams) lp;
        iconLp.width = getBottomButtonHeight();
        iconLp.height = getBottomButtonHeight();
        iconLp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        iconLp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        iconLp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        iconLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        iconLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        iconLp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        iconLp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        iconLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        iconLp.horizontalWeight = 0f;
        iconLp.bottomMargin = iconBottomMargin;
        iconLp.leftMargin = 0;
        iconLp.rightMargin = 0;
        iconLp.setMarginStart(0);
        iconLp.setMarginEnd(0);
        playIcon.setLayoutParams(iconLp);
    }

    /**
     * Switches focus mode and reruns everything that depends on it: controls, layout, bar styling,
     * padding and host layout, then the scheduled hides or restores, the delayed refreshes and the
     * menu. persist stores the flag as tm_focus_mode; callers that only reapply the current mode
     * pass false.
     */
    private void setFocusMode(boolean mode, boolean persist) {
        boolean wasFocusMode = focusMode;
        focusMode = mode;

        // Paging swipes are disabled while in focus mode
        CustomViewPager.swipeEnabled = !mode;

        if (persist && getActivity() != null) {
            SharedPreferences.Editor p = getActivity().getPreferences(0).edit();
            p.putBoolean("tm_focus_mode", focusMode);
            p.apply();
        }

        updateControls2();
        refreshLayout();

        applySystemBarStyle();
        refreshContainerPadding();
        updateHostLayout();
        if(focusMode){
            scheduleHideBars();
        }
        if(!focusMode){
            scheduleSecondaryLayout();
        }

        refreshIfNeeded();
        scheduleFocusLayout();

        // Only the switch from focus to normal refreshes the bottom layout twice more after
        // layout.
        if(wasFocusMode && !focusMode){
            reapplyBottomLayout();
        }

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * Falls back to the system density while detached so the layout helpers keep working.
     */
    private int dpToPx(int dp) {
        Context ctx = getContext();
        float scale = ctx != null ? ctx.getResources().getDisplayMetrics().density : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Edits the delay length with a 0..60 s picker. OK with a positive value arms the delay
     * (STOPPED) and cancels a running countdown; 0 turns the feature off and stops the service.
     * OFF, offered only while the feature is on, also turns it off.
     */
    private void showDelayStartDialog() {
        Context context = hostActivity;
        preferences = context.getSharedPreferences(
                context.getPackageName(), 0);
        final SharedPreferences.Editor editor = preferences.edit();
        View dialogView = getLayoutInflater().inflate(R.layout.numberpicker_custom_delay, null);
        final NumberPicker repeatTimerPicker = (NumberPicker) dialogView.findViewById(R.id.repeat_picker);
        final View circle = dialogView.findViewById(R.id.delay_picker_circle);
        // NumberPicker's setTextColor and setSelectionDividerHeight exist from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeatTimerPicker.setTextColor(Color.WHITE);
            repeatTimerPicker.setSelectionDividerHeight(0);
        }
        circle.getBackground().setTint(timerData.color);
        repeatTimerPicker.setMinValue(0);
        repeatTimerPicker.setMaxValue(60);
        repeatTimerPicker.setValue((int)preferences
                .getLong("TIMER_DELAY_START_TIME", 3L));
        repeatTimerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldInt, int newInt) {
                MainActivity.vibrateOnce();
            }
        });
        int colorText = StopwatchUtils.chooseTextColors(
                StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground : StopwatchUtils.primaryTextColor;
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getContext())
                    .setTitle(R.string.delay_start)
                    .setIcon(R.drawable.baseline_timelapse_24)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The picker value goes through accumulatedTime into
                            // TIMER_DELAY_START_TIME before the branch, so 0 is stored too.
                            setAccumulatedTime(TimerFragment.this, repeatTimerPicker.getValue());
                            editor.putLong("TIMER_DELAY_START_TIME", getStartTime(TimerFragment.this));
                            int value = repeatTimerPicker.getValue();
                            if(value > 0){
                                editor.putString("TIMER_DELAY_START_STATE", String
                                        .valueOf(DelayStartState.STOPPED));
                                editor.apply();
                                // STOPPED is applied first, so stopDelayStartService reads STOPPED
                                // from memory and, for a stopped timer, cancels a running
                                // countdown and shows the new length.
                                TimerFragment.this.stopDelayStartService();
                                getHost(TimerFragment.this).invalidateOptionsMenu();
                                return;
                            }
                            editor.putString("TIMER_DELAY_START_STATE", String
                                    .valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent intentService = new Intent(TimerFragment.this.getContext(), TimerDelayStartService.class);
                            getHost(TimerFragment.this).stopService(intentService);
                            refreshStatic(TimerFragment.this);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        // Reread here to decide whether to offer OFF.
        delayStartState = DelayStartState.valueOf(preferences.
                getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if(!delayStartState.equals(DelayStartState.INACTIVE)){
            alertDialogBuilder.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    editor.putString("TIMER_DELAY_START_STATE", String
                            .valueOf(DelayStartState.INACTIVE));
                    editor.apply();
                    Intent intentService = new Intent(TimerFragment.this.getContext(), TimerDelayStartService.class);
                    getHost(TimerFragment.this).stopService(intentService);
                    refreshFullscreenLayout(TimerFragment.this, false);
                    getHost(TimerFragment.this).invalidateOptionsMenu();
                }
            });
        }
        AlertDialog delayStartNumberPickerDialog = alertDialogBuilder.create();
        if(alertDialogBuilder.getBackground() != null) alertDialogBuilder.getBackground().setTint(colorText);
        delayStartNumberPickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        delayStartNumberPickerDialog.show();
        // -3 is DialogInterface.BUTTON_NEUTRAL; the OFF text takes the timer colour.
        delayStartNumberPickerDialog.getButton(-3)
                .setTextColor(timerData.color);
    }
    public TextView secondsLabel;
    public int animationDuration;
    public TextView hoursSecondsLabel;
    public TextView fractionText;
    public boolean isDismissed;
    /**
     * Set once applyContainerPadding has captured the container's base padding; nothing in this
     * class clears it, so later calls reuse the first values.
     */
    public boolean basePaddingCaptured; // animates from 0 to 1 while a flip fade runs

    // Centers the big button bar and caps its width in compact landscape
    private void fitButtonBarWidth() {
        if (!isLandscapeCompact() || StopwatchUtils.isModernTheme) {
            return;
        }
        final View buttonBar = bigButtonBar;
        if (buttonBar == null) {
            return;
        }

        final View parent = (View) buttonBar.getParent();
        if (parent == null) {
            return;
        }
        final int parentWidth = parent.getWidth();
        if (parentWidth <= 0) {
            buttonBar.post(this::updateButtonBar);
            return;
        }
        ViewGroup.LayoutParams params = buttonBar.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams toolbarParams = (ConstraintLayout.LayoutParams) params;
            int sideMargin = dpToPx(22);
            // Example at density 2 with a 2000 px parent: width min(720, 2000 - 88) = 720 px,
            // centred by the 0.5 bias.
            int maxAllowed = Math.min(dpToPx(360), Math.max(1, parentWidth - sideMargin * 2));
            toolbarParams.width = maxAllowed;
            toolbarParams.leftMargin = 0;
            toolbarParams.rightMargin = 0;
            toolbarParams.setMarginStart(0);
            toolbarParams.setMarginEnd(0);
            toolbarParams.horizontalBias = 0.5f;
            bigButtonBar.setLayoutParams(toolbarParams);
        }
    }

    /**
     * Without premium gating the flip theme is put into text-only mode and the choice is stored.
     */
    private void enterActiveMode() {
        if (!StopwatchUtils.hideInvalidVisible && StopwatchUtils.isFlipTheme && focusViewMode != 1) {
            focusViewMode = 1;
            saveFocusViewMode();
        }
    }

    // Returns the text to show; in flip mode a changed value first keeps the previous text while it fades
    private CharSequence animateTextViewChange(String text, TextView tv) {
        // Only the flip theme in text mode animates. The view keeps the previous text until the
        // fade ends, and SpanHelper draws both values using animationProgress.
        if (tv != null && StopwatchUtils.isFlipTheme && focusViewMode == 1) {
            // Equal lengths allow a digit-by-digit flip; a change in length, such as 9 to 10,
            // shows the new text at once.
            if (currentText != null && currentText.length() == text.length()) {
                if (!text.equals(currentText)) {
                    // Initiate new animation
                    lastSettingValue = currentText;
                    currentText = text;
                    animationProgress = 0f;
                    animateAlphaFade(tv);
                    return lastSettingValue;
                } else if (animationProgress < 1 && lastSettingValue != null) {
                    // Animation still running; keep the previous value
                    return lastSettingValue;
                } else {
                    // Use new value
                    return text;
                }
            } else {
                // Text length has changed; don't animate
                lastSettingValue = text;
                currentText = text;
                animationProgress = 1f;
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                    pulseAnimator = null;
                }
                return text;
            }
        } else {
            // animation disabled; don't animate
            resetFlipAnimation();
            return text;
        }
    }

    public static boolean isRunningOrPausedStatic(TimerFragment fragment) {
        return fragment.isRunningOrPaused();
    }

    /**
     * With premium gating on, text-only mode falls back to hybrid. onActivityCreated runs this
     * before enterActiveMode.
     */
    private void exitActiveMode() {
        if (StopwatchUtils.hideInvalidVisible && focusViewMode == 1) {
            focusViewMode = 0;
            saveFocusViewMode();
        }
    }

    /**
     * Landscape binding after each inflation of the landscape content: finds the views in the new
     * layout, sets inset handling and the touch overlay, wires the listeners and theme colours,
     * then adds the one-shot icon sizing listener.
     */
    private void bindViews() {
        if (isLandscape() == false) return;
        if (getView() == null) return;

        timerContainer = getView().findViewById(R.id.timer_container);
        applyWindowInsets(timerContainer);
        setupTouchOverlay();

        editButton = getView().findViewById(R.id.btn_edit);
        timerSetText = getView().findViewById(R.id.timer_set);
        resetButton = getView().findViewById(R.id.btn_reset);

        // Both capture methods keep the first values they stored, so a later inflation reuses
        // them.
        saveButtonLayout();
        captureButtonLayout();

        bigButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
        centerNumberText = getView().findViewById(R.id.center_number_timer);
        delayArcView = getView().findViewById(R.id.timer_delay_arc);
        playIcon = getView().findViewById(R.id.start_pause_button);
        timerView = getView().findViewById(R.id.timerView);

        fractionText = getView().findViewById(R.id.timer_separator);
        hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
        elapsedLabel = getView().findViewById(R.id.elapsed_text_label);
        timerSetTitle = getView().findViewById(R.id.timer_set_title);
        secondsLabel = getView().findViewById(R.id.seconds_text_label);

        timerText = getView().findViewById(R.id.txt_timer);
        minutesLabel = getView().findViewById(R.id.txt_timer_time_seconds);
        durationText = getView().findViewById(R.id.txt_timer_set_time);
        elapsedText = getView().findViewById(R.id.tv_elapsed);
        flipRepeatRow = getView().findViewById(R.id.flip_repeat_row);
        flipRepeatCard = getView().findViewById(R.id.flip_repeat_card);

        // The time text views must not take clicks, so dial and overlay touches reach their own
        // listeners.
        clearClickListeners();
        if (timerView != null) {
            timerView.setOnTouchListener(this);
        }
        if (playIcon != null) {
            playIcon.setColorFilter(StopwatchUtils.primaryTextColor);
            playIcon.setOnClickListener(v -> {
                handleStartClick();
            });
        }

        applyButtonTheme();

        if (fractionText != null) fractionText.setTextColor(StopwatchUtils.primaryTextColor);
        if (hoursSecondsLabel != null) hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (elapsedLabel != null) elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (timerSetTitle != null) timerSetTitle.setTextColor(StopwatchUtils.primaryTextColor);

        updateArcColor();

        if (StopwatchUtils.isModernTheme) {
            if (getContext() != null) {
                if (editButton != null) {
                    editButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                }

                if (resetButton != null) {
                    resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            }

            if (editButton != null && editButton.getBackground() != null) {
                editButton.getBackground().mutate();
                editButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.SRC_IN));
            }

            if (resetButton != null && resetButton.getBackground() != null) {
                if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground))
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
                else
                    resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
            }
        } else {
            // The classic theme draws edit and reset on the dial, so the separate buttons start
            // hidden.
            if (editButton != null) editButton.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setOnClickListener(v -> {
                onResetClicked();
            });

            // A long press on reset while not running clears the duration through
            // refreshTimerDisplay.
            resetButton.setOnLongClickListener(v -> {
                if (timerState != TimerState.RUNNING) refreshTimerDisplay();
                return true;  // consume the event
            });
        }

        if (editButton != null) {
            editButton.setOnClickListener(v -> {
                if (MainActivity.vibrateOnTapEnabled) {
                    if (vibrator != null) vibrator.vibrate(40L);
                }

                if (isLocked == false) {
                    showEditDialog();
                } else {
                    if (hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_2", false)) { // lock timer
                        showUnlockDialog();
                    } else {
                        showEditDialog();
                    }
                }
            });
        }

        // The edit icon tint needs timerData, which may not be loaded on the first bind.
        if (timerData != null) {
            if (editButton != null) {
                tintBackground();
            }
        }

        observeLayoutForIcon();
    }

    /**
     * Modern theme in landscape outside focus mode with a reset button present.
     */
    private boolean canShowResetButton() {
        return (StopwatchUtils.isModernTheme
                && isActiveAndUnlocked()
                && resetButton != null
                && !focusMode);
    }

    public static boolean isLockedStatic(TimerFragment fragment) {
        return fragment.isLocked;
    }

    /**
     * Compact flip text mode: pill backgrounds in the timer and tint colours, icons coloured for
     * contrast against them.
     */
    private void styleButtons() {
        if (editButton == null || resetButton == null) {
            return;
        }

        int editColor = getTimerColor();
        int resetColor = getTintColor();

        int editIconColor = getButtonTint(editColor);
        int resetIconColor = getButtonTint(resetColor);

        editButton.setBackground(new PillDrawable(editColor, StopwatchUtils.darken(editColor), false, false));
        resetButton.setBackground(new PillDrawable(resetColor, StopwatchUtils.darken(resetColor), false, false));

        editButton.setImageResource(R.drawable.ic_edit_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);

        styleIconButton(editButton, editIconColor);
        styleIconButton(resetButton, resetIconColor);
    }

    /**
     * After a landscape reinflation, fills the new views with the title, the duration and the last
     * time shown.
     */
    private void restorePendingTimer() {
        if (isLandscape()) {
            TimerModel.TimerSnapshot snapshot = timerData;
            if (snapshot != null) {
                showTimer(snapshot.name, snapshot.duration);
                redisplayTime();
                refreshState();
            }
        }
    }

    /**
     * The modern portrait case where edit and reset are separate buttons.
     */
    private boolean canShowEditButton() {
        return StopwatchUtils.isModernTheme
                && !focusMode
                && !isLandscape()
                && (editButton != null)
                && (resetButton != null);
    }

    public static void refreshStatic(TimerFragment fragment) {
        fragment.hideTimerViews();
    }

    /**
     * Passing null makes applyContainerPadding read the root insets itself.
     */
    private void refreshContainerPadding() {
        applyContainerPadding(null);
    }

    /**
     * Inflates the landscape layout for the current mode when the mode changed or the host is
     * empty, then rebinds the views and refills them. force rebinds even when the layout is kept.
     */
    private void inflateLandscapeContent(boolean force) {
        if (!isLandscape() || getView() == null) return;

        if (landscapeContentHost == null) {
            landscapeContentHost = getView().findViewById(R.id.timer_landscape_content_host);
        }
        if (landscapeContentHost == null) return;

        int layoutRes = getLandscapeLayoutRes();
        boolean needsInflate = landscapeLayoutId != layoutRes ||
                landscapeContentHost.getChildCount() == 0;

        if (needsInflate) {
            landscapeContentHost.removeAllViews();
            LayoutInflater.from(requireContext())
                    .inflate(layoutRes, landscapeContentHost, true);
            landscapeLayoutId = layoutRes;
        }

        if (force || needsInflate) {
            bindViews();
            restorePendingTimer();
        }
    }

    private void updateBottomLayout() {
        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
        }
    }

    /**
     * Text mode only: whether the delay number replaces the time, which is while counting or while
     * armed with the timer stopped.
     */
    private boolean isDelayStartPending() {
        if (focusViewMode != 1 || preferences == null) return false;

        DelayStartState state = DelayStartState.valueOf(
                preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))
        );

        return (state == DelayStartState.RUNNING
                || state == DelayStartState.IN_BACKGROUND
                || (state == DelayStartState.STOPPED && timerState == TimerState.STOPPED));
    }

    public static boolean setLockedStatic(TimerFragment fragment, boolean locked) {
        fragment.isLocked = locked;
        return locked;
    }

    // Pads the timer container by the system insets on top of its original padding
    private void applyContainerPadding(WindowInsetsCompat insets) {
        View container = timerContainer;
        if (container == null) return;

        if (!basePaddingCaptured) {
            basePaddingLeft = container.getPaddingLeft();
            basePaddingTop = timerContainer.getPaddingTop();
            basePaddingRight = timerContainer.getPaddingRight();
            basePaddingBottom = timerContainer.getPaddingBottom();
            basePaddingCaptured = true;
        }
        if (insets == null) {
            insets = ViewCompat.getRootWindowInsets(timerContainer);
        }
        Insets windowInsets = getWindowInsets(timerContainer, insets);
        int left;
        int top;
        int right;
        int bottom;
        // Focus mode keeps only side cutouts and, in portrait, the top inset plus 8 dp; the bottom
        // is left to the full-bleed content. A 48 px top inset at density 2 gives 64 px.
        if (focusMode) {
            Insets computed = computeInsets(timerContainer, insets);
            left = computed.left;
            top = isLandscape() ? 0 : Math.max(0, windowInsets.top) + dpToPx(8);
            right = computed.right;
            bottom = 0;
        } else {
            left = windowInsets.left;
            right = windowInsets.right;
            bottom = windowInsets.bottom;
            top = 0;
        }
        // Outside focus mode only the bottom inset is kept as extraBottomPadding.
        extraBottomPadding = Math.max(0, bottom);
        timerContainer.setPadding(basePaddingLeft + left, basePaddingTop + top,
                basePaddingRight + right, basePaddingBottom + extraBottomPadding);
        // After padding changes, analog mode fits the dial to the new container size.
        resetLayoutOffsets();
        if (focusViewMode == 2) {
            if (StopwatchUtils.isModernTheme) {
                layoutTimerView2();
                return;
            }
            layoutTimerCircle();
        }
    }

    /**
     * True when premium gating is off. Otherwise it opens PremiumActivity while attached and
     * returns false, so the caller stops.
     */
    private boolean checkPremiumAccess() {
        if (!StopwatchUtils.hideInvalidVisible) return true;

        if (!isAdded()) return false;

        Intent intent = new Intent(requireContext(), PremiumActivity.class);
        startActivity(intent);
        return false;
    }

    public static void refreshTimerStatic(TimerFragment fragment) {
        fragment.redisplayTime();
    }

    private void updateHostLayout() {
        if (getActivity() == null) return;

        // Drawer, main content and pager are looked up in the activity; each may be missing and is
        // skipped then.
        View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        View mainContent = getActivity().findViewById(R.id.main_content);
        View pager = getActivity().findViewById(R.id.pager);

        if (focusMode) {
            // Focus mode: full bleed, no insets, padding or scrolling behavior
            if (drawerLayout != null) {
                drawerLayout.setFitsSystemWindows(false);
            }

            if (mainContent != null) {
                mainContent.setFitsSystemWindows(false);
                mainContent.setPadding(0, 0, 0, 0);
            }

            if (pager != null) {
                pager.setPadding(0, 0, 0, 0);

                // Remove the scrolling behavior
                ViewGroup.LayoutParams params = pager.getLayoutParams();
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) params;
                    cp.setBehavior(null);
                    pager.setLayoutParams(cp);
                }
            }
        } else {
            // Normal mode: restore background colors and behaviors
            if (drawerLayout != null) {
                drawerLayout.setFitsSystemWindows(false);
                drawerLayout.setBackgroundColor(StopwatchUtils.colorBackground);
            }

            if (mainContent != null) {
                mainContent.setFitsSystemWindows(false);
                mainContent.setPadding(0, 0, 0, 0);
                mainContent.setBackgroundColor(StopwatchUtils.colorBackground);
            }

            if (pager != null) {
                pager.setPadding(0, 0, 0, 0);
                pager.setBackgroundColor(StopwatchUtils.colorBackground);

                // Restore default scrolling behavior
                ViewGroup.LayoutParams lp = pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
                    cp.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                    pager.setLayoutParams(cp);
                }
            }
        }

        // Insets and layout are requested on all three views so the new fit and behavior take
        // effect.
        if (drawerLayout != null) {
            drawerLayout.requestApplyInsets();
        }
        if (mainContent != null) {
            mainContent.requestApplyInsets();
        }
        if (pager != null) {
            pager.requestApplyInsets();
            pager.requestLayout();
        }
    }

    /**
     * The bar is raised first and the buttons after it, so the buttons draw above the bar.
     */
    private void bringControlsToFront() {
        if (bigButtonBar != null) {
            bigButtonBar.bringToFront();
        }
        if (playIcon != null) {
            playIcon.bringToFront();
        }
        if (editButton != null) {
            editButton.bringToFront();
        }
        if (resetButton != null) {
            resetButton.bringToFront();
        }
    }

    /**
     * Classic text focus mode with the delay armed and the timer stopped. The play button then
     * gets the delay badge, and isTimerActive returns this.
     */
    private boolean shouldAutoStart(DelayStartState state) {
        return !StopwatchUtils.isModernTheme
                && focusViewMode == 1
                && preferences != null
                && !shouldShowStartButton()
                && state == DelayStartState.STOPPED
                && timerState == TimerState.STOPPED;
    }

    /**
     * Returns hasSensor, the finger-down flag set by onTouch.
     */
    public static boolean isActiveStatic(TimerFragment fragment) {
        return fragment.hasSensor;
    }

    /**
     * Focus mode: edge-to-edge window, transparent bars, drawing into the cutout, immersive mode,
     * a listener that hides bars again when they return, and delayed reapplication. Otherwise the
     * listener is removed and MainActivity restores its bars and menu, or the status bar is
     * restyled here when hosted elsewhere.
     */
    private void applySystemBarStyle() {
        if (getActivity() == null) return;

        Window window = getActivity().getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, decorView);

        if (focusMode) {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(true);
            }

            // Edge-to-edge layout so focus content can extend under the bars.
            WindowCompat.setDecorFitsSystemWindows(window, false);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Fully transparent bars
            WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarDividerColor(window, Color.TRANSPARENT);

            WindowColorUtils.applyCutoutMode(window, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            applyImmersiveMode(window, decorView);

            // Persist immersive mode across system UI changes
            if (uiVisibilityListener == null) {
                uiVisibilityListener = visibility -> {
                    if (!focusMode || getActivity() == null) return;

                    Window win = getActivity().getWindow();
                    if (win == null) return;

                    View root = win.getDecorView();
                    if (root == null) return;

                    // If the system bars reappear, re-apply style
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                            || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        root.post(() -> applyImmersiveMode(win, root));
                    }
                };
            }
            // The listener is built once and attached again on each entry.
            decorView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);

            applyFullscreenDelayed(window, decorView);

        } else {

            // Stop immersive listener
            decorView.setOnSystemUiVisibilityChangeListener(null);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(false);
                ((MainActivity) getActivity()).refreshMenuAndLayout();
            } else {
                boolean lightStatusBar = !StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);

                if (insetsController != null) {
                    insetsController.hide(WindowInsetsCompat.Type.statusBars());
                    insetsController.setSystemBarsBehavior(1);
                    insetsController.setAppearanceLightStatusBars(lightStatusBar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        insetsController.setAppearanceLightNavigationBars(false);
                    }
                }
            }
        }
    }

    /**
     * Focus mode menu entry: gated by premium, then switches focus mode on and stores it.
     */
    private void startTimerWithPremiumCheck() {
        if (!checkPremiumAccess()) return;

        setFocusMode(true, true);
        refreshState();
    }

    /**
     * Fixed label and digit sizes for the modes that adjustFocusLayout does not scale.
     */
    private void animateLabels() {
        if (!isAdded()) return;
        styleTextView(timerSetTitle, true, 11f, 0f);
        styleTextView(elapsedLabel, false, 11f, 0f);
        styleTextViewWithMargins(timerSetText, true, 24f, dpToPx(2), dpToPx(36), 0f);
        styleTextViewWithMargins(elapsedText, false, 24f, dpToPx(2), dpToPx(36), 0f);
    }

    /**
     * Modern theme, or text-only mode in either theme.
     */
    private boolean isInTimerMode() {
        return StopwatchUtils.isModernTheme || focusViewMode == 1;
    }

    /**
     * Static setter used by the sensor's re-arm runnable.
     */
    public static boolean setStartEnabledStatic(TimerFragment fragment, boolean enabled) {
        fragment.sensorArmed = enabled;
        return enabled;
    }

    /**
     * Applies the current orientation and view mode: rebinds landscape views, restores the first
     * constraints, sets visibility of each text and the dial, runs the mode's layout, then syncs
     * labels, bar, delay overlay and controls. Returns early while detached.
     */
    private void refreshLayout() {

        if (!isAdded() || getView() == null)
            return;

        // Re-inflate landscape layout for the current orientation
        if (isLandscape()) {
            inflateLandscapeContent(true);
        }

        if (timerContainer == null) {
            timerContainer = getView().findViewById(R.id.timer_container);
        }
        if (timerContainer != null) {
            saveInitialConstraints();
            applyConstraintSet();

            boolean landscape = isLandscape();
            boolean inFocusView = focusViewMode == 1;
            boolean showBottomButtons = focusViewMode == 2;

            // Reset text view state before switching modes to prevent stale pivot/padding/alignment
            if (!inFocusView) {
                resetTextViews();
            }

            // The time text starts from a known size here; applyTimeText and applyMultiLineText
            // set the real sizes with spans afterwards.
            if (timerText != null) {
                timerText.setVisibility(View.VISIBLE);

                if (landscape) {
                    timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
                } else {
                    timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_text_size));
                }
            }

            if (minutesLabel != null) {
                minutesLabel.setVisibility(landscape ? View.VISIBLE : View.GONE);
                if (landscape) {
                    minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
                }
            }
            if (hoursSecondsLabel != null)
                hoursSecondsLabel.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (secondsLabel != null)
                secondsLabel.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (timerSetTitle != null)
                timerSetTitle.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (timerSetText != null)
                timerSetText.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (elapsedLabel != null)
                elapsedLabel.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (elapsedText != null)
                elapsedText.setVisibility(View.VISIBLE);
            if (durationText != null)
                durationText.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if (fractionText != null)
                fractionText.setVisibility(landscape ? View.GONE : View.VISIBLE);

            // always show timerView
            if (timerView != null)
                timerView.setVisibility(View.VISIBLE);

            // Analog mode: sizes the dial, then the icon (classic) or the modern dial layout, and
            // constrains the time text.
            if (showBottomButtons) {
                layoutTimerView();
                if (StopwatchUtils.isModernTheme) {
                    resetTimerLayout();
                } else {
                    layoutIconView();
                }
                layoutRetroButtonBar();
            } else if (!inFocusView) {
                if (StopwatchUtils.isModernTheme && !landscape && focusViewMode == 0) {
                    updateLayout();
                } else if (!StopwatchUtils.isModernTheme && !landscape) {
                    layoutBottomButtons();
                }
                layoutRetroButtonBar();
            } else {
                // focus view: hide the ring and the delay-start overlay
                if (timerView != null)
                    timerView.setVisibility(View.INVISIBLE);
                if (delayArcView != null)
                    delayArcView.setVisibility(View.INVISIBLE);
                if (centerNumberText != null)
                    centerNumberText.setVisibility(View.INVISIBLE);
                // hide all data labels — keep only timer_text pinned
                if (hoursSecondsLabel != null)
                    hoursSecondsLabel.setVisibility(View.GONE);
                if (secondsLabel != null)
                    secondsLabel.setVisibility(View.GONE);
                if (timerSetTitle != null)
                    timerSetTitle.setVisibility(View.GONE);
                if (timerSetText != null)
                    timerSetText.setVisibility(View.GONE);
                if (elapsedLabel != null)
                    elapsedLabel.setVisibility(View.GONE);
                if (elapsedText != null)
                    elapsedText.setVisibility(View.GONE);
                if (durationText != null)
                    durationText.setVisibility(View.GONE);
                if (fractionText != null)
                    fractionText.setVisibility(View.GONE);
                arrangeTimerViews();
                layoutEditIcon();
            }

            adjustFocusLayout();
            updateButtonBar();
            updateDelayStartState();
            updateControls2();
        }
    }

    // Stops the timer and animates the displayed time back up to the set duration
    private void stopWithAnimation() {
        // The state becomes STOPPED before the animation, so the controls already look stopped
        // while the digits run.
        timerState = TimerState.STOPPED;
        refreshState();
        // Live updates are paused for the 400 ms so other updates do not overwrite the animated
        // text. Both end and cancel put the saved value back.
        final boolean savedLiveUpdates = StopwatchUtils.liveUpdates;
        StopwatchUtils.liveUpdates = false;
        long setMillis = timerData.duration * 1000L;
        long setMinutes = setMillis / 1000L / 60L;
        long divisor = setMinutes == 0L ? 1L : setMinutes;
        // Start of the count-up. Flip text mode starts from the elapsed value clamped to the
        // duration. Otherwise a 120 s timer with 30000 ms elapsed has setMinutes 2 and gives
        // (120000 - 15000) % 120000 = 105000. A zero duration starts at 0.
        long startValue = setMillis > 0L
                ? StopwatchUtils.isFlipTheme && focusViewMode == 1
                        ? Math.max(0L, Math.min(timerView.elapsedMillis, setMillis))
                        : (setMillis - timerView.elapsedMillis % setMillis / divisor) % setMillis
                : 0L;
        animator = ValueAnimator.ofFloat(Math.abs(startValue), setMillis);
        animator.setDuration(400L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float floatValue = (Float) animator.getAnimatedValue();
                long millis = (long) floatValue;
                TimerFragment.this.updateDisplay(StopwatchUtils.formatElapsed(millis), millis, false);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                StopwatchUtils.liveUpdates = savedLiveUpdates;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                StopwatchUtils.liveUpdates = savedLiveUpdates;
                // Only a completed animation resets the timer; a cancel leaves it stopped without
                // the reset.
                TimerFragment.accessResetTimer(TimerFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        });
        animator.start();
    }

    public static Snackbar getSnackbar(TimerFragment fragment) {
        return fragment.snackbar;
    }

    /**
     * Applies focus mode and state to the controls: dial lock, edit and reset visibility, the play
     * icon per theme and delay state, overrides for paused and ringing timers, then the repeat
     * row, app bar, toolbar, keep-screen-on and system bars.
     */
    private void updateControls2() {
        if (!isAdded()) {
            return;
        }
        if (timerView != null) {
            timerView.setLocked(focusMode);
        }
        // Edit and reset show only in the modern portrait case outside focus mode; the paused and
        // ringing branches below can override this.
        int editVisibility = focusMode ? View.GONE : View.VISIBLE;
        if (!canShowEditButton()) {
            editVisibility = View.GONE;
        }
        if (playIcon != null) {
            // In focus mode the play icon is only shown, never tapped; taps go through the overlay
            // and tryHandleTap.
            if (focusMode) {
                boolean show = StopwatchUtils.isModernTheme && focusViewMode != 1 && !isDelayStartWaiting();
                playIcon.setVisibility(show ? View.VISIBLE : View.GONE);
                playIcon.setEnabled(false);
                playIcon.setClickable(false);
            } else if (!StopwatchUtils.isModernTheme) {
                playIcon.setEnabled(true);
                playIcon.setClickable(true);
                // Classic theme: visible only in text mode outside focus mode, and hidden while a
                // delay counts down unless start-button mode shows it.
                boolean show = !(focusViewMode != 1 || focusMode || isDelayStartRunning() && !canStart());
                playIcon.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                playIcon.setEnabled(true);
                playIcon.setClickable(true);
                // Modern theme: INVISIBLE keeps the icon's space while a delay runs in text mode
                // or waits in other modes; GONE in text focus mode once started.
                boolean keepSpace = focusViewMode == 1 && isDelayStartRunning();
                boolean hide = focusMode && focusViewMode == 1 && timerState != TimerState.STOPPED;
                boolean delayPending = isDelayStartWaiting() && focusViewMode != 1;
                if (keepSpace) {
                    playIcon.setVisibility(View.INVISIBLE);
                } else if (hide) {
                    playIcon.setVisibility(View.GONE);
                } else if (delayPending) {
                    playIcon.setVisibility(View.INVISIBLE);
                } else {
                    playIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        if (editButton != null) {
            editButton.setVisibility(editVisibility);
        }
        if (resetButton != null) {
            resetButton.setVisibility(editVisibility);
        }
        // A paused timer outside focus mode shows and enables all three controls, whatever the
        // branches above chose.
        if (isTimerPaused() && !focusMode) {
            if (playIcon != null)
                playIcon.setVisibility(View.VISIBLE);
            if (resetButton != null)
                resetButton.setVisibility(View.VISIBLE);
            if (editButton != null)
                editButton.setVisibility(View.VISIBLE);
            showPausedControls();
        } else if (!focusMode && isAlarmRinging()) {
            if (playIcon != null)
                playIcon.setVisibility(View.GONE);
            if (resetButton != null)
                resetButton.setVisibility(View.VISIBLE);
            if (editButton != null)
                editButton.setVisibility(View.VISIBLE);
            if (isAlarmSnoozed()) {
                showAlarmControls();
            }
        }
        updateFocusPanel();
        layoutIconView();
        updateKeepScreenOn();
        if (getActivity() != null) {
            View appbar = getActivity().findViewById(R.id.appbar);
            if (appbar != null) {
                appbar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            View toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(!focusMode ? View.VISIBLE : View.GONE);
            }
        }
        hideSystemBars();
    }

    // Shows the remaining delay-start seconds as one big number sized to fit the container
    private void showDelayCountdown(long millis) {
        if (timerText == null)
            return;
        int color = textColor;
        if (color == 0) {
            color = timerData.color;
        }
        // Rounds up to whole seconds: 2001 ms shows 3, 1000 ms shows 1 and 0 shows 0.
        int secondsLeft = (int) Math.max(0L, (millis + 999L) / 1000L);
        String text = String.valueOf(secondsLeft);
        int availableWidth = getContentWidth(timerContainer, timerText);
        View container = timerContainer;
        int height = (container == null ? timerText : container).getHeight();
        // Side padding of 6% of the width, at least 16 dp.
        int padding = Math.max((int) (availableWidth * 0.06F), (int) (getResources().getDisplayMetrics().density * 16.0F));
        int textWidth = Math.max(1, availableWidth - padding * 2);
        float maxTextSize = Math.max(1.0F, height * 0.5F);
        TextPaint paint = new TextPaint(timerText.getPaint());
        paint.setFakeBoldText(true);
        paint.setTextSize(100.0F);
        // Fits the digits using a 100 px reference: a 900 px line and a 60 px wide '3' give 900 x
        // 100 / 60 x 0.9 = 1350 px, then capped at half the container height.
        float textSize = Math.min(textWidth * 100.0F / measureTextWidth(paint, text) * 0.9F, maxTextSize);
        DelayStartState state = DelayStartState.INACTIVE;
        if (preferences != null) {
            state = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(state)));
        }
        // An armed but not started delay in the flip theme uses the neutral tint instead of the
        // accent.
        int textColor = StopwatchUtils.isFlipTheme && state == DelayStartState.STOPPED ? getTintColor() : color;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Called before the spans are built, so the flip helper gets the previous text while a
        // fade runs.
        CharSequence previousText = animateTextViewChange(text, timerText);
        builder.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan((int) textSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (StopwatchUtils.isFlipTheme) {
            SpanHelper.applyFlipSpans(builder, 0, text.length(), getButtonTint(textColor), textColor, previousText, 0,
                    () -> getFlipProgress());
        }
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setLineSpacing(0.0F, 1.0F);
        boolean portrait = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait && StopwatchUtils.isFlipTheme) {
            layoutRetroButtonBar();
        }
        if (!portrait && focusMode) {
            centerTimerText();
        }
        timerText.setTranslationY(0.0F);
        timerText.setText(builder);
        // Outside a running countdown the scale is reset and the digit recorded without a pulse.
        if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
            if (timerText.getScaleX() != 1.0F || timerText.getScaleY() != 1.0F) {
                timerText.animate().cancel();
                timerText.setScaleX(1.0F);
                timerText.setScaleY(1.0F);
            }
            lastSecond = secondsLeft;
        } else {
            // pulse once per new digit while the countdown runs
            if (delayState == DelayStartState.RUNNING && secondsLeft != lastSecond) {
                animatePulse();
            }
            lastSecond = secondsLeft;
        }
        delayState = state;
        if (minutesLabel != null) {
            minutesLabel.setVisibility(View.GONE);
            minutesLabel.setTranslationX(0.0F);
            minutesLabel.setTranslationY(0.0F);
        }
    }

    /**
     * Clears countdown styling once the normal time replaces it. The early return skips the work
     * when nothing changed since the last clear.
     */
    private void resetCountdownText() {
        if (lastSecond == Integer.MIN_VALUE
                && timerText != null && timerText.getScaleX() == 1.0F && timerText.getScaleY() == 1.0F) {
            return;
        }
        lastSecond = Integer.MIN_VALUE;
        delayState = DelayStartState.INACTIVE;
        if (timerText != null) {
            timerText.animate().cancel();
            timerText.setRotationX(0.0F);
            timerText.setScaleX(1.0F);
            timerText.setScaleY(1.0F);
            timerText.setTranslationY(0.0F);
        }
    }

    public static Snackbar setSnackbar(TimerFragment fragment, Snackbar snackbar) {
        fragment.snackbar = snackbar;
        return snackbar;
    }

    /**
     * Maps the view-mode dialog's row to focusViewMode: row 0 (text) to 1, row 1 (analog) to 2 and
     * row 2 (hybrid) to 0. Text mode is refused while premium gating is on, and the caller then
     * stops.
     */
    private boolean setTimerMode(int requestedMode) {
        if (requestedMode == 0 && StopwatchUtils.hideInvalidVisible) return false;
        focusViewMode = requestedMode == 0 ? 1 : (requestedMode == 1 ? 2 : 0);
        saveFocusViewMode();
        return true;
    }

    public static TextView getHintText(TimerFragment fragment) {
        return fragment.hintText;
    }

    /**
     * Landscape outside focus mode.
     */
    private boolean isActiveAndUnlocked() {
        return isLandscape() && !focusMode;
    }

    public static TextView setHintText(TimerFragment fragment, TextView view) {
        fragment.hintText = view;
        return view;
    }

    private void centerTimerText() {
        if (timerText == null) return;
        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
        clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
        clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        clp.bottomMargin = 0;
        clp.verticalBias = 0.5f;
        timerText.setLayoutParams(clp);
    }


    /**
     * Bottom offset for the controls, 14 dp in landscape and 12 dp in portrait, truncated: at
     * density 2.75 that is 38 and 33 px.
     */
    private int getStartOffsetPx() {
        Context ctx = getContext();

        float density = (ctx != null) ? ctx.getResources().getDisplayMetrics().density : Resources.getSystem().getDisplayMetrics().density;

        float baseDp = isLandscape() ? 14.0f : 12.0f;

        return (int) (baseDp * density);
    }

    /**
     * Classic text mode outside focus mode, where the play icon becomes the big start button.
     */
    private boolean shouldShowStartButton() {
        return !StopwatchUtils.isModernTheme && focusViewMode == 1 && !focusMode;
    }

    public static void accessUpdateTimer(TimerFragment fragment) {
        fragment.applyTimerSettings();
    }

    /**
     * Modern landscape: stretches the reset button toward the right edge by the given amount,
     * widening it and moving its end margin by the same amount so the icon stays put. Zero or less
     * restores the stored layout if it was stretched.
     */
    private void expandBottomButton(int deltaPaddingPx) {
        if (resetButton == null) return;
        captureButtonLayout();
        if (canShowResetButton() && deltaPaddingPx > 0) {
            ViewGroup.LayoutParams rawLp = resetButton.getLayoutParams();
            if (!(rawLp instanceof ConstraintLayout.LayoutParams)) return;
            int baseWidth = bottomBtnWidth > 0 ? bottomBtnWidth
                    : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) rawLp;
            clp.width = baseWidth + deltaPaddingPx;

            clp.rightMargin = bottomBtnRightMargin - deltaPaddingPx;
            clp.setMarginEnd(bottomBtnEndMargin - deltaPaddingPx);
            resetButton.setLayoutParams(clp);
            resetButton.setPadding(
                    bottomBtnPaddingLeft,
                    bottomBtnPaddingTop,
                    bottomBtnPaddingRight + deltaPaddingPx,
                    bottomBtnPaddingBottom);
            bigWidthApplied = true;
        } else if (bigWidthApplied) {
            restoreBigButtonLayout();
        }
    }

    /**
     * Ring thickness / 3.5 while the landscape ring is visible, else 0 so callers keep their own
     * size.
     */
    private float getProgressOffsetA() {
        return isProgressVisible() ? (timerView.getRingThickness() / 3.5f) : 0f;
    }

    /**
     * Landscape outside text mode with a ring of measured thickness.
     */
    private boolean isProgressVisible() {
        return isLandscape() && focusViewMode != 1 && timerView != null && timerView.getRingThickness() > 0f;
    }

    public static void accessResetTimer(TimerFragment fragment) {
        fragment.resetTimer();
    }

    /**
     * Landscape label style: no font padding, the given size, aligned to the end or start and
     * shifted vertically.
     */
    private void styleTextView(TextView v, boolean alignEnd, float textSp, float translationY) {
        if (v == null) return;
        v.setIncludeFontPadding(false);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        v.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        v.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        v.setTranslationX(0f);
        v.setTranslationY(translationY);
    }

    private float getProgressOffsetB() {
        return isProgressVisible() ? (timerView.getRingThickness() / 6f) : 0f;
    }

    /**
     * Ends any flip fade and forgets the compared text, so the next change does not animate from a
     * stale value.
     */
    private void resetFlipAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        lastSettingValue = null;
        currentText = null;
        animationProgress = 1.0F;
        if (timerText != null && timerText.getRotationX() != 0.0F) {
            timerText.animate().cancel();
            timerText.setRotationX(0.0F);
        }
    }

    public static void accessStartTimer(TimerFragment fragment) {
        fragment.startOrResume();
    }

    /**
     * Same as styleTextView, and also sets top and bottom margins, re-laying out only when they
     * change.
     */
    private void styleTextViewWithMargins(TextView v,
                                          boolean alignEnd,
                                          float textSp,
                                          int topMargin,
                                          int bottomMargin,
                                          float translationY) {

        if (v == null) return;
        v.setIncludeFontPadding(false);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        v.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        v.setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
        v.setTranslationX(0f);
        v.setTranslationY(translationY);

        ViewGroup.LayoutParams rawLp = v.getLayoutParams();
        if (rawLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) rawLp;
            if (clp.topMargin != topMargin || clp.bottomMargin != bottomMargin) {
                clp.topMargin = topMargin;
                clp.bottomMargin = bottomMargin;
                v.setLayoutParams(clp);
            }
        }
    }

    /**
     * Enlarged button side, 1.18 times bottom_btn_height; 56 dp while detached.
     */
    private int getBottomButtonHeight() {
        Context ctx = getContext();
        if (ctx == null) return dpToPx(56);
        int base = ctx.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        float scale = 1.18f;
        return Math.round(base * scale);
    }

    /**
     * Focus-mode exit: a slide-to-act dialog in the timer's colours. Sliding to the end leaves
     * focus mode and stores that.
     */
    private void showFocusModeUnlockDialog() {

        if (!focusMode) return;

        Context ctx = getContext();
        if (ctx == null) return;

        if (optionsDialog != null && optionsDialog.isShowing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.unlock_layout, null);
        SlideToActView mSlideActView = view.findViewById(R.id.unlock_slider);
        TimerModel.TimerSnapshot data = timerData;

        // Falls back to the primary colour when no timer is loaded.
        int color = data != null ? data.color : StopwatchUtils.colorPrimary;
        mSlideActView.setInnerColor(color);
        mSlideActView.setOuterColor(StopwatchUtils.colorBackground);
        if (StopwatchUtils.isNotVeryLight(color)) {
            mSlideActView.setIconColor(0xffffffff);
        } else {
            mSlideActView.setIconColor(0xff000000);
        }
        mSlideActView.setTextColor(StopwatchUtils.primaryTextColor);
        mSlideActView.setAnimDuration(0L);

        Dialog dialog = new Dialog(ctx);
        optionsDialog = dialog;
        mSlideActView.setOnSlideCompleteListener(view1 -> {
            setFocusMode(false, true);
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> optionsDialog = null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public static void showSnackbarAt(TimerFragment fragment, int action, Snackbar snackbar) {
        fragment.addSeconds(action, snackbar);
    }

    private float getFlipProgress() {
        return animationProgress;
    }

    public static final String DIALOG_TAG = "dialog";
    private static final String DELAY_START_STATE = "TIMER_DELAY_START_STATE";
    private static final String DELAY_START_TIME = "TIMER_DELAY_START_TIME";
    private static final String PREF_KEY_LOCK_TM_ARRAY = "lockTmArray_3";
    /**
     * Accent colour override; 0 means use the timer's own colour.
     */
    public int textColor;

    /**
     * Picks text only, analog only or hybrid. It is not offered while milliseconds are displayed.
     * OK maps the checked row through setTimerMode and rebuilds the layout.
     */
    private void showViewModeDialog() {
        if (StopwatchUtils.showMillis) {
            return;
        }
        List<ModeOption> options = new ArrayList<>();
        options.add(new ModeOption(buildLabel(getResources().getString(R.string.focus_mode_view_text_only)),
                R.drawable.looks_two_24px));
        options.add(new ModeOption(getResources().getString(R.string.focus_mode_view_analog_only),
                R.drawable.circle_circle_24px));
        options.add(new ModeOption(getResources().getString(R.string.focus_mode_view_hybrid),
                R.drawable.timer_5_24px));

        // The dialog lists text only, analog only and hybrid in that order
        int selectedIndex;
        // Row for the current mode: mode 1 selects row 0, mode 2 row 1 and mode 0 row 2.
        if (focusViewMode == 1) {
            selectedIndex = 0;
        } else {
            selectedIndex = 2;
            if (focusViewMode == 2) {
                selectedIndex = 1;
            }
        }
        options.get(selectedIndex).setSelected(true);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(getContext(), options, timerData.color);
        adapter.setSelectionListener((position, option) -> {
            // While gating is on, the text-only row opens the premium screen instead of being
            // checked.
            if (position == 0 && StopwatchUtils.hideInvalidVisible) {
                checkPremiumAccess();
                return false;
            }
            return true;
        });

        int tintColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity).setTitle(getResources().getString(R.string.layout_btn))
                .setIcon(R.drawable.visibility_24px).setAdapter(adapter, null).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
            if (!setTimerMode(adapter.findCheckedIndex())) {
                return;
            }
            // Reapplying the current focus mode without storing it rebuilds the layout for the new
            // view mode.
            setFocusMode(focusMode, false);
            refreshState();
            redisplayTime();
        }).setNegativeButton(getResources().getString(R.string.cancel_btn), (dialogInterface, which) -> {});

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (builder.getBackground() != null) {
            builder.getBackground().setTint(tintColor);
        }
        dialog.show();
    }

    public static FragmentActivity getHost(TimerFragment timerFragment) {
        return timerFragment.hostActivity;
    }

    private void refreshBottomLayoutDefault() {
        refreshBottomLayout(false);
    }

    public static void refreshFullscreenLayout(TimerFragment focusFragment, boolean fullscreen) {
        focusFragment.reset(fullscreen);
    }

    /**
     * Outside start-button mode only the big bar is refreshed. Inside it the icon and button
     * styles are rebuilt, and unless skipFocusLayout is set a deferred pass is scheduled; callers
     * that already run inside that pass pass true so it is not posted again.
     */
    private void refreshBottomLayout(boolean skipFocusLayout) {
        if (isAttached()) {
            if (!shouldShowStartButton()) {
                updateButtonBar();
                return;
            }
            layoutEditIcon();
            applyButtonStyles();
            if (!skipFocusLayout) {
                scheduleFocusLayout();
            }
        }
    }

    /**
     * Delay time left in ms: the arc's live value while counting, else the stored length. A stored
     * 5 with no live value gives 5000.
     */
    private long getDelayStartRemaining() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return 0L;
        }
        DelayStartState state = DelayStartState.valueOf(preferences.getString(DELAY_START_STATE,
                String.valueOf(DelayStartState.INACTIVE)));
        if (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND) {
            DelayStartArcView arcView = delayArcView;
            if (arcView != null) {
                long remaining = arcView.remainingMillis;
                if (remaining > 0L) {
                    return remaining;
                }
            }
        }
        return Math.max(0L, this.preferences.getLong(DELAY_START_TIME, 0L) * 1000L);
    }

    public static void finishTimerUi(TimerFragment focusFragment) {
        focusFragment.resetViews();
    }

    /**
     * Width for fitting text: the reference view's width, else the container's inner width, else
     * 0.
     */
    private int getContentWidth(View view, View referenceView) {
        int width;
        if (referenceView != null) {
            width = referenceView.getWidth();
        } else {
            width = 0;
        }
        if (width > 0) {
            return width;
        }
        if (view == null) {
            return 0;
        }
        return Math.max(0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
    }

    /**
     * Starts the timer unless a delay is armed (STOPPED), which starts the countdown service
     * instead, or a countdown or stop animation is running. Starting goes through the list page
     * when found, else a new TimerController; then the state is saved, the start beep plays and
     * lock-on-start applies.
     */
    private void startOrResume() {
        delayStartState = DelayStartState.valueOf(preferences.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            if (delayStartState.equals(DelayStartState.STOPPED)) {
                scheduleDelayStart();
                return;
            } else if (delayStartState.equals(DelayStartState.RUNNING)) {
                return;
            }
        }
        if (animator != null) {
            if (animator.isRunning()) {
                return;
            }
        }
        // A zero duration becomes 1 s before starting.
        if (timerData.duration == 0) timerData.duration = 1L;
        hideTimerViews();
        TimerModel.TimerSnapshot item = timerData;
        findTimerPage();
        // With a list page, the start goes through its startTimer. Otherwise a new TimerController
        // replaces the static one and is attached and started.
        if (timerListPage != null) {
            timerListPage.startTimer(item, true);
        } else {
            timerController = new TimerController(item);
            timerController.setFragment(getActivity());
            timerController.startTimer();
        }
        saveTimerState();

        if (MainActivity.startBeepEnabled) StopwatchUtils.playBeep(getContext());
        SharedPreferences preferences = hostActivity.getPreferences(0);
        if (preferences.getBoolean(PREF_KEY_LOCK_TM_ARRAY, false)) {
            restoreLockState(preferences);
        }
    }

    public static void updateTimerDisplay(TimerFragment timerFragment) {
        timerFragment.resetTimer();
    }

    /**
     * Modern portrait: stretches both buttons down into the bottom inset by that many pixels and
     * marks a restore as pending; otherwise undoes a pending stretch.
     */
    private void updateBottomPadding(int bottomInset) {
        if (editButton != null && resetButton != null) {
            saveButtonLayout();
            captureButtonLayout();
            if (canShowEditButton() && bottomInset > 0) {
                setBottomButtonOffset(bottomInset);
                applyBottomButtonOffset(bottomInset);
                layoutRestorePending = true;
                return;
            }
            if (layoutRestorePending) {
                restoreLayoutParams();
            }
        }
    }

    /**
     * Part of the delay already elapsed, 0 to 1. Total 3000 and remaining 1000 give 1 - 1000 /
     * 3000 = 0.667. A zero total gives 0.
     */
    private float getDelayProgress() {
        DelayStartArcView arcView = delayArcView;
        if (arcView != null) {
            float total = arcView.totalMillis;
            if (!(total <= 0.0F)) {
                return Math.max(0.0F, Math.min(1.0F,
                        1.0F - Math.max(0.0F, Math.min(total, arcView.remainingMillis)) / delayArcView.totalMillis));
            }
        }
        return 0.0F;
    }

    public static ImageButton getResetButton(TimerFragment timerFragment) {
        return timerFragment.resetButton;
    }

    /**
     * Makes the reset button taller by the offset and moves it down by the same amount with
     * matching bottom padding, so its icon stays where it was.
     */
    private void applyBottomButtonOffset(int heightOffset) {
        ViewGroup.LayoutParams rawLp = resetButton.getLayoutParams();
        if (!(rawLp instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        int height = bottomBtnHeight > 0
                ? bottomBtnHeight
                : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rawLp;
        lp.height = height + heightOffset;
        lp.bottomMargin = bottomBtnBottomMargin - heightOffset;
        resetButton.setLayoutParams(lp);
        resetButton.setPadding(
                bottomBtnPaddingLeft,
                bottomBtnPaddingTop,
                bottomBtnPaddingRight,
                bottomBtnPaddingBottom + heightOffset);
    }

    /**
     * Contrast colour for the current background: the background itself when chooseTextColors
     * accepts it, else the primary text colour.
     */
    private int getTintColor() {
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            return StopwatchUtils.colorBackground;
        }
        return StopwatchUtils.primaryTextColor;
    }

    /**
     * Runs the 520 ms flip fade, invalidating the text on each frame so the flip spans redraw.
     */
    private void animateAlphaFade(final TextView textView) {

        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(520);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        pulseAnimator.addUpdateListener(animation -> {

            animationProgress =
                    (float) animation.getAnimatedValue();

            if (textView != null) {
                textView.invalidate();
            }
        });

        pulseAnimator.start();
    }

    public static ImageButton getBottomButton(TimerFragment timerFragment) {
        return timerFragment.editButton;
    }

    /**
     * Classic analog mode: sizes the dial to a square that fits the container with 6 dp below,
     * keeping the current size when smaller, or the screen width when nothing is measured. Then
     * copies it to the arc, resizes the icon and posts layoutTimerCircle.
     */
    private void layoutTimerView() {
        if (!isAdded() || getView() == null || timerView == null || isLandscape()) return;

        if (timerContainer == null) {
            timerContainer = getView().findViewById(R.id.timer_container);
        }

        int baseBottomMargin = (int) (6f * getResources().getDisplayMetrics().density);
        int currentWidth = timerView.getWidth();
        int currentHeight = timerView.getHeight();

        int stableSize = 0;

        if (currentWidth > 2 && currentHeight > 2) {
            stableSize = Math.min(currentWidth, currentHeight);
        }

        int topMargin = 0;
        int bottomMargin = baseBottomMargin;

        if (timerContainer != null) {
            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();

            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();

            int safeAvailableWidth = Math.max(1, availableWidth);
            int safeAvailableHeight = Math.max(2, availableHeight - baseBottomMargin);

            if (availableWidth > 2 && availableHeight > 2) {
                // At density 2 with a 1000 x 1200 container and a 900 x 900 dial: side 900, extra
                // height 1200 - 900 - 12 = 288, top 144 and bottom 12 + 144 = 156.
                int fallbackByContainer = Math.min(safeAvailableWidth, safeAvailableHeight);

                fallbackByContainer = Math.max(2, fallbackByContainer);

                stableSize = stableSize > 2
                        ? Math.min(stableSize, fallbackByContainer)
                        : fallbackByContainer;

                int extraHeight = Math.max(0, availableHeight - stableSize - baseBottomMargin);

                topMargin = extraHeight / 2;
                bottomMargin = baseBottomMargin + (extraHeight - topMargin);
            }
        }

        if (stableSize <= 2 && currentWidth > 2 && currentHeight > 2) {
            stableSize = Math.min(currentWidth, currentHeight);
        }

        if (stableSize <= 2) {
            stableSize = Math.max(2, getResources().getDisplayMetrics().widthPixels);
        }

        ViewGroup.LayoutParams params = timerView.getLayoutParams();

        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;

            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            lp.leftMargin = 0;
            lp.rightMargin = 0;

            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;

            lp.width = stableSize;
            lp.height = stableSize;
            lp.horizontalBias = 0.5f;
            lp.verticalBias = 0.5f;

            timerView.setLayoutParams(lp);
        }

        copyLayoutParams();
        layoutIconView();
        layoutTimerCircle();
    }

    /**
     * Clears the delay overlay: finds the overlay views, enables the dial again, hides the number
     * and arc and refreshes controls. Text mode redraws the time, because the number had replaced
     * it.
     */
    private void hideTimerViews() {
        initViews();
        if (StopwatchUtils.isModernTheme) {
            playIcon.setVisibility(View.VISIBLE);
        }
        timerView.isDisabled = false;
        centerNumberText.setVisibility(View.INVISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        updateControls2();
        if (focusViewMode == 1) {
            redisplayTime();
        }
    }

    /**
     * Landscape cutout insets for focus-mode side padding; portrait and unknown insets give none.
     */
    private Insets computeInsets(View view, WindowInsetsCompat insets) {
        if (!isLandscape()) {
            return Insets.NONE;
        }
        if (insets == null) {
            insets = getWindowInsetsCompat(view);
        }
        if (insets == null) {
            return Insets.NONE;
        }
        return insets.getInsets(WindowInsetsCompat.Type.displayCutout());
    }

    public static void refreshFocusMode(TimerFragment focusFragment) {
        focusFragment.saveUiLocked();
    }

    /**
     * Dark rounded bar behind the big controls, sized from the enlarged button. Example at density
     * 2 with a 100 px button height in portrait: height round(118 x 1.28) + 24 = 175, bottom
     * margin max(0, 24 - 16) = 8 and side margin max(12, 77 - 41 + 12) = 48.
     */
    private void layoutRetroBackground() {
        if (bigButtonBar == null) return;

        int height = dpToPx(74);

        ViewGroup.LayoutParams rawLp = bigButtonBar.getLayoutParams();

        if (rawLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rawLp;

            int controlH = Math.round(getResources().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int verticalPadding = isLandscape() ? 0 : dpToPx(6);

            height = Math.round(controlH * 1.28f) + verticalPadding * 2;

            height = Math.max(dpToPx(66), height);

            lp.height = height;
            lp.bottomMargin = Math.max(0, getStartOffsetPx() - dpToPx(8));

            int horizontalPadding = Math.max(dpToPx(34), Math.round(controlH * 0.65f));

            int playHeight = controlH;
            int topInset = verticalPadding;
            int bottomInset = Math.max(
                    0,
                    lp.height - playHeight - (getStartOffsetPx() - lp.bottomMargin));

            int verticalOverlap = bottomInset;

            int sideMargin = Math.max(
                    dpToPx(6),
                    horizontalPadding - verticalOverlap + topInset);

            lp.leftMargin = sideMargin;
            lp.rightMargin = sideMargin;
            lp.setMarginStart(sideMargin);
            lp.setMarginEnd(lp.rightMargin);

            bigButtonBar.setLayoutParams(lp);
        }

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        0xD6292929,
                        0xF0070707
                });

        drawable.setCornerRadius(height * 0.5f);
        drawable.setStroke(dpToPx(1), 0x33000000);

        bigButtonBar.setBackground(drawable);
        bigButtonBar.setAlpha(0.96f);
        bigButtonBar.setElevation(0f);
    }

    /**
     * Hides the system bars through both the legacy visibility flags and the insets controller,
     * only in focus mode.
     */
    private void applyImmersiveMode(Window window, View view) {
        if (focusMode) {
            view.setSystemUiVisibility(5894);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, view);
            if (controller != null) {
                controller.setSystemBarsBehavior(2);
                controller.setAppearanceLightStatusBars(false);
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.setAppearanceLightNavigationBars(!StopwatchUtils.isDarkColor(StopwatchUtils.colorBackground));
                }
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        }
    }

    /**
     * Landscape content layout chosen by the view mode.
     */
    private int getLandscapeLayoutRes() {
        if (focusViewMode == 1) {
            return R.layout.timer_landscape_content_text_only;
        }

        if (focusViewMode == 2) {
            return R.layout.timer_landscape_content_analog_only;
        }

        return R.layout.timer_landscape_content_hybrid;
    }

    public static long getStartTime(TimerFragment focusFragment) {
        return focusFragment.accumulatedTime;
    }

    /**
     * Classic pill button: PillDrawable background, 13 x 9 dp padding, 4 dp elevation and the icon
     * coloured with SRC_IN. The start button in start-button mode keeps its own layered image.
     */
    private void styleIconButton(View view, int color) {

        if (view == null || StopwatchUtils.isModernTheme) return;

        if (view == playIcon && shouldShowStartButton()) return;

        Drawable background = view.getBackground();

        if (!(background instanceof PillDrawable)) {
            view.setBackground(new PillDrawable());

        } else {
            background.invalidateSelf();
        }

        float density = getResources().getDisplayMetrics().density;

        int horizontalPadding = Math.round(13f * density);

        int verticalPadding = Math.round(9f * density);

        view.setPadding(
                horizontalPadding,
                verticalPadding,
                horizontalPadding,
                verticalPadding);

        view.setElevation(density * 4f);

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play icon side from the dial: radius / 3.8, or the smaller dial side / 7.6 when the radius
     * is unknown, raised to 24 dp once positive. A radius of 380 px gives 100; at density 3 a
     * radius of 200 gives 52, raised to 72.
     */
    private int getArcRadius() {
        if (timerView == null || !isAdded()) return 0;

        int width = timerView.getWidth();

        int fallbackRadius = (int) (timerView.getRadius() / 3.8f);

        if (fallbackRadius <= 0 && width > 1 && timerView.getHeight() > 1) {
            fallbackRadius = (int) (Math.min(width, timerView.getHeight()) / 7.6f);
        }

        int minDelayRadius = (int) (24f * getResources().getDisplayMetrics().density);

        return fallbackRadius > 0 ? Math.max(minDelayRadius, fallbackRadius) : fallbackRadius;
    }

    /**
     * Bundle for a migrated preset: not running, no remaining time, the primary colour and the
     * default vibrate_sound value.
     */
    public final Bundle createTimerBundle(String name, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putLong("duration", duration);
        bundle.putLong("usage", 0L);
        bundle.putBoolean("pausing", false);
        bundle.putBoolean("running", false);
        bundle.putLong("remaining", 0L);
        bundle.putLong("deadline", 0L);
        bundle.putInt("color", StopwatchUtils.colorPrimary);
        bundle.putInt("vibrate_sound", 1111);
        return bundle;
    }

    // Like getTimerColor(), but falls back to the default color when the color is transparent or nearly white
    public final int getVisibleTimerColor() {
        int color = textColor;
        if (color == 0) {
            if (timerData != null) {
                color = timerData.color;
            } else {
                color = StopwatchUtils.colorPrimary;
            }
        }
        // A fully transparent color, or one whose ColorUtils.calculateLuminance value exceeds 0.92, is replaced by the
        // default before the accent check.
        if (Color.alpha(color) == 0 || ColorUtils.calculateLuminance(color) > 0.9200000166893005) {
            color = StopwatchUtils.colorPrimary;
        }
        // A colour equal to the background is lightened 30% on dark backgrounds or darkened
        // otherwise, so it stays visible.
        if (color == StopwatchUtils.colorBackground) {
            if (StopwatchUtils.isDarkColor(color)) {
                return StopwatchUtils.lighten(color, 0.30000001192092896);
            }
            color = StopwatchUtils.darken(color);
        }
        return color;
    }

    /**
     * Copies the dial's constraints, margins, bias and size to the delay arc so the arc covers the
     * dial; each dial layout change calls it afterwards.
     */
    public final void copyLayoutParams() {
        if (delayArcView == null || timerView == null) return;

        ViewGroup.LayoutParams rawSource = timerView.getLayoutParams();
        ViewGroup.LayoutParams rawTarget = delayArcView.getLayoutParams();

        if (!(rawSource instanceof ConstraintLayout.LayoutParams)
                || !(rawTarget instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams source = (ConstraintLayout.LayoutParams) rawSource;

        ConstraintLayout.LayoutParams target = (ConstraintLayout.LayoutParams) rawTarget;

        target.leftToLeft = source.leftToLeft;
        target.leftToRight = source.leftToRight;
        target.rightToLeft = source.rightToLeft;
        target.rightToRight = source.rightToRight;

        target.startToStart = source.startToStart;
        target.startToEnd = source.startToEnd;
        target.endToStart = source.endToStart;
        target.endToEnd = source.endToEnd;

        target.topToTop = source.topToTop;
        target.topToBottom = source.topToBottom;
        target.bottomToTop = source.bottomToTop;
        target.bottomToBottom = source.bottomToBottom;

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

    /**
     * The loop counter row shows only in text mode outside focus mode when its views exist.
     */
    public final boolean isFocusPanelVisible() {
        return focusViewMode == 1
                && !focusMode
                && flipRepeatRow != null
                && flipRepeatCard != null;
    }

    /**
     * Start button during a countdown: ring, shine, clock and progress arc from
     * createButtonDrawable, or the plain start image when that cannot be built.
     */
    public final void updateStartIcon(int color) {
        Drawable drawable = createButtonDrawable(color);
        ImageView icon = playIcon;
        if (drawable != null) {
            styleImageButton(icon, drawable);
            return;
        }
        setButtonDrawable(icon, R.drawable.start_retro_btn, color, true, false);
    }

    /**
     * Shows loop progress under the time in text mode when the timer has a valid loop limit;
     * hidden in compact landscape while a delay is pending.
     */
    public final void updateFocusPanel() {
        if (flipRepeatRow == null || flipRepeatCard == null) return;
        if (!isAdded()) return;

        if (!isFocusPanelVisible()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }

        if (isLandscapeCompact() && isDelayStartPending()) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }

        if (timerData == null || !StopwatchUtils.isLimitValid(timerData.loopTotal)) {
            flipRepeatRow.setVisibility(View.GONE);
            return;
        }

        flipRepeatRow.setVisibility(View.VISIBLE);
        flipRepeatCard.setBackground(null);
        flipRepeatCard.setTextColor(StopwatchUtils.primaryTextColor);
        flipRepeatCard.setText(buildProgressText());
        applyTranslation();
    }

    /**
     * Accent colour for buttons: textColor, else the timer's colour, else the primary colour,
     * adjusted when it matches the background.
     */
    public final int getTimerColor() {
        int color = textColor;
        if (color == 0) {
            if (timerData != null) {
                color = timerData.color;
            } else {
                color = StopwatchUtils.colorPrimary;
            }
        }
        if (color == StopwatchUtils.colorBackground) {
            if (StopwatchUtils.isDarkColor(color)) {
                return StopwatchUtils.lighten(color, 0.30000001192092896);
            }
            color = StopwatchUtils.darken(color);
        }
        return color;
    }

    public final void showEditDialog() {
        // Runs only while getActivity() is non-null. timerData must be non-null, since its settings fill the
        // arguments.
        if (getActivity() != null) {
            try {
                FragmentManager fragments = requireActivity().getSupportFragmentManager();

                Fragment existing = fragments.findFragmentByTag(DIALOG_TAG);

                // An edit dialog already shown under the tag is dismissed so only one is open.
                if (existing instanceof DialogFragment) {
                    ((DialogFragment) existing).dismiss();
                }

                TimerSettingsDialog dialog = new TimerSettingsDialog();
                Bundle args = new Bundle();
                args.putString("name", timerData.name);
                args.putLong("duration", timerData.duration);
                args.putLong("loops", timerData.loopTotal);
                args.putInt("vibrate_sound", timerData.vibrateSound);
                args.putString("uriTones", timerData.uriTone);
                args.putInt("color", timerData.color);
                dialog.setArguments(args);
                // Sets this fragment as the dialog's target with request code 300.
                dialog.setTargetFragment(TimerFragment.this, 300);
                dialog.show(fragments, TimerFragment.DIALOG_TAG);

            } catch (IllegalStateException e) {
                Log.d("DIALOG_FRAG", "Exception", e);
            }
        }
    }

    public final boolean hasFocusPanelViews() {
        return isLandscapeCompact()
                && flipRepeatRow != null
                && flipRepeatCard != null
                && timerText != null;
    }
    public TextView saved_lap_text;
    public TextView lap_title;
    /**
     * Display colour computed by showTimer; 0 means not computed yet, which makes updateDisplay
     * call showTimer first.
     */
    public int lap_color;
    /**
     * Set while applyButtonOffset has stretched the edit button; applyButtonLayout clears it.
     */
    public boolean layoutPending2;
    public int displayMode;

    /**
     * Updates the play icon for the state, then syncs the delay overlay with the stored state. A
     * running or paused timer stops a leftover delay service; a countdown that ran in the
     * background is marked RUNNING again and resumed; armed or finished shows the reset number.
     */
    public void refreshState() {
        if (StopwatchUtils.isModernTheme) {
            if (timerState == TimerState.RUNNING) {
                playIcon.setImageResource(R.drawable.pause_icon);
                playIcon.setAlpha(1f);
            } else {
                playIcon.setImageResource(R.drawable.play_icon);
                playIcon.setAlpha(0.5f);
            }
            // The modern edit background takes the timer colour.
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
                        setPlayIcon(R.drawable.play_icon, isTimerActive(), getVisibleTimerColor());
                        playIcon.setAlpha(1f);
                    }
                    styleIconButton(playIcon, getVisibleTimerColor());
                }
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
            applyButtonTheme();
        }
        // Reloads the package preferences, so the reads below see the latest delay state.
        preferences = hostActivity.getSharedPreferences(hostActivity.getPackageName(), Context.MODE_PRIVATE);
        delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        boolean hasStartingDelayedTimer = delayStartState.equals(DelayStartState.RUNNING)
                || delayStartState.equals(DelayStartState.IN_BACKGROUND);
        boolean timerFinished = delayStartState.equals(DelayStartState.STOPPED)
                && timerState == TimerState.STOPPED;
        if (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED) {
            if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                Intent delayTimerIntent = new Intent(getContext(), TimerDelayStartService.class);
                hostActivity.stopService(delayTimerIntent);
                hideTimerViews();
            }
        } else if (hasStartingDelayedTimer) {
            startDelayedTimer();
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

    /**
     * Play button image in the big bar: during a countdown the progress ring, else the retro pause
     * or start image, with a delay badge when a delay is armed.
     */
    public final void updateTimerButton(int color) {
        DelayStartState state = getDelayStartState();

        if (canStartFrom(state)) {
            updateStartIcon(color);
            return;
        }

        boolean isRunning = (timerState == TimerState.RUNNING);
        boolean isPending = !isRunning && shouldAutoStart(state);
        int icon = isRunning ? R.drawable.pause_retro_btn : R.drawable.start_retro_btn;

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
                && isCompactMode()
                && !isTimerMode()
                && editButton != null
                && resetButton != null
                && timerText != null;
    }

    /**
     * Undoes applyButtonOffset with the edit button values stored by saveButtonLayout.
     */
    public final void applyButtonLayout() {
        if (editButton == null || !buttonLayoutSaved) return;
        ViewGroup.LayoutParams params = editButton.getLayoutParams();

        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
            lp.width = buttonWidth;
            lp.leftMargin = buttonLeftMargin;
            lp.setMarginStart(buttonStartMargin);
            editButton.setLayoutParams(lp);
        }

        editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        layoutPending2 = false;
    }

    /**
     * Edit icon white on a timer colour that is not very light, translucent black otherwise.
     */
    public final void tintBackground() {
        int tint = StopwatchUtils.isNotVeryLight(timerData.color)
                ? 0xFFFFFFFF
                : 0xB3000000;
        editButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.timer_main_fragment, container, false);
    }

    /**
     * Play icon with a timelapse glyph beside the state icon when enable is set, both tinted with
     * color. At density 2 each layer is inset 64 px, so the glyph keeps the left part and the
     * state icon the right. Without a context or drawable the plain state icon is used.
     */
    public final void setPlayIcon(int state, boolean enable, int color) {
        if (playIcon == null || !enable || getContext() == null) {
            if (playIcon != null) {
                playIcon.setImageResource(state);
            }
            return;
        }

        Drawable base = ContextCompat.getDrawable(getContext(), R.drawable.baseline_timelapse_24);
        Drawable icon = ContextCompat.getDrawable(getContext(), state);
        if (base == null || icon == null) {
            playIcon.setImageResource(state);
            return;
        }

        base = base.mutate();
        icon = icon.mutate();
        base.setTint(color);
        icon.setTint(color);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int iconSize = Math.round(24f * dm.density);
        int gap = Math.round(8f * dm.density);

        LayerDrawable layered = new LayerDrawable(new Drawable[]{base, icon});
        int offset = iconSize + gap;
        layered.setLayerInset(0, 0, 0, offset, 0);
        layered.setLayerInset(1, offset, 0, 0, 0);
        playIcon.setImageDrawable(layered);
    }

    /**
     * Saves state, removes the system UI listener and unregisters the countdown receiver.
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * caught and logged.
     */
    @Override
    public void onDestroy() {
        saveTimerState();
        if (getActivity() != null && getActivity().getWindow() != null) {
            View root = getActivity().getWindow().getDecorView();
            if (root != null) {
                root.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        uiVisibilityListener = null;
        try {
            hostActivity.unregisterReceiver(countdownReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Timer", "Receiver not registered", e);
        }
        super.onDestroy();
    }

    /**
     * Text focus layout. Landscape puts the time at the top at 112 sp, full width, with the
     * fraction under it at 48 sp. Portrait centres the time, lower at 0.34 vertical bias outside
     * focus mode.
     */
    public final void arrangeTimerViews() {
        if (timerText == null) return;

        if (isLandscape()) {
            ViewGroup.LayoutParams textParams = timerText.getLayoutParams();
            ViewGroup.LayoutParams minutesParams = (minutesLabel != null) ? minutesLabel.getLayoutParams() : null;

            if (textParams instanceof ConstraintLayout.LayoutParams
                    && minutesParams instanceof ConstraintLayout.LayoutParams) {

                ConstraintLayout.LayoutParams timerLp = (ConstraintLayout.LayoutParams) textParams;
                ConstraintLayout.LayoutParams minutesLp = (ConstraintLayout.LayoutParams) minutesParams;

                // txtTimer: no TOPO
                timerLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                timerLp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                timerLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                timerLp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                timerLp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                timerLp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                timerLp.leftMargin = 0;
                timerLp.topMargin = (int) (6f * getResources().getDisplayMetrics().density);
                timerLp.rightMargin = 0;
                timerLp.bottomMargin = 0;

                timerLp.verticalBias = 0f;
                timerLp.width = 0;

                timerText.setLayoutParams(timerLp);
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 112f);

                // txtMinutes: embaixo do timer
                minutesLp.startToStart = R.id.txt_timer;
                minutesLp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                minutesLp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                minutesLp.endToEnd = R.id.txt_timer;
                minutesLp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                minutesLp.topToBottom = R.id.txt_timer;
                minutesLp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                minutesLp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                minutesLp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;

                minutesLp.leftMargin = 0;
                minutesLp.topMargin = 0;
                minutesLp.rightMargin = 0;
                minutesLp.bottomMargin = 0;

                minutesLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                minutesLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                minutesLp.horizontalBias = 0.5f;

                minutesLabel.setLayoutParams(minutesLp);
                minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            }

        } else {
            ViewGroup.LayoutParams timerParams = timerText.getLayoutParams();
            if (timerParams instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) timerParams;

                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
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
                lp.bottomMargin = 0;

                if (focusMode) {
                    lp.verticalBias = 0.5f;
                } else {
                    lp.verticalBias = 0.34f;
                }

                timerText.setLayoutParams(lp);
            }
        }
    }

    /**
     * Shows the title in the toolbar when the timer page (index 2) is current, computes lap_color
     * and writes the set duration into both duration views.
     */
    public void showTimer(String title, Long time) {
        MainActivity.lapCountText = title;
        if (MainActivity.viewPager.getCurrentItem() == 2) {
            MainActivity.toolbar.setTitle(title);
        }
        if (StopwatchUtils.colorBackground == timerData.color) {
            // Timer color matches the background, so shift it
            if (StopwatchUtils.isNotVeryLight(timerData.color))
                lap_color = StopwatchUtils.lighten(timerData.color, 0.3f);
            else lap_color = StopwatchUtils.darken(timerData.color);
        } else lap_color = timerData.color;
        // Duration
        String duration = StopwatchUtils.formatElapsed(1000L * time);
        StopwatchUtils.styleTime(duration, durationText, lap_color, false);
        StopwatchUtils.styleTime(duration, timerSetText, lap_color, false);

        if (shouldShowStartButton()) {
            refreshBottomLayoutDefault();
        }

        updateFocusPanel();
    }

    /**
     * Adds seconds to the duration and resets so the display shows the new total; while running it
     * only changes the snackbar text.
     */
    public final void addSeconds(int seconds, Snackbar snackbar) {
        if (timerState.equals(TimerState.STOPPED) || timerState.equals(TimerState.PAUSED)) {
            timerData.duration += seconds;
            reset(false);
        } else {
            snackbar.setText("Timer is running");
        }
    }

    /**
     * Turns off clipping to padding, installs an insets listener that pads the container through
     * applyContainerPadding, and asks for a first pass.
     */
    public final void applyWindowInsets(View container) {
        if (container == null) return;

        if (container instanceof ViewGroup) {
            ((ViewGroup) container).setClipToPadding(false);
        }

        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            applyContainerPadding(insets);
            return insets;
        });
        ViewCompat.requestApplyInsets(container);
    }

    /**
     * Central redraw for a new time value: remembers it, plays the running tick, then draws per
     * view mode. Text mode shows the delay number or the time on one or more lines; analog mode
     * hides the text and updates the dial; hybrid shows every text and the dial.
     */
    public void updateDisplay(String timeStr, Long millis, boolean updateStyle) {
        // Color not computed yet
        if (lap_color == 0) {
            showTimer(timerData.name, timerData.duration);
        }
        displayedTime = timeStr;
        elapsedMillis = millis != null ? millis : 0L;
        fullscreenFlag = updateStyle;
        // Copies the display colour into a shared StopwatchUtils field.
        StopwatchUtils.lastSoundId = lap_color;
        long currentSecond = Math.abs(millis) / 1000L;

        if (timerState == TimerState.RUNNING) {
            // A tick plays once per new second, only while enabled, the app is resumed and the
            // timer page is showing.
            if (currentSecond != lastTickSeconds) {
                if (MainActivity.tickBeepEnabled && MainActivity.resumed && MainActivity.viewPager.getCurrentItem() == 2) {
                    lastTickSeconds = currentSecond;
                    StopwatchUtils.playTick(getContext());
                }
            }
        } else {
            lastTickSeconds = currentSecond;
        }

        if (focusViewMode == 1) {

            if (isDelayStartPending()) {
                showDelayCountdown(getDelayStartRemaining());
            } else if (isLandscape()) {
                resetCountdownText();
                applyMultiLineText(timeStr, updateStyle);
            } else {
                resetCountdownText();
                applyTimeText(timeStr, updateStyle);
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
        } else if (focusViewMode == 2) {
            hideAllViews();
            resetCountdownText();
            resetFlipAnimation();

            if (timerView != null) {
                timerView.elapsedMillis = millis;
                if (timerState != TimerState.STOPPED) {
                    timerView.setProgress(millis, timerData.duration * 1000L, timerData.isRunning(), timerData.isPausing(), lap_color, updateStyle);
                } else {
                    timerView.setProgress(millis, timerData.duration * 1000L, false, false, lap_color, updateStyle);
                }
            }
        } else {
            resetCountdownText();
            resetFlipAnimation();
            resetTextViews();

            // Display timer in landscape
            if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
                    if (timerText != null && timerText.getTextSize() > 0) {
                        minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, timerText.getTextSize());
                    }
                    StopwatchUtils.styleLapTime(timeStr, minutesLabel, lap_color);
                }
            } else {
                if (timerText != null)
                    StopwatchUtils.styleTime(timeStr, timerText, lap_color, updateStyle);
            }
            // Total over the loops done so far: a 60 s timer on loop 2 gives 60000 x 3 = 180000
            // ms.
            long totalDurationMillis = timerData.duration * 1000L * (timerData.loopCount + 1);
            if (elapsedText != null) {
                // Before the deadline the line shows what is left of the total; after it, the
                // overrun. A finished limited run subtracts one duration, and a stopped timer
                // shows zero.
                if (System.currentTimeMillis() < timerData.deadline) {
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(totalDurationMillis - millis), elapsedText, lap_color, false);
                } else {
                    long extraMillis = 0L;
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

    /**
     * Makes the container take touches. In focus mode a tap starts a stopped timer or opens the
     * unlock dialog. In start-button mode taps are consumed so they do not fall through.
     */
    public final void setupTouchOverlay() {
        if (timerContainer == null) return;

        timerContainer.setBackgroundColor(StopwatchUtils.colorBackground);
        timerContainer.setClickable(true);
        timerContainer.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && focusMode) {

                boolean buttonHandled = tryHandleTap();
                if (buttonHandled) {
                    return true;
                }

                showFocusModeUnlockDialog();
                v.performClick();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && shouldShowStartButton()) {
                v.performClick();
                return true;
            }
            return false;
        });
    }

    public final boolean isRunningOrPaused() {
        return timerState == TimerState.RUNNING || timerState == TimerState.PAUSED;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (animator != null) animator.cancel();
    }

    /**
     * Places the repeat row again at the offsets saved by applyTimeText.
     */
    public final void applyTranslation() {
        positionInfo(lastTextX, fadeOffset);
    }

    public final void disableClick(TextView view) {
        if (view == null) return;
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Attached with a context; deferred tasks check this before touching views.
     */
    public final boolean isAttached() {
        return isAdded() && getContext() != null;
    }

    /**
     * Places the repeat row below the time text, shifted by leftX from the text's left edge and by
     * y vertically, with x kept at zero or more. Only in compact landscape.
     */
    public final void positionInfo(float leftX, float y) {
        if (!hasFocusPanelViews()) return;

        ViewGroup.LayoutParams params = flipRepeatRow.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = R.id.txt_timer;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;

            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = 0;
            lp.bottomMargin = 0;

            lp.horizontalBias = 0f;
            lp.verticalBias = 0.5f;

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

    /**
     * Loop progress for the repeat row; '0 / 0' without a timer or with an invalid limit. Whether
     * the timer is running or paused is passed to the formatter.
     */
    public final CharSequence buildProgressText() {

        if (timerData == null) {
            return "0 / 0";
        }

        final long totalLoops = timerData.loopTotal;
        final long currentLoop = timerData.loopCount;

        if (!StopwatchUtils.isLimitValid(totalLoops)) {
            return "0 / 0";
        }

        boolean running = (timerState == TimerState.RUNNING || timerState == TimerState.PAUSED);

        return StopwatchUtils.formatTimeWithTotal(
                currentLoop,
                totalLoops,
                running
        );
    }

    /**
     * Loads the selected timer for landscape: finds the saved id, falls back to the first row, and
     * when the table is empty migrates old presets from sw2 or inserts a default 60 s timer. Each
     * inserted timer gets the next sort order.
     */
    public final void initTimerRecord() {
        if (getContext() == null) {
            return;
        }

        TimerModel dbHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));

        Cursor c = dbHelper.query(
                TimerModel.TimerSnapshot.columns,
                null,
                null,
                null);

        // Recuperar ID salvo
        SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        long lastTimerId = prefs.getLong("selectedTimerId", 1);

        // Localizar o timer com o mesmo _id salvo
        c.moveToFirst();
        while (!c.isAfterLast()) {
            int colId = c.getColumnIndex("_id");
            if (colId != -1 && c.getInt(colId) == lastTimerId) {
                break;
            }
            c.moveToNext();
        }
        // A saved id that no longer exists falls back to the first row.
        if (c.isAfterLast()) c.moveToFirst();

        if (c.getCount() > 0) {
            timerData = new TimerModel.TimerSnapshot(c);
        } else if (StopwatchUtils.databaseExists(getContext(), "sw2")) {
            // Migração antiga
            PresetDbHelper presetHelper =
                    StopwatchUtils.getTimerDatabase(getContext());
            List<PresetDbHelper.PresetOld> oldList = presetHelper.loadPresets();
            if (oldList.isEmpty()) {
                TimerModel.TimerSnapshot defaultTimer = TimerModel.TimerSnapshot.fromBundle(
                        createDefaultTimerBundle());

                defaultTimer.sortOrder =
                        dbHelper.maxSortOrder() + 1;

                dbHelper.insertTimer(defaultTimer);
                timerData = defaultTimer;
            } else {
                for (int i = 0; i < oldList.size(); i++) {
                    TimerModel.TimerSnapshot t =
                            TimerModel.TimerSnapshot.fromBundle(
                                    createTimerBundle(
                                            oldList.get(i).getLabel(),
                                            oldList.get(i).getTime() / 1000L));

                    t.sortOrder = dbHelper.maxSortOrder() + 1;

                    dbHelper.insertTimer(t);

                    if (i == 0) {
                        timerData = t;
                    }
                }
            }
        } else {
            TimerModel.TimerSnapshot defaultTimer =
                    TimerModel.TimerSnapshot.fromBundle(
                            createDefaultTimerBundle());

            defaultTimer.sortOrder =
                    dbHelper.maxSortOrder() + 1;

            dbHelper.insertTimer(defaultTimer);
            timerData = defaultTimer;
        }

        c.close();

        // Every branch above assigns timerData before the controller is built. Returning early on
        // a null getContext() leaves both static fields as they were.
        timerController = new TimerController(timerData, this);
        timerController.setFragment(getActivity());
    }

	private static final String TIMER_DELAY_START_STATE = "TIMER_DELAY_START_STATE";
	public Snackbar noneSnackbar;
	public View contentView;

	// The prefix is drawn at 28% of the value size unless the flip theme is active.
	public final float measureText(TextPaint paint, String prefix, String valueText) {
		float valueWidth = measureTextWidth(paint, valueText);
		if (prefix == null || prefix.isEmpty()) {
			return valueWidth;
		}
		if (com.lansabex.stopwatch.StopwatchUtils.isFlipTheme) {
			return measureTextWidth(paint, prefix + valueText);
		}
		float prefixWidth = measureTextWidth(paint, prefix);
		return Math.max(1f, valueWidth + prefixWidth * 0.28f);
	}
	

	/**
	 * Menu entries open their dialogs or switch focus mode; the super call still runs for every
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        if(item.getItemId() == R.id.menu_lock_ui){
			showLockDialog();
		}else if(item.getItemId() == R.id.menu_delay_start) {
			showDelayStartDialog();
		}else if(item.getItemId() == R.id.menu_focus_mode) {
			startTimerWithPremiumCheck();
		}else if(item.getItemId() == R.id.menu_focus_layout) {
			showViewModeDialog();
		} 
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Countdown start button: ring, optional shine, the clock glyph inside the arc band and the
	 * progress arc on top. At density 2 with a 118 px button: base inset 30 px, arc band 38 px,
	 * clock inset 68 px.
	 */
	public final Drawable createButtonDrawable(int color)
	{

		if(getContext() == null) {
			return null;
		}
		Drawable bg = buildRingDrawable(color);
		Drawable fill = buildTintedDrawable(color);
		if(bg == null || fill == null) {
			return null;
		}

		Drawable shine = null;
		Drawable s = AppCompatResources.getDrawable(getContext(), R.drawable.start_btn_shine);
		if (s != null) {
			shine = s.mutate();
		}

		ArcDrawable arc = new ArcDrawable(color);
		int arcLayerIndex;
		android.graphics.drawable.LayerDrawable layer;
		if (shine != null) {
			layer = new android.graphics.drawable.LayerDrawable(
				new Drawable[]{bg, shine, fill, arc}
			);
			arcLayerIndex = 3;
		} else {
			layer = new android.graphics.drawable.LayerDrawable(
				new Drawable[]{bg, fill, arc}
			);
			arcLayerIndex = 2;
		}

		int btnH = Math.max(1, getBottomButtonHeight());
		int base = dpToPx(15);
		int arcHalfH = Math.round(btnH * 0.32f);
		layer.setLayerInset(0, base, base, base, base);
		if (shine != null) {
			layer.setLayerInset(1, base, base, base, base);
			int fillInset = base + arcHalfH;
			layer.setLayerInset(2, fillInset, fillInset, fillInset, fillInset);
		} else {
			int fillInset = base + arcHalfH;
			layer.setLayerInset(1, fillInset, fillInset, fillInset, fillInset);
		}
		layer.setLayerInset(arcLayerIndex, 0, 0, 0, 0);
		return layer;
	}
	
	

	/**
	 * Volume-key shortcut: 25 runs the volume-down action and 24 the volume-up one, and the
	 * snackbar shows what happened. noneSnackbar is built in onResume when volume shortcuts are
	 * on.
	 */
	public void handleVolumeKey(int keyCode)
	{

		if(keyCode == 25 || keyCode == 24)
		{
			String action = keyCode == 25 ? MainActivity.volumeDownTimerAction :
				MainActivity.volumeUpTimerAction;
			switch(action)
			{
				case "15sec":
					noneSnackbar.setText("+15 sec");
					addSeconds(15, noneSnackbar);
					break;

				case "1min":
					noneSnackbar.setText("+1 min");
					addSeconds(60, noneSnackbar);
					break;

				case "restart":
					reset(false);
					resetViews();
					if(MainActivity.resetBeepEnabled)
						StopwatchUtils.playBeep(getContext());
					noneSnackbar.setText(getResources().getString(R.string.reset));
					break;

				case "start_pause":
					if(timerState.equals(TimerState.RUNNING))
					{			
						applyTimerSettings();
						noneSnackbar.setText(getResources().getString(R.string.pause));
					}
					else{
						if(timerState.equals(TimerState.PAUSED))
						{
							resume();
							noneSnackbar.setText(getResources().getString(R.string.resume));
						}
						else if(timerState.equals(TimerState.STOPPED))
						{
							startOrResume();
							noneSnackbar.setText(getResources().getString(R.string.start));
						}
					}
					break;
				case "none":
					noneSnackbar.setText(getResources().getString(R.string.none));
					break;
			}

			noneSnackbar.show();
		}

	}

	/**
	 * Hides every text view for analog mode.
	 */
	public final void hideAllViews() {
		if (timerText != null) timerText.setVisibility(View.GONE);
		if (minutesLabel != null) minutesLabel.setVisibility(View.GONE);
		if (hoursSecondsLabel != null) hoursSecondsLabel.setVisibility(View.GONE);
		if (secondsLabel != null) secondsLabel.setVisibility(View.GONE);
		if (timerSetTitle != null) timerSetTitle.setVisibility(View.GONE);
		if (timerSetText != null) timerSetText.setVisibility(View.GONE);
		if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
		if (elapsedText != null) elapsedText.setVisibility(View.GONE);
		if (durationText != null) durationText.setVisibility(View.GONE);
		if (fractionText != null) fractionText.setVisibility(View.GONE);
	}
	
	/**
	 * A foreground countdown is marked IN_BACKGROUND so refreshState can take it over on return.
	 * The proximity listener and any pending hold action are dropped.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(!delayStartState.equals(DelayStartState.INACTIVE))
			if(delayStartState.equals(DelayStartState.RUNNING)) {
				SharedPreferences.Editor ed = preferences.edit();
				ed.putString(TIMER_DELAY_START_STATE, String.valueOf(DelayStartState.IN_BACKGROUND));
				ed.apply();
			}
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
            handler.removeCallbacks(actionRunnable);
		}
	}
	
	/**
	 * Size spans: the prefix at 28% and the rest at full size, or all at full size in the flip
	 * theme or without a prefix. Size 200 with a 2-character prefix gives 56 px for 0..2 and 200
	 * px after.
	 */
	public final void applySizeSpan(SpannableStringBuilder ssb, float textSize, int prefixLen, int totalLen) {
		if (totalLen <= 0) return;
		int safePrefix = Math.max(0, Math.min(prefixLen, totalLen));
		if (safePrefix <= 0 || com.lansabex.stopwatch.StopwatchUtils.isFlipTheme) {
			ssb.setSpan(new AbsoluteSizeSpan((int) textSize), 0, totalLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return;
		}
		if (safePrefix > 0) {
			ssb.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(textSize * 0.28f))), 0, safePrefix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (safePrefix < totalLen) {
			ssb.setSpan(new AbsoluteSizeSpan((int) textSize), safePrefix, totalLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	

	/**
	 * Splits '[+-]H:MM:SS[.f]'. Hours stay as written, minutes and seconds are zero-padded and the
	 * fraction keeps its dot. '+01:02:03.45' gives '01', '02', '03', '.45', hours 1 and minutes 2.
	 * Null, blank, fewer than three parts, non-numbers and negative minutes or seconds give null.
	 */
	public final TimeParts parseTime(String time) {
		if (time == null) {
			return null;
		}

		String trimmed = time.trim();
		if (trimmed.isEmpty()) {
			return null;
		}

		String body = trimmed.startsWith("+") || trimmed.startsWith("-") ? trimmed.substring(1) : trimmed;
		String[] parts = body.split(":");
		if (parts.length < 3) {
			return null;
		}

		String hoursRaw = parts[0].trim();
		String minutesRaw = parts[1].trim();
		String secondsRaw = parts[2].trim();
		if (hoursRaw.isEmpty() || minutesRaw.isEmpty() || secondsRaw.isEmpty()) {
			return null;
		}

		String fraction = "";
		int dotIndex = secondsRaw.indexOf('.');
		if (dotIndex >= 0) {
			fraction = secondsRaw.substring(dotIndex);
			secondsRaw = secondsRaw.substring(0, dotIndex);
		}

			try {
				int hours = Integer.parseInt(hoursRaw);
				int minutes = Integer.parseInt(minutesRaw);
				int seconds = Integer.parseInt(secondsRaw);
				if (minutes < 0 || seconds < 0) {
					return null;
				}
			return new TimeParts(hoursRaw,
			String.format(Locale.US, "%02d", minutes),
			String.format(Locale.US, "%02d", seconds),
			fraction,
			!fraction.isEmpty(),
			hours,
			minutes);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Stores the edit button's first size, margins and padding once, for later restoring.
	 */
	public final void saveButtonLayout() {
		if (editButton == null || buttonLayoutSaved) {
			return;
		}
			
		ViewGroup.LayoutParams params = editButton.getLayoutParams();
		if (params instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
			buttonWidth = clp.width;
			buttonHeight = clp.height;
			buttonLeftMargin = clp.leftMargin;
			buttonBottomMargin = clp.bottomMargin;
			buttonStartMargin = clp.getMarginStart();
		} else {
			buttonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
			buttonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
			buttonLeftMargin = 0;
			buttonBottomMargin = 0;
			buttonStartMargin = 0;
		}

		paddingLeft = editButton.getPaddingLeft();
		paddingTop = editButton.getPaddingTop();
		paddingRight = editButton.getPaddingRight();
		paddingBottom = editButton.getPaddingBottom();
		buttonLayoutSaved = true;
	}

	
	/**
	 * When locked, shows the lock icon in the timer colour; a missing item or icon is caught and
	 * logged.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
        if(isLocked)
            try{
			    menu.findItem(R.id.menu_lock_ui).setIcon(R.drawable.outline_lock_24);
                menu.findItem(R.id.menu_lock_ui).getIcon().mutate().setTint(timerData.color);
            }catch(Exception ex){
                Log.e("Timer", "onPrepareOptionsMenu error");
            }
	}
	
	/**
	 * Keeps the arc colour in step with the timer colour and redraws only when it changed.
	 */
	public final void updateArcColor() {
		if (delayArcView == null) return;
		int color = timerData != null ? timerData.color : com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
		if (delayArcView.color != color) {
			delayArcView.color = color;
			delayArcView.invalidate();
		}
	}

	/**
	 * Swaps a lock icon onto each locked control and sets isLocked; when any is locked the menu
	 * refreshes and the flag is saved. It never unlocks; resetViews does that.
	 */
	public void restoreLockState(SharedPreferences pr) {
		if(pr.getBoolean("lockTmArray_0", false))
		{
			playIcon.setAlpha(.5F);
			playIcon.setImageResource(R.drawable.baseline_lock_24);
			isLocked = true;
		}
		
		if(pr.getBoolean("lockTmArray_1", false))
		{
			resetButton.setImageResource(R.drawable.outline_lock_24);
			isLocked = true;
		}
		
		if(pr.getBoolean("lockTmArray_2", false))
		{
			editButton.setImageResource(R.drawable.outline_lock_24);
			isLocked = true;
		}
		
		if(isLocked) {
			hostActivity.invalidateOptionsMenu();
			saveUiLocked();
		}
	}
	
	/**
	 * Builds the proximity and volume snackbars, registers the proximity sensor, refreshes state
	 * and layout, restores saved locks and registers the countdown receiver once.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(hostActivity == null)
			hostActivity = getActivity();

		if(getActivity() != null)
		{
			View view = null;
			int id = 0;
			// Both snackbars use the content view and the snackbar text id.
			if(MainActivity.proximityTimerEnabled || MainActivity.volumeTimerEnabled) {
				view = getActivity().findViewById(android.R.id.content);
				id = R.id.snackbar_text;
			}

			if(MainActivity.proximityTimerEnabled)
			{
				
				sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null) {
					Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				}

				snackbar = Snackbar.make(view, "Proximity shortcut", 2000);
				View snackbarLayout = snackbar.getView();
				hintText = snackbarLayout.findViewById(id);
				hintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
				snackbarLayout.getBackground().setTint(StopwatchUtils.colorDark);				
				hintText.setCompoundDrawablePadding(50);
				snackbarLayout.setClickable(false);
			}
			
			if(MainActivity.volumeTimerEnabled)
			{
				String none = "None";

				noneSnackbar = Snackbar.make(view, none, 2000);
				View snackbarLayout = noneSnackbar.getView();
				TextView placeHolderText = snackbarLayout.findViewById(id);
				placeHolderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
				placeHolderText.setTextColor(Color.WHITE);
				snackbarLayout.getBackground().setTint(StopwatchUtils.colorDark);				
				placeHolderText.setCompoundDrawablePadding(50);
				snackbarLayout.setClickable(false);
			}
	
		}

		refreshState();
		showTimer(timerData.name, timerData.duration);
		setFocusMode(focusMode, false);
		
		SharedPreferences pr = getActivity().getPreferences(Context.MODE_PRIVATE);
		if(pr.getBoolean("tmUiLocked", false))
			restoreLockState(pr);

		// Registered once and kept until onDestroy, so a delay start that finishes in the background
		// still starts the timer here, and each broadcast arrives once.
		if (hostActivity != null && !countdownReceiverRegistered) {
			countdownReceiverRegistered = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				hostActivity.registerReceiver(countdownReceiver, new IntentFilter("com.lansabex.stopwatch.timerDelayStart"),
				Context.RECEIVER_NOT_EXPORTED);
			} else {
				hostActivity.registerReceiver(countdownReceiver, new IntentFilter("com.lansabex.stopwatch.timerDelayStart"));
			}
		}
	}

	/**
	 * Finds the delay number and arc through the activity when they are not bound yet, then syncs
	 * the arc colour.
	 */
	public final void initViews() {
		if (centerNumberText == null) {
			centerNumberText = hostActivity.findViewById(R.id.center_number_timer);
			updateTextSizeCache();
		}
		if (delayArcView == null) {
			delayArcView = hostActivity.findViewById(R.id.timer_delay_arc);
		}
		updateArcColor();
	}

	// Fits the timer view into a square centred in the container, leaving a small gap below.
	public final void resizeTimerView() {
		if (timerView == null || isLandscape()) return;
		timerView.post(() -> {
			if (!isAdded()) return;
			if (StopwatchUtils.isModernTheme || focusViewMode != 0) return;
			if (timerView == null || isLandscape()) return;
			if (timerContainer == null && getView() != null) {
				timerContainer = getView().findViewById(R.id.timer_container);
			}
			if (timerContainer == null) return;
			int availW = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
			int availH = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();
			if (availW <= 2 || availH <= 2) return;
			int gapPx = (int) (6 * getResources().getDisplayMetrics().density);
			int size = Math.min(Math.max(1, availW), Math.max(2, availH - gapPx));
			size = Math.max(2, size);
			int totalPad = Math.max(0, availH - size - gapPx);
			int topPad = totalPad / 2;
			int bottomPad = totalPad - topPad + gapPx;
			ViewGroup.LayoutParams lp = timerView.getLayoutParams();
			if (lp instanceof ConstraintLayout.LayoutParams) {
				ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
				clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
				clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
				clp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
				clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
				clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.leftMargin = 0;
				clp.rightMargin = 0;
				clp.topMargin = topPad;
				clp.bottomMargin = bottomPad;
				clp.width = size;
				clp.height = size;
				clp.horizontalBias = 0.5f;
				clp.verticalBias = 0.5f;
				timerView.setLayoutParams(clp);
				copyLayoutParams();
			}
		});
	}
	/**
	 * Edit button counterpart of applyBottomButtonOffset: taller and lower by the offset, with the
	 * extra as bottom padding.
	 */
	public final void setBottomButtonOffset(int offsetPx) {
		ViewGroup.LayoutParams params = editButton.getLayoutParams();
		if (!(params instanceof ConstraintLayout.LayoutParams)) {
			return;
		}

		int baseHeight = buttonHeight > 0 ? buttonHeight : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
		int extraHeight = offsetPx;
		ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
		clp.height = baseHeight + extraHeight;
		clp.bottomMargin = buttonBottomMargin - extraHeight;
		editButton.setLayoutParams(clp);

		editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + extraHeight);
	}

	/**
	 * Modern landscape with an edit button outside focus mode.
	 */
	public final boolean isFocusModeActive() {
		return StopwatchUtils.isModernTheme
			&& isActiveAndUnlocked()
			&& editButton != null
			&& !focusMode;
	}

	/**
	 * Split layout: edit and reset share the width as a weighted chain with 16 dp sides and 10 dp
	 * between, 52 dp high at the bottom offset, and the play icon hidden.
	 */
	public final void layoutBottomButtons() {
		if (resetButton == null || editButton == null) return;
		int sidePadding = dpToPx(16);
		int gap = dpToPx(10);
		int bottomOffset = getStartOffsetPx();
		int buttonHeight = dpToPx(52);

		ViewGroup.LayoutParams leftParams = editButton.getLayoutParams();
		if (leftParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) leftParams;
			lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
			lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
			lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
			lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
			lp.endToStart = R.id.btn_reset;
			lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
			lp.leftMargin = sidePadding;
			lp.rightMargin = gap / 2;
			lp.topMargin = 0;
			lp.bottomMargin = bottomOffset;
			lp.width = 0;
			lp.height = buttonHeight;
			lp.horizontalWeight = 1f;
			editButton.setLayoutParams(lp);
		}

		ViewGroup.LayoutParams rightParams = resetButton.getLayoutParams();
		if (rightParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rightParams;
			lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
			lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
			lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
			lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
			lp.startToEnd = R.id.btn_edit;
			lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
			lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.leftMargin = gap / 2;
			lp.rightMargin = sidePadding;
			lp.topMargin = 0;
			lp.bottomMargin = bottomOffset;
			lp.width = 0;
			lp.height = buttonHeight;
			lp.horizontalWeight = 1f;
			resetButton.setLayoutParams(rightParams);
		}

		editButton.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.VISIBLE);
		if (playIcon != null) {
			playIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Multiplies the visible timer colour into the image's base layer, or into the whole image, as
	 * styleImageButton does for the start button.
	 */
	public final void tintImage(ImageView view) {
		Drawable source = view.getDrawable();
		if (source == null) return;

		int color = getVisibleTimerColor();
		Drawable drawable = source.mutate();
		if (drawable instanceof android.graphics.drawable.LayerDrawable) {
			android.graphics.drawable.LayerDrawable layers = (android.graphics.drawable.LayerDrawable) drawable;
			Drawable background = layers.getDrawable(0);
			if (background != null) {
				background.mutate().setColorFilter(
					new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
				);
			}
			view.setImageDrawable(layers);
		} else {
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			view.setImageDrawable(drawable);
		}
		view.clearColorFilter();
	}

	/**
	 * Result of the edit dialog: copies the values into timerData, saves them through the list
	 * page, restyles the controls and resets when needed.
	 */
	@Override
	public void onAccept(String name, long duration, long loopTotal, int color, int vibrateSound,
	                     String mediaTone, long sort)
	{
		// A reset is skipped only when name, duration and loop limit are unchanged, the timer is
		// running and the vibrate setting is the same. A non-null tone that differs from the
		// current one forces it again.
		boolean restartNeeded = true;
		if(name.equals(timerData.name) &&
		   duration == timerData.duration &&
		   timerData.isRunning() && loopTotal == timerData.loopTotal)
			if(!(vibrateSound == timerData.vibrateSound))
				restartNeeded = true;
			else
				restartNeeded = false;

		if(mediaTone != null)
			if(timerData.uriTone == null || !mediaTone.equals(timerData.uriTone))
				restartNeeded = true;

	    timerData.name = name;
		timerData.duration = duration;
		timerData.loopTotal = loopTotal;
		timerData.color = color;
		timerData.vibrateSound = vibrateSound;
		updateArcColor();

		if(mediaTone != null)
			timerData.uriTone = mediaTone;

		showTimer(name, duration);

		TimerModel.TimerSnapshot data = timerData;
		findTimerPage();

		if(timerListPage != null)
			timerListPage.saveTimer(data);

		if(StopwatchUtils.isModernTheme)
		{
			if(editButton != null && editButton.getBackground() != null)
				editButton.getBackground().setColorFilter(new PorterDuffColorFilter(timerData.color, PorterDuff.Mode.SRC_IN));
		}
		else
			applyButtonTheme();

		if(restartNeeded)
			reset(true);



	}

	/**
	 * After the next layout pass, rebuilds the layout while a delay is pending in text mode, then
	 * redraws the last time, or the full duration if none was shown.
	 */
	public void refreshLandscapeLayout() {
		if (!isAdded() || getView() == null || !isDelayStartPending()) {
			return;
		}

		getView().post(() -> {
			if (!isAdded() || getView() == null || !isDelayStartPending()) {
				return;
			}

			updateControls2();
			refreshLayout();
			refreshState();
			if (displayedTime != null) {
				updateDisplay(displayedTime, Long.valueOf(elapsedMillis), fullscreenFlag);
			} else if (timerData != null) {
				long startElapsed = Math.max(0L, timerData.duration * 1_000L);
				updateDisplay(StopwatchUtils.formatElapsed(startElapsed), Long.valueOf(startElapsed), false);
			}
			scheduleOffsetReset();
		});
	}

	public final boolean isTimerActive() {
		return shouldAutoStart(getDelayStartState());
	}

	public final void redisplayTime() {
		updateDisplay(displayedTime, elapsedMillis, fullscreenFlag);
	}

	/**
	 * Leaves focus mode through setFocusMode; when not in focus mode, applies the normal layout
	 * directly.
	 */
	public void exitFocusMode() {
		if (focusMode) {
			setFocusMode(false, true);
			return;
		}

		updateControls2();
		refreshLayout();
		applySystemBarStyle();
		refreshContainerPadding();
		updateHostLayout();
	}

	public final boolean canStart() {
		return canStartFrom(getDelayStartState());
	}

	/**
	 * Start-button mode, a counting delay and a stopped timer: the play icon then shows the
	 * countdown ring.
	 */
	public final boolean canStartFrom(DelayStartState delayState) {
		return shouldShowStartButton()
				&& (delayState == DelayStartState.RUNNING || delayState == DelayStartState.IN_BACKGROUND)
				&& timerState == TimerState.STOPPED;
	}

	/**
	 * Single-line time for text mode: builds '[sign]H:MM:SS' with spans, fits its size to the
	 * container, offsets it, lines the buttons and repeat row up with it, and shows any fraction
	 * in minutesLabel under the seconds.
	 */
	public final void applyTimeText(String time, boolean fullscreen) {
		if (timerText == null) return;
		TimeParts parts = parseTime(time);
		if (parts == null) return;
		int accentColor = textColor;
		if (accentColor == 0) {
			accentColor = timerData.color;
		}
		String hours = parts.hours;
		String minutes = parts.minutes;
		String seconds = parts.seconds;
		String fraction = parts.fraction;
		boolean hasFraction = parts.hasFraction;
		int iconRes = parts.iconRes;
		int colorRes = parts.colorRes;
		String baseTime;
		// The sign shows in fullscreen style. Outside the flip theme U+2060 WORD JOINER follows it
		// so the sign does not break away from the digits.
		String sign = fullscreen ? (StopwatchUtils.isFlipTheme ? "+" : "+\u2060") : "";
		baseTime = sign + hours + ":" + minutes + ":" + seconds;
		int signLen = sign.length();
		// Span ranges. With a 2-character sign and '01:02:03': hours 2..4, first colon 4..5,
		// minutes 5..7, second colon 7..8 and seconds 8..10.
		int startSpan = signLen;
		int endSpan = startSpan + hours.length();
		int colon1Start = endSpan;
		int colon1End = colon1Start + 1;
		int colon2Start = colon1End + minutes.length();
		int colon2End = colon2Start + 1;
		int secondsStart = colon2End;
		int secondsEnd = secondsStart + seconds.length();

		View displayView = timerContainer != null ? timerContainer : timerText;
		int availableWidth = getContentWidth(timerContainer, timerText);
		int availableHeight = displayView.getHeight();

		// Skip text sizing if layout isn't measured yet (width/height are 0).
		if (availableWidth <= 0 || availableHeight <= 0) {
			timerText.setText(baseTime);
			if (minutesLabel != null) {
				minutesLabel.setVisibility(hasFraction ? View.VISIBLE : View.GONE);
				minutesLabel.setText(fraction);
			}
			return;
		}

		// Side padding of 5% of the width, at least 14 dp; focus mode uses 3%, at least 10 dp.
		int padding = Math.max((int) (availableWidth * (focusMode ? 0.03f : 0.05f)),
				(int) (14 * getResources().getDisplayMetrics().density));
		if (focusMode) {
			padding = Math.max((int) (availableWidth * 0.03f),
					(int) (10 * getResources().getDisplayMetrics().density));
		}
		int layoutWidth = Math.max(1, availableWidth - padding * 2);

		ViewGroup.LayoutParams textParams = timerText.getLayoutParams();
		if (textParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams ts = (ConstraintLayout.LayoutParams) textParams;
			ts.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
			ts.startToEnd = ConstraintLayout.LayoutParams.UNSET;
			ts.endToStart = ConstraintLayout.LayoutParams.UNSET;
			ts.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
			ts.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
			ts.bottomMargin = 0;
			if (focusMode) {
				ts.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.topToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.topMargin = 0;
				ts.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.verticalBias = 0.5f;
			} else {
				ts.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.topToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.topMargin = 0;
				ts.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.verticalBias = 0f;
			}
			timerText.setLayoutParams(ts);
		}

		int contentHeight = availableHeight;
		TextPaint mainPaint = new TextPaint(timerText.getPaint());
		mainPaint.setFakeBoldText(false);
		final float REF_SIZE = 100f;
		mainPaint.setTextSize(REF_SIZE);
		String fullWithoutFraction = hours + ":" + minutes + ":" + seconds;
		float fullTextWidthAtRef = measureText(mainPaint, sign, fullWithoutFraction);
		float fractionTextWidthAtRef = hasFraction ? measureTextWidth(mainPaint, fraction) : 0f;
		float headMinuteWidthAtRef = measureText(mainPaint, sign, hours + ":" + minutes + ":");
		float secondsWidthAtRef = measureTextWidth(mainPaint, seconds);
		TextPaint boldPaint = new TextPaint(mainPaint);
		boldPaint.setFakeBoldText(true);
		float boldSecondsWidthAtRef = measureTextWidth(boldPaint, seconds);
		// The worst case adds the extra width of bold seconds, so the text still fits once the
		// seconds are bold.
		float worstTextWidthAtRef = Math.max(1f, fullTextWidthAtRef
				+ Math.max(0f, boldSecondsWidthAtRef - secondsWidthAtRef));

		float fitFactor = StopwatchUtils.isModernTheme ? 0.90f : 0.84f;
		if (focusMode) {
			fitFactor = StopwatchUtils.isModernTheme ? 0.94f : 0.88f;
		}
		// A 900 px line and a 450 px reference width give 200 x 0.84 = 168 px in the classic
		// theme, then capped by the height share.
		float maxTextSizeFromWidth = (layoutWidth * REF_SIZE / worstTextWidthAtRef) * fitFactor;
		float maxTextSizeFromHeight = contentHeight * (hasFraction
				? (focusMode ? 0.66f : 0.62f)
				: (focusMode ? 0.76f : 0.74f));
		float mainTextSize = Math.min(maxTextSizeFromWidth, maxTextSizeFromHeight);
		float smallSize = 0f;
		if (hasFraction) {
			float heightFittedFraction = Math.min(mainTextSize * 0.28f, contentHeight * 0.15f);
			float maxFractionFromWidth = layoutWidth * REF_SIZE
					/ Math.max(1f, fractionTextWidthAtRef) * 0.65f;
			smallSize = Math.min(heightFittedFraction, maxFractionFromWidth);
		}

		// Smaller fraction text in the flip theme.
		if (hasFraction && StopwatchUtils.isFlipTheme) {
			smallSize = smallSize * 0.82f;
		}

		// Vertical offset of the timer text.
		float baseTranslationYRatio = 0f;
		if (focusMode) {
			baseTranslationYRatio = hasFraction ? -0.024f : -0.014f;
		} else if (!hasFraction) {
			baseTranslationYRatio = -0.04f;
		} else {
			baseTranslationYRatio = -0.07f;
		}
		// A 1000 px container without fraction outside focus mode gives -40 px, plus 60 px in the
		// flip theme, so +20.
		float translationY = contentHeight * baseTranslationYRatio;
		if (StopwatchUtils.isFlipTheme && !focusMode) {
			float zoomedReference = hasFraction ? 0.075f : 0.06f;
			translationY += contentHeight * zoomedReference;
		}

		SpannableStringBuilder sb = new SpannableStringBuilder(baseTime);
		CharSequence oldTime = animateTextViewChange(baseTime, timerText);
		int primaryColor = StopwatchUtils.primaryTextColor;
		int signColor = primaryColor;
		if (signLen > 0) {
			sb.setSpan(new ForegroundColorSpan(signColor),
					0,
					signLen,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Zero hours are dimmed; minutes and the second colon stay bright when hours or minutes
		// are nonzero.
		int hr = iconRes > 0 ? primaryColor : 0x66FFFFFF;
		int mn = (iconRes > 0 || colorRes > 0) ? primaryColor : 0x66FFFFFF;
		int colon = (iconRes > 0 || colorRes > 0) ? accentColor : 0x66FFFFFF;
		sb.setSpan(new ForegroundColorSpan(hr), signLen, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(hr), colon1Start, colon1End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(mn), colon1End, colon2Start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(colon), colon2Start, colon2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(accentColor), secondsStart, secondsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Size spans go on after the colours, then the seconds are made bold.
		applySizeSpan(sb, mainTextSize, signLen, baseTime.length());
		sb.setSpan(new StyleSpan(Typeface.BOLD), secondsStart, secondsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int flipAccent = accentColor;
		if (StopwatchUtils.isFlipTheme && timerState != TimerState.RUNNING) {
			flipAccent = getTintColor();
		}
		if (StopwatchUtils.isFlipTheme) {
			if (fullscreen) {
				SpanHelper.applySignedFlipDigits(sb, 0, endSpan,
						hr, oldTime, 0, this::getFlipProgress);
			} else {
				SpanHelper.applyFlipDigits(sb, startSpan, endSpan,
						hr, oldTime, signLen, this::getFlipProgress);
			}
			SpanHelper.applyFlipDigits(sb, colon1End, colon2Start,
					mn, oldTime, colon1End, this::getFlipProgress);
			SpanHelper.applyTintedFlipDigits(sb, secondsStart, secondsEnd,
					getButtonTint(flipAccent), flipAccent, oldTime, secondsStart, this::getFlipProgress);
		}

		timerText.setSingleLine(true);
		timerText.setMaxLines(1);
		timerText.setMinLines(1);
		timerText.setPadding(padding, 0, padding, 0);
		timerText.setText(sb);
		timerText.setLineSpacing(0f, 1.0f);
		timerText.setTranslationY(translationY);

		// Where the centred text sits in the view: its left edge and the end of the seconds, used
		// to pin the buttons and the fraction.
		float visibleLayoutWidth = Math.max(1, timerText.getWidth()
				- timerText.getPaddingLeft() - timerText.getPaddingRight());
		float freeSpace = visibleLayoutWidth - (fullTextWidthAtRef / REF_SIZE) * mainTextSize;
		float actualTextX = timerText.getPaddingLeft() + freeSpace / 2f;
		float separatorX = actualTextX + (headMinuteWidthAtRef / REF_SIZE) * mainTextSize
				+ (secondsWidthAtRef / REF_SIZE) * mainTextSize;
		positionButtons(actualTextX, separatorX);
		// The fraction sits 22% of the text size above the text's offset; the flip theme places
		// the repeat row at 4% instead.
		float fractionY = translationY - mainTextSize * 0.22f;
		float centiseconds = fractionY;
		if (StopwatchUtils.isFlipTheme && !focusMode) {
			centiseconds = translationY - mainTextSize * 0.04f;
		}
		lastTextX = actualTextX;
		fadeOffset = centiseconds;
		positionInfo(actualTextX, centiseconds);
		if (minutesLabel != null) {
			if (hasFraction) {
				minutesLabel.setVisibility(View.VISIBLE);
				if (StopwatchUtils.isFlipTheme) {
					SpannableStringBuilder fractionBuilder = new SpannableStringBuilder(fraction);
					SpanHelper.applyFlipStyle(fractionBuilder, 0, fractionBuilder.length(),
							getButtonTint(flipAccent),
							flipAccent, StopwatchUtils.colorBackground);
					minutesLabel.setText(fractionBuilder);
				} else {
					minutesLabel.setText(fraction);
				}
				minutesLabel.setTextColor(accentColor);
				minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
				minutesLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				ViewGroup.LayoutParams fp = minutesLabel.getLayoutParams();
				if (fp instanceof ConstraintLayout.LayoutParams) {
					ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) fp;
					lp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
					lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
					lp.topToBottom = R.id.txt_timer;
					lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
					lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
					lp.startToStart = R.id.txt_timer;
					lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
					lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
					lp.endToEnd = R.id.txt_timer;
					lp.topMargin = 0;
					lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
					lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
					lp.horizontalBias = 0.5f;
					minutesLabel.setLayoutParams(lp);
				}
				float fractionWidth = (fractionTextWidthAtRef / REF_SIZE) * smallSize;
				// The translation centres the fraction under the end of the seconds, measured from
				// the view's centre.
				float attachedFractionX = separatorX - fractionWidth / 2f - timerText.getWidth() / 2f;
				minutesLabel.setTranslationX(attachedFractionX);
				minutesLabel.setTranslationY(fractionY);
			} else {
				minutesLabel.setVisibility(View.GONE);
				minutesLabel.setTranslationX(0f);
				minutesLabel.setTranslationY(0f);
			}
		}
	}

	/**
	 * Lays a view out below timer_separator, filling the rest of the parent with equal side
	 * margins; used for the modern portrait dial and arc.
	 */
	public final void layoutSeparator(View separator, int leftMargin, int topMargin, int bottomMargin) {
		if (separator == null) return;
		ViewGroup.LayoutParams params = separator.getLayoutParams();
		if (!(params instanceof ConstraintLayout.LayoutParams)) return;

		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
		lp.width = 0;
		lp.height = 0;
		lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
		lp.topToBottom = R.id.timer_separator;
		lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
		lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
		lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
		lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.leftMargin = leftMargin;
		lp.setMarginStart(leftMargin);
		lp.rightMargin = leftMargin;
		lp.setMarginEnd(leftMargin);
		lp.topMargin = topMargin;
		lp.bottomMargin = bottomMargin;
		lp.horizontalBias = 0.5f;
		lp.verticalBias = 0.5f;
		separator.setLayoutParams(lp);
	}

	/**
	 * Focus mode with a stopped timer and no countdown, the case where a tap starts the timer.
	 */
	public final boolean isCompactIdle() {
		return focusMode && timerState == TimerState.STOPPED && !isDelayStartRunning();
	}

	/**
	 * Modern landscape: stretches the edit button toward the left edge by xOffset; 0 undoes a
	 * stretch.
	 */
	public final void applyButtonOffset(int xOffset) {
		if (editButton == null) return;
		saveButtonLayout();
		if (isFocusModeActive() && xOffset > 0) {
			ViewGroup.LayoutParams raw = editButton.getLayoutParams();
			if (raw instanceof ConstraintLayout.LayoutParams) {
				int base = buttonWidth > 0 ? buttonWidth :
						getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
				ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
				lp.width = (int) (base + xOffset);
				lp.leftMargin = (int) (buttonLeftMargin - xOffset);
				lp.setMarginStart((int) (buttonStartMargin - xOffset));
				editButton.setLayoutParams(lp);
				editButton.setPadding(paddingLeft + xOffset, paddingTop, paddingRight, paddingBottom);
				layoutPending2 = true;
			}
		} else if (layoutPending2) {
			applyButtonLayout();
		}
	}

	/**
	 * Landscape text mode: stacks the time as hours:minutes or minutes over seconds, with an
	 * optional fraction line and, in the flip theme without hours, a small blank line between.
	 */
	public final void applyMultiLineText(String time, boolean fullscreen) {
		if (timerText == null) return;
		TimeParts parts = parseTime(time);
		if (parts == null) return;

		int accentColor = textColor;
		if (accentColor == 0) {
			accentColor = timerData.color;
		}
		String hours = parts.hours;
		String minutes = parts.minutes;
		String seconds = parts.seconds;
		String fraction = parts.fraction;
		boolean hasFraction = parts.hasFraction;
		boolean compactTime = parts.iconRes > 0;
		int topIconRes = parts.iconRes;
		int trailingIconRes = parts.colorRes;

		String sign = fullscreen ? (StopwatchUtils.isFlipTheme ? "+" : "+\u2060") : "";

		// The top line is H:MM when hours are nonzero, else MM.
		String compactValue = compactTime ? hours + ":" + minutes : minutes;
		String compactBase = sign + compactValue;

		// Flip theme without hours: a blank spacer line sits between the top line and the seconds
		boolean needsGap = StopwatchUtils.isFlipTheme && !compactTime;
		String lineBreak = needsGap ? "\n \n" : "\n";
		String baseTime = compactBase + lineBreak + seconds + (hasFraction ? "\n" + fraction : "");

		int signLen = sign.length();

		// Range of the spacer line's blank character.
		int spacerStart = needsGap ? compactBase.length() + 1 : -1;
		int spacerEnd = needsGap ? spacerStart + 1 : -1;

		// With no sign, minutes '02', seconds '03' and no gap: top 0..2, break 2..3 and seconds
		// 3..5.
		int secondsLineStart = compactBase.length() + lineBreak.length();
		int secondsLineEnd = secondsLineStart + seconds.length();
		int fractionLineStart = hasFraction ? secondsLineEnd + 1 : -1;
		int fractionLineEnd = hasFraction ? fractionLineStart + fraction.length() : -1;

		// Font sizing (use actual text composition)
		int availableWidth = getContentWidth(timerContainer, timerText);
		View displayView = timerContainer != null ? timerContainer : timerText;
		int availableHeight = displayView.getHeight();
		int padding = Math.max((int) (availableWidth * 0.07f),
				(int) (16 * getResources().getDisplayMetrics().density));
		int layoutWidth = Math.max(1, availableWidth - padding * 2);

		TextPaint mainPaint = new TextPaint(timerText.getPaint());
		mainPaint.setFakeBoldText(false);
		mainPaint.setTextSize(100f);
		float baseHeaderWidth = measureText(mainPaint, sign, compactValue);

		TextPaint boldPaint = new TextPaint(timerText.getPaint());
		boldPaint.setFakeBoldText(true);
		boldPaint.setTextSize(100f);
		float seconds100 = measureTextWidth(boldPaint, seconds);
		float fontScale = StopwatchUtils.isModernTheme ? 0.84f : 0.88f;
		// The top line fits the width at 88% (84% in the modern theme), up to 11.5% of the height;
		// seconds fit the width up to 24.5%; the fraction gets at most 12% of the width or 5.2% of
		// the height.
		float textSizeMain = Math.min(layoutWidth * 100f / baseHeaderWidth * fontScale, availableHeight * 0.115f);
		float textSizeSeconds = Math.min(layoutWidth * 100f / seconds100 * fontScale, availableHeight * 0.245f);
		float size = compactTime ? textSizeMain : textSizeSeconds;
		float textSizeFraction = Math.min(availableWidth * 0.12f, availableHeight * 0.052f);

		SpannableStringBuilder sb = new SpannableStringBuilder(baseTime);
		// The fade compares without the fraction line, so fraction changes do not start a flip.
		CharSequence oldTime = animateTextViewChange(compactBase + lineBreak + seconds, timerText);
		int primaryColor = StopwatchUtils.primaryTextColor;
		int signColor = primaryColor;
		int secondsColor = accentColor;
		int fractionColor = accentColor;

		if (signLen > 0) {
			sb.setSpan(new ForegroundColorSpan(signColor),
					0,
					signLen,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (compactTime) {
			int secondSegmentStart = signLen + hours.length();
			int separatorStart = secondSegmentStart + 1;
			int hourColor = topIconRes > 0 ? primaryColor : 0x66FFFFFF;
			int separatorSpan = (topIconRes > 0 || trailingIconRes > 0) ? primaryColor : 0x66FFFFFF;
			sb.setSpan(new ForegroundColorSpan(hourColor),
					signLen,
					secondSegmentStart,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(hourColor),
					secondSegmentStart,
					separatorStart,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(separatorSpan),
					separatorStart,
					separatorStart + 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			int trailingClockColor = trailingIconRes > 0 ? primaryColor : 0x66FFFFFF;
			sb.setSpan(new ForegroundColorSpan(trailingClockColor),
					signLen,
					compactBase.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The top line uses the hours-and-minutes size when hours show, else the seconds size.
		applySizeSpan(sb, size, signLen, compactBase.length());

		// Invisible, small spacer line
		if (needsGap) {
			int spacerSize = Math.max(dpToPx(10), Math.round(textSizeSeconds * 0.052f));
			sb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
					spacerStart, spacerEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new AbsoluteSizeSpan(spacerSize),
					spacerStart, spacerEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		sb.setSpan(new ForegroundColorSpan(secondsColor),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new AbsoluteSizeSpan((int) textSizeSeconds),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (hasFraction) {
			sb.setSpan(new ForegroundColorSpan(fractionColor),
					fractionLineStart, fractionLineEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new AbsoluteSizeSpan((int) textSizeFraction),
					fractionLineStart, fractionLineEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		int flipAccent = accentColor;
		if (StopwatchUtils.isFlipTheme && timerState != TimerState.RUNNING) {
			flipAccent = getTintColor();
		}

		if (StopwatchUtils.isFlipTheme) {
			if (compactTime) {
				int secondSegmentStart = signLen + hours.length();
				int separatorStart = secondSegmentStart + 1;
				int hourColor = topIconRes > 0 ? primaryColor : 0x66FFFFFF;
				int separatorSpan = (topIconRes > 0 || trailingIconRes > 0) ? primaryColor : 0x66FFFFFF;
				if (fullscreen) {
					SpanHelper.applySignedFlipDigits(sb, 0,
							secondSegmentStart,
							hourColor,
							oldTime,
							0, this::getFlipProgress);
				} else {
					SpanHelper.applyFlipDigits(sb, signLen,
							secondSegmentStart,
							hourColor,
							oldTime,
							signLen, this::getFlipProgress);
				}
				SpanHelper.applyFlipDigits(sb, separatorStart,
						separatorStart + 2,
						separatorSpan,
						oldTime,
						separatorStart, this::getFlipProgress);
			} else {
				int compactBudget = trailingIconRes > 0 ? primaryColor : 0x66FFFFFF;
				if (fullscreen) {
					SpanHelper.applySignedFlipDigits(sb, 0, compactBase.length(),
							compactBudget,
							oldTime,
							0, this::getFlipProgress);
				} else {
					SpanHelper.applyFlipDigits(sb, signLen, compactBase.length(),
							compactBudget,
							oldTime,
							signLen, this::getFlipProgress);
				}
			}
			SpanHelper.applyTintedFlipDigits(sb, secondsLineStart,
					secondsLineEnd,
					getButtonTint(flipAccent),
					flipAccent,
					oldTime,
					secondsLineStart, this::getFlipProgress);
			if (hasFraction) {
				SpanHelper.applyFlipStyle(sb, fractionLineStart,
						fractionLineEnd,
						getButtonTint(flipAccent),
						flipAccent, StopwatchUtils.colorBackground);
			}
		}

		// Two lines, three with a fraction, and one more for the gap.
		int maxLines = hasFraction ? 3 : 2;
		if (needsGap) maxLines += 1; // spacer between minutes and seconds
		timerText.setSingleLine(false);
		timerText.setMaxLines(maxLines);
		timerText.setMinLines(maxLines);
		timerText.setPadding(padding, 0, padding, 0);
		// The line breaks carry no size span and take the view's own size, which sets the height
		// of their line: at the fraction's size each line is as tall as its digits.
		timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFraction);
		timerText.setText(sb);
		timerText.setTranslationY(focusMode ? 0f : (availableHeight * 0.012f));
		// Line spacing below 1 pulls the lines together; the factor differs per theme and layout.
		float easedBlockCompression;
		if (StopwatchUtils.isFlipTheme) {
			easedBlockCompression = hasFraction ? 0.86f : 0.92f;
		} else if (compactTime) {
			easedBlockCompression = hasFraction ? 0.96f : 0.90f;
		} else {
			easedBlockCompression = hasFraction ? 0.82f : 0.80f;
		}
		timerText.setLineSpacing(0f, easedBlockCompression);
		if (minutesLabel != null) minutesLabel.setVisibility(View.GONE);
	}
    public TextView secondaryText;
    public long hourHandAngle;

    /**
     * Centres the play icon on the dial.
     */
    public final void centerPlayIcon() {
        View icon = this.playIcon;
        if (icon != null) {
            final ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.topToTop = R.id.timerView;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = R.id.timerView;
                clp.startToStart = R.id.timerView;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = R.id.timerView;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                clp.verticalBias = 0.5f;
                playIcon.setLayoutParams(clp);
            }
        }
    }

    /**
     * Puts the fraction label under the time text, centred across the parent.
     */
    public final void layoutTimerText() {
        View text = this.fractionText;
        if (text != null) {
            final ViewGroup.LayoutParams lp = text.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.topToBottom = R.id.txt_timer;
                clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                fractionText.setLayoutParams(clp);
            }
        }
    }

    /**
     * Full-width time text above the fraction label in the modern portrait layout.
     */
    public final void layoutTimerDisplay() {
        View text = this.timerText;
        if (text != null) {
            final ViewGroup.LayoutParams lp = text.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToTop = R.id.timer_separator;
                clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                timerText.setLayoutParams(clp);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Proximity shortcut on the timer page. Covering runs the move action at once and posts the
     * hold action for 2 s later; uncovering cancels the hold and dims the hint.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY &&
                MainActivity.viewPager.getCurrentItem() == 2) {
            // Near when the reading is below the sensor's maximum range.
            if (event.values[0] < event.sensor.getMaximumRange()) {
                if (sensorArmed) {
                    sensorArmed = false;

                    snackbar
                            .setText(getResources().getString(R.string.none));
                    switch (MainActivity.proximityMoveTimerAction) {
                        case "start_pause":
                            if (timerState.equals(TimerState.RUNNING)) {
                                applyTimerSettings();
                                snackbar
                                        .setText(getResources().getString(R.string.pause));
                            } else if (timerState.equals(TimerState.PAUSED)) {
                                resume();
                                snackbar
                                        .setText(getResources().getString(R.string.resume));
                            } else if (timerState.equals(TimerState.STOPPED)) {
                                startOrResume();
                                snackbar
                                        .setText(getResources().getString(R.string.start));
                            }
                            break;
                        case "1min":
                            snackbar
                                    .setText("+1 min");
                            addSeconds(60,snackbar);
                            break;
                        case "15sec":
                            snackbar
                                    .setText("+15 sec");
                            addSeconds(15,snackbar);
                            break;
                        case "restart":
                            snackbar
                                    .setText(getResources().getString(R.string.reset));
                            reset(false);
                            resetViews();
                            if (MainActivity.resetBeepEnabled)
                                StopwatchUtils.playBeep(getContext());
                            break;
                    }

                    if (MainActivity.proximityMoveTimerAction.equals("none")) {
                        snackbar
                                .setText(getResources().getString(R.string.none));
                    }

                    // Hint icon and text become fully opaque while covered.
                    hintText.getCompoundDrawables()[0].setAlpha(255);
                    hintText.setTextColor(Color.WHITE);

                    snackbar
                            .setDuration(2000);
                    snackbar
                            .show();

                    // The hold runs only if nothing removes it within 2 s; sensorArmed is set
                    // again after 300 ms on a separate handler.
                    handler.postDelayed(actionRunnable, 2000L);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           setStartEnabledStatic(TimerFragment.this, true);
                        }
                    }, 300L);
                }
            } else {
                handler.removeCallbacks(actionRunnable);
                Drawable[] d = hintText.getCompoundDrawables();
                d[0].mutate();
                d[0].setAlpha(128);
                hintText.setTextColor(0x80FFFFFF);
            }

        }
    }

    /**
     * Dial touches. In focus mode taps start or unlock. Otherwise, when not running, the hands can
     * be dragged to set the duration, and taps hit the dial buttons.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int cx = timerView.centerX;
        final int cy = timerView.centerY;


        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();

                if (tryHandleTap()) return true;
                showFocusModeUnlockDialog();
            }
            return true;
        }

        view.performClick();
        if (shouldShowStartButton()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Long-press on the classic dial's reset area clears the duration; the check runs
                // after the long-press timeout using the down position.
                if (timerState != TimerState.RUNNING && !StopwatchUtils.isModernTheme) {
                    hasSensor = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isActiveStatic(TimerFragment.this)) {
                                if (x >= getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().left && x < getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().right &&
                                        y >= getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().top && y < getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().bottom) {
                                    callRefreshTimerDisplay(TimerFragment.this);
                                }
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }


                if (timerState != TimerState.RUNNING &&
                        !timerView.isDisabled) {
                    // Calculate the initial touch angles for each handle
                    if (x >= timerView.secondHandX - timerView.shadowRadius &&
                            x < timerView.secondHandX + timerView.shadowRadius &&
                            y >= timerView.secondHandY - timerView.shadowRadius &&
                            y < timerView.secondHandY + timerView.shadowRadius) {
                        timerView.isDraggingSecond = true;

                        // Starting angle: 360 per whole minute plus 180 when partway into a
                        // minute. 90000 ms gives 360 + 180 = 540.
                        long elapsed = Math.abs(timerView.elapsedMillis);
                        long currentSeconds = Math.abs(elapsed / 1000) % 60;

                        int sweep =
                                currentSeconds == 0 ? 0 : 180;

                        long sweepSeconds = elapsed > 0 ? sweep : 0;
                        long minutePart = Math.abs(elapsed / (60 * 1000)) * 360;

                        // convert everything to angle
                        lastTickTime = minutePart + sweepSeconds;

                        //add seconds to data
                        timerData.duration = timerView.elapsedMillis / 1000;
                        CustomViewPager.swipeEnabled = false;
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }

                    if (x >= timerView.minuteHandX - timerView.shadowRadius &&
                            x < timerView.minuteHandX + timerView.shadowRadius &&
                            y >= timerView.minuteHandY - timerView.shadowRadius &&
                            y < timerView.minuteHandY + timerView.shadowRadius) {
                        timerView.isDraggingMinute = true;

                        long elapsed = Math.abs(timerView.elapsedMillis);
                        long currentMinutes = Math.abs(elapsed / (60 * 60 * 1000));

                        int sweep =
                                elapsed / (Math.abs(60 * 1000) - 1) <= 0 ? 0 : 180;

                        hourHandAngle = currentMinutes * 360 + sweep;
                        //add seconds to data
                        timerData.duration = timerView.elapsedMillis / 1000;
                        CustomViewPager.swipeEnabled = false;
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (timerView.isDraggingSecond) { // seconds dragging
                    int dx = x - cx;
                    int dy = cy - y; // Inverted Y for clockwise angle calculation

                    // atan2(dx, dy) with y inverted gives the clockwise angle from 12 o'clock: a
                    // touch straight to the right is 90 degrees, one to the left is -90 and
                    // becomes 270.
                    int angleInDegrees = (int) Math.toDegrees(Math.atan2(dx, dy));
                    long nextTick = angleInDegrees;
                    if (angleInDegrees % 360 < 0) {
                        nextTick += 360;
                    }

                    // unwrap the angle so it stays within half a turn of the previous one
                    while (Math.abs(nextTick - lastTickTime) > 180) {
                        nextTick += nextTick > lastTickTime ? -360 : 360;
                    }
                    // The unwrapped angle is clamped to 0..21599997 degrees.
                    nextTick = nextTick <= 0 ? 0L : nextTick >= 21599997L ? 21599997L : nextTick;

                    lastTickTime = nextTick;

                    //add seconds to layout
                    long millis = Math.abs(timerData.duration * 1000);
                    String hhmmss = StopwatchUtils.formatElapsed(millis);
                    updateDisplay(hhmmss,
                            millis,
                            false);
                    //add seconds to data
                    timerData.duration = lastTickTime / 6;
                    timerView.postInvalidate();
                }

                if (timerView.isDraggingMinute) { // minutes dragging
                    int dx = x - cx;
                    int dy = cy - y;
                    int angleInDegrees = (int) Math.toDegrees(Math.atan2(dx, dy));
                    long next = angleInDegrees;
                    if (angleInDegrees % 360 < 0) {
                        next += 360;
                    }

                    while (Math.abs(next - hourHandAngle) > 180) {
                        next += next > hourHandAngle ? -360 : 360;
                    }

                    // The unwrapped angle is clamped to 0..359999 degrees.
                    next = next <= 0 ? 0 : next >= 1 * 360000 - 1 ? 1 * 360000 - 1 : next;

                    hourHandAngle = (next);

                    long millis = Math.abs(timerData.duration * 1000);
                    long mins = Math.abs(millis / 1000) % 60;
                    //add minutes to layout

                    String hhmmss = StopwatchUtils.formatElapsed(millis);
                    updateDisplay(hhmmss,
                            millis,
                            false);
                    //add minutes to data
                    timerData.duration = (long) (hourHandAngle / 6 * 60) + mins;
                    timerView.postInvalidate();
                }
                break;

            case MotionEvent.ACTION_UP:

                hasSensor = false;

                // Modern theme +1 min and +15 s buttons beside the centre, ignored at the end of a
                // drag. The change is saved through applyTimerSettings.
                if (timerState != TimerState.RUNNING && StopwatchUtils.isModernTheme) {
                    //button +1min
                    if (x >= timerView.leftButtonX - timerView.shadowRadius &&
                            x < timerView.leftButtonX + timerView.shadowRadius &&
                            y >= timerView.centerY - timerView.shadowRadius &&
                            y < timerView.centerY + timerView.shadowRadius &&
                            !timerView.isDraggingSecond &&
                            !timerView.isDraggingMinute) {
                        timerData.duration += 60;
                        applyTimerSettings();
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                    //button +15sec
                    if (x >= timerView.rightButtonX - timerView.shadowRadius &&
                            x < timerView.rightButtonX + timerView.shadowRadius &&
                            y >= timerView.centerY - timerView.shadowRadius &&
                            y < timerView.centerY + timerView.shadowRadius &&
                            !timerView.isDraggingSecond &&
                            !timerView.isDraggingMinute) {
                        timerData.duration += 15;
                        applyTimerSettings();
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }

                // Classic theme reset and edit areas drawn on the dial; a locked control opens the
                // unlock slider instead.
                if (!StopwatchUtils.isModernTheme) {
                    if (x >= timerView.resetButtonDrawable.getBounds().left && x < timerView.resetButtonDrawable.getBounds().right &&
                            y >= timerView.resetButtonDrawable.getBounds().top && y < timerView.resetButtonDrawable.getBounds().bottom) {
                        final SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
                        if (isLocked &&
                                prefs.getBoolean("lockTmArray_" + "1", false)) {
                            showUnlockDialog();
                        } else {
                            reset(false);
                        }
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }

                    if (x >= timerView.editButtonDrawable.getBounds().left && x < timerView.editButtonDrawable.getBounds().right &&
                            y >= timerView.editButtonDrawable.getBounds().top && y < timerView.editButtonDrawable.getBounds().bottom) {
                        if (isLocked) {
                            final SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
                            if (prefs.getBoolean("lockTmArray_" + "2", false)) {
                                showUnlockDialog();
                            } else {
                                showEditDialog();
                            }
                        } else {
                            showEditDialog();
                        }
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }

                // Taps on the face square start or pause.
                if (isInsideProgress(x, y)) {
                    handleStartClick();
                }

                // After a drag the new duration is saved and swipes come back.
                if (timerView.isDraggingSecond) {
                    applyTimerSettings();
                    CustomViewPager.swipeEnabled = true;
                }

                if (timerView.isDraggingMinute) {
                    applyTimerSettings();
                    CustomViewPager.swipeEnabled = true;
                }

                timerView.isDraggingSecond = false;
                timerView.isDraggingMinute = false;

                break;
        }
        return true;
    }


    /**
     * Slide-to-unlock dialog; completing the slide unlocks all controls.
     */
    public void showUnlockDialog() {
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = v.findViewById(R.id.unlock_slider);
        slider.setInnerColor(timerData.color);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        if (StopwatchUtils.isNotVeryLight(timerData.color))
            slider.setIconColor(Color.WHITE);
        else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(StopwatchUtils.primaryTextColor);

        slider.setAnimDuration(0L);
        final Dialog dialog = new Dialog(getContext());
        slider.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                finishTimerUi(TimerFragment.this);
                dialog.dismiss();
            }

        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(v);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }



    /**
     * Clears animation and multi-line styling from the time and fraction views before another mode
     * draws them.
     */
    public final void resetTextViews() {
        resetTextView(timerText);
        resetTextView(minutesLabel);
    }

    /**
     * Modern portrait hybrid layout: time on top, fraction under it, dial and arc filling the rest
     * and the icon centred on the dial.
     */
    public final void updateLayout() {
        HSTimerMaterialView tmv = timerView;
        if (tmv != null && !isLandscape()) {

            final int sideMargin = getResources().getDimensionPixelSize(R.dimen.custom_view_margin);
            final int topMargin = getResources().getDimensionPixelSize(R.dimen.top_custom_view_margin);
            final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_custom_view_margin);

            layoutTimerDisplay();

            layoutTimerText();

            layoutSeparator(timerView, sideMargin, topMargin, bottomMargin);

            layoutSeparator(delayArcView, sideMargin, topMargin, bottomMargin);

            centerPlayIcon();


        }
    }

    public final void resetTextView(TextView textView) {
        if (textView == null)
            return;
        // cancel animations
        textView.animate().cancel();
        // reset rotation
        textView.setRotationX(0f);
        // reset scale
        textView.setScaleX(1f);
        textView.setScaleY(1f);
        // reset translation if used
        textView.setTranslationX(0f);
        textView.setTranslationY(0f);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setMinLines(1);
        textView.setPadding(0, 0, 0, 0);
        textView.setLineSpacing(0f, 1f);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * Stroke width: 1 dp in landscape, 2 dp in portrait.
     */
    public final int getStrokePixels() {
        final float density = getResources().getDisplayMetrics().density;
        float dp = isLandscape() ? 1f : 2f;
        return (int) (density * dp);
    }



    /**
     * Clears the loop count and submits the timer with a zero duration through onAccept, which
     * resets it.
     */
    public final void refreshTimerDisplay() {
        if (timerData != null) {
            timerData.loopCount = 0;
        }
        onAccept(String.valueOf(timerData.name),
                0,
                timerData.loopTotal,
                timerData.color,
                timerData.vibrateSound,
                timerData.uriTone,
                timerData.id
        );
        updateFocusPanel();
    }

    /**
     * Shows the delay countdown from the stored length. Start-button mode turns the play icon into
     * the progress button, text mode uses the big number in the time view, other modes show the
     * arc and number. With no delay stored only the controls refresh.
     */
    public void startDelayedTimer() {
        // An armed delay in classic text focus mode keeps the overlay hidden.
        if (isTimerActive()) {
            hideTimerViews();
            return;
        }

        delayStartState = DelayStartState.valueOf(
                preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))
        );

        if (!delayStartState.equals(DelayStartState.INACTIVE)) {

            initViews();
            updateArcColor();
            if (timerView != null) {
                timerView.isDisabled = true;
                timerView.invalidate();
            }

            accumulatedTime = preferences.getLong(
                    "TIMER_DELAY_START_TIME",
                    3L
            );
            updateTimeTextSize();
            // A stored 3 gives a total of 3000 ms.
            delayArcView.totalMillis = (
                    accumulatedTime * 1000
            );

            boolean isEmbeddedRetro = focusViewMode == 1;
            int visibility = isEmbeddedRetro ? View.INVISIBLE : View.VISIBLE;
            delayArcView.setVisibility(visibility);
            centerNumberText.setVisibility(visibility);

            if (isEmbeddedRetro && shouldShowStartButton() && playIcon != null) {
                playIcon.setVisibility(View.VISIBLE);
                playIcon.setAlpha(1f);
                updateStartIcon(getVisibleTimerColor());
                layoutEditIcon();
                updateButtonBar();
            } else {
                playIcon.setVisibility(View.INVISIBLE);
            }

            // Only the bottom bar is laid out again: refreshLayout ends in updateDelayStartState,
            // which comes back here.
            if (isEmbeddedRetro)
                refreshBottomLayout(true);
            else
                refreshBottomLayoutDefault();
        }
        updateControls2();
    }


    /**
     * Stored delay state, or INACTIVE before preferences is loaded.
     */
    public final DelayStartState getDelayStartState() {
        if(preferences == null)
            return DelayStartState.INACTIVE;
        final String delayStart = preferences.getString(
                "TIMER_DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)
        );
        return DelayStartState.valueOf(delayStart);
    }

    /**
     * Shows the armed delay: the stored length as the number, a full arc kept hidden until started
     * and the start icon in text mode.
     */
    public void resetDelayStart() {
        if (isTimerActive()) {
            hideTimerViews();
            return;
        }

        timerView.isDisabled = false;
        timerView.invalidate();


        initViews();
        updateArcColor();

        accumulatedTime = preferences.getLong(
                "TIMER_DELAY_START_TIME",
                3L
        );
        styleCenterNumberText();

        centerNumberText.setText("" + accumulatedTime);

        // Resets the arc to a full, unstarted delay. For a stored 3, totalMillis and remainingMillis
        // both become 3000.
        delayArcView.angle = 0;
        delayArcView.totalMillis = accumulatedTime * 1000;
        delayArcView.remainingMillis = accumulatedTime * 1000;
        delayArcView.invalidate();


        boolean isEmbeddedRetro = focusViewMode == 1;
        centerNumberText.setVisibility(isEmbeddedRetro ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);

        if (!isEmbeddedRetro)
            updateTimeIcon();

        boolean show = isEmbeddedRetro && !focusMode;

        playIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!StopwatchUtils.isModernTheme && show) {
            playIcon.setAlpha(1f);
            if (shouldShowStartButton()) {
                applyButtonStyles();
                layoutEditIcon();
            } else {
                setPlayIcon(R.drawable.play_icon, isTimerActive(), getVisibleTimerColor());
            }
        }

        // As in startDelayedTimer: refreshLayout would come back here through updateDelayStartState.
        if (isEmbeddedRetro)
            refreshBottomLayout(true);
        else
            refreshBottomLayoutDefault();
        updateControls2();

    }

    /**
     * Classic text mode puts the time text above the big bar with 6 dp between; other modes centre
     * it in the parent.
     */
    public final void layoutRetroButtonBar() {
        if(timerText != null) {
            final ViewGroup.LayoutParams lp = timerText.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                boolean retroEmbedded = !StopwatchUtils.isModernTheme && focusViewMode == 1;
                clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = retroEmbedded ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
                clp.bottomToTop = retroEmbedded ? R.id.retro_big_time_button_bar : ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = retroEmbedded ? dpToPx(6) : 0;
                clp.verticalBias = 0.5f;
                timerText.setLayoutParams(clp);
            }
        }
    }

    /**
     * Finds the timer list page by its fragment tag once and keeps it.
     */
    public final void findTimerPage() {
        if (timerListPage == null) {
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                String tag = MainActivity.getFragmentTag(3);
                timerListPage = (TimerListFragment) fm.findFragmentByTag(tag);

            }
        }
    }

    /**
     * In focus mode starts a stopped timer; other states ignore the tap.
     */
    public final boolean tryHandleTap() {
        if (!isCompactIdle()) return false;// else ignore tap
        handleStartClick();
        clearClickListeners();
        return true;
    }

	/**
	 * Main setup: reads focus settings and preferences, binds portrait views and listeners or
	 * inflates landscape content, loads the selected timer and its controller, applies focus mode
	 * and posts the first full layout.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			hostActivity = getActivity();
			vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			SharedPreferences activityPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
			focusMode = activityPrefs.getBoolean("tm_focus_mode", false);
			focusViewMode = activityPrefs.getInt("tm_focus_view_mode", 0);
			// exitActiveMode then enterActiveMode apply the premium rule to the stored mode before
			// anything is laid out.
			exitActiveMode();
			enterActiveMode();
			Context context = hostActivity;
			preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}

		if (!isLandscape()) {
			if (getView() != null) {
				editButton = getView().findViewById(R.id.btn_edit);
				timerSetText = getView().findViewById(R.id.timer_set);
				resetButton = getView().findViewById(R.id.btn_reset);
				saveButtonLayout();
				captureButtonLayout();
				bigButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);

				if (StopwatchUtils.isModernTheme) {
					if (getContext() != null) {
						editButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
						resetButton.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
					}
					editButton.getBackground().mutate();
					editButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.SRC_IN));

					boolean isDarkColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
					if (isDarkColor) {
						resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
					} else {
						resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
					}
				} else {
					editButton.setVisibility(View.GONE);
					resetButton.setVisibility(View.GONE);
				}

				// Initialize SharedPreferences
				Context context = hostActivity;
				preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				centerNumberText = getView().findViewById(R.id.center_number_timer);
				delayArcView = getView().findViewById(R.id.timer_delay_arc);
				updateArcColor();

				// The reset click follows the reset lock.
				resetButton.setOnClickListener(view -> onResetClicked());
			}

			resetButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (timerState != TimerState.RUNNING) {
						callRefreshTimerDisplay(TimerFragment.this);
					}
					return true; // Return true to indicate the event is consumed
				}
			});

			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MainActivity.vibrateOnTapEnabled) {
						getVibrator(TimerFragment.this).vibrate(40L);
					}
					if (isLockedStatic(TimerFragment.this)) {
						SharedPreferences prefs = getHost(TimerFragment.this).getPreferences(Context.MODE_PRIVATE);
						boolean lockTmArray_2 = prefs.getBoolean("lockTmArray_2", false);
						if (lockTmArray_2) {
							showUnlockDialog();
						} else {
							openEditDialog(TimerFragment.this);
						}
					} else {
						openEditDialog(TimerFragment.this);
					}
				}
			});

			timerContainer = getView().findViewById(R.id.timer_container);
			applyWindowInsets(timerContainer);

			setupTouchOverlay();

			playIcon = getView().findViewById(R.id.start_pause_button);
			playIcon.setColorFilter(StopwatchUtils.primaryTextColor);
			playIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleStartClick();
				}
			});
			applyButtonTheme();

			timerView = getView().findViewById(R.id.timerView);
			timerView.setOnTouchListener(this);

			fractionText = getView().findViewById(R.id.timer_separator);
			if (fractionText != null) {
				fractionText.setTextColor(StopwatchUtils.primaryTextColor);
			}
			hoursSecondsLabel = getView().findViewById(R.id.hours_seconds_text_label);
			elapsedLabel = getView().findViewById(R.id.elapsed_text_label);
			if (hoursSecondsLabel != null) {
				hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
				elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);

				timerSetTitle = getView().findViewById(R.id.timer_set_title);
				timerSetTitle.setTextColor(StopwatchUtils.primaryTextColor);
			}
			secondsLabel = getView().findViewById(R.id.seconds_text_label);
			timerText = getView().findViewById(R.id.txt_timer);
			minutesLabel = getView().findViewById(R.id.txt_timer_time_seconds);
			durationText = getView().findViewById(R.id.txt_timer_set_time);
			elapsedText = getView().findViewById(R.id.tv_elapsed);
			flipRepeatRow = getView().findViewById(R.id.flip_repeat_row);
			flipRepeatCard = getView().findViewById(R.id.flip_repeat_card);

			clearClickListeners();
			// Portrait one-shot: sizes the play icon to radius / 3.8, resumes or restyles a stored
			// delay and sets the classic dial's bottom margin, then removes itself.
			playIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (isTimerLayoutVisible(TimerFragment.this)) {
						applyDefaultBottomLayout(TimerFragment.this);
						getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
						return;
					}
					if (getFocusViewMode(TimerFragment.this) == 1) {
						getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
						return;
					}

					ViewGroup.LayoutParams layoutParams = getIconView(TimerFragment.this).getLayoutParams();
					layoutParams.width = (int) (getTimerView(TimerFragment.this).getRadius() / 3.8f);
					layoutParams.height = (int) (getTimerView(TimerFragment.this).getRadius() / 3.8f);
					getIconView(TimerFragment.this).setLayoutParams(layoutParams);
					delayStartState = DelayStartState.valueOf(getPrefs(TimerFragment.this).getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
					if (!delayStartState.equals(DelayStartState.INACTIVE)) {
						if (delayStartState.equals(DelayStartState.RUNNING)) {
							resumeDelayStart(TimerFragment.this);
						} else {
							refreshTimerText(TimerFragment.this);
							refreshTimerIcon(TimerFragment.this);
						}
					}
					if (TimerFragment.this.isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) getTimerView(TimerFragment.this).getLayoutParams();
						if (!StopwatchUtils.isModernTheme)
							lParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.custom_view_margin));
						getTimerView(TimerFragment.this).setLayoutParams(lParams);
					}
					getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			// Same loading and migration as initTimerRecord.
			TimerModel timerTableHelper = new TimerModel(StopwatchUtils.getTimerStore(getContext()));
			Cursor cursor = timerTableHelper.query(TimerModel.TimerSnapshot.columns, null, null, null);
			SharedPreferences timerPrefs = getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
			long timerId = timerPrefs.getLong("selectedTimerId", 1L);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int idIndex = cursor.getColumnIndex("_id");
				if (idIndex != -1 && cursor.getInt(idIndex) == timerId) {
					break;
				}
				cursor.moveToNext();
			}
			// A saved id that no longer exists falls back to the first row.
			if (cursor.isAfterLast()) cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				timerData = new TimerModel.TimerSnapshot(cursor);  // Load the timer from the database
			} else {

				// No timers in the database
				if (StopwatchUtils.databaseExists(getContext(), "sw2")) {
					List<PresetDbHelper.PresetOld> presets = StopwatchUtils.getTimerDatabase(getContext()).loadPresets();  // Load presets

					if (presets.isEmpty()) {
						// Default timer if no presets
						Bundle defaultTimerBundle = createDefaultTimerBundle();
						TimerModel.TimerSnapshot defaultTimer = TimerModel.TimerSnapshot.fromBundle(defaultTimerBundle);
						defaultTimer.sortOrder = timerTableHelper.maxSortOrder() + 1;
						timerTableHelper.insertTimer(defaultTimer);
						timerData = defaultTimer;
					} else {
						// Import each old preset
						for (int i = 0; i < presets.size(); i++) {
							Bundle timerBundle = createTimerBundle(
									presets.get(i).getLabel(),
									presets.get(i).getTime() / 1000L);
							TimerModel.TimerSnapshot preset = TimerModel.TimerSnapshot.fromBundle(timerBundle);
							preset.sortOrder = timerTableHelper.maxSortOrder() + 1;
							timerTableHelper.insertTimer(preset);

							if (i == 0) {
								timerData = preset;
							}
						}
					}
				} else {
					// Default timer if no old database
					Bundle defaultTimerBundle = createDefaultTimerBundle();
					TimerModel.TimerSnapshot defaultTimer = TimerModel.TimerSnapshot.fromBundle(defaultTimerBundle);
					defaultTimer.sortOrder = timerTableHelper.maxSortOrder() + 1;
					timerTableHelper.insertTimer(defaultTimer);
					timerData = defaultTimer;
				}
			}

			cursor.close();

			// The controller is bound only after timerData is set.
			timerController = new TimerController(timerData, this);
			timerController.setFragment(getActivity());

			updateArcColor();

			setFocusMode(focusMode, false);

			if (getView() != null) {
				// This is deferred until after the current layout pass. isAdded() is checked when the
				// task runs, not when it is posted.
				getView().post(() -> {
					if (!isAdded()) return;
					refreshLayout();
					refreshState();
				});
			}
		} else {
			//LANDSCAPE
			inflateLandscapeContent(true);
			initTimerRecord();

			updateArcColor();

			setFocusMode(focusMode, false);

			if (getView() != null) {
				// Landscape also resets button offsets after the first layout.
				getView().post(() -> {
					if (!isAdded()) return;
					refreshLayout();
					refreshState();
					scheduleOffsetReset();
				});
			}
		}
	}

	/**
	 * loopCount is cleared before the controller reset so the reset starts from the first loop.
	 * findTimerPage runs before timerListPage is used.
	 */
	public final void resetTimer() {
		// Clears locks, then resets the timer through the list page, redraws and saves.
		resetViews();

		TimerModel.TimerSnapshot data = timerData;
		if (data != null) {
			data.loopCount = 0;
		}

		findTimerPage();
		if (timerListPage != null) timerListPage.resetTimer(data, true);
		timerView.postInvalidate();
		saveTimerState();
	}

	/**
	 * Default first timer: 60 s, named 'Timer 1', in the primary colour.
	 */
	public final Bundle createDefaultTimerBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("name", "Timer 1");
		bundle.putLong("duration", 60);
		bundle.putLong("usage", 0);
		bundle.putBoolean("pausing", false);
		bundle.putBoolean("running", false);
		bundle.putLong("remaining", 0);
		bundle.putLong("deadline", 0);
		bundle.putInt("color", StopwatchUtils.colorPrimary);
		bundle.putInt("vibrate_sound", 1111);
		return bundle;
	}

	/**
	 * Reset button: a locked reset shows the unlock slider, else reset(false).
	 */
	public final void onResetClicked() {
		if (hostActivity == null) {
			return;
		}

		SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
		if (isLocked && prefs.getBoolean("lockTmArray_1", false)) {
			showUnlockDialog();
		} else {
			reset(false);
		}

		if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
			vibrator.vibrate(40L);
		}
	}

	/**
	 * Stops any delay start and clears locks, then stops with the count-up animation or resets at
	 * once. ignoreChange suppresses the interstitial; onAccept passes true.
	 */
	public final void reset(boolean ignoreChange) {
		stopDelayStartService();
		resetViews();

		if (timerData != null) {
			timerData.loopCount = 0; // Reset loop count
		}

		// If animation is running, ignore the request
		if (animator != null && animator.isRunning()) {
			return;
		}

		if (timerState != TimerState.STOPPED) {
			if (StopwatchUtils.hideInvalidVisible) {
				InterstitialAd interstitialAd = MainActivity.interstitialAd;
				if (interstitialAd != null && !ignoreChange) {
					interstitialAd.show(MainActivity.activeInstance);
				}
			}

			stopWithAnimation();
		} else {
			// Timer is already stopped, reset logic immediately
			resetTimer();
		}
	}

	/**
	 * Starts the delay-start countdown service for the selected timer.
	 */
	public void scheduleDelayStart() {
		// Shows the countdown and starts the service with this timer's data and deadline.
		initViews();

		boolean isFullscreen = (focusViewMode == 1);

		delayArcView.setVisibility(isFullscreen ? View.INVISIBLE : View.VISIBLE);

		updateArcColor();

		delayStartCancelled = false;
		timerView.isDisabled = true;
		timerView.invalidate();

		if (isFullscreen) {
			redisplayTime();
		}

		accumulatedTime = preferences.getLong("TIMER_DELAY_START_TIME", 3); // 3s default

		Intent intent = new Intent(getActivity(), TimerDelayStartService.class);
		intent.putExtra("TIMER_DELAY_START_TIME", accumulatedTime);

		HashMap<Long, String[]> timerDataList = new HashMap<>();
		// The deadline is now plus duration plus delay: a 60 s timer with a 3 s delay ends 63 s
		// from now.
		String[] timerInfo = {
				timerData.name,
				String.valueOf(System.currentTimeMillis() + timerData.duration * 1000L + accumulatedTime * 1000L),
				String.valueOf(timerData.duration),
				String.valueOf(timerData.loopCount),
				String.valueOf(timerData.loopTotal),
				String.valueOf(timerData.color)
		};

		timerDataList.put(timerData.id, timerInfo);
		intent.putExtra("HashMap", timerDataList);
		intent.putExtra("selectedId", timerData.id);

		// From API 26 a service started from the background needs startForegroundService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(hostActivity, intent);
		} else {
			hostActivity.startService(intent);
		}

		SharedPreferences.Editor editor = preferences.edit();
		// RUNNING is saved so that the layout listener in onActivityCreated can resume the countdown after the
		// view is recreated.
		editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
		editor.apply();
	}

	/**
	 * Clock glyph drawn from a 24-unit path, scaled to the smaller side and centred.
	 */
	public static class ClockIconDrawable extends Drawable {
		public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Path clockPath = new Path();
		public int alpha = 255;

		public ClockIconDrawable(int color) {
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeCap(Paint.Cap.ROUND);
			ringPaint.setStrokeJoin(Paint.Join.ROUND);
			ringPaint.setStrokeWidth(2.0f);
			ringPaint.setColor(color);

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(color);

			// Path in a 24x24 coordinate space
			clockPath.moveTo(12f, 6f);
			clockPath.lineTo(12f, 12f);
			clockPath.lineTo(7.76f, 16.24f);
			clockPath.cubicTo(10.1f, 18.58f, 13.9f, 18.58f, 16.25f, 16.24f);
			clockPath.cubicTo(18.59f, 13.9f, 18.59f, 10.1f, 16.24f, 7.76f);
			clockPath.cubicTo(15.07f, 6.59f, 13.54f, 6f, 12f, 6f);
			clockPath.close();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (bounds.width() <= 0 || bounds.height() <= 0) return;

			// 48 x 60 bounds give scale 2 and a 6 px vertical offset.
			float scale = Math.min(bounds.width(), bounds.height()) / 24f;
			float dx = bounds.left + (bounds.width() - scale * 24f) / 2f;
			float dy = bounds.top + (bounds.height() - scale * 24f) / 2f;

			canvas.save();
			canvas.translate(dx, dy);
			canvas.scale(scale, scale);

			// Draw circle
			ringPaint.setStrokeWidth(2.0f);

			canvas.drawCircle(12f, 12f, 9f, ringPaint);

			canvas.drawPath(clockPath, fillPaint);

			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
			this.alpha = alpha;
			ringPaint.setAlpha(alpha);
			fillPaint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			ringPaint.setColorFilter(colorFilter);
			fillPaint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getAlpha() { return alpha; }
	}

	/**
	 * Progress arc for the start button, from 12 o'clock clockwise by the delay progress with at
	 * least 14 degrees, drawn only while the countdown ring shows.
	 */
	public class ArcDrawable extends Drawable {
		public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final RectF oval = new RectF();

		public ArcDrawable(int color) {
			int widthDp = 8;
			float stroke = dpToPxStatic(TimerFragment.this, widthDp);

			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeWidth(stroke);
			p.setColor(color);
			p.setAlpha(215); // ~84%
		}

		@Override
		public void draw(@NonNull Canvas c) {
			Rect b = getBounds();
			if (b.width() <= 0 || b.height() <= 0) return;

			// Inset by half the stroke, at least 2 dp, so the stroke stays inside the bounds.
			float inset = Math.max(p.getStrokeWidth() / 2f, dpToPxStatic(TimerFragment.this, 2));
			oval.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);

			float progress = getScaledTextSize(TimerFragment.this); // [0..1]
			if (progress < 0f) return;

			if (isCountingDown(TimerFragment.this)) {
				float sweep = Math.max(14f, progress * 360f);
				c.drawArc(oval, -90f, Math.min(360f, sweep), false, p);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			p.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable android.graphics.ColorFilter cf) {
			p.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}


	/**
	 * Round badge with a number, used to show the delay seconds on the start button.
	 */
	public class NumberBadgeDrawable extends Drawable {
		public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final String number;

		public NumberBadgeDrawable(int number, int circleColor, int textColor) {
			this.number = String.valueOf(number);
			circlePaint.setColor(circleColor);
			textPaint.setColor(textColor);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect bounds = getBounds();
			// The circle sits in the top-left square of the bounds.
			float radius = Math.min(bounds.width(), bounds.height()) / 2f;
			float cx = bounds.left + radius;
			float cy = bounds.top + radius;

			// Draw circle background
			canvas.drawCircle(cx, cy, radius, circlePaint);

			// Measure and scale text to fit
			textPaint.setTextSize(radius * 1.05f);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Centres the text vertically using the font's ascent and descent.
			float textY = cy - (fm.ascent + fm.descent) / 2f;

			canvas.drawText(number, cx, textY, textPaint);
		}

		@Override
		public void setAlpha(int alpha) {
			circlePaint.setAlpha(alpha);
			textPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			// The filter applies to the circle only; the text keeps its colour.
			circlePaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Cancels a delay start and marks it armed again. INACTIVE only stops the service. A delay
	 * that has not finished, on a stopped timer, is marked cancelled, reset and its service
	 * stopped. Every state other than INACTIVE is then written as STOPPED.
	 */
	public void stopDelayStartService() {
		SharedPreferences.Editor editor = preferences.edit();
		delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

		if (delayStartState.equals(DelayStartState.INACTIVE)) {
			// Just ensure the service is stopped
			Intent stopIntent = new Intent(getContext(), TimerDelayStartService.class);
			hostActivity.stopService(stopIntent);
			return;
		}

		if (!delayStartState.equals(DelayStartState.FINISHED) && centerNumberText != null) {
			if (timerState == TimerState.STOPPED) {
				delayStartCancelled = true;
				resetDelayStart();

				Intent stopIntent = new Intent(getContext(), TimerDelayStartService.class);
				hostActivity.stopService(stopIntent);
			}
		}

		editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
		editor.apply();
	}

    public static void reloadTimerLayout(TimerFragment fragment) {
        fragment.resume();
    }

    public static void resumeDelayStart(TimerFragment fragment) {
        fragment.startDelayedTimer();
    }

    private boolean isTimerPaused() {
        return timerState == TimerState.PAUSED;
    }

    // The alarm of the shown timer is ringing until it is reset (AlarmReceiver keeps the id).
    private boolean isAlarmRinging() {
        return timerData != null && AlarmReceiver.isTimerActive(timerData.id);
    }

    // A ringing repeat timer goes on with its next loop.
    private boolean isAlarmSnoozed() {
        return timerData != null && (timerData.isRunning() || timerData.isPausing());
    }

    /**
     * Enables the controls shown for a paused timer.
     */
    private void showPausedControls() {
        if (playIcon != null) playIcon.setEnabled(true);
        if (resetButton != null) resetButton.setEnabled(true);
        if (editButton != null) editButton.setEnabled(true);
    }

    // While the next loop runs, start/pause stays available beside reset.
    private void showAlarmControls() {
        if (playIcon != null) playIcon.setVisibility(View.VISIBLE);
    }

    // Focus mode keeps the screen on; otherwise the "keep_screen_on_key" setting decides, as in MainActivity.
    private void updateKeepScreenOn() {
        if (getActivity() == null) return;
        boolean keepOn = focusMode || android.preference.PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getBoolean("keep_screen_on_key", true);
        if (keepOn) getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
