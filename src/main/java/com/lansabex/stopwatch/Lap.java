package com.lansabex.stopwatch;

/**
 * One lap. Stored with Gson in the "lapList" preference, so the field names are the JSON keys.
 */
public class Lap {
    private long lapTime;
    private long totalTime;
    private int number;

    public Lap(long lapTime, long totalTime, int number) {
        this.lapTime = lapTime;
        this.totalTime = totalTime;
        this.number = number;
    }

    public long getLapTime() {
        return lapTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getNumber() {
        return number;
    }
}
