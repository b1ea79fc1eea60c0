package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import g.a_2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    /**
     * Static, so the state is shared by every instance of this fragment.
     */
    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;
    public int resetButtonRightMargin;
    public Long elapsedTime;
    public ImageButton resetButton;
    public int resetButtonEndMargin;
    public View bigTimeButtonBar;
    public int resetButtonPaddingLeft;
    public int resetButtonPaddingTop;
    public HSWMaterialView stopwatchView;
    public int resetButtonPaddingRight;
    public TextView currentLapText;
    public int resetButtonPaddingBottom;
    public TextView prevLapText;
    public ImageView startPauseButton;
    public TextView centerNumberText;
    public int startButtonSize;
    public DelayStartArcView delayArcView;
    public SharedPreferences preferences;
    public TextView secondsTimeText;
    public TextView secondsLabel;
    public TextView hoursSecondsLabel;
    public TextView elapsedLabel;
    public ImageButton lapButton;
    public String animatedText;
    public TextView prevLapNumberText;
    public String nextAnimatedText;
    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public ValueAnimator flipAnimator;
    public TextView flipCurrentLapCard;
    public Vibrator vibrator;
    public boolean lockEnabled;
    public boolean focusMode;
    public int startButtonWidth;
    public boolean viewsInitialized;
    public int startButtonHeight;
    public boolean lapButtonWidened;
    public int lapButtonWidth;
    public int lapButtonLeftMargin;
    public int lapButtonStartMargin;
    public int lapButtonPaddingLeft;
    public int lapButtonPaddingTop;
    public int lapButtonPaddingRight;
    public int lapButtonPaddingBottom;
    public TextView timeText;
    public boolean resetButtonWidened;
    public Context appContext;
    public int resetButtonWidth;
    public View containerView;
    public FragmentActivity activity;
    public int lapCount = 0;
    public int displayMode = 0;
    /**
     * Integer.MIN_VALUE marks "no value"; resetTimeViewTransform relies on this sentinel.
     */
    public int startValue = Integer.MIN_VALUE;
    public DelayStartState animationState = DelayStartState.INACTIVE;
    /**
     * Reset to 1.0 by cancelFlipAnimation.
     */
    public float heightScale = 1.0F;

    // Returns true when the feature may be used; otherwise opens the premium screen.
    public final boolean checkPremium() {
        if (!StopwatchUtils.isFreeVersion) {
            return true;
        }
        if (!q0()) {
            return false;
        }
        startActivity(new Intent(K1(), PremiumActivity.class));
        return false;
    }

    public final void layoutLapTexts() {
        if (!q0()) {
            return;
        }
        styleLapText(prevLapNumberText, true, 11.0F, 0.0F);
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
            if (isDelayStartArmed()) {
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
            captureLapButtonLayout();
            if (canWidenLapButton() && extraWidth > 0) {
                // If the params are not ConstraintLayout params, nothing changes and
                // lapButtonWidened keeps its previous value.
                ViewGroup.LayoutParams layoutParams = lapButton.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    int width = this.lapButtonWidth;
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
                    params.leftMargin = lapButtonLeftMargin - extraWidth;
                    params.setMarginStart(lapButtonStartMargin - extraWidth);
                    lapButton.setLayoutParams(params);
                    lapButton.setPadding(lapButtonPaddingLeft + extraWidth, lapButtonPaddingTop, lapButtonPaddingRight, lapButtonPaddingBottom);
                    lapButtonWidened = true;
                    return;
                }
            } else if (lapButtonWidened) {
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
            if (prevLapNumberText != null) {
                prevLapNumberText.setVisibility(View.GONE);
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
                    updateStatusText();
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
            if (prevLapNumberText != null) {
                prevLapNumberText.setVisibility(showFullLaps ? View.VISIBLE : View.GONE);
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
        // startValue equal to Integer.MIN_VALUE means no value is set. With that sentinel and an
        // unscaled time view there is nothing to reset, so the method returns early.
        if (startValue == Integer.MIN_VALUE) {
            View time = this.timeText;
            if (time != null && time.getScaleX() == 1.0F && this.timeText.getScaleY() == 1.0F) {
                return;
            }
        }
        startValue = Integer.MIN_VALUE;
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
        return isDelayStartArmed() && state == DelayStartState.RUNNING && stopwatchState == StopwatchState.STOPPED;
    }

    /**
     * Mirror of widenLapButton on the other side: the right and end margins shrink, and the right
     * padding grows by extraWidth.
     */
    public final void widenResetButton(int extraWidth) {
        if (resetButton != null) {
            captureResetButtonLayout();
            if (canWidenResetButton() && extraWidth > 0) {
                ViewGroup.LayoutParams layoutParams = resetButton.getLayoutParams();
                if (layoutParams instanceof ConstraintLayout.LayoutParams) {
                    int width = this.resetButtonWidth;
                    int baseWidth = width <= 0 ? getResources().getDimensionPixelSize(R.dimen.bottom_btn_width) : width;
                    ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
                    params.width = baseWidth + extraWidth;
                    params.rightMargin = resetButtonRightMargin - extraWidth;
                    params.setMarginEnd(resetButtonEndMargin - extraWidth);
                    resetButton.setLayoutParams(params);
                    resetButton.setPadding(resetButtonPaddingLeft, resetButtonPaddingTop, resetButtonPaddingRight + extraWidth, resetButtonPaddingBottom);
                    resetButtonWidened = true;
                    return;
                }
            } else if (resetButtonWidened) {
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
        if (isAlternateLayout() && getView() != null) {
            View divider = getView().findViewById(R.id.lap_inline_separator);
            if (prevLapNumberText != null) {
                prevLapNumberText.setTranslationX(0.0F);
                prevLapNumberText.setTranslationY(0.0F);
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
        updateControlVisibility();
        refreshLabels();
        applyUiState();
        applyLayoutInsets();
        refreshPadding();
    }

    public final void cancelFlipAnimation() {
        ValueAnimator animator = flipAnimator;
        if (animator != null) {
            animator.cancel();
            // The reference is cleared so a later check sees no running flip animation.
            flipAnimator = null;
        }
        animatedText = null;
        nextAnimatedText = null;
        heightScale = 1.0F;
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
    public void y0(Bundle bundle) {
        super.y0(bundle);
        appContext = getContext();
        applyTheme();
        if (getActivity() != null) {
            // Focus mode and view mode come from the activity's private preferences, defaulting to
            // off and mode 0.
            SharedPreferences activityPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            focusMode = activityPreferences.getBoolean("sw_focus_mode", false);
            displayMode = activityPreferences.getInt("sw_focus_view_mode", 0);
            initFocusMode();
            initPreferences();
        }
        prepareLayout(false);
        if (getView() != null) {
            // The container is cast to ConstraintLayout, so a different view type under this id
            // throws ClassCastException.
            View container = (ConstraintLayout) getView().findViewById(R.id.stopwatch_container);
            this.containerView = container;
            container.setBackgroundColor(StopwatchUtils.colorBackground);
            applyInsets(container);
            vibrator = (Vibrator) getActivity().getSystemService("vibrator");
        }
        View container = this.containerView;
        if (container != null) {
            container.setClickable(true);
            // Only ACTION_UP is acted on; every other action returns false so the view's own touch
            // handling continues. Returning true on ACTION_UP consumes the event, and performClick
            // is called explicitly instead.
            this.containerView.setOnTouchListener((touched, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isTouchBlocked()) {
                        return true;
                    }
                    if (focusMode) {
                        handleFocusTap();
                        touched.performClick();
                        return true;
                    }
                    if (isDelayStartArmed()) {
                        if (!focusMode) {
                            touched.performClick();
                            return true;
                        }
                        setFocusMode(false, true);
                        touched.performClick();
                        return true;
                    }
                    if (shouldExitFocusOnTap()) {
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
                if (isTouchBlocked() || focusMode || isDelayStartArmed() || StopwatchUtils.lockFocusViewTaps && displayMode == 1) {
                    return;
                }
                if (shouldExitFocusOnTap()) {
                    setFocusMode(false, true);
                    return;
                }
                handleContainerTap();
            });
        }
        if (isAlternateLayout()) {
            setFocusMode(focusMode, false);
            if (getView() != null) {
                // The posted block runs after this method returns, so it rechecks q0() before
                // touching views. In the alternate layout nothing below is bound.
                getView().post(() -> {
                    if (!q0()) {
                        return;
                    }
                    refreshLabels();
                    Long elapsed = elapsedTime;
                    updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
                    refreshAlternateLayout();
                });
                return;
            }
        } else {
            // This branch calls findViewById without a null check on getView().
            stopwatchView = (HSWMaterialView) getView().findViewById(R.id.stopwatchView);
            stopwatchView.setOnTouchListener(this);
            secondsTimeText = (TextView) getView().findViewById(R.id.txt_stopwatch_time_seconds);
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
            captureLapButtonLayout();
            captureResetButtonLayout();
            bigTimeButtonBar = getView().findViewById(R.id.retro_big_time_button_bar);
            // applyTheme runs again here, after the lap and reset buttons have been looked up.
            applyTheme();
            centerNumberText = (TextView) getView().findViewById(R.id.center_number_sw);
            delayArcView = (DelayStartArcView) getView().findViewById(R.id.stopwatch_delay_arc);
            delayArcView.color = StopwatchUtils.colorPrimary;
            if (StopwatchUtils.isModernTheme) {
                if (getContext() != null) {
                    lapButton.setBackground(a_2.b(getContext(), R.drawable.ic_holo_button_corner));
                    // mutate() gives the lap background its own state, so later color changes do
                    // not affect other users of the same drawable.
                    lapButton.getBackground().mutate();
                    resetButton.setBackground(a_2.b(getContext(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                // The classic theme hides the lap and reset buttons.
                lapButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
            }
            prevLapNumberText = (TextView) getView().findViewById(R.id.prev_lap_number);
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
            startPauseButton.setOnClickListener(clicked -> handleStartStop());
            initButtons();
            updateStartButton();
            // This listener only removes itself on the first layout pass and changes nothing else.
            startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    StopwatchFragment.getStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // This listener runs at most once: every path through it removes it. The alternate
            // layout and view mode 1 skip the button sizing.
            startPauseButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    boolean alternate = StopwatchFragment.checkAlternateLayout(StopwatchFragment.this);
                    StopwatchFragment fragment = StopwatchFragment.this;
                    if (alternate) {
                        StopwatchFragment.applyAlternateLayout(fragment);
                        StopwatchFragment.getStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    int viewMode = StopwatchFragment.getViewMode(fragment);
                    StopwatchFragment owner = StopwatchFragment.this;
                    if (viewMode == 1) {
                        StopwatchFragment.getStartPauseButton(owner).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // Size the start/pause button relative to the dial unless a size was stored
                    ViewGroup.LayoutParams layoutParams = StopwatchFragment.getStartPauseButton(owner).getLayoutParams();
                    // The button is a fixed fraction of the dial: a dial radius of 380 px gives
                    // 380 / 3.8 = 100 px for both width and height.
                    layoutParams.width = (int) (StopwatchFragment.getStopwatchView(StopwatchFragment.this).getDialRadius() / 3.8F);
                    layoutParams.height = (int) (StopwatchFragment.getStopwatchView(StopwatchFragment.this).getDialRadius() / 3.8F);
                    // A stored size greater than zero overrides the dial-based size; zero or less
                    // keeps the computed value.
                    int storedSize = StopwatchFragment.getStartButtonSize(StopwatchFragment.this);
                    if (storedSize > 0) {
                        layoutParams.width = storedSize;
                        layoutParams.height = storedSize;
                    }
                    StopwatchFragment.getStartPauseButton(StopwatchFragment.this).setLayoutParams(layoutParams);
                    int width = layoutParams.width;
                    // Width and height are recorded only when both are positive, so an unmeasured
                    // layout never overwrites earlier sizes.
                    if (width > 0 && layoutParams.height > 0) {
                        StopwatchFragment.setStartButtonWidth(StopwatchFragment.this, width);
                        StopwatchFragment.setStartButtonHeight(StopwatchFragment.this, layoutParams.height);
                    }
                    StopwatchFragment.updateAfterLayout(StopwatchFragment.this);
                    if (StopwatchFragment.getStoredPreferences(StopwatchFragment.this) != null) {
                        // delayStartState is static, so every instance sees this value. valueOf
                        // throws IllegalArgumentException if the stored string is not the name of
                        // a DelayStartState constant.
                        StopwatchFragment.delayStartState = DelayStartState.valueOf(StopwatchFragment.getStoredPreferences(StopwatchFragment.this)
                                .getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
                    } else {
                        StopwatchFragment.delayStartState = DelayStartState.INACTIVE;
                    }
                    // The delay start is restored only when a countdown view exists and the stored
                    // state is not INACTIVE.
                    if (StopwatchFragment.getCountdownText(StopwatchFragment.this) != null && !StopwatchFragment.delayStartState.equals(DelayStartState.INACTIVE)) {
                        StopwatchFragment.restoreDelayStart(StopwatchFragment.this);
                    }
                    StopwatchFragment.finishLayout(StopwatchFragment.this);
                    StopwatchFragment.getStartPauseButton(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            resetButton.setOnClickListener(clicked -> {
                // Preferences are read on every click, so a lock change takes effect at once.
                // Reset is blocked only when lockEnabled is set and "lockSwArray_1" is true.
                SharedPreferences activityPreferences = activity.getPreferences(Context.MODE_PRIVATE);
                if (lockEnabled && activityPreferences.getBoolean("lockSwArray_1", false)) {
                    showLockedMessage();
                    return;
                }
                resetStopwatch();
            });
            lapButton.setOnClickListener(clicked -> {
                // Lap recording is blocked only when lockEnabled is set and "lockSwArray_2" is
                // true; otherwise a lap is recorded either way.
                if (lockEnabled) {
                    if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockSwArray_2", false)) {
                        showLockedMessage();
                        return;
                    }
                    recordLap();
                    return;
                }
                recordLap();
            });
            lapButton.setOnLongClickListener(clicked -> onLapLongClick());
            setFocusMode(focusMode, false);
            if (getView() != null) {
                // Like the alternate-layout path, the display is redrawn after this method
                // returns, with a null elapsedTime shown as zero.
                getView().post(() -> {
                    if (!q0()) {
                        return;
                    }
                    refreshLabels();
                    Long elapsed = elapsedTime;
                    updateDisplay(elapsed != null ? elapsed.longValue() : 0L);
                });
            }
        }
    }
}
