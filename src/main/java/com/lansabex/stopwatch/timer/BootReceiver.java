package com.lansabex.stopwatch.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED and MY_PACKAGE_REPLACED and queues TimerServiceBoot, which reschedules
 * the running timers, restores a running stopwatch and refreshes the widgets.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            TimerServiceBoot.enqueueBootWork(context.getApplicationContext());
        }
    }
}
