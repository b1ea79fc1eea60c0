package com.lansabex.stopwatch;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import graphics.InsetsValue;

import viewcompat.ViewInsetsHelper;
import viewcompat.WindowInsetsCompat;

/**
 * Stopwatch screen: lays out the dial, lap rows and bottom buttons, applies window insets, and
 * manages focus mode and control locks.
 */
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so every instance of this fragment reads and writes the same delay-start state.
     */
    public static DelayStartState delayStartState;

    public int bottomBtnRightMargin;
    public int bottomBtnBottomMargin;
    public ImageButton resetButton;
    public int bottomBtnEndMargin;
    public int bottomBtnPaddingLeft;
    public int bottomBtnPaddingTop;
    public HSWMaterialView stopwatchView;
    public int counterPaddingRight;
    public TextView currentLapText;
    public int counterPaddingBottom;
    public TextView prevLapText;
    public ImageView startPauseButton;
    public TextView centerNumberText;
    public DelayStartArcView delayArcView;
    public TextView elapsedLabel;
    public ImageButton lapButton;
    public TextView currentLapText2;
    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    public boolean lockEnabled;
    public Dialog dialog;
    public boolean focusMode;
    public boolean delayStartPending2;
    public int containerPaddingLeft;
    public int containerPaddingTop;
    public int arcStartOffset;
    public int containerPaddingBottom;
    public int bottomPadding;
    public boolean extraFlag;
    public int extraValue;
    public boolean bottomBtnParamsSaved;
    public int bottomBtnWidth;
    public FragmentActivity hostActivity; // activity to access in a non-fragment process
    public int bottomBtnHeight;
    public int lapCount = 0;
    public int displayMode = 0;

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
                if (getPlayPauseIcon(StopwatchFragment.this) == null) return;

                // Mode 1 with no widget visible starts the timer and refreshes laps instead of
                // sizing the icon. The listener is removed here too, so this path runs only once.
                if (getDisplayMode(StopwatchFragment.this) == 1 && !isWidgetVisible(StopwatchFragment.this)) {
                    startTimer(StopwatchFragment.this);
                    refreshLapUi(StopwatchFragment.this);
                    getPlayPauseIcon(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                ViewGroup.LayoutParams params = getPlayPauseIcon(StopwatchFragment.this).getLayoutParams();

                // A positive value forces a square icon of that many pixels. Otherwise
                // WRAP_CONTENT replaces a missing or non-positive size so the icon keeps its
                // aspect ratio.
                int dynamicMinSize = getLapCount(StopwatchFragment.this);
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

                getPlayPauseIcon(StopwatchFragment.this).setLayoutParams(params);

                // WRAP_CONTENT and MATCH_PARENT are negative, so only explicit pixel sizes are
                // passed on.
                if (params.width > 0 && params.height > 0) {
                    setSelectedPosition(StopwatchFragment.this, params.width);
                    setSelectedIndex(StopwatchFragment.this, params.height);
                }

                if (getTimerTextView(StopwatchFragment.this) != null) {
                    DelayStartState state = delayStartState;
                    // A null state counts as inactive, so labels are refreshed only during an
                    // actual delay start.
                    if(state != null && !state.equals(DelayStartState.INACTIVE)) {
                        // During the delay start state
                        refreshLabels(StopwatchFragment.this);
                    }
                }

                // The listener is removed only after a full pass. If the icon was null at the
                // start, it stays registered and retries on the next layout.
                getPlayPauseIcon(StopwatchFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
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
        if (resetButton == null || bottomBtnParamsSaved) return;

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
        counterPaddingRight = resetButton.getPaddingRight();
        counterPaddingBottom = resetButton.getPaddingBottom();

        bottomBtnParamsSaved = true;
    }

    /**
     * Makes the button a square bottom-bar-sized button with the given margins. Views without
     * ConstraintLayout params are left untouched.
     */
    public final void placeButton(View view, int margin, int endMargin, int marginBottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ConstraintLayout.LayoutParams)) return;

        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;

        clp.width = getBottomBarHeight();
        clp.height = getBottomBarHeight();

        //reset constraints
        int navBarHeight = 0;
        clp.i = -1;
        clp.j = -1;
        clp.k = -1;
        clp.l = navBarHeight;

        clp.L = 0f;

        // Absolute and relative margins are both set, so either layout direction resolves to the
        // same values.
        clp.bottomMargin = marginBottom;
        clp.leftMargin = margin;
        clp.rightMargin = endMargin;
        clp.setMarginStart(margin);
        clp.setMarginEnd(endMargin);

        if (view == lapButton) {
            int horizontalMargin = 0;
            clp.t = horizontalMargin;
            clp.s = -1;
            clp.u = -1;
            clp.v = -1;
        } else if (view == resetButton) {
            clp.t = -1;
            clp.s = -1;
            clp.u = -1;
            clp.v = navBarHeight;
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
        int iconColor = StopwatchUtils.isNotVeryDark(color) ? Color.WHITE : 0x73000000;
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
        // lockEnabled is only ever set here, never cleared. If it is true, hostActivity must be
        // set so the menu can be rebuilt and the lock state saved.
        if (lockEnabled){
            hostActivity.invalidateOptionsMenu();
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
            layoutParams.i = 0;
            layoutParams.j = -1;
            layoutParams.l = 0;
            layoutParams.k = -1;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.topMargin = verticalSpace / 2;
            // Continuing the example: top 129 and bottom 141, so 129+930+141 fills the 1200 height
            // exactly.
            layoutParams.bottomMargin = verticalSpace - layoutParams.topMargin + topPadding;
            layoutParams.H = 0.5f;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTimerSize();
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

        updateControlVisibility();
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
        refreshIconTint();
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
            ((LinearLayout) currentLapContainer).setGravity(0);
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
                lp.t = 0;
                lp.u = -1;
                lp.v = 0;
                currentLapText2.setLayoutParams(lp);
            }
        }

        if (prevLapText != null) {
            ViewGroup.LayoutParams clp = prevLapText.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clp;
                int anchorEnd = -1;
                lp.t = anchorEnd;
                lp.u = R.id.prev_lap_number;
                prevLapText.setLayoutParams(lp);
            }
        }

        if (currentLapContainer != null) {
            ViewGroup.LayoutParams clp = currentLapContainer.getLayoutParams();
            if (clp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clp;
                lp.s = R.id.prev_lap_number;
                lp.v = -1;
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

        if ((centerNumberText == null || delayArcView == null) && hostActivity == null) {
            hostActivity = getActivity();
        }
        if (hostActivity != null) {
            if (centerNumberText == null) centerNumberText = hostActivity.findViewById(R.id.center_number_sw);
            if (delayArcView == null) delayArcView = hostActivity.findViewById(R.id.stopwatch_delay_arc);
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
            layoutParams.i = 0;
            layoutParams.j = -1;
            layoutParams.k = -1;
            layoutParams.l = 0;
            layoutParams.t = 0;
            layoutParams.s = -1;
            layoutParams.u = -1;
            layoutParams.v = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = topBottomMargin;
            layoutParams.bottomMargin = bottomMargin;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            layoutParams.G = 0.5f;
            layoutParams.H = 0.5f;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTimerSize();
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
            layoutParams.i = 0;
            layoutParams.j = -1;
            layoutParams.k = -1;
            layoutParams.l = 0;
            layoutParams.t = 0;
            layoutParams.s = -1;
            layoutParams.u = -1;
            layoutParams.v = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = topBottomMargin;
            layoutParams.bottomMargin = bottomMargin;
            layoutParams.width = bottomPadding;
            layoutParams.height = bottomPadding;
            layoutParams.G = 0.5f;
            layoutParams.H = 0.5f;
            stopwatchView.setLayoutParams(layoutParams);
            copyLayoutToDelayView();
            updateTimerSize();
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

        WindowInsetsCompat insetsCompat = providedInsets != null ? providedInsets : ViewInsetsHelper.getRootInsets(container);
        InsetsValue systemInsets = applyWindowInsets(container, insetsCompat);

        int left;
        int top;
        int right;
        int bottom;
        if (focusMode) {
            InsetsValue ui = resolveStyleFor(container, insetsCompat);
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

}
