package com.lansabex.stopwatch.timer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

public class TimerFragment extends Fragment implements View.OnTouchListener
        , ea.e_2.i_2
    , SensorEventListener {

    /**
     * These static fields are shared by every instance of this fragment and outlive any single
     * view.
     */
    public static TimerSettingsDialog dialog;
    public static TimerModel.TimerSnapshot timerData;
    public static DelayStartState delayStartState;

    public ConstraintLayout timerContainer;
    public HSTimerMaterialView timerView;
    public TextView centerNumberText;
    public ImageView playIcon;
    public ImageButton resetButton;
    public ImageButton editButton;
    public View bigButtonBar;

    /**
     * Value 1 skips icon resizing. Value 2 enables the portrait dial layouts in layoutTimerCircle
     * and layoutTimerView2.
     */
    public int focusViewMode = 0;

    public TimerController timerController2;
    
    public FragmentActivity hostActivity;
    public float arcProgress;
    public float fadeOffset = 0f;
    public boolean focusMode;
    public boolean bigPaddingSaved;

    public boolean layoutPending;

    public boolean isLocked;

    public SharedPreferences preferences;

    public boolean constraintsSaved;
    public ConstraintSet initialConstraints;

    public int primaryOffset;
    public int secondaryOffset;

    public int bottomBtnWidth;
    public int bottomBtnHeight;
    public int bottomBtnRightMargin;
    public int bottomBtnBottomMargin;
    public int bottomBtnEndMargin;
    public int bottomBtnPaddingLeft;
    public int bottomBtnPaddingTop;
    public int bottomBtnPaddingRight;
    public int bottomBtnPaddingBottom;

    public static float getScaledTextSize(TimerFragment ctx) {
        return ctx.getDelayProgress();
    }

    /**
     * These are static pass-throughs to instance members. The anonymous listeners in this class
     * reach the fragment through these and similar helpers.
     */
    public static void refreshTimerText(TimerFragment f){f.styleCenterNumberText();}
    public static void refreshTimerIcon(TimerFragment f){f.updateTimeIcon();}

    public static TextView getTimeTextView(TimerFragment f){return f.centerNumberText;}
    public static int getIconSize(TimerFragment f){return f.computeIconSize();}

    public static int dpToPxStatic(TimerFragment f, int dp){return f.dpToPx(dp);}
    public static boolean isLayoutBlockedStatic(TimerFragment f){return f.isLayoutBlocked();}

    private void captureButtonLayout(){
        // Only the first capture is kept. Later calls would otherwise record already-modified
        // sizes as the baseline.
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
            bottomBtnWidth = c0().getDimensionPixelSize(R.dimen.bottom_btn_width);
            bottomBtnHeight = c0().getDimensionPixelSize(R.dimen.bottom_btn_height);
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

    private void saveInitialConstraints() {
        // The constraint snapshot is taken once, so it keeps the layout as first inflated.
        if (!constraintsSaved && timerContainer != null) {
            (initialConstraints = new ConstraintSet()).f(timerContainer);
            constraintsSaved = true;
        }
    }

    private void observeLayoutForIcon() {
        if (playIcon == null || timerView == null) {
            return;
        }
        playIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This early return leaves the listener registered, so it runs again on the next
                // layout pass. Every other path removes it.
                if (getIconView(TimerFragment.this) == null || getTimerView(TimerFragment.this) == null) return;

                // When the timer layout is already visible, only a refresh is needed and nothing
                // is resized.
                if (isTimerLayoutVisible(TimerFragment.this)) {
                    refreshState(TimerFragment.this);
                    getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                if (getViewMode(TimerFragment.this) == 1) {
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
                    if (isReadyStatic(TimerFragment.this)) {
                        refreshStatic(TimerFragment.this);
                        getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }

                    SharedPreferences p = getPrefs(TimerFragment.this);
                    // The stored string must be the exact name of a DelayStartState constant, or
                    // valueOf throws. A missing key means INACTIVE.
                    delayStartState = DelayStartState.valueOf(
                            p.getString("TIMER_DELAY_START_STATE",
                                    String.valueOf(DelayStartState.INACTIVE)));

                    // An inactive delay needs no action. Otherwise the fragment refreshes in view
                    // mode 1, resumes while the delay is running or in the background, and resets
                    // in any other state.
                    if (!delayStartState.equals(DelayStartState.INACTIVE)) {
                        if (getViewMode(TimerFragment.this) == 1) {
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
                if (TimerFragment.this.q0() &&
                        TimerFragment.this.c0().getConfiguration().orientation == 1 &&
                        !StopwatchUtils.isModernTheme) {

                    ViewGroup.LayoutParams svLp = getTimerView(TimerFragment.this).getLayoutParams();
                    if (svLp instanceof ConstraintLayout.LayoutParams) {
                        ViewGroup.MarginLayoutParams cp = (ConstraintLayout.LayoutParams) svLp;
                        int marginPx = (int) TimerFragment.this.c0().getDimension(R.dimen.custom_view_margin);
                        cp.setMargins(0, 0, 0, marginPx);
                        getTimerView(TimerFragment.this).setLayoutParams(cp);
                    }
                }

                // The listener is one-shot; it is removed after its first complete pass.
                getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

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
            // This is a fixed translucent black for the classic theme, the same value the icon
            // tint uses.
            centerNumberText.setTextColor(0x8C000000);
        } else {
            centerNumberText.setTextColor(StopwatchUtils.primaryTextColor);
        }

        // A positive progress offset overrides arcProgress. If neither is positive, the current
        // text size is kept.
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

    private void updateTimeTextSize() {
        styleCenterNumberText();
        TextView view = centerNumberText;
        if (view != null && timerView != null) {
            float textSize = arcProgress;
            // The negated comparison also catches NaN, not just zero and negatives.
            if (!(textSize > 0f)) {
                textSize = view.getTextSize();
            }
            if (isProgressVisible()) {
                float progressA = getProgressOffsetA();
                if (progressA > 0f) {
                    textSize = progressA;
                }
            } else if (timerView.getDialSize() > 0f) {
                // Without a visible progress offset, the text is at least a third of the dial or
                // so. For example, a 700 px dial gives at least 200 px.
                textSize = Math.max(textSize, timerView.getDialSize() / 3.5f);
            }
            if (textSize > 0f) {
                centerNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    private void updateTimeIcon() {
        if (centerNumberText == null) return;
        // If the drawable cannot be loaded, any existing compound icon is left unchanged.
        Drawable drawable = i0.a_2.e(I(), R.drawable.baseline_timelapse_24);
        if (drawable == null) return;
        int size;
        if (isProgressVisible()) {
            size = (int) getProgressOffsetB();
        } else {
            int minSize = (int) (c0().getDisplayMetrics().density * 20f);
            int maxSize = (int) (c0().getDisplayMetrics().density * 26f);
            size = (int) (c0().getDisplayMetrics().density * 24f);
            HSTimerMaterialView dial = timerView;
            if (dial != null && dial.getDialSize() > 0f) {
                // The icon follows the dial size but is clamped to 20..26 dp. At density 3 a 400
                // px dial gives 64 px, and a 700 px dial would give 112 but is capped at 78.
                size = Math.max(minSize, Math.min(maxSize, (int) (timerView.getDialSize() / 6.2f)));
            }
        }
        drawable.setBounds(0, 0, size, size);
        if (!StopwatchUtils.isModernTheme) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate().setTint(0x8C000000);
        } else {
            // In the modern theme the static timerData must already be set, or this dereference
            // fails.
            drawable.mutate().setTint(timerData.color);
        }
        centerNumberText.setCompoundDrawables(null, drawable, null, null);
        centerNumberText.setCompoundDrawablePadding(getStrokePixels());
    }

    private void applyTimerSettings() {
        TimerModel.TimerSnapshot timerSnapshot = timerData;
        findTimerPage();
        timerController2.startTimer(timerSnapshot);
        timerView.postInvalidate();
        saveTimerState();
        if (MainActivity.pauseBeepEnabled) StopwatchUtils.playBeep(I());
        if (isLocked) restoreLockState(C().getPreferences(0));
    }

    private void reapplyContainerLayout() {
        // layoutPending keeps repeated calls from stacking posts. The flag is cleared before the
        // second post, so a new request can queue while the final pass is still pending.
        if (layoutPending || !isAttached() || !isDelayedRunning()) return;
        View target = bigButtonBar != null ? bigButtonBar : playIcon;
        if (target == null) return;
        layoutPending = true;
        target.post(() -> {
            layoutPending = false;
            // Attachment and delay state are re-read in each runnable, because the fragment can
            // detach or the delay can end between posts.
            if (!isAttached() || !isDelayedRunning()) return;
            refreshBottomLayout(true);
            View target2 = bigButtonBar != null ? bigButtonBar : playIcon;
            if (target2 == null) return;
            // The layout is applied again one message later, so it also holds after the layout
            // pass that the first call triggered.
            target2.post(() -> {
                if (!isAttached() || !isDelayedRunning()) return;
                refreshBottomLayout(true);
            });
        });
    }

    private void resetLayoutOffsets() {
        // In landscape the stored offsets are not cleared, only the applied ones. Portrait clears
        // the fields first, so later layouts start from zero.
        if (isLandscape()) {
            applyTimerOffset(0);
            applyControlsOffset(0);
            applyIconOffset(0);
            return;
        }
        primaryOffset = 0;
        secondaryOffset = 0;
        applyControlsOffset(0);
        applyIconOffset(0);
        applyTimerOffset(0);
    }

    // Repeats the reset a few times so it also applies after pending layout passes
    private void scheduleOffsetReset() {
        // This runs only while the view exists, in landscape, outside focus mode. It resets now
        // and again at 120 and 260 ms.
        if (q0() && l0() != null && isLandscape() && !focusMode) {
            View view = resetButton;
            if (view == null) {
                view = l0();
            }
            if (view != null) {
                view.post(() -> resetLayoutOffsets());
                view.postDelayed(() -> resetLayoutOffsets(), 120L);
                view.postDelayed(() -> resetLayoutOffsets(), 260L);
            }
        }
    }

    private void scheduleSecondaryLayout() {
        // This is the portrait counterpart of scheduleOffsetReset, with the same three-step
        // timing.
        if (q0() && timerContainer != null && !isLandscape() && !focusMode) {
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

    private void reapplyBottomLayout() {
        if (q0() && l0() != null) {
            // System UI is restored before the bottom layout is applied, and the layout is applied
            // again 120 ms later.
            if (C() instanceof MainActivity) {
                ((MainActivity) C()).restoreSystemUi();
            }
            View view = l0();
            view.post(() -> applyBottomLayout());
            view.postDelayed(() -> applyBottomLayout(), 120L);
        }
    }

    private void resizePlayIcon() {
        View dial = timerView;
        if (dial == null) return;
        dial.post(() -> {
            View icon = playIcon;
            // View mode 1 keeps its own icon size, as in the global layout listener.
            if (icon == null || timerView == null || focusViewMode == 1) return;
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
            int size = computeIconSize();
            if (size > 0) {
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) lp;
                params.width = size;
                params.height = size;
                playIcon.setLayoutParams(params);
            }
        });
    }

    private void layoutTimerCircle() {
        if (timerView == null || isLandscape()) return;
        timerView.post(() -> {
            // Conditions are checked again inside the post because theme, mode or orientation may
            // change before the runnable runs.
            if (!q0() || StopwatchUtils.isModernTheme || focusViewMode != 2 || timerView == null || isLandscape())
                return;
            if (timerContainer == null && l0() != null) {
                // The container is looked up lazily if it was not bound yet.
                timerContainer = (ConstraintLayout) l0().findViewById(R.id.timer_container);
            }
            if (timerContainer == null) return;
            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();
            // The container reports 0 before its first measure, so the dial is left alone until
            // there is real space.
            if (availableWidth <= 2 || availableHeight <= 2) return;
            int circleGap = (int) (c0().getDisplayMetrics().density * 6f);
            int circleSide = Math.max(availableWidth, 1);
            // Worked example with a 1000x1200 px content area at density 3: gap 18, circleD =
            // min(1000, 1182) = 1000, freeY = 182, top 91, bottom 91 + 18 = 109. An odd pixel of
            // free space always goes to the bottom margin.
            int circleD = Math.max(2, Math.min(circleSide, Math.max(2, availableHeight - circleGap)));
            int freeY = Math.max(0, availableHeight - circleD - circleGap);
            int topSpace = freeY / 2;
            int bottomSpace = freeY - topSpace + circleGap;
            ViewGroup.LayoutParams p = timerView.getLayoutParams();
            if (!(p instanceof ConstraintLayout.LayoutParams)) return;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) p;
            params.i = 0;
            params.j = -1;
            params.k = -1;
            params.l = 0;
            params.t = 0;
            params.s = -1;
            params.u = -1;
            params.v = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = topSpace;
            params.bottomMargin = bottomSpace;
            params.width = circleD;
            params.height = circleD;
            params.G = 0.5f;
            params.H = 0.5f;
            timerView.setLayoutParams(params);
            copyLayoutParams();
            layoutIconView();
        });
    }

    private void layoutTimerView2() {
        if (timerView == null || timerContainer == null || isLandscape()) return;
        timerView.post(() -> {
            if (!q0() || focusViewMode != 2 || timerView == null || timerContainer == null || isLandscape())
                return;
            int availableWidth = timerContainer.getWidth()
                    - timerContainer.getPaddingLeft()
                    - timerContainer.getPaddingRight();
            int availableHeight = timerContainer.getHeight()
                    - timerContainer.getPaddingTop()
                    - timerContainer.getPaddingBottom();
            if (availableWidth <= 0 || availableHeight <= 0) return;
            int topGap = (int) (c0().getDisplayMetrics().density * 8f);
            int sideOps = (int) (c0().getDisplayMetrics().density * 6f);
            // Worked example with a 1000x1200 px area at density 3: sidePadding = max(24, 35) =
            // 35, size = 930, diameter = min(18, 1198) = 18, length = min(930, 1182) = 930,
            // topOffset = 252, margins 126 top and 144 bottom.
            int sidePadding = Math.max(topGap, (int)(availableWidth * 0.035f));
            int size = Math.max(1, availableWidth - sidePadding * 2);
            int diameter = Math.min(sideOps, Math.max(0, availableHeight - 2));
            int length = Math.max(2, Math.min(size, Math.max(2, availableHeight - diameter)));
            int topOffset = Math.max(0, availableHeight - length - diameter);
            int marginTop = topOffset / 2;
            // The gap below the dial is added to the bottom margin only, so the dial sits slightly
            // above centre.
            int marginBottom = topOffset - marginTop + diameter;
            ViewGroup.LayoutParams p = timerView.getLayoutParams();
            if (!(p instanceof ConstraintLayout.LayoutParams)) return;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) p;
            params.i = 0;
            params.j = -1;
            params.l = 0;
            params.k = -1;
            params.leftMargin = sidePadding;
            params.rightMargin = sidePadding;
            params.topMargin = marginTop;
            params.bottomMargin = marginBottom;
            params.H = 0.5f;
            params.width = length;
            params.height = length;
            timerView.setLayoutParams(params);
            copyLayoutParams();
            layoutIconView();
        });
    }

    private void layoutButtonView(View view, int leftMargin, int rightMargin, int bottomMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
        lp.width = getButtonSize();
        lp.height = getButtonSize();
        lp.i = -1;
        lp.j = -1;
        lp.k = -1;
        lp.l = 0;
        lp.L = 0f;
        lp.bottomMargin = bottomMargin;
        lp.leftMargin = leftMargin;
        lp.rightMargin = rightMargin;
        lp.setMarginStart(leftMargin);
        lp.setMarginEnd(rightMargin);
        // The edit and reset buttons get opposite values for these four fields. Any other view
        // keeps its current values for them.
        if (view == editButton) {
            lp.t = 0;
            lp.s = -1;
            lp.u = -1;
            lp.v = -1;
        } else if (view == resetButton) {
            lp.t = -1;
            lp.s = -1;
            lp.u = -1;
            lp.v = 0;
        }
        view.setLayoutParams(lp);
    }

    private void layoutTimerIcon(int iconBottomMargin) {
        if (playIcon == null) return;
        ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams iconLp = (ConstraintLayout.LayoutParams) lp;
        iconLp.width = getButtonSize();
        iconLp.height = getButtonSize();
        iconLp.i = -1;
        iconLp.j = -1;
        iconLp.k = -1;
        iconLp.l = 0;
        iconLp.t = 0;
        iconLp.s = -1;
        iconLp.u = -1;
        iconLp.v = 0;
        iconLp.L = 0f;
        iconLp.bottomMargin = iconBottomMargin;
        iconLp.leftMargin = 0;
        iconLp.rightMargin = 0;
        iconLp.setMarginStart(0);
        iconLp.setMarginEnd(0);
        playIcon.setLayoutParams(iconLp);
    }

    private void setFocusMode(boolean mode, boolean persist) {
        // The previous mode is kept so the exit transition (reapplyBottomLayout) runs only when
        // leaving focus mode.
        boolean wasFocusMode = focusMode;
        focusMode = mode;

        // Paging swipes are disabled while in focus mode
        CustomViewPager.swipeEnabled = !mode;

        // The mode is persisted in the activity's private preferences under "tm_focus_mode", and
        // only when asked and attached.
        if (persist && C() != null) {
            SharedPreferences.Editor p = C().getPreferences(0).edit();
            p.putBoolean("tm_focus_mode", focusMode);
            p.apply();
        }

        updateControls2();
        refreshLayout();

        applySystemBarStyle();
        applyWindowInsets();
        updateDefaultPadding();
        // Bars are hidden on entering focus mode. The portrait layout is rescheduled on leaving
        // it.
        if(focusMode){
            scheduleHideBars();
        }
        if(!focusMode){
            scheduleSecondaryLayout();
        }

        refreshIfNeeded();
        scheduleFocusLayout();

        if(wasFocusMode && !focusMode){
            reapplyBottomLayout();
        }

        if (C() != null) C().invalidateOptionsMenu();
    }

    private int dpToPx(int dp) {
        Context ctx = I();
        // When detached from a context, the system density is used. For example, 16 dp at density
        // 2.75 gives round(44.0) = 44 px.
        float scale = ctx != null ? ctx.getResources().getDisplayMetrics().density : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    private void showDelayStartDialog() {
        Context context = hostActivity;
        // Delay-start values live in the preferences file named after the package, not in the
        // activity preferences.
        preferences = context.getSharedPreferences(
                context.getPackageName(), 0);
        final SharedPreferences.Editor editor = preferences.edit();
        View dialogView = R().inflate(R.layout.numberpicker_custom_delay, null);
        final NumberPicker repeatTimerPicker = (NumberPicker) dialogView.findViewById(R.id.repeat_picker);
        final View circle = dialogView.findViewById(R.id.delay_picker_circle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            repeatTimerPicker.setTextColor(Color.WHITE);
            repeatTimerPicker.setSelectionDividerHeight(0);
        }
        circle.getBackground().setTint(timerData.color);
        repeatTimerPicker.setMinValue(0);
        // The picker allows 0..60. The stored long defaults to 3 and is narrowed to int for
        // display.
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
        w6.b_2 alertDialogBuilder = new w6.b_2(I())
                    .U(R.string.delay_start)
                    .F(R.drawable.baseline_timelapse_24)
                    .w(dialogView)
                    .Q(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The value saved is read back through getStartTime after
                            // setAccumulatedTime, not taken straight from the picker.
                            setAccumulatedTime(TimerFragment.this, repeatTimerPicker.getValue());
                            editor.putLong("TIMER_DELAY_START_TIME", getStartTime(TimerFragment.this));
                            int value = repeatTimerPicker.getValue();
                            // A positive delay leaves the state STOPPED and stops the service.
                            // Zero turns delay start off entirely (INACTIVE) and refreshes.
                            if(value > 0){
                                editor.putString("TIMER_DELAY_START_STATE", String
                                        .valueOf(DelayStartState.STOPPED));
                                editor.apply();
                                TimerFragment.this.stopDelayStartService();
                                getHost(TimerFragment.this).invalidateOptionsMenu();
                                return;
                            }
                            editor.putString("TIMER_DELAY_START_STATE", String
                                    .valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            Intent intentService = new Intent(TimerFragment.this.I(), TimerDelayStartService.class);
                            getHost(TimerFragment.this).stopService(intentService);
                            refreshStatic(TimerFragment.this);
                        }
                    })
                    .K(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        delayStartState = DelayStartState.valueOf(preferences.
                getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // The "OFF" neutral button is offered only when a delay-start state other than INACTIVE is
        // stored.
        if(!delayStartState.equals(DelayStartState.INACTIVE)){
            alertDialogBuilder.N("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    editor.putString("TIMER_DELAY_START_STATE", String
                            .valueOf(DelayStartState.INACTIVE));
                    editor.apply();
                    Intent intentService = new Intent(TimerFragment.this.I(), TimerDelayStartService.class);
                    getHost(TimerFragment.this).stopService(intentService);
                    setFullscreenAndRefresh(TimerFragment.this, false);
                    getHost(TimerFragment.this).invalidateOptionsMenu();
                }
            });
        }
        AlertDialog delayStartNumberPickerDialog = alertDialogBuilder.a();
        // The dialog icon is tinted only when the builder exposes one.
        if(alertDialogBuilder.z() != null) alertDialogBuilder.z().setTint(colorText);
        delayStartNumberPickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        delayStartNumberPickerDialog.show();
        // -3 is DialogInterface.BUTTON_NEUTRAL. Dialog buttons exist only once the dialog is
        // shown, so this must stay after show().
        delayStartNumberPickerDialog.getButton(-3)
                .setTextColor(timerData.color);
    }

}
