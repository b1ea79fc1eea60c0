/*
 * A category header whose title is drawn in StopwatchUtils.colorPrimary on every bind; it also
 * stores a maxVisible count.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.lansabex.stopwatch.StopwatchUtils;

public class CustomPreferenceCategory extends PreferenceCategory {

    /**
     * Starts at -1; setMaxVisible stores the new count and calls notifyChanged() so that the list
     * rebinds this category.
     */
    public int maxVisible = -1;

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(StopwatchUtils.colorPrimary);
        }
    }

    public void setMaxVisible(int maxVisible) {
        this.maxVisible = maxVisible;
        notifyChanged();
    }
}
