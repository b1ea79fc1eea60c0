package com.lansabex.stopwatch;

/**
 * State of the stopwatch.
 */
public enum
StopwatchState {
    /** Stopwatch is paused. */
    PAUSED,
    /** Stopwatch has stopped. */
    STOPPED,
    /** Stopwatch is running. */
    RUNNING,
    /** Stopwatch is running in the background. */
    IN_BACKGROUND;

    /**
     * Returns a new array on each call, in declaration order, so callers may change it.
     */
    public static StopwatchState[] all() {
        return new StopwatchState[]{PAUSED, STOPPED, RUNNING, IN_BACKGROUND};
    }
}
