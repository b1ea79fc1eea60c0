package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.SpanHelper;
import com.lansabex.stopwatch.StopwatchUtils;
import com.ncorti.slidetoact.SlideToActView;

import editor.EditTimerDialog;

/**
 * Timer screen. It switches between overview, focus view and bottom-button layouts, shows the
 * delay-start countdown, and locks its controls in focus mode.
 */
public class TimerFragment extends Fragment implements
        View.OnTouchListener,
        EditTimerDialog.OnTimerEditListener,
        SensorEventListener {

    /**
     * Static, so shared by every fragment instance and kept across view re-creation.
     * stopWithAnimation and showDelayCountdown read timerData directly and expect it to be set.
     */
    public static TimerState timerState;
    public static TimerStore.TimerSnapshot timerData;
    public Snackbar snackbar;
    public TextView hintText;
    public boolean bigBtnWidthPatched;
    public TextView elapsedTextView;
    public int savedBottomBtnWidth;
    public ValueAnimator resetAnimator;
    public TextView seconds;
    public int savedBottomBtnRightMargin;
    public TextView minutesTextView;
    public TextView timerSetTextView;
    public int savedBottomBtnEndMargin;
    public int savedBottomBtnPaddingLeft;
    public int savedBottomBtnPaddingTop;
    public Dialog optionsDialog;
    public int savedBottomBtnPaddingRight;
    public ImageButton resetButton;
    public int savedBottomBtnPaddingBottom;
    public SharedPreferences pref;
    public DelayStartArcView delayArc;
    public TextView centerText;
    public int timerTextColor;
    public ConstraintLayout timerContainerLayout;
    public String flipFromText;
    public String flipToText;
    public TextView hours;
    public TextView elapsedTitleFooterView;
    public ValueAnimator flipAnimator;
    public TextView timerSetTitle;
    public TextView fractionText;
    public boolean focusMode;
    public boolean pendingLayout;
    public boolean dismissed;
    public boolean sensorRegistered;
    public ImageButton editButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TextView durationText;
    public ImageView playIcon;
    public int pendingSeconds;

    // Focus view mode: 0=overview, 1=focused on elapsed time, 2=focused on set time
    public int focusViewMode = 0;

    // Last delay-start digit shown; MIN_VALUE means nothing shown yet
    public int lastShownSecond = Integer.MIN_VALUE;
    public DelayStartState lastDelayState = DelayStartState.INACTIVE;
    /**
     * 1.0 is the resting value, also restored by resetFlipAnimation.
     */
    public float flipProgress = 1.0F;

    private void refreshLayout() {

        if (!isAdded() || getView() == null)
            return;

        // Re-inflate landscape layout for the current orientation
        if (isLandscape()) {
            // Re-inflation runs before the container lookup and the constraint set, which then
            // work on the current content.
            inflateLandscapeContent(true);
        }

        if (timerContainerLayout == null) {
            timerContainerLayout = getView().findViewById(R.id.timer_container);
        }
        if (timerContainerLayout != null) {
            ensureConstraintSet();
            applyConstraintSet();

            boolean landscape = isLandscape();
            boolean inFocusView = focusViewMode == 1;
            boolean showBottomButtons = focusViewMode == 2;

            // Reset text view state before switching modes to prevent stale pivot/padding/alignment
            if (!inFocusView) {
                // Cleared first so pivot, padding and alignment from the previous mode do not
                // carry over. Focus view skips this and sets its own arrangement below.
                resetTextViews();
            }

            if (timerText != null) {
                timerText.setVisibility(View.VISIBLE);

                if (landscape) {
                    timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
                } else {
                    timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_text_size));
                }
            }

            if (minutesTextView != null) {
                minutesTextView.setVisibility(landscape ? View.VISIBLE : View.GONE);
                if (landscape) {
                    minutesTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
                }
            }
            if (hours != null)
                hours.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (seconds != null)
                seconds.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (timerSetTitle != null)
                timerSetTitle.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (timerSetTextView != null)
                timerSetTextView.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (elapsedTitleFooterView != null)
                elapsedTitleFooterView.setVisibility(landscape ? View.VISIBLE : View.GONE);
            if (elapsedTextView != null)
                elapsedTextView.setVisibility(View.VISIBLE);
            if (durationText != null)
                durationText.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if (fractionText != null)
                fractionText.setVisibility(landscape ? View.GONE : View.VISIBLE);

            // always show timerView
            if (timerView != null)
                timerView.setVisibility(View.VISIBLE);

            // Mode 2 lays out the ring and bottom bar, mode 0 lays out text per theme and
            // orientation, and mode 1 is the focus view.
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
                    resetTextLayout();
                } else if (!StopwatchUtils.isModernTheme && !landscape) {
                    layoutBottomButtons();
                }
                layoutRetroButtonBar();
            } else {
                // focus view: hide the ring and the delay-start overlay
                if (timerView != null)
                    timerView.setVisibility(View.INVISIBLE);
                if (delayArc != null)
                    delayArc.setVisibility(View.INVISIBLE);
                if (centerText != null)
                    centerText.setVisibility(View.INVISIBLE);
                // hide all data labels — keep only timer_text pinned
                if (hours != null)
                    hours.setVisibility(View.GONE);
                if (seconds != null)
                    seconds.setVisibility(View.GONE);
                if (timerSetTitle != null)
                    timerSetTitle.setVisibility(View.GONE);
                if (timerSetTextView != null)
                    timerSetTextView.setVisibility(View.GONE);
                if (elapsedTitleFooterView != null)
                    elapsedTitleFooterView.setVisibility(View.GONE);
                if (elapsedTextView != null)
                    elapsedTextView.setVisibility(View.GONE);
                if (durationText != null)
                    durationText.setVisibility(View.GONE);
                if (fractionText != null)
                    fractionText.setVisibility(View.GONE);
                arrangeTimerViews();
                layoutEditIcon();
            }

            // These run after every layout branch, so buttons, delay-start overlay and controls
            // match the final arrangement.
            adjustFocusLayout();
            updateButtonBar();
            updateDelayStartState();
            updateControls2();
        }
    }

    // Stops the timer and animates the displayed time back up to the set duration
    private void stopWithAnimation() {
        // The state is stopped and refreshed before the animation starts, so nothing treats the
        // timer as running while the display winds back.
        timerState = TimerState.STOPPED;
        refreshState();
        // Live updates are paused so the ticking display does not fight the animation. They are
        // restored on both cancel and end, so a cancelled reset never leaves them off.
        final boolean savedLiveUpdates = StopwatchUtils.liveUpdates;
        StopwatchUtils.liveUpdates = false;
        // The set duration in ms, for example 90 s gives 90000. Dividing by whole minutes spreads
        // the start point across longer timers. A duration under a minute gives 0 minutes, so the
        // divisor falls back to 1 to avoid dividing by zero.
        long setMillis = timerData.durationSeconds * 1000L;
        long setMinutes = setMillis / 1000L / 60L;
        long divisor = setMinutes == 0L ? 1L : setMinutes;
        // Start point of the count-up. With setMillis 90000, divisor 1 and currentMillis 30000, it
        // is (90000 - 30000) % 90000 = 60000. A currentMillis of 0 wraps to 0, so the animation
        // runs the full range. A zero duration gives 0, which keeps the modulo off a zero divisor.
        long startValue = setMillis > 0L
                ? StopwatchUtils.isFlipTheme && focusViewMode == 1
                        ? Math.max(0L, Math.min(timerView.currentMillis, setMillis))
                        : (setMillis - timerView.currentMillis % setMillis / divisor) % setMillis
                : 0L;
        resetAnimator = ValueAnimator.ofFloat(Math.abs(startValue), setMillis);
        resetAnimator.setDuration(400L);
        resetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float floatValue = (Float) animator.getAnimatedValue();
                long millis = (long) floatValue;
                TimerFragment.this.updateTimerText(StopwatchUtils.formatElapsed(millis), millis, false);
            }
        });
        resetAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                StopwatchUtils.liveUpdates = savedLiveUpdates;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                StopwatchUtils.liveUpdates = savedLiveUpdates;
                TimerFragment.onStopAnimationEnd(TimerFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        });
        resetAnimator.start();
    }

    public static Snackbar accessGetSnackbar(TimerFragment fragment) {
        return fragment.snackbar;
    }

    private void updateControls2() {
        if (!isAdded()) {
            return;
        }
        if (timerView != null) {
            timerView.setLocked(focusMode);
        }
        int editVisibility = focusMode ? View.GONE : View.VISIBLE;
        if (!canShowEditButtons()) {
            editVisibility = View.GONE;
        }
        if (playIcon != null) {
            // In focus mode the icon may stay visible but cannot be pressed.
            if (focusMode) {
                boolean show = StopwatchUtils.isModernTheme && focusViewMode != 1 && !hasDelayStart();
                playIcon.setVisibility(show ? View.VISIBLE : View.GONE);
                playIcon.setEnabled(false);
                playIcon.setClickable(false);
            } else if (!StopwatchUtils.isModernTheme) {
                playIcon.setEnabled(true);
                playIcon.setClickable(true);
                // Shown only in view mode 1 outside focus mode, and not while a delay countdown
                // runs unless it is finishing.
                boolean show = !(focusViewMode != 1 || focusMode || isDelayCountingDown() && !isDelayFinishing());
                playIcon.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                playIcon.setEnabled(true);
                playIcon.setClickable(true);
                // INVISIBLE rather than GONE, so the icon keeps its space and the layout does not
                // shift while the delay counts down.
                boolean keepSpace = focusViewMode == 1 && isDelayCountingDown();
                boolean hide = focusMode && focusViewMode == 1 && timerState != TimerState.STOPPED;
                boolean delayPending = hasDelayStart() && focusViewMode != 1;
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
        // These overrides run after the per-theme rules above, so a paused or ringing timer always
        // gets its reset and edit buttons outside focus mode.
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
        updateFooterViews();
        updatePlayIcon();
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
        updateSystemBars();
    }

    // Shows the remaining delay-start seconds as one big number sized to fit the container
    private void showDelayCountdown(long millis) {
        if (timerText == null)
            return;
        int color = timerTextColor;
        // A zero color is treated as not set, and the timer's own color is used instead.
        if (color == 0) {
            color = timerData.color;
        }
        // Rounds up to whole seconds: 1500 ms shows 2, 1000 shows 1, 1 shows 1. Negative input is
        // clamped to 0.
        int secondsLeft = (int) Math.max(0L, (millis + 999L) / 1000L);
        String text = String.valueOf(secondsLeft);
        int availableWidth = getAvailableWidth(timerContainerLayout, timerText);
        View container = timerContainerLayout;
        int height = (container == null ? timerText : container).getHeight();
        // Side padding is the larger of 6% of the width and 16 dp. At 1080 px wide and density 3,
        // 6% is 64 px and 16 dp is 48 px, so the padding is 64 px and the text gets 952 px.
        int padding = Math.max((int) (availableWidth * 0.06F), (int) (getResources().getDisplayMetrics().density * 16.0F));
        int textWidth = Math.max(1, availableWidth - padding * 2);
        float maxTextSize = Math.max(1.0F, height * 0.5F);
        TextPaint paint = new TextPaint(timerText.getPaint());
        paint.setFakeBoldText(true);
        paint.setTextSize(100.0F);
        // Width grows linearly with text size, so the text is measured at 100 px and scaled. A 60
        // px measurement gives 952 * 100 / 60 * 0.9 ≈ 1428 px. The result is capped at half the
        // container height.
        float textSize = Math.min(textWidth * 100.0F / measureTextWidth(paint, text) * 0.9F, maxTextSize);
        DelayStartState state = DelayStartState.INACTIVE;
        if (pref != null) {
            // valueOf throws on any stored string that is not a DelayStartState constant name.
            state = DelayStartState.valueOf(pref.getString("TIMER_DELAY_START_STATE", String.valueOf(state)));
        }
        int textColor = StopwatchUtils.isFlipTheme && state == DelayStartState.STOPPED ? getDelayStoppedColor() : color;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // This must run before setText below, because it reads the digits currently on screen.
        CharSequence previousText = getPreviousDigits(text, timerText);
        builder.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan((int) textSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (StopwatchUtils.isFlipTheme) {
            SpanHelper.applyFlipSpans(builder, 0, text.length(), getFlipShadowColor(textColor), textColor, previousText, 0,
                    () -> getFlipProgress());
        }
        timerText.setSingleLine(true);
        timerText.setMaxLines(1);
        timerText.setMinLines(1);
        timerText.setPadding(padding, 0, padding, 0);
        timerText.setLineSpacing(0.0F, 1.0F);
        boolean portrait = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait && StopwatchUtils.isFlipTheme) {
            layoutFlipPortrait();
        }
        // In landscape focus mode the big countdown digit is re-centred in the container.
        if (!portrait && focusMode) {
            centerTimerText();
        }
        timerText.setTranslationY(0.0F);
        timerText.setText(builder);
        // Outside a running countdown any leftover pulse scale is cancelled and reset, so the
        // digit shows at normal size.
        if (state != DelayStartState.RUNNING && state != DelayStartState.IN_BACKGROUND) {
            if (timerText.getScaleX() != 1.0F || timerText.getScaleY() != 1.0F) {
                timerText.animate().cancel();
                timerText.setScaleX(1.0F);
                timerText.setScaleY(1.0F);
            }
            lastShownSecond = secondsLeft;
        } else {
            // pulse once per new digit while the countdown runs
            if (lastDelayState == DelayStartState.RUNNING && secondsLeft != lastShownSecond) {
                animatePulse();
            }
            lastShownSecond = secondsLeft;
        }
        lastDelayState = state;
        // The countdown uses only timerText, so the minutes view is hidden and its offsets
        // cleared.
        if (minutesTextView != null) {
            minutesTextView.setVisibility(View.GONE);
            minutesTextView.setTranslationX(0.0F);
            minutesTextView.setTranslationY(0.0F);
        }
    }

    private void resetCountdownText() {
        // Returns early when nothing has been shown and the scale is already normal, so repeated
        // calls do not cancel animations each tick.
        if (lastShownSecond == Integer.MIN_VALUE
                && timerText != null && timerText.getScaleX() == 1.0F && timerText.getScaleY() == 1.0F) {
            return;
        }
        lastShownSecond = Integer.MIN_VALUE;
        lastDelayState = DelayStartState.INACTIVE;
        if (timerText != null) {
            timerText.animate().cancel();
            timerText.setRotationX(0.0F);
            timerText.setScaleX(1.0F);
            timerText.setScaleY(1.0F);
            timerText.setTranslationY(0.0F);
        }
    }

    public static Snackbar accessSetSnackbar(TimerFragment fragment, Snackbar snackbar) {
        fragment.snackbar = snackbar;
        return snackbar;
    }

    private boolean setTimerMode(int requestedMode) {
        if (requestedMode == 0 && StopwatchUtils.hideInvalidVisible) return false;
        // Maps requested mode 0 to 1, 1 to 2 and anything else to 0. Mode 0 is refused while
        // hideInvalidVisible is set, and then nothing is saved.
        focusViewMode = requestedMode == 0 ? 1 : (requestedMode == 1 ? 2 : 0);
        saveFocusViewMode();
        return true;
    }

    public static TextView accessGetHintText(TimerFragment fragment) {
        return fragment.hintText;
    }

    private boolean isActiveAndUnlocked() {
        return isLandscape() && !focusMode;
    }

    public static TextView accessSetHintText(TimerFragment fragment, TextView view) {
        fragment.hintText = view;
        return view;
    }

    private void centerTimerText() {
        if (timerText == null) return;
        ViewGroup.LayoutParams lp = timerText.getLayoutParams();
        // Does nothing unless timerText sits directly in a ConstraintLayout.
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
        clp.i = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.j = ConstraintLayout.LayoutParams.UNSET;
        clp.l = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.k = ConstraintLayout.LayoutParams.UNSET;
        clp.t = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.s = ConstraintLayout.LayoutParams.UNSET;
        clp.u = ConstraintLayout.LayoutParams.UNSET;
        clp.v = ConstraintLayout.LayoutParams.PARENT_ID;
        clp.leftMargin = 0;
        clp.topMargin = 0;
        clp.rightMargin = 0;
        clp.bottomMargin = 0;
        clp.H = 0.5f;
        timerText.setLayoutParams(clp);
    }


    private int getStartOffsetPx() {
        Context ctx = getContext();

        // Falls back to system display density when the fragment has no context.
        float density = (ctx != null) ? ctx.getResources().getDisplayMetrics().density : Resources.getSystem().getDisplayMetrics().density;

        // 14 dp in landscape and 12 dp in portrait, truncated to whole pixels. At density 2.75, 14
        // dp gives 38 px.
        float baseDp = isLandscape() ? 14.0f : 12.0f;

        return (int) (baseDp * density);
    }

    private boolean shouldShowStartButton() {
        return !StopwatchUtils.isModernTheme && focusViewMode == 1 && !focusMode;
    }

    public static void accessUpdateTimer(TimerFragment fragment) {
        fragment.updateTimer();
    }

    private void expandBottomButton(int deltaPaddingPx) {
        if (resetButton == null) return;
        // Capture must come first so the saved values below are the unpatched base.
        captureButtonLayout();
        if (canShowResetButton() && deltaPaddingPx > 0) {
            ViewGroup.LayoutParams rawLp = resetButton.getLayoutParams();
            // With other layout params nothing is changed, and bigBtnWidthPatched keeps its
            // previous value.
            if (!(rawLp instanceof ConstraintLayout.LayoutParams)) return;
            int baseWidth = savedBottomBtnWidth > 0 ? savedBottomBtnWidth
                    : getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) rawLp;
            // The width grows by delta while the end margins shrink by the same amount, and the
            // extra right padding keeps the icon in place. With delta 20, a 100 px button with a
            // 16 px margin and 8 px padding becomes 120 px wide, with a -4 px margin and 28 px
            // padding.
            clp.width = baseWidth + deltaPaddingPx;

            clp.rightMargin = savedBottomBtnRightMargin - deltaPaddingPx;
            clp.setMarginEnd(savedBottomBtnEndMargin - deltaPaddingPx);
            resetButton.setLayoutParams(clp);
            resetButton.setPadding(
                    savedBottomBtnPaddingLeft,
                    savedBottomBtnPaddingTop,
                    savedBottomBtnPaddingRight + deltaPaddingPx,
                    savedBottomBtnPaddingBottom);
            bigBtnWidthPatched = true;
        } else if (bigBtnWidthPatched) {
            restoreBigButtonLayout();
        }
    }

    private float getProgressOffsetA() {
        // Zero unless the landscape ring is shown, for example thickness 21 gives 6 px here and
        // 3.5 px in offset B. isProgressVisible checks timerView for null first.
        return isProgressVisible() ? (timerView.getRingThickness() / 3.5f) : 0f;
    }

    private boolean isProgressVisible() {
        return isLandscape() && focusViewMode != 1 && timerView != null && timerView.getRingThickness() > 0f;
    }

    public static void accessResetTimer(TimerFragment fragment) {
        fragment.resetTimer();
    }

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
     * Clears flip texts and returns progress to 1.0. Rotation is touched only when non-zero, to
     * avoid cancelling unrelated view animations.
     */
    private void resetFlipAnimation() {
        if (flipAnimator != null) {
            flipAnimator.cancel();
            flipAnimator = null;
        }
        flipFromText = null;
        flipToText = null;
        flipProgress = 1.0F;
        if (timerText != null && timerText.getRotationX() != 0.0F) {
            timerText.animate().cancel();
            timerText.setRotationX(0.0F);
        }
    }

    public static void accessStartTimer(TimerFragment fragment) {
        fragment.startTimer();
    }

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
            // Layout params are reassigned only when a margin actually changes, which avoids a
            // needless re-layout.
            if (clp.topMargin != topMargin || clp.bottomMargin != bottomMargin) {
                clp.topMargin = topMargin;
                clp.bottomMargin = bottomMargin;
                v.setLayoutParams(clp);
            }
        }
    }

    private int getBottomButtonHeight() {
        Context ctx = getContext();
        if (ctx == null) return dpToPx(56);
        int base = ctx.getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
        // Scales the button height up by 18%, for example 48 px becomes 57 px after rounding.
        // Without a context it falls back to 56 dp.
        float scale = 1.18f;
        return Math.round(base * scale);
    }

    private void showUnlockDialog() {

        // Unlocking only applies while focus mode is on.
        if (!focusMode) return;

        Context ctx = getContext();
        if (ctx == null) return;

        // Only one unlock dialog at a time. The dismiss listener clears the reference so the next
        // request can show a new one.
        if (optionsDialog != null && optionsDialog.isShowing()) return;

        View view = LayoutInflater.from(ctx).inflate(R.layout.unlock_layout, null);
        SlideToActView mSlideActView = view.findViewById(R.id.unlock_slider);
        TimerStore.TimerSnapshot data = timerData;

        int color = data != null ? data.color : StopwatchUtils.colorPrimary;
        mSlideActView.setInnerColor(color);
        mSlideActView.setOuterColor(StopwatchUtils.colorBackground);
        if (StopwatchUtils.isNotVeryDark(color)) {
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
        // Window features must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public static void accessShowSnackbar(TimerFragment fragment, int action, Snackbar snackbar) {
        fragment.onSnackbarAction(action, snackbar);
    }

    private float getFlipProgress() {
        return flipProgress;
    }

}
