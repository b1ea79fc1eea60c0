package com.lansabex.stopwatch;

/**
 * State of a delay-start countdown, stored by its name under "DELAY_START_STATE" and
 * "TIMER_DELAY_START_STATE".
 */
public enum DelayStartState {
    INACTIVE, STOPPED, RUNNING, FINISHED, IN_BACKGROUND;
}
