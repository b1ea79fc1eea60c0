package com.lansabex.stopwatch;

/**
 * Told by the stopwatch page when the stopwatch is paused.
 */
public interface StopwatchListener {
    void onStopwatchPaused(long pausedTime);
}
