package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PillDrawable;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.WindowColorUtils;

import compat.InsetsController;
import compat.SystemWindowInsets;
import compat.ViewInsetsUtils;
import compat.WindowInsetsHelper;
import graphics.InsetsValue;
import app.picker.TimerSettingsDialog;
import resources.DrawableResources;

public class TimerFragment extends Fragment implements View.OnTouchListener, TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {

    /**
     * These are static, so the state and snapshot are shared by every instance of this fragment.
     */
    public static TimerState timerState;
    public static TimerModel.TimerSnapshot timerData;
    public TextView elapsedText;
    public TextView secondsLabel;
    public TextView minutesLabel;
    public int animationDuration;
    public TextView timerSetText;
    public Vibrator vibrator;
    public boolean isLocked;
    public ImageButton resetButton;
    public FragmentActivity hostActivity;
    public View.OnSystemUiVisibilityChangeListener uiVisibilityListener;
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public TextView centerNumberText;
    public boolean hasSensor;
    public ConstraintLayout timerContainer;
    public String lastSettingValue; // to hold the last value that we saw
    public View bigButtonBar;
    public String currentText;
    public TextView hoursSecondsLabel;
    public TextView elapsedLabel;
    public ValueAnimator pulseAnimator;
    public TextView timerSetTitle;
    public FrameLayout landscapeContentHost;
    public TextView fractionText;
    public int landscapeLayoutId;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    public boolean focusMode;
    public boolean isDismissed;
    public boolean basePaddingCaptured;
    public int basePaddingLeft;
    public int basePaddingTop;
    public int basePaddingRight;
    public int basePaddingBottom;
    public int extraBottomPadding;
    public ImageButton editButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TextView timerSetTimeText;
    public ImageView playIcon;
    public boolean sensorArmed = true;
    public int focusViewMode = 0;
    public float fadeOffset = 0.0F;
    public float animationProgress = 1.0F; // animates from 0 to 1 while a flip fade runs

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
            // The parent has not been measured yet, so the sizing is retried after the next layout
            // pass instead of computing a width from 0.
            buttonBar.post(this::updateButtonBar);
            return;
        }
        ViewGroup.LayoutParams params = buttonBar.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams toolbarParams = (ConstraintLayout.LayoutParams) params;
            int sideMargin = dpToPx(22);
            // The width is the parent width less 22dp on each side, capped at 360dp and never
            // below 1px. With a 1x density and a 400px parent this gives min(360, 400 - 44) =
            // 356px. The lower bound keeps the value a real pixel width rather than 0 (match
            // constraint) or a negative layout constant.
            int maxAllowed = Math.min(dpToPx(360), Math.max(1, parentWidth - sideMargin * 2));
            toolbarParams.width = maxAllowed;
            // Every horizontal margin, both left/right and start/end, is zeroed so that the 0.5
            // bias centers the bar exactly.
            toolbarParams.leftMargin = 0;
            toolbarParams.rightMargin = 0;
            toolbarParams.setMarginStart(0);
            toolbarParams.setMarginEnd(0);
            toolbarParams.horizontalBias = 0.5f;
            bigButtonBar.setLayoutParams(toolbarParams);
        }
    }

    private void enterActiveMode() {
        // focusViewMode is changed and saved only when it actually differs, which avoids redundant
        // writes.
        if (!StopwatchUtils.hideInvalidVisible && StopwatchUtils.isFlipTheme && focusViewMode != 1) {
            focusViewMode = 1;
            saveFocusViewMode();
        }
    }

    // Returns the text to show; in flip mode a changed value first keeps the previous text while it fades
    private CharSequence animateTextViewChange(String text, TextView tv) {
        if (tv != null && StopwatchUtils.isFlipTheme && focusViewMode == 1) {
            // A null currentText (first call) falls through to the no-animation branch. Once
            // currentText is set, text must be non-null or length() throws.
            if (currentText != null && currentText.length() == text.length()) {
                if (!text.equals(currentText)) {
                    // Initiate new animation
                    lastSettingValue = currentText;
                    currentText = text;
                    animationProgress = 0f;
                    animateAlphaFade(tv);
                    // On the first change the caller still gets the old text; the new text only
                    // appears after animationProgress reaches 1.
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
                // Setting progress to 1 means the "still running" branch cannot hand back the
                // stale lastSettingValue after a length change.
                animationProgress = 1f;
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                    pulseAnimator = null;
                }
                return text;
            }
        } else {
            // animation disabled; don't animate
            clearPendingState();
            return text;
        }
    }

    public static boolean isRunningOrPausedStatic(TimerFragment fragment) {
        return fragment.isRunningOrPaused();
    }

    private void exitActiveMode() {
        if (StopwatchUtils.hideInvalidVisible && focusViewMode == 1) {
            focusViewMode = 0;
            saveFocusViewMode();
        }
    }

    private void bindViews() {
        // In portrait this returns without touching any field, so the view references from the
        // last binding stay in place.
        if (isLandscape() == false) return;
        if (getView() == null) return;

        timerContainer = getView().findViewById(R.id.timer_container);
        applyWindowInsets(timerContainer);
        setupTouchOverlay();

        editButton = getView().findViewById(R.id.btn_edit);
        timerSetText = getView().findViewById(R.id.timer_set);
        resetButton = getView().findViewById(R.id.btn_reset);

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
        timerSetTimeText = getView().findViewById(R.id.txt_timer_set_time);
        elapsedText = getView().findViewById(R.id.tv_elapsed);
        flipRepeatRow = getView().findViewById(R.id.flip_repeat_row);
        flipRepeatCard = getView().findViewById(R.id.flip_repeat_card);

        // Old listeners are cleared before the listeners below are attached again on each rebind.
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

        refreshButtons();

        if (fractionText != null) fractionText.setTextColor(StopwatchUtils.primaryTextColor);
        if (hoursSecondsLabel != null) hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (elapsedLabel != null) elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
        if (timerSetTitle != null) timerSetTitle.setTextColor(StopwatchUtils.primaryTextColor);

        updateArcColor();

        if (StopwatchUtils.isModernTheme) {
            if (getContext() != null) {
                if (editButton != null) {
                    editButton.setBackground(DrawableResources.getDrawable(getContext(), R.drawable.ic_holo_button_corner));
                }

                if (resetButton != null) {
                    resetButton.setBackground(DrawableResources.getDrawable(getContext(), R.drawable.ic_holo_button_invert_corner));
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
            if (editButton != null) editButton.setVisibility(View.GONE);
            if (resetButton != null) resetButton.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setOnClickListener(v -> {
                onResetClicked();
            });

            resetButton.setOnLongClickListener(v -> {
                // Returning true consumes the long press so no click (reset) follows it. A running
                // timer is left alone.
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
                    // Being locked is not enough to require unlocking: the dialog is only shown
                    // when the "lockTmArray_2" preference is also true.
                    if (hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_2", false)) { // lock timer
                        showUnlockDialog();
                    } else {
                        showEditDialog();
                    }
                }
            });
        }

        if (timerData != null) {
            if (editButton != null) {
                tintBackground();
            }
        }

        observeLayoutForIcon();
    }

    private boolean canShowResetButton() {
        return (StopwatchUtils.isModernTheme
                && isActiveAndUnlocked()
                && resetButton != null
                && !focusMode);
    }

    public static boolean isLockedStatic(TimerFragment fragment) {
        return fragment.isLocked;
    }

    private void styleButtons() {
        // Both buttons must be bound, because they are always styled as a pair.
        if (editButton == null || resetButton == null) {
            return;
        }

        int editColor = getFallbackColor();
        int resetColor = getAccentColor();

        int editIconColor = getButtonTint(editColor);
        int resetIconColor = getButtonTint(resetColor);

        editButton.setBackground(new PillDrawable(editColor, StopwatchUtils.darken(editColor), false, false));
        resetButton.setBackground(new PillDrawable(resetColor, StopwatchUtils.darken(resetColor), false, false));

        editButton.setImageResource(R.drawable.ic_edit_24dp);
        resetButton.setImageResource(R.drawable.ic_replay_24dp);

        styleIconButton(editButton, editIconColor);
        styleIconButton(resetButton, resetIconColor);
    }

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
     * The edit button is excluded in landscape and in focus mode, and requires both buttons to be
     * bound.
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

    private void refreshContainerPadding() {
        applyContainerPadding(null);
    }

    private void inflateLandscapeContent(boolean force) {
        if (!isLandscape() || getView() == null) return;

        if (landscapeContentHost == null) {
            landscapeContentHost = getView().findViewById(R.id.timer_landscape_content_host);
        }
        if (landscapeContentHost == null) return;

        int layoutRes = getLandscapeLayoutRes();
        // Content is re-inflated only when the landscape layout resource changed or the host is
        // empty. Otherwise the existing views are kept.
        boolean needsInflate = landscapeLayoutId != layoutRes ||
                landscapeContentHost.getChildCount() == 0;

        if (needsInflate) {
            landscapeContentHost.removeAllViews();
            LayoutInflater.from(requireContext())
                    .inflate(layoutRes, landscapeContentHost, true);
            landscapeLayoutId = layoutRes;
        }

        // Inflation replaces the views, so the fields must be rebound and the pending timer
        // redrawn; force does this without re-inflating.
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

    private boolean isDelayStartPending() {
        // Delay start is only considered in focus view mode 1, and never before the preferences
        // are available.
        if (focusViewMode != 1 || preferences == null) return false;

        // valueOf throws if the stored string is not an exact DelayStartState name. A missing key
        // falls back to INACTIVE, which is never pending.
        DelayStartState state = DelayStartState.valueOf(
                preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))
        );

        // A stored STOPPED delay only counts as pending while the timer itself is also stopped.
        return (state == DelayStartState.RUNNING
                || state == DelayStartState.IN_BACKGROUND
                || (state == DelayStartState.STOPPED && timerState == TimerState.STOPPED));
    }

    /**
     * The argument is returned unchanged so the call can be used as an expression.
     */
    public static boolean setLockedStatic(TimerFragment fragment, boolean locked) {
        fragment.isLocked = locked;
        return locked;
    }

    // Pads the timer container by the system insets on top of its original padding
    private void applyContainerPadding(SystemWindowInsets insets) {
        View container = timerContainer;
        if (container == null) return;

        // The original padding is captured once, so insets applied on later calls are added to it
        // rather than stacking on earlier insets.
        if (!basePaddingCaptured) {
            basePaddingLeft = container.getPaddingLeft();
            basePaddingTop = timerContainer.getPaddingTop();
            basePaddingRight = timerContainer.getPaddingRight();
            basePaddingBottom = timerContainer.getPaddingBottom();
            basePaddingCaptured = true;
        }
        if (insets == null) {
            insets = ViewInsetsUtils.getRootWindowInsets(timerContainer);
        }
        InsetsValue windowInsets = getWindowInsets(timerContainer, insets);
        int left;
        int top;
        int right;
        int bottom;
        if (focusMode) {
            InsetsValue computed = computeInsets(timerContainer, insets);
            left = computed.left;
            // In portrait focus mode the content clears the status bar plus an 8dp gap; landscape
            // uses no top inset. For example, a 24px inset at density 2 gives 24 + 16 = 40px on
            // top of the base padding.
            top = isLandscape() ? 0 : Math.max(0, windowInsets.top) + dpToPx(8);
            right = computed.right;
            bottom = 0;
        } else {
            left = windowInsets.left;
            right = windowInsets.right;
            bottom = windowInsets.bottom;
            top = 0;
        }
        // Negative bottom insets are clamped to 0 so the container never shrinks below its
        // original bottom padding.
        extraBottomPadding = Math.max(0, bottom);
        timerContainer.setPadding(basePaddingLeft + left, basePaddingTop + top,
                basePaddingRight + right, basePaddingBottom + extraBottomPadding);
        resetLayoutOffsets();
        // Only view mode 2 needs the timer view re-laid out after the padding change, and the
        // modern theme uses its own layout routine.
        if (focusViewMode == 2) {
            if (StopwatchUtils.isModernTheme) {
                layoutTimerView2();
                return;
            }
            layoutTimerCircle();
        }
    }

    private boolean checkPremiumAccess() {
        // Access is granted outright unless hideInvalidVisible is set; otherwise the premium
        // screen is opened and the caller must not proceed.
        if (!StopwatchUtils.hideInvalidVisible) return true;

        // requireContext throws once the fragment is detached, so no activity is started in that
        // case.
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
                    // With no behavior the pager is no longer offset or scrolled with the app bar
                    // in focus mode.
                    cp.setBehavior(null);
                    pager.setLayoutParams(cp);
                }
            }
        } else {
            // Normal mode: restore background colors and behaviors
            if (drawerLayout != null) {
                // Both modes turn fitsSystemWindows off. Normal mode differs only in restoring the
                // background colors and the app bar scrolling behavior.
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

        // Insets are requested again so the fitsSystemWindows and padding changes above take
        // effect on the next pass.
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

    private boolean shouldAutoStart(DelayStartState state) {
        // Auto start applies only outside the modern theme, in view mode 1, when no start button
        // is shown, and when both the delay state and the timer are stopped.
        return !StopwatchUtils.isModernTheme
                && focusViewMode == 1
                && preferences != null
                && !shouldShowStartButton()
                && state == DelayStartState.STOPPED
                && timerState == TimerState.STOPPED;
    }

    public static boolean isActiveStatic(TimerFragment fragment) {
        return fragment.hasSensor;
    }

    private void applySystemBarStyle() {
        if (getActivity() == null) return;

        Window window = getActivity().getWindow();
        if (window == null) return;

        View decorView = window.getDecorView();
        InsetsController insetsController = WindowInsetsHelper.getInsetsController(window, decorView);

        if (focusMode) {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(true);
            }

            WindowInsetsHelper.setDecorFitsSystemWindows(window, false);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Fully transparent bars
            WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarDividerColor(window, Color.TRANSPARENT);

            WindowColorUtils.applyCutoutMode(window, true);

            // Contrast enforcement settings exist only from Android Q onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            applyStatusBarStyle(window, decorView);

            // Persist immersive mode across system UI changes
            if (uiVisibilityListener == null) {
                uiVisibilityListener = visibility -> {
                    // The listener may still fire after focus mode ends, so it re-checks the mode
                    // and that the activity is attached.
                    if (!focusMode || getActivity() == null) return;

                    Window win = getActivity().getWindow();
                    if (win == null) return;

                    View root = win.getDecorView();
                    if (root == null) return;

                    // If the system bars reappear, re-apply style
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                            || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        // The style is reapplied on a later frame, after the current visibility
                        // change has been dispatched.
                        root.post(() -> applyStatusBarStyle(win, root));
                    }
                };
            }
            decorView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);

            applyFullscreenDelayed(window, decorView);

        } else {

            // Stop immersive listener
            decorView.setOnSystemUiVisibilityChangeListener(null);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setFocusHidden(false);
                ((MainActivity) getActivity()).refreshMenuAndLayout();
            } else {
                // The light status bar appearance is the inverse of chooseTextColors for the
                // background color.
                boolean lightStatusBar = !StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);

                if (insetsController != null) {
                    insetsController.hide(SystemWindowInsets.Type.statusBars());
                    insetsController.setBehavior(1);
                    insetsController.setAppearanceLightStatusBars(lightStatusBar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        insetsController.setAppearanceLightNavigationBars(false);
                    }
                }
            }
        }
    }

    private void startTimerWithPremiumCheck() {
        if (!checkPremiumAccess()) return;

        setFocusMode(true, true);
        refreshState();
    }

    private void animateLabels() {
        if (!isAdded()) return;
        styleTextView(timerSetTitle, true, 11f, 0f);
        styleTextView(elapsedLabel, false, 11f, 0f);
        styleTextViewWithMargins(timerSetText, true, 24f, dpToPx(2), dpToPx(36), 0f);
        styleTextViewWithMargins(elapsedText, false, 24f, dpToPx(2), dpToPx(36), 0f);
    }

    private boolean isInTimerMode() {
        return StopwatchUtils.isModernTheme || focusViewMode == 1;
    }

    public static boolean setStartEnabledStatic(TimerFragment fragment, boolean enabled) {
        fragment.sensorArmed = enabled;
        return enabled;
    }
}
