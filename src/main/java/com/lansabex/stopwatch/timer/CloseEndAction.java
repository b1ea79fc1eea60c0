/*
 * Runs when the close frame's rotation ends and asks the alarm window to hide the container and
 * finish.
 */
package com.lansabex.stopwatch.timer;

public class CloseEndAction implements Runnable {

    public final CloseClickListener listener;

    public CloseEndAction(CloseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.window.hideAndFinish(listener.container);
    }
}
