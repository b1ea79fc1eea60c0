package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentActivity;
import com.ncorti.slidetoact.SlideToActView;

import java.util.ArrayList;
import java.util.List;

import t0.a1_2;
import t0.c2_2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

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
     * These are static, so their state is shared by every instance of this fragment.
     */
    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;
    /**
     * This field and elapsedTime may be null. Callers substitute 0 before updating the display.
     */
    public Long lastLapTotalTime;
    public Long elapsedTime;
    public int bottomBtnBottomMargin;
    public ImageButton resetButton;
    public View bigTimeButtonBar;
    public int bottomBtnPaddingLeft;
    public long lastLapTime;
    public int bottomBtnPaddingTop;
    public HSWMaterialView stopwatchView;
    public int buttonPaddingRight;
    public int buttonPaddingBottom;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public long startTime;
    public long delayStartSeconds;
    public ImageView startPauseButton;
    public TextView centerNumberText;
    public DelayStartArcView delayArcView;
    public boolean delayStartPending;
    public SharedPreferences preferences;
    public float touchStartY;
    public ImageButton leftButton;
    public ValueAnimator alphaAnimator;
    public Dialog dialog;
    public int arcStartOffset;
    public boolean focusMode;
    public int loadCounter;
    public boolean bottomInsetApplied;
    public int clickX;
    public int lastLapPx;
    public int clickY;
    public TextView timeText;
    public ElapsedTimer stopwatchRunnable;
    public Thread timerThread;
    public Context appContext;
    public FragmentActivity activity;
    public int bottomBtnHeight;
    public int lapCount = 0;
    public int displayMode = 0;
    public float pulseProgress = 1.0F;

    public final void showUnlockDialog2() {
        if (!focusMode || getContext() == null) return;
        if (dialog != null && dialog.isShowing()) return;

        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = dialogLayout.findViewById(R.id.unlock_slider);
        int primaryColor = StopwatchUtils.colorPrimary;
        slider.setInnerColor(primaryColor);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        // -1 is opaque white and -16777216 is opaque black as ARGB ints.
        slider.setIconColor(
                StopwatchUtils.isNotVeryDark(primaryColor) ? -1 : -16777216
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
                checkPremiumAccess();
                return false;
            }
            return true;
        });

        int positiveButtonTextColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;

        w6.b_2 builder = new w6.b_2(appContext)
                .v(getResources().getString(R.string.layout_btn))
                .F(R.drawable.visibility_24px)
                .c(adapter, null)
                .Q(android.R.string.ok, (dialogInterface, which) -> {
                    // If advanceStartPhase rejects the chosen index, focus mode, the display and
                    // the icons are left untouched.
                    if (!advanceStartPhase(adapter.findCheckedIndex())) return;
                    setFocusMode(focusMode, false);
                    // A null elapsed time is drawn as 0.
                    updateDisplay(elapsedTime != null ? elapsedTime : 0L);
                    updateIcons();
                })
                .l(getResources().getString(R.string.cancel_btn), (dialogInterface, which) -> {});

        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);
        if (builder.z() != null) {
            builder.z().setTint(positiveButtonTextColor);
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
                scheduleSizeUpdate();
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
                || !q0()) return 0;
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
            delayArcView.angleOffset = delayStartSeconds * 1000L;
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

        // In ConstraintLayout, 0 is the parent id and -1 is unset. With the button bar shown, the
        // time text sits above the bar with a 6dp gap. Otherwise it spans to the parent bottom.
        params.topToTop = 0;
        params.topToBottom = -1;
        params.bottomToBottom = showButtonBar ? -1 : 0;
        params.bottomToTop = showButtonBar ? R.id.retro_big_time_button_bar : -1;
        params.startToStart = 0;
        params.startToEnd = -1;
        params.endToStart = -1;
        params.endToEnd = 0;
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
        if (StopwatchUtils.isNotVeryDark(incomingColor)) {
            // White is used on colors that are not very dark. Otherwise the text is black at alpha
            // 0xE6, which is about 90%.
            return 0xFFFFFFFF;
        }
        return 0xE6000000;
    }

    public void resetDelayStart() {
        if (!ensureViewsReady()) return;

        delayStartSeconds = preferences.getLong("DELAY_START_TIME", 3L);
        updateDelayTextSize();
        centerNumberText.setText("" + delayStartSeconds);
        // The countdown arc is reset with no progress and both its offset and its total set to the
        // delay in ms. For example, 3s gives 3000.
        delayArcView.sweepProgress = 0.0F;
        long delayMillis = delayStartSeconds * 1000L;
        delayArcView.angleOffset = delayMillis;
        delayArcView.totalDuration = delayMillis;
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
        if (leftButton == null || resetButton == null) return;

        // The base size and padding are captured on every call, before any inset is added.
        captureBottomButtonSize();
        captureBottomButtonPadding();
        if (shouldApplyBottomInset() && insetPx > 0) {
            applyLeftButtonPadding(insetPx);
            applyButtonPadding(insetPx);
            bottomInsetApplied = true;
            return;
        }
        // Padding is restored only if an earlier call enlarged it. A zero or negative inset never
        // enlarges it.
        if (bottomInsetApplied) {
            restoreButtonPadding();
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
    public final c2_2 getWindowInsets(View fallbackView) {
        c2_2 insets;
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) {
                    insets = a1_2.D(decor);
                    if (insets != null) return insets;
                }
            }
            View content = getActivity().findViewById(android.R.id.content);
            if (content != null) {
                insets = a1_2.D(content);
                if (insets != null) return insets;
            }
        }
        if (fallbackView != null) {
            return a1_2.D(fallbackView);
        }
        return null;
    }

    public void startDelayStartService() {
        delayStartPending = false;
        delayStartSeconds = preferences.getLong("DELAY_START_TIME", 3L);
        Intent intent = new Intent(getActivity(), HSWDelayStartService.class);
        intent.putExtra("DELAY_START_TIME", delayStartSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i0.a_2.n(activity, intent);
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
        S1(true);
        return paramLayoutInflater.inflate(R.layout.stopwatch_main_fragment, paramViewGroup, false);
    }

    public final void layoutDialViews() {
        // This runs only in portrait, and only while the fragment is attached with a view and a
        // dial present.
        if (!q0() || getView() == null || stopwatchView == null || isLandscape()) return;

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
            stopwatchParams.topToTop = 0;
            stopwatchParams.topToBottom = -1;
            stopwatchParams.bottomToTop = -1;
            stopwatchParams.bottomToBottom = 0;
            stopwatchParams.startToStart = 0;
            stopwatchParams.startToEnd = -1;
            stopwatchParams.endToStart = -1;
            stopwatchParams.endToEnd = 0;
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
                delayParams.topToTop = 0;
                delayParams.topToBottom = -1;
                delayParams.bottomToTop = -1;
                delayParams.bottomToBottom = 0;
                delayParams.startToStart = 0;
                delayParams.startToEnd = -1;
                delayParams.endToStart = -1;
                delayParams.endToEnd = 0;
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
        updateTimerSize();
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
    public void J0() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            View decor = getActivity().getWindow().getDecorView();
            if (decor != null) {
                decor.setOnSystemUiVisibilityChangeListener(null);
            }
        }
        systemUiListener = null;
        super.J0();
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

    public final void refreshLayout() {
        recordLap();
    }

}
