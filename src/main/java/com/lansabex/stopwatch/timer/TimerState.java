/*
 * Four timer states; TimerController assigns PAUSED, STOPPED and RUNNING to
 * TimerFragment.timerState.
 */
package com.lansabex.stopwatch.timer;

public enum TimerState {
    PAUSED, STOPPED, RUNNING, IN_BACKGROUND;
}
