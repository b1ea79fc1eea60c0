package com.lansabex.stopwatch;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import t0.a1_2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    public static StopwatchState stopwatchState;
    public Long elapsedTime;
    public int lapCount = 0;
    public long lastLapTime;
    public long lastWholeSecond = 0;
    public ElapsedTimer stopwatchRunnable;
    public long startTime;
    public HSWMaterialView stopwatchView;
    public Vibrator vibrator;
    public LapsFragment lapHistory;
    public TextView timeText;
    public TextView bigTimeText;
    public TextView currentLapText2;
    public TextView currentLapText;
    public Snackbar snackbar;
    public Snackbar snackbar2;
    public TextView panHintText;
    public View bigTimeButtonBar;
    public ImageButton lapButton;
    public ImageButton resetButton;
    public ImageView startPauseButton;
    public TextView prevLapText;
    public Long lastLapTotalTime;
    public boolean focusMode;
    public boolean lockEnabled;
    public int displayMode = 0;
    public SensorManager sensorManager;
    public FragmentActivity activity;
    public TextView elapsedLabel;
    public TextView secondsLabel;
    public int storedValue;
    public int storedIndex;
    public boolean pendingFlag;
    public int storedLevel;
    public boolean restoredFlag;
    public int storedCount;

    public boolean delayReceiverRegistered = false;

    public boolean widgetReceiverRegistered = false;

    public void updateDisplay(Long l) {
        activity = C();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {


            // Checked again here because the posted task runs later than the checks before
            // posting.
            if (C() == null||!q0()) return;

            if (l0() == null) {
                return;
            }

            // In mode 1, a pending delayed start shows the countdown instead of the elapsed time.
            if (displayMode == 1) {
                if (isDelayStartPending()) {
                    displayElapsedTime(getDelayStartMillis());
                } else if (q0() && getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    resetTimeViewTransform();
                    updateLapText(l);
                } else {
                    resetTimeViewTransform();
                    updateTimeText(l);
                }
            } else if (q0() && getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                resetTimeViewTransform();
                resetFlipState();
                if (bigTimeText != null) {
                    bigTimeText.setTranslationX(0f);
                    bigTimeText.setTranslationY(0f);
                }
                if (timeText != null) {
                    StopwatchUtils.styleCompactTime(
                            StopwatchUtils.formatElapsed(l),
                            timeText,
                            false
                    );
                }
                if (bigTimeText != null) {
                    // Size is copied only when positive, so the large text matches the compact one
                    // once that has been sized.
                    if (timeText != null && timeText.getTextSize() > 0) {
                        bigTimeText.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                timeText.getTextSize()
                        );
                    }
                    StopwatchUtils.styleLapTime(
                            StopwatchUtils.formatElapsed(l),
                            bigTimeText,
                            StopwatchUtils.colorPrimary
                    );
                }
            } else {
                resetTimeViewTransform();
                resetFlipState();
                if (timeText != null) {
                    StopwatchUtils.styleTimeWithSign(
                            StopwatchUtils.formatElapsed(l),
                            timeText,
                            StopwatchUtils.colorPrimary,
                            false
                    );
                }
            }

            if (stopwatchView != null) {
                stopwatchView.elapsedMillis = l;
                stopwatchView.invalidate();
            }

            // Stored after the views are drawn; recordLap reads this value as the current total.
            elapsedTime = l;

            // Integer division: 2999 ms gives second 2, and 3000 ms gives 3.
            long currentWholeSecond = l / 1000;

            // Tick once per whole second while the stopwatch page is visible
            if (stopwatchState == StopwatchState.RUNNING) {
                // lastWholeSecond advances only when a tick actually plays. If ticking is off or
                // another page is showing, it falls behind, so the first update after returning
                // ticks at once.
                if (currentWholeSecond != lastWholeSecond
                        && MainActivity.tickBeepEnabled && MainActivity.resumed && (MainActivity.viewPager.getCurrentItem() == 0)) {
                    lastWholeSecond = currentWholeSecond;
                    StopwatchUtils.playTick(I());
                }
            } else {
                // Kept in step while not running, so starting again does not tick for the second
                // already on screen.
                lastWholeSecond = currentWholeSecond;
            }

            if (lapCount > 0) {
                // The running lap switches to primaryTextColor once it is at least as long as the
                // last finished lap. With lastLapTotalTime 60000 and lastLapTime 20000, l = 75000
                // gives 15000 (colorPrimary), and l = 80000 gives 20000 (primaryTextColor). When
                // stopped past that point, the text is left as it was.
                if ((l - lastLapTotalTime) >= lastLapTime) {
                    if (stopwatchState != StopwatchState.STOPPED) {
                        setTextFromTime(currentLapText,
                                (l - lastLapTotalTime),
                                StopwatchUtils.primaryTextColor);
                    }
                } else {
                    setTextFromTime(currentLapText,
                            (l - lastLapTotalTime),
                            StopwatchUtils.colorPrimary);
                }

                if (stopwatchView != null) {
                    stopwatchView.lapElapsed = l - lastLapTotalTime;
                }
            }
        });
    }

    public final void alignBottomButtons() {
        if (!q0() || I() == null) return;
        if (!shouldShowBottomButtons()) return;
        if (bigTimeButtonBar == null || lapButton == null || resetButton == null) return;

        ViewGroup.LayoutParams params = bigTimeButtonBar.getLayoutParams();
        if(!(params instanceof ConstraintLayout.LayoutParams))
            return;

        ViewGroup.MarginLayoutParams clp = (ConstraintLayout.LayoutParams) params;
        int barHeight = getBottomBarHeight();
        int btnSize = clp.height > 0 ? clp.height : dpToPx(66);
        // Centers the taller button on the bar, with at least 6dp. Example in px: button 198, bar
        // 120 gives (198 - 120) / 2 = 39. If the bar is taller than the button, the result is
        // negative and the 6dp floor applies.
        int extraMargin = Math.max(dpToPx(6), (btnSize - barHeight) / 2);
        int bottomMargin = clp.bottomMargin + extraMargin;
        View parent = (View) bigTimeButtonBar.getParent();
        int containerW = (parent != null) ? parent.getWidth() : 0;
        int barW = clp.width > 0 ? clp.width : bigTimeButtonBar.getWidth();

        // Not measured yet: retry after layout
        if (isFocusModeRunning() && (containerW <= 0 || barW <= 0)) {
            bigTimeButtonBar.post(this::updateBigTimeButtons);
            return;
        }

        // Centers the bar horizontally. A container of 1080 with a bar of 600 gives 240. It clamps
        // to 0 when the bar is wider than the container.
        int sideMargin = (isFocusModeRunning() && containerW > 0 && barW > 0)
                ? Math.max(0, (containerW - barW) / 2)
                : 0;
        // Outside focus mode, the bar's own side margins are kept.
        int leftMargin = isFocusModeRunning() ? sideMargin : clp.leftMargin;
        int rightMargin = isFocusModeRunning() ? sideMargin : clp.rightMargin;

        placeButton(lapButton, leftMargin + extraMargin, 0, bottomMargin);
        placeButton(resetButton, 0, rightMargin + extraMargin, bottomMargin);
        setTimerBottomMargin(bottomMargin);
    }

    public final void resetStopwatch() {
        Context context = C();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // commit() writes synchronously, so the zeroed state is stored before resetTimer runs.
        // lapList is removed, not zeroed.
        edit.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        edit.putLong("START_TIME", 0L);
        edit.putInt("LAP_COUNTER", 0);
        edit.putLong("LAST_LAP_TIME", 0L);
        edit.putLong("LAST_LAP_TOTAL_TIME", 0L);
        edit.remove("lapList");
        edit.commit();
        resetTimer(true);
    }

    public final boolean shouldShowBottomButtons() {
        return !StopwatchUtils.isModernTheme && displayMode == 1;
    }

    public final void saveState() {
        Context context = C();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("STOPWATCH_STATE", String.valueOf(stopwatchState));
        // While the runnable is running, its start time takes precedence over the startTime field.
        if (stopwatchRunnable != null && stopwatchRunnable.isRunning()) {
            edit.putLong("START_TIME", stopwatchRunnable.getStartTime());
        } else {
            edit.putLong("START_TIME", startTime);
        }
        edit.putInt("LAP_COUNTER", lapCount);
        edit.putLong("LAST_LAP_TIME", lastLapTime);
        // When null, the previously stored LAST_LAP_TOTAL_TIME is left unchanged.
        if (lastLapTotalTime != null) {
            edit.putLong("LAST_LAP_TOTAL_TIME", lastLapTotalTime);
        }
        edit.commit();
        // Called after commit so the widgets read the new values.
        StopwatchWidgetProvider.updateAllWidgets(context.getApplicationContext());
    }

    public final void styleBottomButton(View button) {
        if (button == null || StopwatchUtils.isModernTheme) return;

        ViewGroup.LayoutParams params = button.getLayoutParams();
        if(!(params instanceof ConstraintLayout.LayoutParams))
            return;
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
            clp.l = 0;
            clp.bottomMargin = getIconSizePx();
            clp.width = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
            clp.height = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
            button.setLayoutParams(clp);

    }

    public final void applyInsets(View root) {
        if (root == null) {
            return;
        }
        // Lets children draw into the padding that comes from the insets.
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).setClipToPadding(false);
        }
        a1_2.r0(root, (v, insets) -> {
            applyContainerPadding(insets);
            return insets;
        });
        a1_2.e0(root);
    }

    public final boolean isActiveFragment() {
        if (!q0() || I() == null) return false;
        return true;
    }

    public final void saveLockState() {
        SharedPreferences.Editor editor =
                activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("swUiLocked", lockEnabled);
        editor.apply();
    }

    public final void animateLapPulse() {
        if (timeText == null) return;
        // Cancel and reset first so quick successive laps restart from scale 1 instead of
        // compounding.
        timeText.animate().cancel();
        timeText.setRotationX(0f);
        timeText.setScaleX(1f);
        timeText.setScaleY(1f);
        timeText.animate()
                .scaleX(1.16f)
                .scaleY(1.16f)
                .setDuration(120)
                .withEndAction(() -> {
                    // The view may be cleared before the grow phase ends.
                    if (timeText == null) return;
                    timeText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180)
                            .start();
                })
                .start();
    }

    public final CharSequence buildTimeText() {
        // Negative lap counts are shown as 0.
        String lapNumber = String.valueOf(Math.max(0, lapCount));
        CharSequence lastLapText = getTextOrDefault(prevLapText);
        CharSequence totalTimeText = getTextOrDefault(currentLapText);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(lapNumber);
        // Offsets are taken right after each append. The single space after the number gets no
        // span.
        int lapEnd = builder.length();
        builder.append(" ");
        int lastStart = builder.length();
        builder.append(lastLapText);
        int lastEnd = builder.length();
        int slashStart = builder.length();
        builder.append(" / ");
        int slashEnd = builder.length();
        int totalStart = builder.length();
        builder.append(totalTimeText);
        int totalEnd = builder.length();

        int badgeBackground = lapCount > 0 ? StopwatchUtils.colorLap : StopwatchUtils.secondaryTextColor;
        // The badge spans only the lap number. It uses colorLap once a lap exists and the
        // secondary color at zero.
        builder.setSpan(new RoundedLabelSpan(lapNumber,
                        badgeBackground,
                        getContrastTextColor(badgeBackground),
                        dpToPx(7),
                        dpToPx(2),
                        0.68f,
                        dpToPx(50),
                        dpToPx(8)
                ),
                0,
                lapEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), lastStart, lastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.90f), slashStart, slashEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.92f), totalStart, totalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    // True when (x, y) lies inside the square around the dial's center
    public final boolean hitTestMaterialView(int x, int y) {
        if (stopwatchView == null) return false;
        int cx = stopwatchView.centerX;
        int cy = stopwatchView.centerY;
        float r = stopwatchView.glowRadius;
        // The range is half-open with side 2r. For center 500 and r 100, x must lie in [400, 600).
        return x >= cx - r && x < cx + r && y >= cy - r && y < cy + r;
    }

    public final void scheduleLayoutUpdate() {
        if (focusMode || displayMode != 1) return;
        View anchor = bigTimeButtonBar != null ? bigTimeButtonBar :
                (startPauseButton != null ? startPauseButton : l0());
        if (anchor == null) return;
        anchor.post(() -> {
            // Re-checked because focus mode or display mode may change before the posted task
            // runs.
            if (!q0() || focusMode || displayMode != 1) return;
            if (isCompactLayout()) {
                applyTimerStateDefault();
            } else {
                updateButtonsLayout();
            }
            updateButtonStyles();
            updateBigTimeButtons();
            resetLayoutState();

        });
    }

    @Override
    public void Z0() {

        super.Z0();
        if (activity == null) {
            activity = C();
        }

        restoreState();
        updateIcons();
        restoreIdleState();

        // Runs after restoreState, so a restored STOPPED state also clears the display.
        if (stopwatchState == StopwatchState.STOPPED) {
            resetTimer(true);
        }

        if (C() != null) {
            View parentView = null;
            int snackbarTextId=0;
            // parentView stays null unless one of these features is on. The snackbars below are
            // built only under the same flags.
            if (MainActivity.proximityStopwatchEnabled || MainActivity.volumeStopwatchEnabled) {
                parentView = C().findViewById(android.R.id.content);
                snackbarTextId = R.id.snackbar_text;
            }

            // Read from the same activity preferences and key "swUiLocked" that saveLockState
            // writes.
            SharedPreferences sharedPref = C().getPreferences(Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("swUiLocked", false)) {
                restoreLockState(sharedPref);
            }

            if (MainActivity.proximityStopwatchEnabled) {
                sensorManager = (SensorManager) C().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                snackbar = Snackbar.make(parentView, "None", 2000);
                View snackbarView = snackbar.F();
                panHintText = snackbarView.findViewById(snackbarTextId);
                panHintText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_pan_tool_24dp, 0, 0, 0);
                snackbarView.getBackground().setTint(StopwatchUtils.colorDark);
                panHintText.setCompoundDrawablePadding(50);
                snackbarView.setClickable(false);
            }

            if (MainActivity.volumeStopwatchEnabled) {
                snackbar2 = Snackbar.make(parentView, "None", 2000);
                View snackbar2View = snackbar2.F();
                TextView snackbarText2 = snackbar2View.findViewById(snackbarTextId);
                snackbarText2.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_volume_up_24dp, 0, 0, 0);
                snackbarText2.setTextColor(Color.WHITE);
                snackbar2View.getBackground().setTint(StopwatchUtils.colorDark);
                snackbarText2.setCompoundDrawablePadding(50);
                snackbar2View.setClickable(false);
            }
        }

        if (activity != null) {
            // These flags keep repeated calls from registering the same receiver twice.
            if (!delayReceiverRegistered) {
                // From O on, the receiver is registered as not exported; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.registerReceiver(
                            countdownReceiver,
                            new IntentFilter("com.lansabex.stopwatch.delayStart"),
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    activity.registerReceiver(
                            countdownReceiver,
                            new IntentFilter("com.lansabex.stopwatch.delayStart")
                    );
                }
                delayReceiverRegistered = true;
            }
            if (!widgetReceiverRegistered) {
                IntentFilter filter = new IntentFilter("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED");
                filter.addAction("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.registerReceiver(
                            widgetActionReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    activity.registerReceiver(widgetActionReceiver, filter);
                }
                widgetReceiverRegistered = true;
            }
        }

        updateButtonTint(false);
    }

    public final void adjustTextLayout() {
        if (!q0() || l0() == null || !isLandscape()) return;
        if (displayMode != 0 || focusMode) {
            layoutLapTexts();
            return;
        }

        View container = l0();
        int h = container.getHeight();
        // Height is 0 before the first layout pass, so this retries once layout has run.
        if (h <= 0) {
            container.post(this::adjustTextLayout);
            return;
        }

        float hdp = h / getResources().getDisplayMetrics().density;

        // Shrink factor: 0 at 500dp and taller, up to 1 on short screens
        float t = hdp < 500f ? Math.min(1f, Math.max(0f, (500f - hdp) / 260f)) : 0f;

        // At t = 0.5: label 10.775sp, time 27.1sp.
        float labelSp = 11f - 0.45f * t;
        float timeSp = 28f - 1.8f * t;

        int marginTopDp = 2 + Math.round(2f * t);
        // At t = 0.5: top margin 2 + 1 = 3dp, bottom margin 30 + 17 = 47dp.
        int marginBottomDp = 30 + Math.round(34f * t);

        // Always negative, so lines are pulled closer. At t = 0.5 this is -(2 + 4) = -6dp.
        int lineSpacingDp = -(2 + Math.round(8f * t));
        float lineSpacingShift = -dpToPx(Math.abs(lineSpacingDp));

        styleLapText(currentLapText2, true, labelSp, lineSpacingShift);
        styleLapText(elapsedLabel, false, labelSp, lineSpacingShift);

        configureTimeView(prevLapText, true, timeSp, dpToPx(marginTopDp), dpToPx(marginBottomDp), lineSpacingShift);
        configureTimeView(currentLapText, false, timeSp, dpToPx(marginTopDp), dpToPx(marginBottomDp), lineSpacingShift);
    }

    public final void recordLap() {
        if (stopwatchRunnable == null) {
            Toast.makeText(C(), R.string.warning_lap_button, Toast.LENGTH_SHORT).show();
            return;
        }

        // lastLapTime is the lap just finished. On the first lap it equals the total; after that
        // it is the total minus where the previous lap ended. For example, elapsedTime 95000 with
        // lastLapTotalTime 60000 gives 35000. This must run before lapCount is incremented and
        // before lastLapTotalTime is overwritten below.
        lastLapTime = (lapCount > 0) ? (elapsedTime - lastLapTotalTime) : elapsedTime;

        if (currentLapText2.getBackground() != null) {
            currentLapText2.getBackground().setColorFilter(
                    new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
        }
        if (shouldShowBottomButtons()) {
            updateBottomButtonsForLap();
        } else if (lapButton != null && lapButton.getBackground() != null) {
            lapButton.getBackground().setColorFilter(
                    new PorterDuffColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.SRC_IN));
        }

        (lapCount)++;
        // Set after the increment, so the view's lapCount includes this lap.
        stopwatchView.totalMillis = elapsedTime;
        stopwatchView.lapCount = (lapCount);
        stopwatchView.lapDuration = lastLapTime;

        // Landscape shows "Lap N" in the lap color; portrait shows only the number.
        if (q0() && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            currentLapText2.setText(getResources().getString(R.string.lap) + " " + (lapCount));
            currentLapText2.setTextColor(StopwatchUtils.colorLap);
        } else {
            currentLapText2.setText(String.valueOf(lapCount));
            if (StopwatchUtils.isNotVeryDark(StopwatchUtils.colorLap)) {
                currentLapText2.setTextColor(Color.WHITE);
            } else {
                currentLapText2.setTextColor(Color.BLACK);
            }
        }

        StopwatchUtils.lastTickTime=lapCount;

        setTextFromTime(prevLapText, lastLapTime, StopwatchUtils.colorLap);
        // Set only after lastLapTime and the previous-lap text have used the old value. From here
        // on, updateDisplay measures the running lap from this point.
        lastLapTotalTime = elapsedTime;

        if (C() != null) {
            ((StopwatchApplication) C().getApplication()).reportLap(
                    lapCount, lastLapTime, stopwatchRunnable.elapsedBase);
        }

        // The laps fragment is looked up by tag once and then cached. If it is not found, this lap
        // is not added to the history.
        if (lapHistory == null) {
            lapHistory = (LapsFragment) activity.T().h0(
                    MainActivity.getFragmentTag(1));
        }
        if (lapHistory != null) {
            lapHistory.addLap(lastLapTime, elapsedTime, lapCount);
        }

        if (MainActivity.lapBeepEnabled) {
            StopwatchUtils.playBeep(I());
        }
        if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
            vibrator.vibrate(40L);
        }

        onLapRecorded();
        updateButtonTint(false);
        if (isFocusModeRunning()) {
            refreshDisplay2();
        } else {
            applyUiState();
        }
    }

    // Applied several times since the window may reset its flags shortly after layout
    public final void applyWindowFlagsDelayed(Window window, View root) {
        if(!focusMode)
        return;

        root.post(() -> applyWindowFlags(window, root));
        // Applied at 0, 120 and 260 ms after the call.
        root.postDelayed(() -> applyWindowFlags(window, root), 120L);
        root.postDelayed(() -> applyWindowFlags(window, root), 260L);
    }


}
