package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.picker.TimerSettingsDialog;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;
import com.ncorti.slidetoact.SlideToActView;

/**
 * Timer page fragment that handles dial touches, proximity gestures and delayed start. It also
 * receives accepted timer settings.
 */
public class TimerFragment extends Fragment
        implements View.OnTouchListener, TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {

    // Data State
    public static TimerState timerState;
    public static TimerTableHelper.TimerData timerData;
    public static TimerController timerController;
    public static DelayStartState delayStartState;

    public long lastTickTime;
    public Snackbar snackbar;
    public TextView hintText;
    public ValueAnimator animator;
    public TextView secondaryText;
    public TextView minutesLabel;
    public Vibrator vibrator;
    public boolean isLocked;
    public FragmentActivity hostActivity;
    public long accumulatedTime;
    public SharedPreferences preferences;
    public DelayStartArcView delayArcView;
    public TextView centerNumberText;
    public boolean hasSensor;
    public TextView fractionText;
    public boolean focusMode;
    public boolean constraintAdjusted;
    public int basePaddingLeft;
    public boolean buttonLayoutSaved;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TimerListFragment timerController2;
    public ImageView playIcon;
    public long hourHandAngle;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    public Handler handler = new Handler();
    /**
     * Starts armed so the first near reading triggers an action.
     */
    public boolean sensorArmed = true;
    public long lastTickSeconds = 0L;
    public int focusViewMode = 0;

    /**
     * Centres the play icon on timerView by anchoring all four sides to it. The opposite-side
     * anchors are unset so no earlier constraint remains. Nothing changes unless the parent is a
     * ConstraintLayout.
     */
    public final void centerPlayIcon() {
        View icon = this.playIcon;
        if (icon != null) {
            final ViewGroup.LayoutParams lp = icon.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.topToTop = R.id.timerView;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = R.id.timerView;
                clp.startToStart = R.id.timerView;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = R.id.timerView;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                clp.verticalBias = 0.5f;
                playIcon.setLayoutParams(clp);
            }
        }
    }

    /**
     * Puts the fraction text directly under txt_timer, horizontally centred in the parent.
     */
    public final void layoutTimerText() {
        View text = this.fractionText;
        if (text != null) {
            final ViewGroup.LayoutParams lp = text.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.topToBottom = R.id.txt_timer;
                clp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                fractionText.setLayoutParams(clp);
            }
        }
    }

    /**
     * Stretches the timer text across the parent, between the top and the separator.
     */
    public final void layoutTimerDisplay() {
        View text = this.timerText;
        if (text != null) {
            final ViewGroup.LayoutParams lp = text.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToTop = R.id.timer_separator;
                clp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = 0;
                clp.horizontalBias = 0.5f;
                timerText.setLayoutParams(clp);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Proximity readings act only while the pager shows page 2. Readings on any other page are
        // ignored entirely.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY &&
                MainActivity.viewPager.getCurrentItem() == 2) {
            // A reading below the sensor's maximum range counts as near, and anything else counts
            // as far.
            if (event.values[0] < event.sensor.getMaximumRange()) {
                // Cleared before acting, so repeated near readings do not repeat the action until
                // the flag is set true again.
                if (sensorArmed) {
                    sensorArmed = false;

                    // The default text covers an action string that matches no case, which leaves
                    // the snackbar reading "none".
                    snackbar
                            .setText(getResources().getString(R.string.none));
                    switch (MainActivity.proximityMoveTimerAction) {
                        case "start_pause":
                            if (timerState.equals(TimerState.RUNNING)) {
                                pause();
                                snackbar
                                        .setText(getResources().getString(R.string.pause));
                            } else if (timerState.equals(TimerState.PAUSED)) {
                                resume();
                                snackbar
                                        .setText(getResources().getString(R.string.resume));
                            } else if (timerState.equals(TimerState.STOPPED)) {
                                startOrResume();
                                snackbar
                                        .setText(getResources().getString(R.string.start));
                            }
                            break;
                        case "1min":
                            snackbar
                                    .setText("+1 min");
                            addSeconds(60,snackbar);
                            break;
                        case "15sec":
                            snackbar
                                    .setText("+15 sec");
                            addSeconds(15,snackbar);
                            break;
                        case "restart":
                            snackbar
                                    .setText(getResources().getString(R.string.reset));
                            reset(false);
                            resetViews();
                            if (MainActivity.resetBeepEnabled)
                                StopwatchUtils.playBeep(I());
                            break;
                    }

                    if (MainActivity.proximityMoveTimerAction.equals("none")) {
                        snackbar
                                .setText(getResources().getString(R.string.none));
                    }

                    hintText.getCompoundDrawables()[0].setAlpha(255);
                    hintText.setTextColor(-1);

                    snackbar
                            .setDuration(2000);
                    snackbar
                            .show();

                    // Hides the hint after 2000 ms, matching the snackbar duration set above.
                    handler.postDelayed(hideRunnable, 2000L);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           setStartEnabledStatic(TimerFragment.this, true);
                        }
                    }, 300L);
                }
            } else {
                // On the far reading the pending hide is cancelled and the hint is dimmed to half
                // alpha instead.
                handler.removeCallbacks(hideRunnable);
                Drawable[] d = hintText.getCompoundDrawables();
                // mutate() gives this drawable its own state, so the alpha change does not spread
                // to other users of the same resource.
                d[0].mutate();
                d[0].setAlpha(128);
                // 0x80FFFFFF is white at half opacity. The -1 used on the near branch is opaque
                // white.
                hintText.setTextColor(0x80FFFFFF);
            }

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int cx = timerView.centerX;
        final int cy = timerView.centerY;


        // In focus mode every event is consumed, and only ACTION_UP does anything. It either
        // handles a tap or falls back to the unlock dialog.
        if (focusMode) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();

                if (tryHandleTap()) return true;
                showUnlockDialog2();
            }
            return true;
        }

        view.performClick();
        // While the start button is showing, touches are consumed without dragging or button
        // handling.
        if (shouldShowStartButton()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // On a retro-theme down while not running, a long-press check is scheduled. After
                // the system long-press timeout, a press that started inside the reset button
                // refreshes the display, using the coordinates captured at the down event.
                if (timerState != TimerState.RUNNING && !StopwatchUtils.isModernTheme) {
                    hasSensor = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isActiveStatic(TimerFragment.this)) {
                                if (x >= getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().left && x < getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().right &&
                                        y >= getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().top && y < getTimerView(TimerFragment.this).resetButtonDrawable.getBounds().bottom) {
                                    refreshTimerDisplayStatic(TimerFragment.this);
                                }
                            }
                        }
                    }, ViewConfiguration.getLongPressTimeout());
                }


                // Handles can be grabbed only while the timer is not running and the view is not
                // disabled. Each hit box is a square of side 2 * shadowRadius centred on the
                // handle.
                if (timerState != TimerState.RUNNING &&
                        !timerView.isDisabled) {
                    // Calculate the initial touch angles for each handle
                    if (x >= timerView.secondHandX - timerView.shadowRadius &&
                            x < timerView.secondHandX + timerView.shadowRadius &&
                            y >= timerView.secondHandY - timerView.shadowRadius &&
                            y < timerView.secondHandY + timerView.shadowRadius) {
                        timerView.isDraggingSecond = true;

                        long elapsed = Math.abs(timerView.elapsedMillis);
                        long currentSeconds = Math.abs(elapsed / 1000) % 60;

                        int sweep =
                                currentSeconds == 0 ? 0 : 180;

                        long sweepSeconds = elapsed > 0 ? sweep : 0;
                        // Angle units are 360 per minute of duration, so one second is 6 degrees.
                        // Example: elapsedMillis 90,000 gives currentSeconds 30, sweep 180,
                        // minutePart 360, and lastTickTime 540, which reads back as 540 / 6 = 90
                        // seconds on the first move.
                        long minutePart = Math.abs(elapsed / (60 * 1000)) * 360;

                        // convert everything to angle
                        lastTickTime = minutePart + sweepSeconds;

                        //add seconds to data
                        timerData.duration = timerView.elapsedMillis / 1000;
                        // Pager swiping is disabled during a handle drag and re-enabled on
                        // ACTION_UP.
                        CustomViewPager.swipeEnabled = false;
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }

                    if (x >= timerView.minuteHandX - timerView.shadowRadius &&
                            x < timerView.minuteHandX + timerView.shadowRadius &&
                            y >= timerView.minuteHandY - timerView.shadowRadius &&
                            y < timerView.minuteHandY + timerView.shadowRadius) {
                        timerView.isDraggingMinute = true;

                        long elapsed = Math.abs(timerView.elapsedMillis);
                        long currentMinutes = Math.abs(elapsed / (60 * 60 * 1000));

                        // Sweep is 0 only while elapsed is under 59,999 ms. currentMinutes counts
                        // whole hours, so 5,400,000 ms gives 1 * 360 + 180 = 540.
                        int sweep =
                                elapsed / (Math.abs(60 * 1000) - 1) <= 0 ? 0 : 180;

                        hourHandAngle = currentMinutes * 360 + sweep;
                        //add seconds to data
                        timerData.duration = timerView.elapsedMillis / 1000;
                        CustomViewPager.swipeEnabled = false;
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (timerView.isDraggingSecond) { // seconds dragging
                    int dx = x - cx;
                    int dy = cy - y; // Inverted Y for clockwise angle calculation

                    int angleInDegrees = (int) Math.toDegrees(Math.atan2(dx, dy));
                    long nextTick = angleInDegrees;
                    // atan2(dx, dy) with y inverted gives 0 at twelve o'clock, grows clockwise and
                    // ranges -180..180. Negative values are shifted into 0..360, so a point
                    // straight left of centre reads -90 and becomes 270.
                    if (angleInDegrees % 360 < 0) {
                        nextTick += 360;
                    }

                    // unwrap the angle so it stays within half a turn of the previous one
                    while (Math.abs(nextTick - lastTickTime) > 180) {
                        nextTick += nextTick > lastTickTime ? -360 : 360;
                    }
                    // Clamped to 0..21,599,997 degrees, so the duration written below stays within
                    // 0..3,599,999 seconds after the integer division by 6.
                    nextTick = nextTick <= 0 ? 0L : nextTick >= 21599997L ? 21599997L : nextTick;

                    lastTickTime = nextTick;

                    //add seconds to layout
                    long millis = Math.abs(timerData.duration * 1000);
                    String hhmmss = StopwatchUtils.formatElapsed(millis);
                    updateDisplay(hhmmss,
                            millis,
                            false);
                    //add seconds to data
                    timerData.duration = lastTickTime / 6;
                    timerView.postInvalidate();
                }

                if (timerView.isDraggingMinute) { // minutes dragging
                    int dx = x - cx;
                    int dy = cy - y;
                    int angleInDegrees = (int) Math.toDegrees(Math.atan2(dx, dy));
                    long next = angleInDegrees;
                    if (angleInDegrees % 360 < 0) {
                        next += 360;
                    }

                    while (Math.abs(next - hourHandAngle) > 180) {
                        next += next > hourHandAngle ? -360 : 360;
                    }

                    // Clamped to 0..359,999 degrees, which is at most 59,999 minutes after the
                    // division by 6.
                    next = next <= 0 ? 0 : next >= 1 * 360000 - 1 ? 1 * 360000 - 1 : next;

                    hourHandAngle = (next);

                    long millis = Math.abs(timerData.duration * 1000);
                    long mins = Math.abs(millis / 1000) % 60;
                    //add minutes to layout

                    String hhmmss = StopwatchUtils.formatElapsed(millis);
                    updateDisplay(hhmmss,
                            millis,
                            false);
                    //add minutes to data
                    timerData.duration = (long) (hourHandAngle / 6 * 60) + mins;
                    timerView.postInvalidate();
                }
                break;

            case MotionEvent.ACTION_UP:

                hasSensor = false;

                // The modern-theme +1 min and +15 sec buttons are hit-tested on the view's centre
                // row. They are ignored while a handle drag is in progress.
                if (timerState != TimerState.RUNNING && StopwatchUtils.isModernTheme) {
                    //button +1min
                    if (x >= timerView.leftButtonX - timerView.shadowRadius &&
                            x < timerView.leftButtonX + timerView.shadowRadius &&
                            y >= timerView.centerY - timerView.shadowRadius &&
                            y < timerView.centerY + timerView.shadowRadius &&
                            !timerView.isDraggingSecond &&
                            !timerView.isDraggingMinute) {
                        timerData.duration += 60;
                        applyTimerSettings();
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                    //button +15sec
                    if (x >= timerView.rightButtonX - timerView.shadowRadius &&
                            x < timerView.rightButtonX + timerView.shadowRadius &&
                            y >= timerView.centerY - timerView.shadowRadius &&
                            y < timerView.centerY + timerView.shadowRadius &&
                            !timerView.isDraggingSecond &&
                            !timerView.isDraggingMinute) {
                        timerData.duration += 15;
                        applyTimerSettings();
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }

                if (!StopwatchUtils.isModernTheme) {
                    if (x >= timerView.resetButtonDrawable.getBounds().left && x < timerView.resetButtonDrawable.getBounds().right &&
                            y >= timerView.resetButtonDrawable.getBounds().top && y < timerView.resetButtonDrawable.getBounds().bottom) {
                        // Reset asks for unlock only when the fragment is locked and the
                        // "lockTmArray_1" flag is set. The edit button uses "lockTmArray_2" the
                        // same way.
                        final SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
                        if (isLocked &&
                                prefs.getBoolean("lockTmArray_" + "1", false)) {
                            showUnlockDialog();
                        } else {
                            reset(false);
                        }
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }

                    if (x >= timerView.editButtonDrawable.getBounds().left && x < timerView.editButtonDrawable.getBounds().right &&
                            y >= timerView.editButtonDrawable.getBounds().top && y < timerView.editButtonDrawable.getBounds().bottom) {
                        if (isLocked) {
                            final SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
                            if (prefs.getBoolean("lockTmArray_" + "2", false)) {
                                showUnlockDialog();
                            } else {
                                showEditDialog();
                            }
                        } else {
                            showEditDialog();
                        }
                        if (MainActivity.vibrateOnTapEnabled)
                            vibrator.vibrate(40);
                    }
                }

                if (isInsideProgress(x, y)) {
                    handleStartClick();
                }

                // A finished drag commits the new duration and restores pager swiping.
                if (timerView.isDraggingSecond) {
                    applyTimerSettings();
                    CustomViewPager.swipeEnabled = true;
                }

                if (timerView.isDraggingMinute) {
                    applyTimerSettings();
                    CustomViewPager.swipeEnabled = true;
                }

                // Drag flags are cleared on every ACTION_UP, so the next gesture starts fresh.
                timerView.isDraggingSecond = false;
                timerView.isDraggingMinute = false;

                break;
        }
        // Every event is consumed, including ones that hit nothing.
        return true;
    }


    public void showUnlockDialog() {
        final View v = LayoutInflater.from(I()).inflate(R.layout.unlock_layout, null);
        SlideToActView slider = v.findViewById(R.id.unlock_slider);
        slider.setInnerColor(timerData.color);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        // Picks an icon colour that contrasts with the timer colour on the slider.
        if (StopwatchUtils.isNotVeryDark(timerData.color))
            slider.setIconColor(Color.WHITE);
        else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(StopwatchUtils.primaryTextColor);

        slider.setAnimDuration(0L);
        final Dialog dialog = new Dialog(I());
        slider.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                // A completed slide finishes the timer UI first and then dismisses the dialog.
                finishTimerUi(TimerFragment.this);
                dialog.dismiss();
            }

        });

        // requestWindowFeature must run before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(v);

        // A transparent window background leaves only the inflated unlock layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }



    public final void resetTextViews() {
        resetTextView(timerText);
        resetTextView(minutesLabel);
    }

    /**
     * Applies only in portrait. The text views are constrained first, then the timer and delay
     * views get their margins, then the play icon is centred.
     */
    public final void updateLayout() {
        HSTimerMaterialView tmv = timerView;
        if (tmv != null && !isLandscape()) {

            final int sideMargin = getResources().getDimensionPixelSize(R.dimen.custom_view_margin);
            final int topMargin = getResources().getDimensionPixelSize(R.dimen.top_custom_view_margin);
            final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_custom_view_margin);

            layoutTimerDisplay();

            layoutTimerText();

            layoutSeparator(timerView, sideMargin, topMargin, bottomMargin);

            layoutSeparator(delayArcView, sideMargin, topMargin, bottomMargin);

            centerPlayIcon();


        }
    }

    /**
     * Undoes animation transforms and layout tweaks so the text returns to a single centred line.
     */
    public final void resetTextView(TextView textView) {
        if (textView == null)
            return;
        // cancel animations
        textView.animate().cancel();
        // reset rotation
        textView.setRotationX(0f);
        // reset scale
        textView.setScaleX(1f);
        textView.setScaleY(1f);
        // reset translation if used
        textView.setTranslationX(0f);
        textView.setTranslationY(0f);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setMinLines(1);
        textView.setPadding(0, 0, 0, 0);
        textView.setLineSpacing(0f, 1f);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * The stroke is 1 dp in landscape and 2 dp in portrait. At density 3, portrait gives 6 px.
     */
    public final int getStrokePixels() {
        final float density = getResources().getDisplayMetrics().density;
        float dp = isLandscape() ? 1f : 2f;
        return (int) (density * dp);
    }



    public final void refreshTimerDisplay() {
        if (timerData != null) {
            // Each refresh restarts the loop count at 0.
            timerData.loopCount = 0;
        }
        onTimerStateChanged(String.valueOf(timerData.name),
                0,
                timerData.loopTotal,
                timerData.color,
                timerData.vibrateSound,
                timerData.uriTone,
                timerData.id
        );
        updateFocusPanel();
    }

    public void startDelayedTimer() {
        // While the timer is active, the delay views are hidden and nothing else is set up.
        if (isTimerActive()) {
            hideTimerViews();
            return;
        }

        // valueOf throws IllegalArgumentException if the stored string is not a DelayStartState
        // name. A missing key falls back to INACTIVE.
        delayStartState = DelayStartState.valueOf(
                preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))
        );

        if (!delayStartState.equals(DelayStartState.INACTIVE)) {

            initViews();
            updateArcColor();
            if (timerView != null) {
                timerView.isDisabled = true;
                timerView.invalidate();
            }

            // The delay is stored in seconds and defaults to 3. The arc works in milliseconds, so
            // 3 becomes 3000.
            accumulatedTime = preferences.getLong(
                    "TIMER_DELAY_START_TIME",
                    3L
            );
            updateTimeTextSize();
            delayArcView.angleOffset = (
                    accumulatedTime * 1000
            );

            // Focus view mode 1 hides the arc and the countdown number and may show the play icon
            // instead.
            boolean isEmbeddedRetro = focusViewMode == 1;
            int visibility = isEmbeddedRetro ? View.INVISIBLE : View.VISIBLE;
            delayArcView.setVisibility(visibility);
            centerNumberText.setVisibility(visibility);

            if (isEmbeddedRetro && shouldShowStartButton() && playIcon != null) {
                playIcon.setVisibility(View.VISIBLE);
                playIcon.setAlpha(1f);
                updateStartIcon(getDisplayColor());
                layoutEditIcon();
                updateButtonBar();
            } else {
                playIcon.setVisibility(View.INVISIBLE);
            }

            if (isEmbeddedRetro)
                refreshLayout();
            else
                refreshLayout();
        }
        // Runs whether or not a delayed start is active.
        updateControls2();
    }


    public final DelayStartState getDelayStartState() {
        if(preferences == null)
            return DelayStartState.INACTIVE;
        final String delayStart = preferences.getString(
                "TIMER_DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)
        );
        return DelayStartState.valueOf(delayStart);
    }

    public void resetDelayStart() {
        if (isTimerActive()) {
            hideTimerViews();
            return;
        }

        timerView.isDisabled = false;
        timerView.invalidate();


        initViews();
        updateArcColor();

        accumulatedTime = preferences.getLong(
                "TIMER_DELAY_START_TIME",
                3L
        );
        updateTimeTextStyle();

        centerNumberText.setText("" + accumulatedTime);

        // Resets the arc to a full, unstarted delay. For a stored 3, angleOffset and elapsedMillis
        // both become 3000.
        delayArcView.angle = 0;
        delayArcView.angleOffset = accumulatedTime * 1000;
        delayArcView.elapsedMillis = accumulatedTime * 1000;
        delayArcView.invalidate();


        boolean isEmbeddedRetro = focusViewMode == 1;
        centerNumberText.setVisibility(isEmbeddedRetro ? View.INVISIBLE : View.VISIBLE);
        delayArcView.setVisibility(View.INVISIBLE);

        if (!isEmbeddedRetro)
            updateTimeIcon();

        // The play icon shows only in the embedded retro mode when focus mode is off.
        boolean show = isEmbeddedRetro && !focusMode;

        playIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!StopwatchUtils.isModernTheme && show) {
            playIcon.setAlpha(1f);
            if (shouldShowStartButton()) {
                applyButtonStyles();
                layoutEditIcon();
            } else {
                setPlayIcon(R.drawable.play_icon, isTimerRunning(), getDisplayColor());
            }
        }

        if (isEmbeddedRetro)
            refreshLayout();
        else
            refreshLayout();
        updateControls2();

    }

    public final void layoutRetroButtonBar() {
        if(timerText != null) {
            final ViewGroup.LayoutParams lp = timerText.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams clp =
                        (ConstraintLayout.LayoutParams) lp;
                // In the embedded retro mode the time text sits above the retro button bar with a
                // 6 dp gap. Otherwise it is centred in the parent.
                boolean retroEmbedded = !StopwatchUtils.isModernTheme && focusViewMode == 1;
                clp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                clp.bottomToBottom = retroEmbedded ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
                clp.bottomToTop = retroEmbedded ? R.id.retro_big_time_button_bar : ConstraintLayout.LayoutParams.UNSET;
                clp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                clp.endToStart = ConstraintLayout.LayoutParams.UNSET;
                clp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                clp.leftMargin = 0;
                clp.topMargin = 0;
                clp.rightMargin = 0;
                clp.bottomMargin = retroEmbedded ? dpToPx(6) : 0;
                clp.verticalBias = 0.5f;
                timerText.setLayoutParams(clp);
            }
        }
    }

    public final void findTimerPage() {
        // Resolved lazily by fragment tag. The field stays null when there is no activity or no
        // fragment with that tag, and the lookup is retried on the next call.
        if (timerController2 == null) {
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                String tag = MainActivity.getFragmentTag(3);
                timerController2 = (TimerListFragment) fm.findFragmentByTag(tag);

            }
        }
    }

    public final boolean tryHandleTap() {
        // Returning false lets the caller show the unlock dialog instead.
        if (!isCompactIdle()) return false;// else ignore tap
        handleStartClick();
        clearClickListeners();
        return true;
    }

}
