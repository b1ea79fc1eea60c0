/*
 * A plain preference row whose title and icon are tinted with StopwatchUtils.primaryTextColor each
 * time the row is bound.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.lansabex.stopwatch.StopwatchUtils;

/**
 * Recolors the title on every bind to follow StopwatchUtils.primaryTextColor. When getIcon() returns null,
 * the drawable step is skipped.
 */
public class CustomPreference extends Preference {
    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(StopwatchUtils.primaryTextColor);
        }
        // The drawable from getIcon() is tinted in place and set back with setIcon, so each bind
        // reapplies whatever primaryTextColor holds at that moment.
        Drawable arrow = getIcon();
        if (arrow != null) {
            DrawableCompat.setTint(arrow, StopwatchUtils.primaryTextColor);
            setIcon(arrow);
        }
    }
}
