/*
 * Keeps a timer row, and the TimerFragment showing the same timer, in step with one TimerSnapshot.
 * startTimer, pauseTimer, resumeTimer and stopTimer each change the snapshot first. Then, when its
 * id matches TimerFragment.timerData, they set the static TimerFragment.timerState and ask the
 * fragment found by tag to refresh, and finally they redraw. updateDisplay turns a millisecond
 * count into the row text, loop label and arc, and forwards it to that fragment; refreshDisplay
 * feeds it the time left until the deadline. initColors fills colours that every controller
 * shares.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerModel.TimerSnapshot;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

public class TimerController {
    public TextView nameView, durationView, loopsView;
    public HSTimerWidget arcWidget;
    public TimerSnapshot timer;
    public static int defaultTextColor, primaryColor, alertColor;
    /**
     * Set only by startTimer for short timers, and kept so a later start can release the earlier
     * lock before taking a new one.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Used to find the TimerFragment by tag and to get the power service; while it is null, no
     * fragment is refreshed and no wake lock is taken.
     */
    public FragmentActivity fragment;
    public ImageButton stopButton;

    /**
     * Row views are looked up in the given view; loopsView and durationView must exist, since both
     * are used before this constructor returns.
     */
    public TimerController(View view) {
        this.nameView = view.findViewById(R.id.timer_name);
        this.durationView = view.findViewById(R.id.timer_duration);
        this.loopsView = view.findViewById(R.id.timer_loops);
        loopsView.setTextColor(StopwatchUtils.primaryTextColor);
        initColors(durationView);
        this.stopButton = view.findViewById(R.id.timer_stop);
        this.arcWidget = view.findViewById(R.id.timer_widget_arc);
    }

    /**
     * No views are bound, so updateDisplay skips the row drawing and can only reach the fragment.
     */
    public TimerController(TimerSnapshot timer) {
        setTimer(timer);
    }

    /**
     * bind sets the name and then runs the state method that matches the snapshot, which draws the
     * first display.
     */
    public TimerController(View view, TimerSnapshot timer) {
        this(view);
        bind(timer);
    }

    /**
     * With a fragment, this copies the snapshot's state into the static TimerFragment.timerState.
     * A paused timer shows its remaining milliseconds, and a stopped one shows its duration in
     * seconds times 1000, so 90 shows as 90000 ms. A running one gets no display call here.
     */
    public TimerController(TimerSnapshot timer, TimerFragment timerView) {
        if (timerView != null) {
            if (timer.isRunning()) {
                TimerFragment.timerState = TimerState.RUNNING;
            } else if (timer.isPausing()) {
                TimerFragment.timerState = TimerState.PAUSED;
                timerView.updateDisplay(StopwatchUtils.formatElapsed(Math.abs(timer.remaining)), Math.abs(timer.remaining), false);
            } else {
                TimerFragment.timerState = TimerState.STOPPED;
                timerView.updateDisplay(StopwatchUtils.formatElapsed(Math.abs(timer.duration * 1000L)), Math.abs(timer.duration * 1000L), false);

            }
        }
        setTimer(timer);
    }

    /**
     * alertColor is reset on every call, but defaultTextColor and primaryColor are read only while
     * defaultTextColor is still 0, so the first view passed in decides them for all controllers.
     */
    public static void initColors(TextView durationView) {
        alertColor = StopwatchUtils.primaryTextColor;
        if (defaultTextColor != 0) return;
        defaultTextColor = durationView.getTextColors().getDefaultColor();
        primaryColor = durationView.getContext().getResources().getColor(R.color.colorPrimary);
    }

    public TimerSnapshot getTimer() {
    	return this.timer;
	}

	public void pauseTimer() {
        this.timer.pause();
        // Fragment state is touched only for the snapshot whose id matches
        // TimerFragment.timerData, so that field must be non-null before any state change.
        if (timer.id == TimerFragment.timerData.id) {
            // A stopped timer stays stopped: the dial's +1 min/+15 s and a hand drag save it here.
            TimerFragment.timerState = this.timer.isPausing() ? TimerState.PAUSED : TimerState.STOPPED;
            if (fragment != null) {
                TimerFragment f = (TimerFragment) fragment.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (f != null) {
                    f.showTimer(timer.name, timer.duration);
                    f.refreshState();
                }
            }
        }
        if (this.stopButton != null) this.stopButton.setVisibility(View.VISIBLE);
        // Shows the frozen remaining time, not the live deadline; a stopped timer shows its duration.
        if (this.timer.isPausing()) this.updateDisplay(this.timer.remaining);
        else this.updateDisplay(this.timer.duration * 1000);
    }

    /**
     * resume acts only on a paused snapshot; this snapshot also replaces TimerFragment.timerData,
     * so the fragment then reads this same object.
     */
    public void resumeTimer() {
        this.timer.resume();
        if (timer.id == TimerFragment.timerData.id) {
            TimerFragment.timerState = TimerState.RUNNING;
            TimerFragment.timerData = timer;
            if (fragment != null) {
                TimerFragment timerFragment = (TimerFragment) fragment.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) {
                    timerFragment.showTimer(timer.name, timer.duration);
                    timerFragment.refreshState();
                }
            }
        }

        if (this.stopButton != null) this.stopButton.setVisibility(View.VISIBLE);
        // Draws from the new deadline; it draws nothing when the snapshot did not end up running.
        this.refreshDisplay();
    }

    public void setFragment(FragmentActivity fragment) {
        this.fragment = fragment;
    }

    public void bind(TimerSnapshot timer) {
        this.timer = timer;
        if (this.nameView != null) {
            this.nameView.setText(timer.name);


            // A stopped timer's name uses the primary text colour, and an active one uses the
            // state colour from getTextColor.
            if (!timer.isPausing() && !timer.isRunning()) {
                this.nameView.setTextColor(StopwatchUtils.primaryTextColor);
            } else {
                this.nameView.setTextColor(getTextColor());
            }
        }

        // Reapplies the snapshot's own state; a running snapshot keeps its deadline because start
        // returns early when it is already running.
        if (timer.isPausing()) {
            this.pauseTimer();
        } else if (timer.isRunning()) {
            this.startTimer();
        } else {
            this.stopTimer();
        }
    }

    /**
     * Swaps the snapshot without touching any view or fragment state.
     */
    public void setTimer(TimerSnapshot timer) {
        this.timer = timer;
    }

	public void startTimer() {
        timer.start();
        if (timer.id == TimerFragment.timerData.id) {
            TimerFragment.timerState = TimerState.RUNNING;
            // A delayed start that was set up in the fragment counts as finished once the timer
            // actually starts.
            if (!TimerFragment.delayStartState.equals(DelayStartState.INACTIVE)) {
                TimerFragment.delayStartState = DelayStartState.FINISHED;
            }
            if (fragment != null) {
                TimerFragment timerFragment = (TimerFragment) fragment.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) timerFragment.refreshState();
                // duration is in seconds here. A short timer gets a partial wake lock for twice
                // minTickInterval seconds; for example, a minTickInterval of 5 holds it 10000 ms.
                // Any lock still held from an earlier start is released first, so only one is
                // kept.
                if (timer.duration <= StopwatchUtils.minTickInterval) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = ((PowerManager) fragment.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "HybridStopwatch::wakelockAtStart");
                    // Not reference counted, so one release frees it however often acquire ran.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire((long) StopwatchUtils.minTickInterval * 2000);
                }
            }
        }
        if (this.stopButton != null) this.stopButton.setVisibility(View.VISIBLE);
        this.refreshDisplay();
    }

    public void stopTimer() {
        this.timer.stop();
        if (timer.id == TimerFragment.timerData.id) {
            TimerFragment.timerState = TimerState.STOPPED;
            if (fragment != null) {
                TimerFragment timerFragment = (TimerFragment) fragment.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
                if (timerFragment != null) {
                    timerFragment.showTimer(timer.name, timer.duration);
                    timerFragment.refreshState();
                }
            }
        }
        // Hidden only here; the other state changes show the button.
        if (this.stopButton != null) this.stopButton.setVisibility(View.GONE);

        // A positive duration in seconds is shown in milliseconds; zero or less is passed through
        // unscaled.
        if (this.timer.duration > 0) this.updateDisplay(this.timer.duration * 1000);
        else this.updateDisplay(this.timer.duration);
    }

    /**
     * An active timer uses its own colour unless that equals the background colour. In that case a
     * colour that is not very light is lightened by 0.3 and a very light one is darkened, so the
     * text stays visible. A stopped timer uses the primary text colour.
     */
    public final int getTextColor() {
        int textColor;
        if (this.timer.isRunning() || this.timer.isPausing()) {
            if (StopwatchUtils.colorBackground == timer.color) {
                if (StopwatchUtils.isNotVeryLight(timer.color)) textColor = StopwatchUtils.lighten(timer.color, 0.3F);
                else textColor = StopwatchUtils.darken(timer.color);
            } else {
                textColor = timer.color;
            }
        } else {
            textColor = StopwatchUtils.primaryTextColor;
        }
        return textColor;
    }

    /**
     * A negative value means the deadline has passed, and it is drawn as its absolute value. Row
     * views are drawn only when durationView exists, and loopsView and arcWidget must then exist
     * too.
     */
    public final void updateDisplay(long milliseconds) {
        if (this.durationView != null) {
            //Set loop format textview text
            if (StopwatchUtils.isLimitValid(this.timer.loopTotal)) {
                this.loopsView.setText(StopwatchUtils.formatTimeWithTotal(this.timer.loopCount, this.timer.loopTotal,
                        this.timer.isRunning() || this.timer.isPausing()));
                this.loopsView.setVisibility(View.VISIBLE);
            } else this.loopsView.setVisibility(View.GONE);

            // With loopTotal 3, loopCount 3 and -500 ms, the text shows 500 ms in alertColor; with
            // loopCount 2 the alert flag is cleared and the normal colour is used.
            boolean setAlert = (milliseconds < 0);
            int color = getTextColor();

            //Only the last loop of a limited loop run shows the alert.
            if (this.timer.loopCount >= this.timer.loopTotal && this.timer.loopTotal != -1L) {
                if (setAlert) {
                    color = alertColor;
                }
            } else {
                setAlert = false;
            }

            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(Math.abs(milliseconds)), this.durationView, color, setAlert);
            // The arc measures the value against the full duration in milliseconds.
            this.arcWidget.setProgress(milliseconds, this.timer.duration * 1000,
                    this.timer.isRunning(), this.timer.isPausing(), this.timer.color);
        }

        // The fragment gets the same absolute value and alert rule, but only for the snapshot that
        // matches TimerFragment.timerData.
        if (this.timer.id == TimerFragment.timerData.id && fragment != null) {
            TimerFragment timerFragment = (TimerFragment) fragment.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
            boolean setAlert = (milliseconds < 0);

            if (this.timer.loopCount < this.timer.loopTotal || this.timer.loopTotal == -1L) {
                setAlert = false;
            }
            if (timerFragment != null) {
                timerFragment.updateDisplay(StopwatchUtils.formatElapsed(Math.abs(milliseconds)), Math.abs(milliseconds), setAlert);
            }

        }

        // At or past zero on the final loop of a running timer, with counting up past the end
        // turned off, the loop count resets and the timer stops. stopTimer calls back into
        // updateDisplay, which cannot reach this branch again because the timer is no longer
        // running.
        if (milliseconds <= 0 && !StopwatchUtils.timerCountUpFinish
                && timer.loopCount == timer.loopTotal && timer.isRunning()
            ) {
            if (this.nameView != null) {
                this.nameView.setTextColor(StopwatchUtils.primaryTextColor);
            }
            // Reset before stopTimer so the loop label it redraws shows 0.
            this.timer.loopCount = 0;
            this.stopTimer();
        }
    }

    /**
     * Returns false without drawing when not running; otherwise it draws the time left, so a
     * deadline 4200 ms ahead draws 4200.
     */
    public boolean refreshDisplay() {
        if (!this.timer.isRunning()) return false;
        long curTime = System.currentTimeMillis();
        long timeDiff = this.timer.deadline - curTime;
        this.updateDisplay(timeDiff);
        return true;
    }

}
