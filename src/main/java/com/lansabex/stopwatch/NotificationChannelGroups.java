/*
 * Static factory that builds a platform NotificationChannelGroup from an id and a display name.
 */
package com.lansabex.stopwatch;

import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroups {
    public static NotificationChannelGroup createChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
