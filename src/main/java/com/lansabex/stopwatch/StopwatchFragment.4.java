package com.lansabex.stopwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.Gravity;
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
import java.util.WeakHashMap;

import t0.c2_2;
import t0.c3_2;
import t0.o1_2;

public class StopwatchFragment extends Fragment implements android.view.View.OnTouchListener, SensorEventListener {
    public HSWMaterialView stopwatchView;
    public ImageView startPauseButton;

    public ImageButton lapButton;

    public ImageButton resetButton;

    public TextView timeText;
    public TextView clockText;
    public TextView centerNumberText;
    public DelayStartArcView delayArcView;
    public boolean delayStartPending;
    public Long elapsedTime;
    public int lapCount = 0;
    /**
     * These two fields are static, so they are shared by every instance of this fragment.
     */
    public static StopwatchState stopwatchState;

    public static DelayStartState delayStartState;
    public ElapsedTimer stopwatchRunnable;
    public FragmentActivity activity;

    public SharedPreferences preferences;

    public LinearLayout lapInfoContainer;
    public TextView lapInfoLabel;
    public TextView flipCurrentLapCard;

    public int displayMode = 0;
    public int layoutMode;

    // Cached layout state captured when updating button layout
    public boolean buttonLayoutCaptured;
    public boolean resetLayoutCaptured;
    public int bottomBtnWidth, bottomBtnHeight;
    public int bottomBtnLeftMargin, bottomBtnRightMargin;
    public int bottomBtnStartMargin, bottomBtnEndMargin;
    public int bottomBtnBottomMargin;
    public int bottomBtnPaddingLeft, bottomBtnPaddingTop, buttonPaddingRight, buttonPaddingBottom;
    public boolean resetButtonExpanded;

    public int buttonWidth, buttonBaseHeight;
    public int bottomMarginBase;
    public int buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2;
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

    public Thread timerThread;
    public boolean focusMode;
    public boolean buttonsLaidOut;
    public boolean contentAttached;

    /**
     * A snapshot of a text button's look, taken before the first restyle and used to restore it.
     */
    public static final class ButtonStyle {
        public Drawable background;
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

        if (isTimerStyleActive()) {
            applyTimerStateDefault();
            return;
        }

        if (isFocusModeActive()) {
            applyFocusModeStyle();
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

    public final void updateIcons() {
        refreshStartButtonIcon();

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

        tintIcon(imageButton);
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
            final int buttonSize = getBottomBarHeight();
            // The side margin is at least 34dp, otherwise 65% of the button size. For example, at
            // density 2 with a 120px bar, 34dp is 68px and 0.65 × 120 is 78px, so the margin is
            // 78px.
            final int horizontalMargin = Math.max(dpToPx(34), Math.round(buttonSize * 0.65f));
            constraintParams.width = buttonSize;
            constraintParams.height = buttonSize;

            constraintParams.bottomMargin = getIconSizePx();

            constraintParams.L = 0f;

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
            Intent intent = new Intent(I(), HSWDelayStartService.class);
            activity.stopService(intent);
            return;
        }
        // The stopped countdown is shown and the service stopped only when the state is not
        // FINISHED, the number view exists and the stopwatch is stopped. Otherwise the service is
        // left alone here.
        if (!delayStartState.equals(DelayStartState.FINISHED) && centerNumberText != null && stopwatchState == StopwatchState.STOPPED) {
            delayStartPending = true;
            showDelayStartStopped();
            Intent intent = new Intent(I(), HSWDelayStartService.class);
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

    public final void updateStartButton() {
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
        if (!q0() || timeText == null || displayMode != 1 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
        // Laps are shown only outside focus mode and only after at least one lap.
        final boolean showLaps = !focusMode && (lapCount > 0);
        layoutTimeText(showLaps, !focusMode);
    }

    public final void refreshDisplay() {
        final boolean delayActive = shouldShowDelayStart();
        updateStartButtonEnabled();
        updateControlVisibility();
        // This runs after updateControlVisibility, so these two views stay invisible even if that
        // call showed them.
        if (delayActive) {
            centerNumberText.setVisibility(View.INVISIBLE);
            delayArcView.setVisibility(View.INVISIBLE);
        }

        if (isLandscape()) {
            updateLandscapeLayout();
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
        final int size = getStartButtonSize();
        if (size > 0) {
            width = size;
            height = size;
        }
        constraintParams.width = width;
        constraintParams.height = height;
        startPauseButton.setLayoutParams(constraintParams);
        refreshStartButtonLayout();
    }

    public final void restoreDelayStartState() {
        ensurePreferences();
        if (preferences == null) return;

        DelayStartState state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // RUNNING wins whatever the stopwatch state is. STOPPED is shown only while the stopwatch
        // is also stopped; every other case falls through to a normal refresh.
        if (state == DelayStartState.RUNNING) {
            showDelayStartRunning();
            return;
        }
        if (state == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
            showDelayStartStopped();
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
        handleStartStop();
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
        if (lapInfoContainer == null || lapInfoLabel == null || flipCurrentLapCard == null || !q0()
                || !StopwatchUtils.isFlipTheme || displayMode != 1) return;

        // Focus mode hides the whole lap info block.
        if (focusMode) {
            lapInfoContainer.setVisibility(View.GONE);
            return;
        }
        lapInfoLabel.setVisibility(View.GONE);
        // The current-lap card follows the clock text color, or the default color when there is no
        // clock text.
        final int textColor = clockText != null ? clockText.getCurrentTextColor() : StopwatchUtils.defaultTextColor;
        flipCurrentLapCard.setTextColor(textColor);
        flipCurrentLapCard.setText(buildTimeText());
    }

    public final void resetStoppedDisplay() {
        if (!q0() || C() == null || l0() == null) return;

        refreshColors();
        applyTextColors();
        updateButtonVisibility();
        if (stopwatchState == StopwatchState.STOPPED) {
            updateResetState(true);
            View view = l0();
            if (view != null) {
                // The update is posted so it runs after the current layout pass. Stopwatch state
                // is checked again because it may change before the runnable runs.
                view.post(() -> {
                    if (q0() && stopwatchState == StopwatchState.STOPPED) {
                        updateDisplay(0L);
                        HSWMaterialView materialView = stopwatchView;
                        if (materialView != null) {
                            // Time and both hand angles are zeroed so the dial redraws with its
                            // hands at rest.
                            materialView.elapsedMillis = 0L;
                            materialView.handAngle = 0.0;
                            materialView.lapHandAngle = 0.0;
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

        c3_2 controller = o1_2.a(window, decorView);
        if (controller != null) {
            controller.e(2);

            controller.d(false);

            // This call runs only on API 26 and newer. Its argument is true when the theme color
            // is not dark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                controller.c(!StopwatchUtils.isDarkColor(StopwatchUtils.getThemeColor()));
            }

            controller.a(c2_2.m_2.g());
        }
    }

}
