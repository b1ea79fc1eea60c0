/*
 * Re-enables the lock dialog's confirm button by setting the shared flag back to true once the
 * blink has ended.
 */
package com.lansabex.stopwatch.timer;

public class ResetFlagRunnable implements Runnable {
    public final BlinkRunnable blinkRunnable;

    public ResetFlagRunnable(BlinkRunnable blinkRunnable) {
        this.blinkRunnable = blinkRunnable;
    }

    @Override
    public void run() {
        blinkRunnable.lockListener.confirmFlag[0] = true;
    }
}
