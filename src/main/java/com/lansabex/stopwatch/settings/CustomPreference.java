package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;

import com.lansabex.stopwatch.StopwatchUtils;

import l0.a_2;

import u1.h_2;

/**
 * Recolors the title on every bind to follow StopwatchUtils.primaryTextColor. When w() returns null,
 * the drawable step is skipped.
 */
public class CustomPreference extends Preference {
    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void a0(h_2 holder) {
        super.a0(holder);
        TextView title = (TextView) holder.O(android.R.id.title);
        if (title != null) {
            title.setTextColor(StopwatchUtils.primaryTextColor);
        }
        Drawable arrow = w();
        if (arrow != null) {
            a_2.n(arrow, StopwatchUtils.primaryTextColor);
            y0(arrow);
        }
    }
}
