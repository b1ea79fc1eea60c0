/*
 * A switch preference that, on API 24 and later, recolors its title, summary, switch text and
 * switch tints from StopwatchUtils on every bind. All of these are dimmed when the switch is off.
 * On earlier API levels the inherited styling is kept unchanged.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;

public class CustomSwitchPreferenceCompat extends SwitchPreferenceCompat {
    public CustomSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public CustomSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public CustomSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomSwitchPreferenceCompat(Context context) {
        super(context);
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (Build.VERSION.SDK_INT >= 24) {
            // The switch is found by R.id.switchWidget; when the bound layout has no such view,
            // none of the restyling below runs.
            SwitchCompat sw = (SwitchCompat) holder.findViewById(R.id.switchWidget);
            if (sw != null) {
                int switchTextColor;
                int summaryColor;
                int titleColor;
                // The checked state read here is the one super.onBindViewHolder has just applied,
                // so the dim or full styling follows the stored value.
                if (sw.isChecked()) {
                    switchTextColor = StopwatchUtils.primaryTextColor;
                    sw.setAlpha(1f);
                    summaryColor = switchTextColor;
                    titleColor = summaryColor;
                } else {
                    // When off, the texts use alpha 127 (about 50%) and the switch view is set to
                    // 0.3 alpha, so the switch looks fainter than its labels.
                    switchTextColor = ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 127);
                    titleColor = ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 127);
                    summaryColor = ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 127);
                    sw.setAlpha(0.3f);
                }
                sw.setTextColor(switchTextColor);
                final TextView summary = (TextView) holder.findViewById(android.R.id.summary);
                if (summary != null) {
                    summary.setTextColor(summaryColor);
                }
                TextView title = (TextView) holder.findViewById(android.R.id.title);
                if (title != null) {
                    title.setTextColor(titleColor);
                }
                // Thumb tint is primary when checked and the text color otherwise; the checked
                // state set must come before the empty fallback, because ColorStateList uses the
                // first match.
                int[][] states = new int[][]{
                        new int[]{
                                android.R.attr.state_checked
                        },
                        new int[]{}
                };

                int[] colors = new int[]{
                        StopwatchUtils.colorPrimary,
                        StopwatchUtils.primaryTextColor,
                };
                final ColorStateList thumbColorStateList = new ColorStateList(states, colors);

                states = new int[][]{
                        new int[]{
                                android.R.attr.state_checked
                        },
                        new int[]{}
                };

                // Track tint is the text color at alpha 30 (about 12%) when checked and fully
                // transparent when off, so an unchecked switch shows its thumb over a transparent
                // track.
                colors = new int[]{
                        ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 30),
                        Color.TRANSPARENT,
                };

                final ColorStateList trackColorStateList = new ColorStateList(states, colors);

                // Both tint lists are built again on each bind, so they pick up color changes in
                // StopwatchUtils and replace whatever tints the theme set.
                sw.setThumbTintList(thumbColorStateList);
                sw.setTrackTintList(trackColorStateList);
            }
        }
    }
}
