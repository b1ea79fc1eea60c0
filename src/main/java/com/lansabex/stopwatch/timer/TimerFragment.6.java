package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.picker.TimerSettingsDialog;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.ModeOption;
import com.lansabex.stopwatch.PillDrawable;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.SingleChoiceAdapter;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.ArrayList;
import java.util.List;
import t0.c3_2;
import t0.o1_2;

/*
 * This file is one part of a larger class. It covers the timer screen's
 * layout, styling, insets and delayed-start handling, and uses these members
 * declared in the other parts:
 * private void applyButtonStyles()
 * private void setButtonDrawable(View view, int drawableRes, Integer tint, boolean tinted, boolean enabled)
 * private void styleImageButton(View view, Drawable drawable)
 * private t0.c2_2 getWindowInsetsCompat(View view)
 * private void resetViews()
 * private boolean isLandscape()
 * private boolean isLandscapeCompact()
 * private void restoreLayoutParams()
 * private void updateButtonBar()
 * private void layoutIconView()
 * private CharSequence buildLabel(String text)
 * private void saveTimerState()
 * private void saveUiLocked()
 * private void layoutEditIcon()
 * private void captureButtonLayout()
 * private void scheduleFocusLayout()
 * private void layoutTimerCircle()
 * private int dpToPx(int dp)
 * private void setFocusMode(boolean focusMode, boolean animated)
 * private boolean canShowEditButton()
 * private boolean isDelayStartPending()
 * private boolean checkPremiumAccess()
 * private void updateControls2()
 * private boolean setTimerMode(int mode)
 * private int getStartOffsetPx()
 * private boolean shouldShowStartButton()
 * public void refreshState()
 * public final void applyTranslation()
 * public final boolean isAttached()
 * public final CharSequence buildProgressText()
 * public final Drawable createButtonDrawable(int color)
 * public final void saveButtonLayout()
 * public void restoreLockState(SharedPreferences preferences)
 * public final void initViews()
 * public final void setBottomButtonOffset(int offset)
 * public final void redisplayTime()
 * public final void findTimerPage()
 * public void scheduleDelayStart()
 * public final void reset(boolean animate)
 * public final void resetTimer()
 */
