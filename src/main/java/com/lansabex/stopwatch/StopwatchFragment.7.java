package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

// This file is an excerpt of the StopwatchFragment class. It covers the layout of the
// stopwatch view and its buttons, the button drawables, and restoring saved state.
// Members used here, declared in other parts:
//   private boolean isLandscape()
//   public final boolean isMaterialActive()
//   public final void setTextFromTime(TextView view, long ms, int color)
//   public final int getIconSizePx()
//   public final float getDialRadius()
//   public final int getBottomBarHeight()
//   public final int getTextColor()
//   public final void stopAnimationThread()
//   public final void copyLayoutToDelayView()
//   public final void enterFullscreen()
//   public final boolean isFocusModeOnly()
//   public void updateDisplay(Long startTime)
//   public final boolean shouldShowBottomButtons()
//   public final void updateTimerText()
//   public final Drawable createStartIconDrawable(int color)
//   public final void resetLayoutState()
//   public final void updateTimerSize()
//   public final void captureButtonLayout()
//   public final void saveBottomButtonParams()
//   public final void layoutLargeStopwatch()
//   public final int dpToPx(int dp)
//   public final void ensurePreferences()
//   public class ArcProgressDrawable extends Drawable
//   public class DelayCountdownDrawable extends Drawable
public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    public TextView centerNumberText;

    public int lapCount = 0, cachedLapPx;

    public long startTime, lastLapTime;
    public ImageButton lapButton, resetButton;

    public ImageView startPauseButton;
    public View animationView;
    public boolean buttonsLaidOut;
    public TextView prevLapText, currentLapText, currentLapText2;

    public static StopwatchState stopwatchState;
    public static DelayStartState delayStartState;

    public Thread timerThread;
    public boolean delayStartPending2;
    public SharedPreferences preferences;
    public Long lastLapTotalTime;

    //the runnable that drive the stopwatch
    public ElapsedTimer stopwatchRunnable;

    public boolean focusMode;
    // base text size for the centre text; -1 while unset
    public float defaultTextSize = -1f;
    // circular stopwatch dial
    public HSWMaterialView stopwatchView;
    public int bottomBtnHeight;
    public int buttonHeight;

    public int arcStartOffset;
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

        params.i = ConstraintLayout.LayoutParams.PARENT_ID;
        params.j = ConstraintLayout.LayoutParams.UNSET;
        params.l = ConstraintLayout.LayoutParams.PARENT_ID;
        params.k = ConstraintLayout.LayoutParams.UNSET;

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
            params.H = 0.5f;
            params.width = stopwatchSize;
            params.height = stopwatchSize;

            stopwatchView.setLayoutParams(params);

            // Runs after the dial's params are set so the delay view copies the new size and
            // margins.
            copyLayoutToDelayView();

            updateTimerSize();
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
            params.H = 0.5f;
            params.width = resolvedMeasuredSize;
            params.height = resolvedMeasuredSize;
        }

        stopwatchView.setLayoutParams(params);

        copyLayoutToDelayView();

        updateTimerSize();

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

        Drawable buttonDrawable = i0.a_2.e(getContext(), drawableId);

        if (buttonDrawable == null) return null;

        boolean retroButton = drawableId == R.drawable.start_retro_btn
                || drawableId == R.drawable.pause_retro_btn;

        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable drawable = retroButton
                ? l0.a_2.r(buttonDrawable.mutate())
                : buttonDrawable.mutate();

        if (buttonGlyphColor != null) {
            // Retro buttons use SRC_IN so the glyph takes the color flatly. The others use
            // MULTIPLY so the drawable's own shading stays visible.
            PorterDuff.Mode glyphMode = retroButton
                    ? PorterDuff.Mode.SRC_IN
                    : PorterDuff.Mode.MULTIPLY;
            if (retroButton) {
                l0.a_2.n(drawable, buttonGlyphColor);
                l0.a_2.p(drawable, glyphMode);
            }
            drawable.setColorFilter(buttonGlyphColor.intValue(), glyphMode);
        } else {
            drawable.clearColorFilter();
        }

        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(drawable);

        if (includeShine) {
            Drawable shineDrawable = i0.a_2.e(getContext(),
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
            layers.add(new DelayCountdownDrawable(delaySeconds, StopwatchUtils.colorPrimary, getTextColor()));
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
            captureButtonLayout();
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
                    stopwatchView.lapTotalTime = lastLapTotalTime;
                    stopwatchView.lastLapTime = lastSavedTime;
                }
                lastLapTime = lastSavedTime;
                setTextFromTime(prevLapText, lastSavedTime, StopwatchUtils.colorLap);
                if (lapButton != null && lapButton.getBackground() != null) {
                    lapButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
                }
                if (currentLapText2 != null && q0()
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (currentLapText2.getBackground() != null) {
                        currentLapText2.getBackground().setColorFilter(
                                new PorterDuffColorFilter(StopwatchUtils.colorLap,
                                        PorterDuff.Mode.SRC_IN));
                    }
                    currentLapText2.setText(String.valueOf(lapCount));
                    // The badge text is white on a lap color that is not very dark and black
                    // otherwise.
                    if (StopwatchUtils.isNotVeryDark(StopwatchUtils.colorLap)) {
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
                if (currentLapText2 != null && q0()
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
                        stopwatchView.currentLapTime = startTime - lastLapTotalTime;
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
                    stopwatchView.lapTotalTime = 0L;
                    stopwatchView.lastLapTime = 0L;
                    stopwatchView.currentLapTime = 0L;
                    stopwatchView.elapsedTime = 0L;
                    stopwatchView.sweepAngle = 0.0;
                    stopwatchView.lapSweepAngle = 0.0;
                }
                updateDisplay(0L);
                if (stopwatchView != null) {
                    stopwatchView.invalidate();
                }
            }
        }
    }

    public final void postLayoutRefresh() {
        // Only acts in focus mode and when q0() is true. enterFullscreen() runs three times: on
        // the next frame, then after 120 ms and 260 ms.
        if (!focusMode || !q0()) return;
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
                lapParams.i = ConstraintLayout.LayoutParams.UNSET;
                lapParams.j = ConstraintLayout.LayoutParams.UNSET;
                lapParams.k = ConstraintLayout.LayoutParams.UNSET;
                lapParams.l = 0;
                lapParams.t = 0;
                lapParams.s = ConstraintLayout.LayoutParams.UNSET;
                lapParams.u = R.id.btn_reset;
                lapParams.v = ConstraintLayout.LayoutParams.UNSET;
                lapParams.leftMargin = pad;
                lapParams.rightMargin = gap / 2;
                lapParams.topMargin = 0;
                lapParams.bottomMargin = iconPx;
                lapParams.width = 0;
                lapParams.height = btnHeight;
                lapParams.L = 1.0f;
                lapButton.setLayoutParams(lapParams);
            }

            ViewGroup.LayoutParams resetLp = resetButton.getLayoutParams();
            if (resetLp instanceof ConstraintLayout.LayoutParams resetParams) {
                resetParams.i = ConstraintLayout.LayoutParams.UNSET;
                resetParams.j = ConstraintLayout.LayoutParams.UNSET;
                resetParams.k = ConstraintLayout.LayoutParams.UNSET;
                resetParams.l = 0;
                resetParams.t = ConstraintLayout.LayoutParams.UNSET;
                resetParams.s = R.id.btn_lap_land;
                resetParams.u = ConstraintLayout.LayoutParams.UNSET;
                resetParams.v = 0;
                resetParams.leftMargin = gap / 2;
                resetParams.rightMargin = pad;
                resetParams.topMargin = 0;
                resetParams.bottomMargin = iconPx;
                resetParams.width = 0;
                resetParams.height = btnHeight;
                resetParams.L = 1.0f;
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
        lp.i = ConstraintLayout.LayoutParams.UNSET;
        lp.j = ConstraintLayout.LayoutParams.UNSET;
        lp.k = ConstraintLayout.LayoutParams.UNSET;
        lp.l = 0;
        lp.t = 0;
        lp.s = ConstraintLayout.LayoutParams.UNSET;
        lp.u = ConstraintLayout.LayoutParams.UNSET;
        lp.v = 0;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        boolean landNow = isLandscape();
        lp.bottomMargin = getIconSizePx();

        // With bottom buttons, start/pause is a square the height of the bottom bar.
        if (shouldShowBottomButtons()) {
            int barHeight = getBottomBarHeight();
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
        gradient.setStroke(dpToPx(1), k0.a_2.c(baseColor, 0xFF000000, .45f));
        return gradient;
    }

    public final void postStartButtonRefresh() {
        if (!q0() || getView() == null) return;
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
    public void c1() {
        super.c1();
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
        } else if (stopwatchView.getRadius() > 0f) {
            baseSize = Math.max(baseSize, stopwatchView.getRadius() / 3.5f);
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

        Drawable shineDrawable = i0.a_2.e(getContext(), R.drawable.start_btn_shine);

        int glowColor = k0.a_2.c(StopwatchUtils.colorPrimary, 0xFF000000, .20f);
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
        int buttonSize = Math.max(1, getBottomBarHeight());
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

}
