package com.lansabex.stopwatch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import compat.DrawableLoader;

import dialog.AlertDialogBase;

import viewcompat.InsetsController;
import viewcompat.WindowInsetsCompat;
import viewcompat.WindowInsetsHelper;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    /**
     * Static, so it is shared by every fragment instance and survives their recreation.
     */
    public static DelayStartState delayStartState;
    public FragmentActivity activity;
    public Context appContext;
    public SharedPreferences preferences;
    public HSWMaterialView stopwatchView;
    public boolean focusMode;
    /**
     * Static and shared by every fragment instance.
     */
    public static StopwatchState stopwatchState;
    public boolean lockEnabled;

    // ── Flip card display state ───────────────────────────────────────────────
    public int displayMode = 0;
    // The TextView whose setText() animations are driven from.
    public TextView timeText;
    public String currentAnimText; // what was last committed (not mid-animation)
    public String pendingFlipText; // the previous text that is animating out
    public ValueAnimator fadeAnimator; // drives drawText alpha
    /**
     * 1 means the fade is complete and the committed text is drawn.
     */
    public float alphaV2 = 1.0F; // 0 = old text only

    public Snackbar snackbar;
    public TextView panHintText; // proximity sensor hint text inside the Snackbar
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the
     * fragment.
     */
    public final Handler handler = new Handler();
    // Blocks repeated proximity actions while the sensor stays covered
    public boolean enabled1 = true;

    public ImageButton resetButton;
    public ImageButton lapButton;
    public View bigTimeButtonBar;
    public TextView currentLapText;
    public TextView prevLapText;
    public TextView currentLapText2;
    public LinearLayout flipLapRow;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    public TextView bigTimeText;
    public TextView secondsLabel;
    public TextView hoursSecondsLabel;
    public TextView elapsedLabel;
    public TextView centerNumberText;
    public DelayStartArcView delayArcView;
    public ImageView startPauseButton;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;
    public int storedMode;
    public int storedValue;
    public int storedCount;
    public int storedIndex;
    public boolean storedFlag;

    // ── Delay Start dialog ──────────────────────────────────────────────────

    /**
     * Shows a custom dialog with a number picker for the start delay.
     * The dialog:
     * - has OK + Cancel, plus "OFF" while delayStartState != INACTIVE
     * - arms the delay start when OK is tapped with a value above 0
     * - fully resets state when user picks 0 or taps "OFF"
     */
    public final void showDelayStartDialog() {
        final SharedPreferences.Editor editor = preferences.edit();

        final View view = R().inflate(R.layout.numberpicker_custom_delay, null);
        final NumberPicker repeatPicker = view.findViewById(R.id.repeat_picker);
        View pickerCircle = view.findViewById(R.id.delay_picker_circle);

        // NumberPicker.setTextColor and setSelectionDividerHeight exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            repeatPicker.setTextColor(Color.WHITE);
            repeatPicker.setSelectionDividerHeight(0);
        }

        pickerCircle.getBackground().setTint(StopwatchUtils.colorPrimary);

        repeatPicker.setMinValue(0);
        repeatPicker.setMaxValue(60);
        // The delay is stored as a long and cast to int, with a default of 3. Min and max are set
        // first, so the value is placed within 0..60.
        repeatPicker.setValue((int) preferences.getLong("DELAY_START_TIME", 3));
        repeatPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                MainActivity.vibrateOnce();
            }
        });

        // The dialog tint is the background colour when chooseTextColors says so; otherwise it is
        // the primary text colour.
        boolean param = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        int clockText = StopwatchUtils.colorBackground;
        if (!param) {
            clockText = StopwatchUtils.primaryTextColor;
        }

        AlertDialogBase base = new AlertDialogBase(appContext)
                .setTitle(i0(R.string.delay_start))
                .setIcon(R.drawable.baseline_timelapse_24)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStartTimeMillis(StopwatchFragment.this, repeatPicker.getValue());
                        // The stored value is whatever getStartTimeMillis returns after setting it
                        // from the picker, not the raw picker value.
                        editor.putLong("DELAY_START_TIME", getStartTimeMillis(StopwatchFragment.this));

                        // A positive delay arms the delay start (state STOPPED);
                        // zero switches the delay start off.
                        if (repeatPicker.getValue() > 0) {
                            // The state is written and applied before resetDelayStartState and the
                            // menu refresh, so both see STOPPED.
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
                            editor.apply();
                            resetDelayStartState();
                            getFragmentManager(StopwatchFragment.this).invalidateOptionsMenu();
                            if (getStopwatchView(StopwatchFragment.this) != null) {
                                getStopwatchView(StopwatchFragment.this).invalidate();
                            }
                        } else {
                            // User explicitly changed value to 0?  Treat as "OFF".
                            editor.putString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
                            editor.apply();
                            // A zero delay does the same as "OFF": it stops HSWDelayStartService
                            // and finishes the countdown.
                            Intent serviceIntent = new Intent(I(), HSWDelayStartService.class);
                            getFragmentManager(StopwatchFragment.this).stopService(serviceIntent);
                            onCountdownFinished(StopwatchFragment.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just cancel – nothing else to do.
                    }
                });

        // Look at the current state and decide whether to show "OFF"
        delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // "OFF" is offered only while a delay start is armed or running.
        if (!delayStartState.equals(DelayStartState.INACTIVE)) {
            base.setNeutralButton("OFF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Tap "OFF" -> explicitly switch service OFF.
                    delayStartState = DelayStartState.INACTIVE;
                    editor.putString("DELAY_START_STATE", String.valueOf(delayStartState));
                    editor.apply();
                    Intent serviceIntent = new Intent(I(), HSWDelayStartService.class);
                    getFragmentManager(StopwatchFragment.this).stopService(serviceIntent);
                    onCountdownFinished(StopwatchFragment.this);
                    if (getStopwatchView(StopwatchFragment.this) != null) {
                        getStopwatchView(StopwatchFragment.this).invalidate();
                    }

                    // Menu can be updated in case it needs to reflect "off" state.
                    getFragmentManager(StopwatchFragment.this).invalidateOptionsMenu();
                }
            });
        }

        AlertDialog dialog = base.create();
        // The background is tinted after create() and before show().
        if (base.getBackground() != null) {
            base.getBackground().setTint(clockText);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface i) {
                // Nothing extra needed here.
            }
        });

        dialog.show();
        // -3 is DialogInterface.BUTTON_NEUTRAL. It is read after show() because AlertDialog
        // buttons exist only once the dialog is shown.
        dialog.getButton(-3).setTextColor(StopwatchUtils.colorPrimary);
    }

    // ── Flip card helpers ─────────────────────────────────────────────────────

    /**
     * Handle a text update with a fade animation in flip card mode.
     * Returns the text to draw: while a fade is in progress the previous text
     * is returned, otherwise the new one.
     */
    public final CharSequence transitionText(String newText, TextView tv) {
        // ── Not in flip card mode: nothing to intercept here. ─────────────
        if (tv == null || !StopwatchUtils.isFlipTheme || displayMode != 1) {
            // Leaving flip mode clears the fade state, so returning to flip mode starts again at
            // the first-call branch.
            resetFlipState();
            return newText;
        }

        // ── First call or text length changed ─────────────────────────────
        if (currentAnimText == null || currentAnimText.length() != newText.length()) {
            currentAnimText = newText;
            pendingFlipText = newText;
            alphaV2 = 1f;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
            return newText;
        }

        if (newText.equals(currentAnimText)) {
            // No change — keep showing the old text while a fade is in progress
            if (alphaV2 >= 1f || pendingFlipText == null) return newText;
            return pendingFlipText;
        }

        // ── New text arrived: start the crossfade ─────────────────────────
        pendingFlipText = currentAnimText; // old string becomes the "outgoing" layer
        currentAnimText = newText; // new string is already "committed" underneath
        alphaV2 = 0f; // crossfade progress restarts

        // animatePulse is started only after alphaV2 is set to 0, so each fade runs from the
        // start.
        animatePulse(tv);
        return pendingFlipText; // draw old string until alpha reaches 1
    }

    /**
     * Update view width to match expected measured width.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // setLayoutParams requests a layout, so it is called only when the width actually changes.
        if (lp != null && lp.width != width) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Applies the correct layout insets for the current fragment mode.
     * In focus mode all system-window padding from the Activity is cleared and
     * the pager's scrolling behaviour is removed.
     * In normal mode the backgrounds are set to the theme colour and the
     * scrolling behaviour is restored.
     */
    public final void applyLayoutInsets() {
        if (C() == null) return;

        final View _drawerLayout = C().findViewById(R.id.drawer_layout);
        final View _mainContent  = C().findViewById(R.id.main_content);
        final View _pager        = C().findViewById(R.id.pager);

        if (focusMode) {
            // ── Focus mode ──────────────────────────────────────────────
            // Tell every ancestor: "do not inset anything."
            if (_drawerLayout != null) _drawerLayout.setFitsSystemWindows(false);
            if (_mainContent  != null) {
                _mainContent.setFitsSystemWindows(false);
                _mainContent.setPadding(0, 0, 0, 0);
            }
            if (_pager != null) {
                _pager.setPadding(0, 0, 0, 0);
                ViewGroup.LayoutParams lp = _pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
                    // Remove the scrolling behaviour.
                    params.setBehavior(null);
                    _pager.setLayoutParams(params);
                }
            }
        } else {
            // ── Normal mode ─────────────────────────────────────────────
            if (_drawerLayout != null) {
                _drawerLayout.setFitsSystemWindows(false);
                _drawerLayout.setBackgroundColor(StopwatchUtils.colorBackground);
            }
            if (_mainContent  != null) {
                _mainContent.setFitsSystemWindows(false);
                _mainContent.setPadding(0, 0, 0, 0);
                _mainContent.setBackgroundColor(StopwatchUtils.colorBackground);
            }
            if (_pager != null) {
                _pager.setPadding(0, 0, 0, 0);
                _pager.setBackgroundColor(StopwatchUtils.colorBackground);
                ViewGroup.LayoutParams lp = _pager.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
                    // Restores the AppBarLayout scrolling link that focus mode removed by setting
                    // the behaviour to null.
                    params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                    _pager.setLayoutParams(params);
                }
            }
        }

        // Request fresh inset dispatch so the new layout params take effect.
        if (_drawerLayout != null) _drawerLayout.requestApplyInsets();
        if (_mainContent  != null) _mainContent.requestApplyInsets();
        if (_pager        != null) {
            _pager.requestApplyInsets();
            _pager.requestLayout();
        }
    }

    public final int dpToPx(int dp) {
        Context ctx = I();
        // Falls back to system density when the fragment has no context. For example, 16 dp at
        // density 2.75 gives Math.round(44.0) = 44 px.
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Refresh the layout based on mode.
     */
    public final void refreshLayoutMode() {
        if (isCompactLayout()) {
            applyTimerStateDefault();
        } else {
            updateBigTimeButtons();
        }
    }

    /**
     * Both button visibility checks return false in focus mode and outside the modern theme.
     */
    public final boolean isLapButtonVisible() {
        return StopwatchUtils.isModernTheme
                && shouldShowProgress()
                && lapButton != null
                && !focusMode;
    }

    public final void applyImmersiveMode() {
        if (C() == null) return;
        Window window = C().getWindow();
        if (window == null) return;
        View decorView = window.getDecorView();
        final InsetsController insetController = WindowInsetsHelper.getInsetsController(window, decorView);

        if (focusMode) {
            // ── Expose focus-mode to the Activity ───────────────────────────
            if (C() instanceof MainActivity) {
                ((MainActivity) C()).setFocusHidden(true);
            }
            // ── Let content lay out behind the system bars ──────────────────
            WindowInsetsHelper.setDecorFitsSystemWindows(window, false);

            // Let the window draw the system bar backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Drop the translucent status bar flag.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // Transparent status and nav bars.
            WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarColor(window, Color.TRANSPARENT);
            WindowColorUtils.setNavBarDividerColor(window, Color.TRANSPARENT);

            // Extend into display cutouts so the layout fills the full screen.
            WindowColorUtils.applyCutoutMode(window, true);

            // API 29+: stop the system from enforcing a contrast overlay on
            // the bars, which would otherwise override our transparent colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // These contrast settings exist only from API 29.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            // Apply padding so content fits around the system bars
            applySystemBarPadding(window, decorView);

            // Install the visibility change listener once. It re-applies the
            // padding whenever the status bar or the navigation bar shows again.
            if (systemUiListener == null) {
                // The listener is created once and reused on later focus-mode entries. It checks
                // focusMode itself because it can fire after focus mode ends.
                systemUiListener = visibility -> {
                    if (!focusMode || C() == null) return;
                    Window win = C().getWindow();
                    if (win == null) return;
                    View dv = win.getDecorView();
                    if (dv == null) return;
                    // A cleared flag means the bar is visible, so padding is re-applied whenever
                    // either bar reappears.
                    boolean tLeak = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                    boolean sLeak = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN)      == 0;
                    if (tLeak || sLeak) {
                        // Posted so the padding is applied after the current visibility change has
                        // been dispatched.
                        dv.post(() -> applySystemBarPadding(win, dv));
                    }
                };
            }
            // Installed on every focus-mode entry and removed on exit, below.
            decorView.setOnSystemUiVisibilityChangeListener(systemUiListener);

            // Runs last, after the padding and listener are set up.
            applyWindowFlagsDelayed(window, decorView);

        } else {
            // ── Remove system UI listener ────────────────────────────────────
            decorView.setOnSystemUiVisibilityChangeListener(null);

            // ── Restore hidden icons when leaving focus mode ─────────────────
            if (C() instanceof MainActivity) {
                ((MainActivity) C()).setFocusHidden(false);
                ((MainActivity) C()).refreshMenuAndLayout();
                // MainActivity restores the bars itself, so the fallback below runs only for other
                // activities.
                return;
            }

            // ── Fallback: only reached when C() is NOT MainActivity ──────────
            boolean lightIcons = !StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);

            if (insetController != null) {
                // Show the status bar again and set the bar behaviour and icon appearance
                insetController.show(WindowInsetsCompat.InsetType.statusBars());
                insetController.setSystemBarsBehavior(1);
                insetController.setLightStatusBars(lightIcons);
                // A light navigation bar is supported only from API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    insetController.setLightNavigationBars(false);
                }
            }
        }

    }

    public final void activateFlipCards() {
        // No-op when hidden, outside the flip theme, or already in mode 1, so saveFocusMode runs
        // only on a real switch.
        if (StopwatchUtils.hideInvalidVisible) return;
        if (!StopwatchUtils.isFlipTheme || displayMode == 1) return;

        displayMode = 1; // Set to Flip Card mode (displayMode = 1)
        saveFocusMode();
    }

    /**
     * Looks up the landscape views, applies the theme colours and wires up
     * their click handlers.
     */
    public final void bindViews() {
        // Binds views only in landscape with a root view; otherwise every view field keeps its
        // previous value.
        if (isLandscape() && l0() != null) {
            stopwatchView = l0().findViewById(R.id.stopwatchView);
            if (stopwatchView != null) stopwatchView.setOnTouchListener(this);

            bigTimeText = l0().findViewById(R.id.txt_stopwatch_time_seconds);
            secondsLabel = l0().findViewById(R.id.seconds_text_label);
            hoursSecondsLabel = l0().findViewById(R.id.hours_seconds_text_label);
            elapsedLabel = l0().findViewById(R.id.elapsed_text_label);

            lapButton = l0().findViewById(R.id.btn_lap_land);
            resetButton = l0().findViewById(R.id.btn_reset);

            captureButtonLayout();
            saveBottomButtonParams();

            bigTimeButtonBar = l0().findViewById(R.id.retro_big_time_button_bar);
            currentLapText2 = l0().findViewById(R.id.prev_lap_number);
            // Flip card views
            flipLapRow          = l0().findViewById(R.id.flip_lap_row);
            flipLapNumberCard   = l0().findViewById(R.id.flip_lap_number_card);
            flipCurrentLapCard  = l0().findViewById(R.id.flip_current_lap_card);
            timeText            = l0().findViewById(R.id.txt_stopwatch_time);

            currentLapText = l0().findViewById(R.id.tv_currentLap);
            prevLapText = l0().findViewById(R.id.tv_prevLap);

            centerNumberText = l0().findViewById(R.id.center_number_sw);
            delayArcView = l0().findViewById(R.id.stopwatch_delay_arc);
            startPauseButton = l0().findViewById(R.id.start_pause_button_sw);

            // Override DelayStartArcView default color with the active theme's primary accent
            if (delayArcView != null) {
                delayArcView.color = StopwatchUtils.colorPrimary;
            }

            // Color the labels to match the theme
            if (hoursSecondsLabel != null)
                hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
            if (elapsedLabel != null)
                elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);
            if (secondsLabel != null)
                secondsLabel.setTextColor(StopwatchUtils.colorPrimary);

            // Modern theme: give the lap and reset buttons their corner backgrounds;
            // other themes hide both buttons.
            if (StopwatchUtils.isModernTheme && I() != null) {
                if (lapButton != null) {
                    lapButton.setBackground(DrawableLoader.getDrawable(I(), R.drawable.ic_holo_button_corner));
                    if (lapButton.getBackground() != null) {
                        // Mutated so the lap button's later colour changes do not spread to other
                        // users of the same drawable.
                        lapButton.getBackground().mutate();
                    }
                }
                if (resetButton != null) {
                    resetButton.setBackground(DrawableLoader.getDrawable(I(), R.drawable.ic_holo_button_invert_corner));
                }
            } else {
                if (lapButton != null) lapButton.setVisibility(View.GONE);
                if (resetButton != null) resetButton.setVisibility(View.GONE);
            }

            // Reset maintains a high-contrast color based on the active theme's background
            if (resetButton != null && StopwatchUtils.isModernTheme && resetButton.getBackground() != null) {
                // The reset background colour filter depends on the same background contrast test
                // as the icon colours.
                boolean useDarkIcons = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
                if (useDarkIcons) {
                    resetButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(
                                    StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
                } else {
                    resetButton.getBackground().setColorFilter(
                            new PorterDuffColorFilter(
                                    StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
                }
            }

            if (startPauseButton != null) {
                // Modern theme: tint the start/pause icon with the theme's text color
                if (StopwatchUtils.isModernTheme) {
                    startPauseButton.setColorFilter(StopwatchUtils.primaryTextColor);
                } else {
                    startPauseButton.clearColorFilter();
                }
                startPauseButton.setOnClickListener(view -> handleStartStop());
            }

            // Centralized button style handling
            updateButtonStyles();

            // Runs after the button styles are applied, so the layout refresh sees final
            // visibility.
            refreshLayoutMode();

            if (resetButton != null) {
                resetButton.setOnClickListener(view -> {
                    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                    if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) {
                        showUnlockDialog();
                    } else {
                        resetStopwatch2();
                    }
                });
            }

            if (lapButton != null) {
                lapButton.setOnClickListener(view -> {
                    if (lockEnabled) {
                        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                        if (prefs.getBoolean("lockSwArray_2", false)) {
                            showUnlockDialog();
                        } else {
                            refreshLayout();
                        }
                    } else {
                        refreshLayout();
                    }
                });
                // The long click counts as consumed only when shouldShowDelayStart returns true.
                lapButton.setOnLongClickListener(v -> shouldShowDelayStart());
            }

            setupLayoutListener();
        }
    }

    public final boolean isResetButtonVisible() {
        return StopwatchUtils.isModernTheme
                && shouldShowProgress()
                && resetButton != null
                && !focusMode;
    }


    // Sensor Part  ------------------------------------------------------------------------------------------

    /**
     * Called when proximity sensor accuracy changes — not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used, but required to override. So keep empty.
    }

    /**
     * Handles proximity sensor changes and triggers chosen stopwatch actions.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Act only when the proximity sensor gets covered, once per cover.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && MainActivity.viewPager.getCurrentItem() == 0) {
            // A reading below the sensor's maximum range counts as covered; a reading at or above
            // it counts as uncovered.
            if (event.values[0] < event.sensor.getMaximumRange()) { // cover the proximity sensor
                if (enabled1) {
                    // Cleared before any action runs, so repeated covered readings do nothing
                    // until the 300 ms re-enable below fires.
                    enabled1 = false;

                    // Show a short message naming the action that was done
                    snackbar.setText(c0().getString(R.string.none));
                    switch (MainActivity.proximityMoveStopwatchAction) {
                        case "start_pause":
                            if (stopwatchState.equals(StopwatchState.RUNNING)) { // is running
                                pauseStopwatch();
                                snackbar.setText(c0().getString(R.string.pause));
                            } else if (stopwatchState.equals(StopwatchState.PAUSED)) { // is paused
                                startTimer();
                                snackbar.setText(c0().getString(R.string.resume));
                            } else if (stopwatchState.equals(StopwatchState.STOPPED)) { // is stopped
                                startStopwatch();
                                snackbar.setText(c0().getString(R.string.start));
                            }
                            break;

                        case "add_lap":
                            snackbar.setText(c0().getString(R.string.lap));
                            recordLap();
                            break;

                        case "restart":
                            snackbar.setText(c0().getString(R.string.reset));
                            resetStopwatch2();
                            break;
                    }

                    if (MainActivity.proximityMoveStopwatchAction.equals("none")) {
                        snackbar.setText(c0().getString(R.string.none));
                    }

                    // Light up labels (opacity 100)
                    Drawable[] drawables = panHintText.getCompoundDrawables();
                    // Relies on panHintText having a left compound drawable; index 0 is the left
                    // (start) slot.
                    drawables[0].setAlpha(255);

                    panHintText.setTextColor(Color.WHITE);

                    snackbar.R(2000);
                    snackbar.V();

                    // The snackbar runnable is posted on the field handler so that uncovering the
                    // sensor, below, can cancel it. The re-enable runs on a separate Handler and
                    // is never cancelled.
                    handler.postDelayed(snackbarRunnable, 2000);

                    // Re-enable the sensor action shortly after
                    new Handler().postDelayed(() -> enabled1 = true, 300);
                }
            } else { // proximity sensor uncovered
                // Uncovering before 2000 ms drops the pending snackbar runnable.
                handler.removeCallbacks(snackbarRunnable);

                // Darker labels (opacity 50)
                Drawable[] drawables = panHintText.getCompoundDrawables();
                // mutate() gives this drawable its own state, so the alpha change does not reach
                // other users of the same resource.
                drawables[0].mutate();
                drawables[0].setAlpha(128);
                panHintText.setTextColor(0x80FFFFFF); // 50% opacity white
            }
        }
    }

    // ── onTouch ───────────────────────────────────────────────────────────────

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // ── Focus mode: every tap goes to the focus mode handler ──
        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
                if (isTouchHoldActive()) {
                    return true; // hold already handled
                }
                tintOverflowStopwatch();
            }
            // Every event is consumed in focus mode, but only ACTION_UP does anything, and only
            // when no touch hold is active.
            return true; // consume all events in focus mode
        }

        // ── Normal mode: reset/lap hit areas + start/stop logic ──
        v.performClick();

        // The compact layout consumes the touch without any hit testing.
        if (isCompactLayout()) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!StopwatchUtils.isModernTheme) {
                // Hit areas include left and top and exclude right and bottom. Reset and lap are
                // tested separately with no else, so a point inside both areas triggers both.
                if (x >= stopwatchView.resetButtonDrawable.getBounds().left && x < stopwatchView.resetButtonDrawable.getBounds().right) {
                    if (y >= stopwatchView.resetButtonDrawable.getBounds().top && y < stopwatchView.resetButtonDrawable.getBounds().bottom) {
                        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                        // The reset lock uses key "lockSwArray_1" and the lap lock uses
                        // "lockSwArray_2"; each is read only when lockEnabled is set.
                        if (lockEnabled && prefs.getBoolean("lockSwArray_1", false)) {
                            showUnlockDialog();
                        } else {
                            resetStopwatch2();
                        }
                    }
                }
                if (x >= stopwatchView.lapButtonDrawable.getBounds().left && x < stopwatchView.lapButtonDrawable.getBounds().right) {
                    if (y >= stopwatchView.lapButtonDrawable.getBounds().top && y < stopwatchView.lapButtonDrawable.getBounds().bottom) {
                        if (lockEnabled) {
                            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                            if (prefs.getBoolean("lockSwArray_2", false)) {
                                showUnlockDialog();
                            } else {
                                recordLap();
                            }
                        } else {
                            recordLap();
                        }
                    }
                }
            }
            // Runs for every theme and also after a reset or lap hit, so one tap can fire both a
            // button and start/stop.
            if (hitTestMaterialView(x, y)) {
                handleStartStop();
            }
        }
        return true;
    }

}
