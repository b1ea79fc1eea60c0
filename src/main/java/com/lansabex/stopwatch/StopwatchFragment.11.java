package com.lansabex.stopwatch;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.c_2;
import androidx.fragment.app.Fragment;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment class for rendering stopwatch view. Manages the interaction between UI components and
 * stopwatch.
 */
public class StopwatchFragment extends Fragment
  implements View.OnTouchListener, SensorEventListener {

  public static StopwatchState stopwatchState;
  public Long lastLapTotalTime;
  public int contentLayoutId;
  public Long elapsedTime;
  public ImageButton resetButton;
  public LapsFragment lapHistory;
  public long lastLapTime;
  public int lastLapIndex;
  public c_2 constraintSet;
  public HSWMaterialView stopwatchView;
  public boolean contentBound;
  public TextView currentLapText;
  public TextView prevLapText;
  public long startTime;
  public ImageView startPauseButton;
  public boolean contentAttached;
  public TextView centerNumberText;
  public SensorManager sensorManager;
  public int bottomButtonMargin;
  public DelayStartArcView delayArcView;
  public Snackbar snackbar2;
  public SharedPreferences preferences;
  public TextView bigTimeText;
  public TextView secondsLabel;
  public TextView hoursSecondsLabel;
  public TextView elapsedLabel;
  public ImageButton lapButton;
  public TextView currentLapText2;
  public Vibrator vibrator;
  public boolean lockEnabled;
  public boolean focusMode;
  public boolean buttonsLaidOut;
  public int bottomButtonPadding;
  public int buttonHeight;
  public int buttonWidth;
  public int lapCounterWidth;
  public int lapCounterHeight;
  public TextView timeText;
  public StopwatchRunnable stopwatchRunnable;
  public Thread timerThread;
  public Context appContext;
  public androidx.fragment.app.o_2 activity;
  public FrameLayout frameLayout;
  public int lapCount = 0;
  public int displayMode = 0;

  /**
   * Shows or hides the time, label, progress and lap views for the current display mode and
   * orientation.
   */
  public final void updateDisplayMode() {
    // getResources() below needs the fragment to be attached, so a detached fragment returns
    // before touching any view.
    if (!isAdded()) {
      return;
    }
    cancelPendingLayout();
    boolean landscape = isLandscape();
    boolean delayStartMode = displayMode == 1;
    boolean progressMode = displayMode == 2;
    // Delay details appear only in portrait outside focus mode, and delay laps only once at least
    // one lap exists.
    boolean showDelayDetails = delayStartMode && !focusMode && !landscape;
    boolean showDelayLaps = showDelayDetails && lapCount > 0;
    if (landscape) {
      // Forcing the refresh rebinds the view fields to the landscape content before they are
      // styled below.
      inflateLandscapeContent(true);
      updateLandscapeViews();
      if (!delayStartMode) {
        if (bigTimeText != null) {
          bigTimeText.setTranslationX(0.0F);
          bigTimeText.setTranslationY(0.0F);
          bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
          bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
      }
      if (!delayStartMode) {
        if (timeText != null) {
          timeText.setPadding(0, 0, 0, 0);
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        }
      }
      if (delayStartMode) {
        applyDelayStartLayout(false, false);
        showDelayStartViews();
      }
      updateDelayStartViews(delayStartMode);
      updateTimeTextSize();
      updateLandscapeButtons();
      refreshTimeText();
      // The landscape branch always returns here, so everything below runs only in portrait.
      return;
    }
    boolean showTime;
    boolean showProgress;
    boolean showLapInfo;
    // Mode 1 shows the time without progress, mode 2 shows only progress, and mode 0 shows time,
    // progress and lap info.
    if (delayStartMode) {
      showTime = true;
      showProgress = false;
      showLapInfo = showDelayLaps;
    } else if (progressMode) {
      showProgress = true;
      showTime = false;
      showLapInfo = false;
    } else {
      showTime = true;
      showProgress = true;
      showLapInfo = true;
    }
    // Here landscape is always false, so the big time shows only in mode 0 and the labels only
    // outside mode 1.
    boolean showBigTime = showTime && (!delayStartMode || landscape);
    boolean showLabels = showTime && !delayStartMode;
    if (timeText != null) {
      timeText.setVisibility(showTime ? View.VISIBLE : View.GONE);
    }
    if (bigTimeText != null) {
      bigTimeText.setVisibility(showBigTime ? View.VISIBLE : View.GONE);
    }
    if (hoursSecondsLabel != null) {
      hoursSecondsLabel.setVisibility(showLabels ? View.VISIBLE : View.GONE);
    }
    if (secondsLabel != null) {
      secondsLabel.setVisibility(showLabels ? View.VISIBLE : View.GONE);
    }
    if (stopwatchView != null) {
      // INVISIBLE keeps the progress view's space in the layout, unlike the GONE used for the text
      // views.
      stopwatchView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }
    if (delayArcView != null) {
      // While progress is shown, the arc keeps whatever visibility it already had. It is only ever
      // forced hidden here.
      delayArcView.setVisibility(showProgress ? delayArcView.getVisibility() : View.INVISIBLE);
    }
    // The center number is only hidden here, never shown again.
    if (centerNumberText != null && !showProgress) {
      centerNumberText.setVisibility(View.INVISIBLE);
    }
    if (currentLapText != null) {
      currentLapText.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (prevLapText != null) {
      prevLapText.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (currentLapText2 != null) {
      currentLapText2.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (elapsedLabel != null) {
      elapsedLabel.setVisibility(showLapInfo ? View.VISIBLE : View.GONE);
    }
    if (progressMode) {
      if (com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        applyModernProgressLayout();
      } else {
        applyProgressLayout();
      }
    } else if (delayStartMode) {
      applyDelayStartLayout(showDelayLaps, showDelayDetails);
    } else if (isLandscape()) {
      applyLandscapeConstraints();
      updateLandscapeLabels();
    } else {
      restorePortraitLayout();
      if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        updateStartButtonIcon();
      }
      updateArcView(false);
    }
    if (!delayStartMode && isLandscape()) {
      if (bigTimeText != null) {
        bigTimeText.setTranslationX(0.0F);
        bigTimeText.setTranslationY(0.0F);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      }
    }
    // Lap views are disabled only in progress mode.
    setLapViewsEnabled(!progressMode);
    if (delayStartMode) {
      showDelayStartViews();
    } else {
      resetDelayStartViews();
    }
    if (!delayStartMode) {
      if (timeText != null) {
        timeText.setPadding(0, 0, 0, 0);
        // getDimension returns pixels, so the portrait size must be set in PX units. Passing it as
        // SP would scale it twice.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        } else {
          timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(com.lansabex.stopwatch.R.dimen.big_text_size));
        }
      }
    }
    updateDelayStartViews(delayStartMode);
    updateTimeTextSize();
    refreshTimeText();
    updateLapHistoryVisibility();
    updateSystemBars();
  }

  /**
   * Mode 1 is not allowed while sync is enabled. selectDisplayMode refuses it for the same reason.
   */
  public final void resetDisplayModeIfSynced() {
    if (com.lansabex.stopwatch.StopwatchUtils.syncEnabled && displayMode == 1) {
      displayMode = 0;
      onDisplayModeChanged();
    }
  }

  /**
   * Refills the landscape views with the current elapsed and lap times.
   */
  public final void restoreLandscapeState() {
    if (!isLandscape()) {
      return;
    }
    updateLandscapeViews();
    long currentLapTime = 0L;
    // This primary-colored zero is overwritten with the secondary color when there are no laps.
    setTimeText(currentLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.colorPrimary);
    long elapsed;
    // A missing elapsed value falls back to startTime only while paused; otherwise it counts as
    // zero.
    if (elapsedTime != null) {
      elapsed = elapsedTime;
    } else if (stopwatchState == StopwatchState.PAUSED) {
      elapsed = startTime;
    } else {
      elapsed = 0L;
    }
    if (lapCount > 0) {
      if (currentLapText2 != null) {
        currentLapText2.setText(getResources().getString(com.lansabex.stopwatch.R.string.lap) + " " + lapCount);
        currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.colorLap);
      }
      setTimeText(prevLapText, lastLapTime, com.lansabex.stopwatch.StopwatchUtils.colorLap);
    } else {
      if (currentLapText2 != null) {
        currentLapText2.setText(getResources().getString(com.lansabex.stopwatch.R.string.lap) + " 0");
        currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
      }
      setTimeText(prevLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
      setTimeText(currentLapText, 0L, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
    }
    if (stopwatchView != null) {
      stopwatchView.lapCount = lapCount;
      stopwatchView.lastLapTime = lastLapTime;
      // A null lap total is passed to the view as 0.
      stopwatchView.lastLapTotalTime = lastLapTotalTime != null ? lastLapTotalTime : 0L;
      if (lapCount > 0 && lastLapTotalTime != null) {
        // Current lap time is elapsed minus the total at the last lap, clamped at zero. For
        // example, 65000 - 60000 gives 5000, and a total larger than elapsed gives 0.
        currentLapTime = Math.max(0L, elapsed - lastLapTotalTime);
      }
      stopwatchView.currentLapTime = currentLapTime;
      stopwatchView.elapsedMillis = elapsed;
      stopwatchView.invalidate();
    }
    updateControlsVisibility();
    if (stopwatchState != null) {
      updateStopwatchViews();
    }
    updateDisplay(elapsed);
    Activity hostActivity = activity;
    if (hostActivity != null) {
      SharedPreferences activityPreferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
      // The lock flag is read from the activity's own preferences and defaults to unlocked.
      lockEnabled = activityPreferences.getBoolean("swUiLocked", false);
      if (lockEnabled) {
        restoreLockState(activityPreferences);
      }
    }
    setLapsEmpty(lapCount == 0);
  }

  public final boolean canShowBottomButtons() {
    return com.lansabex.stopwatch.StopwatchUtils.isModernTheme && !focusMode && !isLandscape()
      && lapButton != null && resetButton != null;
  }

  /**
   * Updates visibility and enabled state of the start, lap and reset buttons and of the app bar.
   */
  public final void updateControlsVisibility() {
    if (!isAdded()) {
      return;
    }
    int buttonVisibility = focusMode ? View.GONE : View.VISIBLE;
    // When bottom buttons should not show, lap and reset are hidden even outside focus mode.
    if (!shouldShowBottomButtons()) {
      buttonVisibility = View.GONE;
    }
    if (startPauseButton != null) {
      // In focus mode the start button may stay visible, but it is disabled and not clickable.
      if (focusMode) {
        boolean show = com.lansabex.stopwatch.StopwatchUtils.isModernTheme && displayMode != 1
          && !isDelayCountdownActive();
        startPauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        startPauseButton.setEnabled(false);
        startPauseButton.setClickable(false);
      } else if (!com.lansabex.stopwatch.StopwatchUtils.isModernTheme) {
        startPauseButton.setEnabled(true);
        startPauseButton.setClickable(true);
        boolean show = displayMode == 1 && !focusMode
          && !(isDelayStartConfigured() && !isDelayStartIdle());
        startPauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
      } else {
        startPauseButton.setEnabled(true);
        startPauseButton.setClickable(true);
        boolean delayConfigured = displayMode == 1 && isDelayStartConfigured();
        boolean focusedDelay = focusMode && displayMode == 1 && stopwatchState != StopwatchState.STOPPED;
        boolean countdownActive = isDelayCountdownActive() && displayMode != 1;
        if (delayConfigured) {
          startPauseButton.setVisibility(View.INVISIBLE);
        } else if (focusedDelay) {
          startPauseButton.setVisibility(View.GONE);
        } else if (countdownActive) {
          startPauseButton.setVisibility(View.INVISIBLE);
        } else {
          startPauseButton.setVisibility(View.VISIBLE);
        }
      }
    }
    // This block runs after the start button block so it can override it: when lap and reset show
    // in a non-compact layout, the start button is hidden.
    if (!focusMode && shouldShowResetAndLap() && !isCompactLayout()) {
      if (lapButton != null) {
        lapButton.setVisibility(View.VISIBLE);
      }
      if (resetButton != null) {
        resetButton.setVisibility(View.VISIBLE);
      }
      if (startPauseButton != null) {
        startPauseButton.setVisibility(View.GONE);
      }
      if (isDelayStartMode()) {
        showDelayStartViews();
      }
    } else {
      if (lapButton != null) {
        lapButton.setVisibility(buttonVisibility);
      }
      if (resetButton != null) {
        resetButton.setVisibility(buttonVisibility);
      }
    }
    // Button states and the lap icon are refreshed after all visibilities are settled.
    updateButtonStates();
    updateLapButtonIcon();
    if (getActivity() != null) {
      View appBar = getActivity().findViewById(com.lansabex.stopwatch.R.id.appbar);
      if (appBar != null) {
        appBar.setVisibility(focusMode ? View.GONE : View.VISIBLE);
      }
      View toolbar = getActivity().findViewById(com.lansabex.stopwatch.R.id.toolbar);
      if (toolbar != null) {
        toolbar.setVisibility(!focusMode ? View.VISIBLE : View.GONE);
      }
    }
    updateMenu();
  }

  /**
   * Tints the icon of the given button with the primary color, or the lap color for the lap
   * button once laps exist.
   */
  public final void tintButton(ImageView view) {
    if (shouldTintButtons()) {
      Integer color;
      // Start and reset take the primary color, and lap takes the lap color only once laps exist.
      // Any other view is left untouched.
      if (view != startPauseButton && view != resetButton) {
        if (view == lapButton && lapCount > 0) {
          color = com.lansabex.stopwatch.StopwatchUtils.colorLap;
        } else {
          color = null;
        }
      } else {
        color = com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
      }
      if (color != null) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
          // mutate() gives this view its own drawable state, so the filter does not spread to
          // other users of the same resource.
          Drawable mutated = drawable.mutate();
          if (mutated instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) mutated;
            // Only the first layer is tinted; the other layers keep their colors.
            Drawable baseLayer = layers.getDrawable(0);
            if (baseLayer != null) {
              baseLayer.mutate()
                .setColorFilter(new PorterDuffColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY));
            }
            view.setImageDrawable(layers);
            return;
          }
          mutated.setColorFilter(new PorterDuffColorFilter(color.intValue(), PorterDuff.Mode.MULTIPLY));
          view.setImageDrawable(mutated);
          return;
        }
      }
    }
  }

  public final void updateButtonTints() {
    if (shouldTintButtons()) {
      tintButtons();
    }
  }

  public final boolean isFocusModeActive() {
    if (!focusMode) {
      return false;
    }
    // Mode 1 never counts as active focus. A stopped stopwatch counts only while a delay countdown
    // runs.
    if (displayMode == 1) {
      return false;
    }
    if (stopwatchState != StopwatchState.STOPPED) {
      return true;
    }
    return isDelayCountdownActive();
  }

  /**
   * Maps a selection index to a display mode: 0 selects mode 1, 1 selects mode 2, anything else
   * mode 0. Returns false when mode 1 is unavailable.
   */
  public final boolean selectDisplayMode(int selection) {
    // With sync enabled, selection 0 is refused: displayMode stays as it was and no change
    // callback fires.
    if (selection == 0 && com.lansabex.stopwatch.StopwatchUtils.syncEnabled) {
      return false;
    }
    if (selection == 0) {
      displayMode = 1;
    } else if (selection == 1) {
      displayMode = 2;
    } else {
      displayMode = 0;
    }
    onDisplayModeChanged();
    return true;
  }

  public final void ensurePreferences() {
    if (preferences == null) {
      // appContext is preferred because getContext() is null while detached. If both are null,
      // preferences stays null.
      Context context = appContext;
      if (context == null) {
        context = getContext();
      }
      if (context != null) {
        // The preference file is named after the package.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
      }
    }
  }

  public void refreshLandscapeLayout() {
    if (isAdded() && getView() != null && isLandscape()) {
      // The work is posted so it runs after the current layout pass. Attachment, view and
      // orientation are checked again because any of them may change before the runnable runs.
      getView().post(() -> {
        if (isAdded() && getView() != null && isLandscape()) {
          updateControlsVisibility();
          updateDisplayMode();
          Long elapsed = elapsedTime;
          updateDisplay(elapsed != null ? elapsed.longValue()
            : stopwatchState == StopwatchState.PAUSED ? startTime : 0L);
          updateStopwatchViews();
          refreshArcView();
        }
      });
    }
  }

  public final boolean isLandscapeDelayStart() {
    return isLandscape() && displayMode == 1 && isDelayStartPending();
  }

  /**
   * Centers the time text in its parent and clears its margins.
   */
  public final void resetContentLayout() {
    if (timeText != null) {
      ViewGroup.LayoutParams layoutParams = timeText.getLayoutParams();
      if (layoutParams instanceof ConstraintLayout.b_2) {
        ConstraintLayout.b_2 lp = (ConstraintLayout.b_2) layoutParams;
        // 0 is the parent id, -1 clears the constraint
        lp.i = 0;
        lp.j = -1;
        lp.l = 0;
        lp.k = -1;
        lp.t = 0;
        lp.s = -1;
        lp.u = -1;
        lp.v = 0;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        lp.H = 0.5f;
        timeText.setLayoutParams(lp);
        return;
      }
    }
  }

  /**
   * Inflates the landscape content into its host when the host or the layout changed, then binds
   * and refreshes the views.
   *
   * @param forceRefresh rebinds the views even when nothing was inflated
   */
  public final void inflateLandscapeContent(boolean forceRefresh) {
    final View root = getView();
    if (isLandscape() && root != null) {
      final FrameLayout content = (FrameLayout) root.findViewById(com.lansabex.stopwatch.R.id.stopwatch_landscape_content_host);
      // A different host invalidates the cached layout id and binding flags, so the content is
      // inflated again.
      final boolean hostChanged = this.frameLayout != content;
      this.frameLayout = content;
      if (content != null) {
        if (hostChanged) {
          contentLayoutId = 0;
          contentBound = false;
          contentAttached = false;
        }
        final int targetLayoutId = getLandscapeLayoutId();
        // Inflation also happens when the target layout changed or the host lost its children.
        final boolean needsInflate =
          hostChanged || contentLayoutId != targetLayoutId || this.frameLayout.getChildCount() == 0;
        if (needsInflate) {
          // Old children are removed first so the host holds only one copy of the content.
          this.frameLayout.removeAllViews();
          LayoutInflater.from(requireContext()).inflate(targetLayoutId, this.frameLayout, true);
          contentLayoutId = targetLayoutId;
        }
        if (forceRefresh || needsInflate) {
          // Views are bound before the state restore, so the restored values go into the newly
          // inflated views.
          bindViews();
          restoreLandscapeState();
        }
      }
    }
  }

  /**
   * Stops the stopwatch, clears laps and saved state and resets all time views to zero.
   */
  public final void resetStopwatch() {
    cancelScheduledTasks();
    lapCount = 0;
    if (lockEnabled) {
      resetButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_replay_dialog_24dp);
      lapButton.setImageResource(com.lansabex.stopwatch.R.drawable.ic_flag_24dp);
      activity.invalidateOptionsMenu();
      lockEnabled = false;
    }
    boolean timerActive;
    // The timer counts as active if a runnable exists or the timer thread is still alive.
    if (stopwatchRunnable == null) {
      Thread thread = timerThread;
      timerActive = thread != null && thread.isAlive();
    } else {
      timerActive = true;
    }
    if (timerActive) {
      stopTimer();
    }
    // If the stopwatch was already stopped with no timer, only the lap display is cleared. The
    // saved state and laps are left as they are, apart from saveState below.
    if (stopwatchState == StopwatchState.STOPPED && !timerActive) {
      clearLapDisplay(false);
    } else {
      if (com.lansabex.stopwatch.StopwatchUtils.syncEnabled) {
        x4.a_2 syncClient = MainActivity.syncClient;
        if (syncClient != null) {
          syncClient.e(MainActivity.syncKey);
        }
      }
      // Both shared timestamps are cleared so no later restore can resume the old run.
      com.lansabex.stopwatch.StopwatchUtils.startTimestamp = null;
      com.lansabex.stopwatch.StopwatchUtils.pauseTimestamp = null;
      elapsedTime = 0L;
      startTime = 0L;
      stopwatchState = StopwatchState.STOPPED;
      stopwatchView.lapCount = 0;
      stopwatchView.lastLapTotalTime = 0L;
      stopwatchView.lastLapTime = 0L;
      stopwatchView.currentLapTime = 0L;
      lastLapTime = 0L;
      lastLapTotalTime = 0L;
      updateStopwatchViews();
      updateIcons();
      if (lapHistory == null) {
        // The laps fragment is looked up by tag only when no cached reference exists.
        lapHistory = (LapsFragment) activity.T().h0(MainActivity.getFragmentTag(1));
      }
      if (lapHistory != null) {
        lapHistory.clearLaps();
        lapHistory.notifyLapsChanged();
        lapHistory.lastLapCount = 0;
        lapHistory.lastLapPosition = 0;
      }
      Activity hostActivity = activity;
      if (hostActivity != null) {
        ((StopwatchApplication) hostActivity.getApplication()).onStopwatchReset();
      }
      if (isCompactLayout()) {
        resetLapButtonStyle();
      } else {
        if (lapButton != null && lapButton.getBackground() != null) {
          lapButton.getBackground()
            .setColorFilter(new PorterDuffColorFilter(com.lansabex.stopwatch.StopwatchUtils.colorPrimary,
              PorterDuff.Mode.SRC_IN));
        }
      }
      com.lansabex.stopwatch.StopwatchUtils.elapsedOffset = 0L;
      Activity prefsActivity = activity;
      if (prefsActivity != null) {
        final SharedPreferences.Editor editor = prefsActivity.getPreferences(Context.MODE_PRIVATE).edit();
        // Only the saved lap list is removed. apply() writes in the background.
        editor.remove("lapList");
        editor.apply();
      }
      if (MainActivity.resetNotificationEnabled) {
        com.lansabex.stopwatch.StopwatchUtils.notifyReset(getContext());
      }
    }
    if (MainActivity.vibrationEnabled) {
      if (vibrator != null) {
        // vibrate takes milliseconds, so this is a 40 ms pulse.
        vibrator.vibrate(40L);
      }
    }
    if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Landscape shows the word "lap" before the zero, portrait only the number.
      currentLapText2.setText(String.format("%s 0", getResources().getString(com.lansabex.stopwatch.R.string.lap)));
    } else {
      currentLapText2.setText("0");
    }
    if (currentLapText2.getBackground() != null) {
      if (com.lansabex.stopwatch.StopwatchUtils.chooseTextColors(com.lansabex.stopwatch.StopwatchUtils.colorBackground)) {
        currentLapText2.getBackground()
          .setColorFilter(new PorterDuffColorFilter(com.lansabex.stopwatch.StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
      } else {
        currentLapText2.getBackground().setColorFilter(new PorterDuffColorFilter(0x1A000000, PorterDuff.Mode.SRC_IN));
      }
    }
    currentLapText2.setTextColor(com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor);
    com.lansabex.stopwatch.StopwatchUtils.applyTimeText(com.lansabex.stopwatch.StopwatchUtils.formatElapsed(0L),
      currentLapText, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor, false);
    com.lansabex.stopwatch.StopwatchUtils.applyTimeText(com.lansabex.stopwatch.StopwatchUtils.formatElapsed(0L),
      prevLapText, com.lansabex.stopwatch.StopwatchUtils.secondaryTextColor, false);
    // State is saved and the display mode reapplied last, so the views and stored values reflect
    // the reset.
    saveState();
    setLapsEmpty(true);
    updateDisplayMode();
  }

  /**
   * Whether a delay start is running, or has stopped before the stopwatch was started.
   */
  public final boolean isDelayStartPending() {
    // Only mode 1 can have a pending delay start. Without preferences, none is pending.
    if (displayMode == 1) {
      SharedPreferences prefs = preferences;
      if (prefs != null) {
        // A missing key reads as INACTIVE. A stored name that is not a DelayStartState makes
        // valueOf throw IllegalArgumentException.
        DelayStartState delayState = DelayStartState.valueOf(
          prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        if (delayState == DelayStartState.RUNNING) {
          return true;
        }
        // A stopped delay counts as pending only while the stopwatch itself has not started.
        if (delayState == DelayStartState.STOPPED && stopwatchState == StopwatchState.STOPPED) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies the main constraints to the stopwatch container and single-line styling to the time
   * and label views.
   */
  public final void applyLandscapeConstraints() {
    if (isAdded() && getView() != null) {
      View container = getView().findViewById(com.lansabex.stopwatch.R.id.stopwatch_container);
      if (container instanceof ConstraintLayout) {
        // ensureConstraintSet can leave constraintSet null, and the fallback path covers that
        // case.
        ensureConstraintSet();
        c_2 set = constraintSet;
        if (set != null) {
          set.c((ConstraintLayout) container);
        } else {
          c_2 fallbackSet = new c_2();
          fallbackSet.e(requireContext(), com.lansabex.stopwatch.R.layout.stopwatch_main_fragment);
          fallbackSet.c((ConstraintLayout) container);
        }
        ((ConstraintLayout) container).requestLayout();
      }
      if (timeText != null) {
        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setLineSpacing(0.0F, 1.0F);
        timeText.setPadding(0, 0, 0, 0);
      }
      if (bigTimeText != null) {
        bigTimeText.setSingleLine(true);
        bigTimeText.setMaxLines(1);
        bigTimeText.setMinLines(1);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100.0F);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        bigTimeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        bigTimeText.setTranslationX(0.0F);
        bigTimeText.setTranslationY(0.0F);
      }
      if (secondsLabel != null) {
        // Both labels are set to 11sp and shifted down by 4dp relative to the single-line time
        // text.
        secondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        secondsLabel.setTranslationY(dpToPx(4));
      }
      if (hoursSecondsLabel != null) {
        hoursSecondsLabel.setSingleLine(true);
        hoursSecondsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        hoursSecondsLabel.setTranslationY(dpToPx(4));
      }
      applyTextColors();
    }
  }
}