public class TimerFragment extends Fragment implements View.OnTouchListener,
                                                       TimerSettingsDialog.OnTimerAcceptListener,
                                                       SensorEventListener {

    public static final String DIALOG_TAG = "dialog";
    private static final String DELAY_START_STATE = "TIMER_DELAY_START_STATE";
    /**
     * Value stored in seconds.
     */
    private static final String DELAY_START_TIME = "TIMER_DELAY_START_TIME";
    private static final String PREF_KEY_LOCK_TM_ARRAY = "lockTmArray_3";

    /**
     * Static, so shared by every instance of this fragment.
     */
    public static TimerTableHelper.TimerData timerData;
    public static TimerController timerController;
    public static DelayStartState delayStartState;
    public ValueAnimator animator;
    public int bottomBtnHeight;
    public int bottomBtnBottomMargin;
    public int bottomBtnPaddingLeft;
    public int bottomBtnPaddingTop;
    public int bottomBtnPaddingRight;
    public ImageButton resetButton;
    public int bottomBtnPaddingBottom;
    public FragmentActivity hostActivity;
    public long accumulatedTime;
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public TextView centerNumberText;
    public int textColor;
    public ConstraintLayout timerContainer;
    public View bigButtonBar;
    public ValueAnimator pulseAnimator;
    public LinearLayout flipRepeatRow;
    public TextView flipRepeatCard;
    public boolean focusMode;
    public boolean constraintAdjusted;
    public boolean offsetApplied;
    public ImageButton bottomButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TimerListFragment timerController2;
    public ImageView playIcon;
    // 0 = hybrid, 1 = text only, 2 = analog only
    public int focusViewMode = 0;
    /**
     * Starts at 1, the state of a finished pulse.
     */
    public float animationProgress = 1.0F;

    public static final class TimeParts {
        public final String hours;
        public final String minutes;
        public final String seconds;
        public final String fraction;
        public final boolean hasFraction;
        public final int iconRes;
        public final int colorRes;

        public TimeParts(String hours,
                  String minutes,
                  String seconds,
                  String fraction,
                  boolean hasFraction,
                  int iconRes,
                  int colorRes) {

            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.fraction = fraction;
            this.hasFraction = hasFraction;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }
    }

    private void showViewModeDialog() {
        if (StopwatchUtils.layoutDialogLocked) {
            return;
        }
        List<ModeOption> options = new ArrayList<>();
        options.add(new ModeOption(buildLabel(c0().getString(R.string.focus_mode_view_text_only)),
                R.drawable.looks_two_24px));
        options.add(new ModeOption(c0().getString(R.string.focus_mode_view_analog_only),
                R.drawable.circle_circle_24px));
        options.add(new ModeOption(c0().getString(R.string.focus_mode_view_hybrid),
                R.drawable.timer_5_24px));

        // The dialog lists text only, analog only and hybrid in that order
        int selectedIndex;
        // Maps focusViewMode to a row in that list: mode 1 gives row 0, mode 2 gives row 1, and
        // any other value, including hybrid (0), gives row 2.
        if (focusViewMode == 1) {
            selectedIndex = 0;
        } else {
            selectedIndex = 2;
            if (focusViewMode == 2) {
                selectedIndex = 1;
            }
        }
        options.get(selectedIndex).setSelected(true);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(I(), options, timerData.color);
        adapter.setOnOptionClickListener((position, option) -> {
            // Row 0 is the text-only option. In the free version, tapping it calls
            // checkPremiumAccess() and returns false; every other tap returns true.
            if (position == 0 && StopwatchUtils.isFreeVersion) {
                checkPremiumAccess();
                return false;
            }
            return true;
        });

        int tintColor = StopwatchUtils.isContrastColor(StopwatchUtils.accentColor)
                ? StopwatchUtils.accentColor
                : StopwatchUtils.primaryTextColor;

        w6.b_2 builder = new w6.b_2(hostActivity).v(c0().getString(R.string.layout_btn))
                .F(R.drawable.visibility_24px).c(adapter, null).Q(android.R.string.ok, (dialogInterface, which) -> {
            // setTimerMode receives the list row (0 text only, 1 analog only, 2 hybrid), not a
            // focusViewMode value. If it returns false, nothing below is refreshed.
            if (!setTimerMode(adapter.getSelectedPosition())) {
                return;
            }
            // Re-applies the current focus state without animation, so the layout is rebuilt for
            // the newly chosen view mode.
            setFocusMode(focusMode, false);
            refreshState();
            redisplayTime();
        }).l(c0().getString(R.string.cancel_btn), (dialogInterface, which) -> {});

        Dialog dialog = builder.a();
        // The dialog closes only through its OK or cancel buttons.
        dialog.setCanceledOnTouchOutside(false);
        if (builder.z() != null) {
            builder.z().setTint(tintColor);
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
        // Passes fullscreen as reset's animate argument.
        focusFragment.reset(fullscreen);
    }

    private void refreshBottomLayout(boolean skipFocusLayout) {
        if (isAttached()) {
            if (!shouldShowStartButton()) {
                // With the start button hidden, only the button bar is updated.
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

    private long getDelayStartRemaining() {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return 0L;
        }
        // The state is stored as the enum constant's name and defaults to INACTIVE. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        DelayStartState state = DelayStartState.valueOf(preferences.getString(DELAY_START_STATE,
                String.valueOf(DelayStartState.INACTIVE)));
        // While the delay is RUNNING or IN_BACKGROUND, a positive live value from the arc view
        // wins over the stored one.
        if (state == DelayStartState.RUNNING || state == DelayStartState.IN_BACKGROUND) {
            DelayStartArcView arcView = delayArcView;
            if (arcView != null) {
                long remaining = arcView.remainingMillis;
                if (remaining > 0L) {
                    return remaining;
                }
            }
        }
        // DELAY_START_TIME is stored in seconds, so 5 becomes 5000 ms. A negative stored value
        // yields 0.
        return Math.max(0L, this.preferences.getLong(DELAY_START_TIME, 0L) * 1000L);
    }

    public static void finishTimerUi(TimerFragment focusFragment) {
        focusFragment.resetViews();
    }

    /**
     * A reference view with a positive width wins. Otherwise the view's width minus its horizontal
     * padding is used, never below 0. For example, 400 px with 16 px padding on each side gives
     * 368.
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

    private void startOrResume() {
        // This overwrites the shared static delayStartState. A STOPPED delay is rescheduled
        // instead of starting the timer, and a RUNNING delay does nothing. INACTIVE and
        // IN_BACKGROUND fall through to a normal start.
        delayStartState = DelayStartState.valueOf(preferences.getString(DELAY_START_STATE, String.valueOf(DelayStartState.INACTIVE)));
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            if (delayStartState.equals(DelayStartState.STOPPED)) {
                scheduleDelayStart();
                return;
            } else if (delayStartState.equals(DelayStartState.RUNNING)) {
                return;
            }
        }
        // A running animator blocks a second start.
        if (animator != null) {
            if (animator.isRunning()) {
                return;
            }
        }
        // A zero duration is raised to 1 before starting. This changes the shared timerData
        // itself.
        if (timerData.duration == 0) timerData.duration = 1L;
        hideTimerViews();
        TimerTableHelper.TimerData item = timerData;
        findTimerPage();
        // With a list page, the start goes through its lapTimer. Otherwise a new TimerController
        // replaces the static one and is attached and started.
        if (timerController2 != null) {
            timerController2.lapTimer(item, true);
        } else {
            timerController = new TimerController(item);
            timerController.attach(C());
            timerController.startTimer();
        }
        // Saved after starting, so the stored state reflects the started timer.
        saveTimerState();

        if (MainActivity.startBeepEnabled) StopwatchUtils.playBeep(I());
        // This reads the activity's own private preferences (mode 0), not this.preferences. Lock
        // state is restored only when the flag there is true.
        SharedPreferences preferences = hostActivity.getPreferences(0);
        if (preferences.getBoolean(PREF_KEY_LOCK_TM_ARRAY, false)) {
            restoreLockState(preferences);
        }
    }

    public static void updateTimerDisplay(TimerFragment timerFragment) {
        timerFragment.resetTimer();
    }

    /**
     * Both buttons must exist. The current layout is recorded before any change, so it can be
     * restored later.
     */
    private void updateBottomPadding(int bottomInset) {
        if (bottomButton != null && resetButton != null) {
            saveButtonLayout();
            captureButtonLayout();
            // The offset is applied only when the edit button can show and the inset is positive.
            // In every other case, an earlier offset is reverted.
            if (canShowEditButton() && bottomInset > 0) {
                setBottomButtonOffset(bottomInset);
                applyBottomButtonOffset(bottomInset);
                offsetApplied = true;
                return;
            }
            if (offsetApplied) {
                restoreLayoutParams();
            }
        }
    }

    /**
     * Returns the elapsed fraction of the delay, 0..1. For example, a total of 10000 and remaining
     * of 2500 give 0.75. Remaining is clamped into [0, total], and a total of zero or less gives
     * 0.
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
     * The button grows into the inset while its content stays in place. Height and bottom padding
     * grow by the offset, and the bottom margin shrinks by the same amount. For example, height
     * 56, margin 16 and offset 24 give height 80 and margin -8.
     */
    private void applyBottomButtonOffset(int heightOffset) {
        ViewGroup.LayoutParams rawLp = resetButton.getLayoutParams();
        if (!(rawLp instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        // A bottomBtnHeight of 0 means no size has been captured yet, so the dimension resource is
        // used.
        int height = bottomBtnHeight > 0
                ? bottomBtnHeight
                : c0().getDimensionPixelSize(R.dimen.bottom_btn_height);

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
     * Unlike the dialog tint in showViewModeDialog, this returns accentTextColor rather than
     * accentColor.
     */
    private int getTintColor() {
        if (StopwatchUtils.isContrastColor(StopwatchUtils.accentColor)) {
            return StopwatchUtils.accentTextColor;
        }
        return StopwatchUtils.primaryTextColor;
    }

    /**
     * Any earlier pulse is cancelled so only one animator writes animationProgress. Each frame
     * stores the 0..1 value and invalidates the view.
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
        return timerFragment.bottomButton;
    }

    private void layoutTimerView() {
        // Runs only in portrait, while added, with a root view and a timer view.
        if (!q0() || l0() == null || timerView == null || isLandscape()) return;

        if (timerContainer == null) {
            timerContainer = l0().findViewById(R.id.timer_container);
        }

        int baseBottomMargin = (int) (6f * c0().getDisplayMetrics().density);
        int currentWidth = timerView.getWidth();
        int currentHeight = timerView.getHeight();

        int stableSize = 0;

        // Sizes of 2 px or less are treated as not yet measured.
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

            // The view becomes a square no larger than the container's space. Leftover height is
            // split: top gets half rounded down, bottom gets the rest plus the base margin. For
            // example, 1000x1200 available with an 18 px base gives size 1000, extra 182, top 91
            // and bottom 109.
            if (availableWidth > 2 && availableHeight > 2) {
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

        // Last resort before any measurement: the screen width.
        if (stableSize <= 2) {
            stableSize = Math.max(2, c0().getDisplayMetrics().widthPixels);
        }

        ViewGroup.LayoutParams params = timerView.getLayoutParams();

        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;

            lp.i = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.j = ConstraintLayout.LayoutParams.UNSET;
            lp.k = ConstraintLayout.LayoutParams.UNSET;
            lp.l = ConstraintLayout.LayoutParams.PARENT_ID;

            lp.t = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.s = ConstraintLayout.LayoutParams.UNSET;
            lp.u = ConstraintLayout.LayoutParams.UNSET;
            lp.v = ConstraintLayout.LayoutParams.PARENT_ID;

            lp.leftMargin = 0;
            lp.rightMargin = 0;

            lp.topMargin = topMargin;
            lp.bottomMargin = bottomMargin;

            lp.width = stableSize;
            lp.height = stableSize;
            lp.G = 0.5f;
            lp.H = 0.5f;

            timerView.setLayoutParams(lp);
        }

        // Must follow setLayoutParams above, because the copy reads the timer view's new params so
        // the arc overlays the same square.
        copyLayoutParams();
        layoutIconView();
        layoutTimerCircle();
    }

    /**
     * Leaves delay mode: the countdown number and arc are hidden, and text-only mode redraws the
     * time at once.
     */
    private void hideTimerViews() {
        initViews();
        if (StopwatchUtils.isModernTheme) {
            playIcon.setVisibility(View.VISIBLE);
        }
        timerView.delayMode = false;
        centerNumberText.setVisibility(View.INVISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);
        updateControls2();
        if (focusViewMode == 1) {
            redisplayTime();
        }
    }

    private k0.b_2 computeInsets(View view, t0.c2_2 insets) {
        // Portrait never consults window insets.
        if (!isLandscape()) {
            return k0.b_2.e;
        }
        if (insets == null) {
            insets = getWindowInsetsCompat(view);
        }
        if (insets == null) {
            return k0.b_2.e;
        }
        return insets.g(t0.c2_2.m_2.a());
    }

    public static void refreshFocusMode(TimerFragment focusFragment) {
        focusFragment.saveUiLocked();
    }

    private void layoutRetroBackground() {
        if (bigButtonBar == null) return;

        // The 74 dp height is kept only when the params are not ConstraintLayout. The corner
        // radius below always uses the final height.
        int height = dpToPx(74);

        ViewGroup.LayoutParams rawLp = bigButtonBar.getLayoutParams();

        if (rawLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rawLp;

            int controlH = Math.round(c0().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int verticalPadding = isLandscape() ? 0 : dpToPx(6);

            // At density 3 with a 168 px dimension: controlH is 198 and height is 253 + 36 = 289,
            // never below 66 dp.
            height = Math.round(controlH * 1.28f) + verticalPadding * 2;

            height = Math.max(dpToPx(66), height);

            lp.height = height;
            lp.bottomMargin = Math.max(0, getStartOffsetPx() - dpToPx(8));

            int horizontalPadding = Math.max(dpToPx(34), Math.round(controlH * 0.65f));

            int playHeight = controlH;
            int topInset = verticalPadding;
            // Once the start offset reaches 8 dp, offset minus margin is 8 dp (24 px). That gives
            // 289 - 198 - 24 = 67, horizontal padding max(102, 129) = 129, and a side margin of
            // 129 - 67 + 18 = 80.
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

        // A radius of half the height gives fully rounded ends.
        drawable.setCornerRadius(height * 0.5f);
        drawable.setStroke(dpToPx(1), 0x33000000);

        bigButtonBar.setBackground(drawable);
        bigButtonBar.setAlpha(0.96f);
        bigButtonBar.setElevation(0f);
    }

    private void applyImmersiveMode(Window window, View view) {
        // Only focus mode changes system UI. Nothing here undoes it when focus mode is off.
        if (focusMode) {
            view.setSystemUiVisibility(5894);
            c3_2 controller = o1_2.a(window, view);
            if (controller != null) {
                controller.e(2);
                controller.d(false);
                // This call is made only on API 26 and above, with true when the background is not
                // dark.
                if (Build.VERSION.SDK_INT >= 26) {
                    controller.c(!StopwatchUtils.isDarkColor(StopwatchUtils.getBackgroundColor()));
                }
                controller.a(t0.c2_2.m_2.g());
            }
        }
    }

    private int getLandscapeLayoutRes() {
        // Any value other than 1 or 2 gets the hybrid layout.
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

    private void styleIconButton(View view, int color) {

        // Skipped on the modern theme, and for the play icon while the start button is shown.
        if (view == null || StopwatchUtils.isModernTheme) return;

        if (view == playIcon && shouldShowStartButton()) return;

        Drawable background = view.getBackground();

        // An existing PillDrawable is reused and only redrawn.
        if (!(background instanceof PillDrawable)) {
            view.setBackground(new PillDrawable());

        } else {
            background.invalidateSelf();
        }

        float density = c0().getDisplayMetrics().density;

        // At density 2: 26 px horizontal and 18 px vertical padding, and 8 px elevation.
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

    private int getArcRadius() {
        if (timerView == null || !q0()) return 0;

        int width = timerView.getWidth();

        // min(width, height) / 7.6 equals half the shorter side divided by 3.8, so the fallback
        // matches the radius-based value. For example, a radius of 380 gives 100.
        int fallbackRadius = (int) (timerView.getRadius() / 3.8f);

        if (fallbackRadius <= 0 && width > 1 && timerView.getHeight() > 1) {
            fallbackRadius = (int) (Math.min(width, timerView.getHeight()) / 7.6f);
        }

        int minDelayRadius = (int) (24f * c0().getDisplayMetrics().density);

        // The 24 dp minimum applies only to a positive radius; 0 is returned unchanged.
        return fallbackRadius > 0 ? Math.max(minDelayRadius, fallbackRadius) : fallbackRadius;
    }

    public final Bundle createTimerBundle(String name, long duration) {
        // Describes a fresh timer: not running, not paused, with zero usage, remaining and
        // deadline.
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putLong("duration", duration);
        bundle.putLong("usage", 0L);
        bundle.putBoolean("pausing", false);
        bundle.putBoolean("running", false);
        bundle.putLong("remaining", 0L);
        bundle.putLong("deadline", 0L);
        bundle.putInt("color", StopwatchUtils.defaultTimerColor);
        bundle.putInt("vibrate_sound", 1111);
        return bundle;
    }

    // Like getTimerColor(), but falls back to the default color when the color is transparent or nearly white
    public final int getVisibleTimerColor() {
        // A textColor of 0 means no override, so the timer's color or the default is used.
        int color = textColor;
        if (color == 0) {
            if (timerData != null) {
                color = timerData.color;
            } else {
                color = StopwatchUtils.defaultTimerColor;
            }
        }
        // A fully transparent color, or one whose k0.a_2.d value exceeds 0.92, is replaced by the
        // default before the accent check.
        if (Color.alpha(color) == 0 || k0.a_2.d(color) > 0.9200000166893005) {
            color = StopwatchUtils.defaultTimerColor;
        }
        // A color equal to the accent is changed. A light one is shaded by 0.3 and returned
        // directly; any other is adjusted.
        if (color == StopwatchUtils.accentColor) {
            if (StopwatchUtils.isLightColor(color)) {
                return StopwatchUtils.shadeColor(color, 0.30000001192092896);
            }
            color = StopwatchUtils.adjustColor(color);
        }
        return color;
    }

    public final void copyLayoutParams() {
        // Both views must use ConstraintLayout params, otherwise nothing is copied. The arc takes
        // the timer view's constraints, margins, biases and size.
        if (delayArcView == null || timerView == null) return;

        ViewGroup.LayoutParams rawSource = timerView.getLayoutParams();
        ViewGroup.LayoutParams rawTarget = delayArcView.getLayoutParams();

        if (!(rawSource instanceof ConstraintLayout.LayoutParams)
                || !(rawTarget instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams source = (ConstraintLayout.LayoutParams) rawSource;

        ConstraintLayout.LayoutParams target = (ConstraintLayout.LayoutParams) rawTarget;

        target.e = source.e;
        target.f = source.f;
        target.g = source.g;
        target.h = source.h;

        target.t = source.t;
        target.s = source.s;
        target.u = source.u;
        target.v = source.v;

        target.i = source.i;
        target.j = source.j;
        target.k = source.k;
        target.l = source.l;

        target.leftMargin = source.leftMargin;
        target.topMargin = source.topMargin;
        target.rightMargin = source.rightMargin;
        target.bottomMargin = source.bottomMargin;

        target.G = source.G;
        target.H = source.H;

        target.width = source.width;
        target.height = source.height;

        delayArcView.setLayoutParams(target);
    }

    public final boolean isFocusPanelVisible() {
        // True only in text-only mode, outside focus mode, with both panel views present.
        return focusViewMode == 1
                && !focusMode
                && flipRepeatRow != null
                && flipRepeatCard != null;
    }

    public final void updateStartIcon(int color) {
        // A custom drawable takes precedence; otherwise the retro start resource is tinted with
        // the color.
        Drawable drawable = createButtonDrawable(color);
        ImageView icon = playIcon;
        if (drawable != null) {
            styleImageButton(icon, drawable);
            return;
        }
        setButtonDrawable(icon, R.drawable.start_retro_btn, color, true, false);
    }

    public final void updateFocusPanel() {
        if (flipRepeatRow == null || flipRepeatCard == null) return;
        if (!q0()) return;

        // The row is hidden when the panel doesn't apply, when a delay is pending in compact
        // landscape, or when loopTotal is not a valid limit.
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
     * Same as getVisibleTimerColor but without the transparency and lightness fallback.
     */
    public final int getTimerColor() {
        int color = textColor;
        if (color == 0) {
            if (timerData != null) {
                color = timerData.color;
            } else {
                color = StopwatchUtils.defaultTimerColor;
            }
        }
        if (color == StopwatchUtils.accentColor) {
            if (StopwatchUtils.isLightColor(color)) {
                return StopwatchUtils.shadeColor(color, 0.30000001192092896);
            }
            color = StopwatchUtils.adjustColor(color);
        }
        return color;
    }

    public final void showEditDialog() {
        // Runs only while C() is non-null. timerData must be non-null, since its settings fill the
        // arguments.
        if (C() != null) {
            try {
                FragmentManager fragments = I1().T();

                Fragment existing = fragments.h0(DIALOG_TAG);

                if (existing instanceof DialogFragment) {
                    ((DialogFragment) existing).i2();
                }

                TimerSettingsDialog dialog = new TimerSettingsDialog();
                Bundle args = new Bundle();
                args.putString("name", timerData.name);
                args.putLong("duration", timerData.duration);
                args.putLong("loops", timerData.loopTotal);
                args.putInt("vibrate_sound", timerData.vibrateSound);
                args.putString("uriTones", timerData.uriTone);
                args.putInt("color", timerData.color);
                dialog.Q1(args);
                // The result comes back to this fragment with request code 300.
                dialog.Y1(TimerFragment.this, 300);
                dialog.u2(fragments, TimerFragment.DIALOG_TAG);

            } catch (IllegalStateException e) {
                Log.d("DIALOG_FRAG", "Exception", e);
            }
        }
    }

    public final boolean hasFocusPanelViews() {
        // True only in compact landscape with the repeat row, card and time text present.
        return isLandscapeCompact()
                && flipRepeatRow != null
                && flipRepeatCard != null
                && timerText != null;
    }
}
