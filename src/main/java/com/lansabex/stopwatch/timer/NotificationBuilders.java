/*
 * Wraps the platform Notification.Builder constructor that takes a channel id, which needs API 26
 * or later.
 */
package com.lansabex.stopwatch.timer;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
