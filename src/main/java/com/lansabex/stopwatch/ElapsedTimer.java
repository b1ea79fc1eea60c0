package com.lansabex.stopwatch;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The stopwatch's tick engine. Run on its own Thread, it hands the elapsed time to the stopwatch
 * page about every 16 ms, from the moment start() or startTimer() is called until stop().
 * Times are wall-clock milliseconds, as stored under START_TIME.
 */
public class ElapsedTimer implements Runnable {
    public static final long TICK_MILLIS = 16L;

    public final FragmentActivity activity;
    /**
     * The start time asked for: the wall-clock time at which the elapsed time was zero.
     */
    public long elapsedOffset;
    /**
     * The start time the ticks are counted from, set when the timer starts.
     */
    public long elapsedBase;
    public volatile boolean running;
    public volatile boolean stopped;
    /**
     * Set while a tick waits on the UI thread, so ticks do not pile up there.
     */
    public volatile boolean tickPending;

    public ElapsedTimer(Context context, FragmentActivity activity) {
        this(context, System.currentTimeMillis(), activity);
    }

    /**
     * The ticks go through the activity; the context the page hands in is not needed.
     */
    public ElapsedTimer(Context context, long startTime, FragmentActivity activity) {
        this.activity = activity;
        this.elapsedOffset = startTime;
    }

    /**
     * Counts from the start time given (a resumed or restored stopwatch).
     */
    public void start() {
        elapsedBase = elapsedOffset;
        running = true;
    }

    /**
     * Counts from now (a new stopwatch).
     */
    public void startTimer() {
        elapsedOffset = System.currentTimeMillis();
        start();
    }

    public void stop() {
        running = false;
        stopped = true;
    }

    public boolean isRunning() {
        return running && !stopped;
    }

    public long getStartTime() {
        return elapsedBase;
    }

    public long getBaseTime() {
        return elapsedBase;
    }

    @Override
    public void run() {
        while (!stopped && !Thread.currentThread().isInterrupted()) {
            if (running && !tickPending && activity != null) {
                tickPending = true;
                activity.runOnUiThread(this::tick);
            }
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs on the UI thread: shows the elapsed time on the stopwatch page, if it is there.
     */
    public void tick() {
        tickPending = false;
        if (!isRunning() || activity.isFinishing()) return;
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(0));
        if (page instanceof StopwatchFragment) {
            ((StopwatchFragment) page).updateDisplay(System.currentTimeMillis() - elapsedBase);
        }
    }
}
