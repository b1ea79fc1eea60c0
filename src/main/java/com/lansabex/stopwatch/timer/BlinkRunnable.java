/*
 * Ends the short highlight that LockClickListener starts when no lockable option is chosen. It
 * clears the highlight on the first three adapter items, redraws the list, and schedules
 * ResetFlagRunnable, which re-enables confirm clicks 150 ms later.
 */
package com.lansabex.stopwatch.timer;

import android.os.Handler;
import android.os.Looper;

public class BlinkRunnable implements Runnable {
    public final LockClickListener lockListener;

    public BlinkRunnable(LockClickListener lockListener) {
        this.lockListener = lockListener;
    }

    @Override
    public void run() {
        // These are the same three items LockClickListener highlighted, so the adapter must hold
        // at least three.
        lockListener.dialogListener.adapter.getItem(0).setHighlighted(false);
        lockListener.dialogListener.adapter.getItem(1).setHighlighted(false);
        lockListener.dialogListener.adapter.getItem(2).setHighlighted(false);
        lockListener.dialogListener.adapter.notifyDataSetChanged();

        // accept clicks on the confirm button again shortly after the highlight ends
        new Handler(Looper.getMainLooper()).postDelayed(new ResetFlagRunnable(this), 150);
    }
}
