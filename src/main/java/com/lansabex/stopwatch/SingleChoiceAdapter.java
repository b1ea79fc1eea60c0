/*
 * Backs a single-choice dialog list built from the same switch row layout. A permitted tap
 * unchecks every ModeOption, checks the tapped one and calls notifyDataSetChanged so every row is
 * restyled from the model. An optional SelectionInterceptor can block a selection: touch and click
 * listeners both ask it, and a refusal leaves the model unchanged and restores the row's look.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

public class SingleChoiceAdapter extends BaseAdapter {
    public final int tintColor;
    public final LayoutInflater inflater;
    public final List items;
    public SelectionInterceptor selectionListener;

    /**
     * Returns true to allow selecting item at position and false to block it. With an interceptor
     * set, an allowed tap calls it twice, once on ACTION_UP and once on the click.
     */
    public interface SelectionInterceptor {
        boolean interceptSelect(int position, ModeOption item);
    }

    public static class ChoiceRowHolder {
        public final View rowView;
        public final MaterialSwitch toggle;

        public ChoiceRowHolder(View rowView) {
            this.rowView = rowView;
            this.toggle = rowView.findViewById(R.id.materialSwitch);
        }
    }

    public SingleChoiceAdapter(Context context, List items, int tintColor) {
        this.tintColor = tintColor;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public final void applyRowState(ChoiceRowHolder holder, boolean checked) {
        holder.rowView.setAlpha(checked ? 1.0F : 0.5F);
        holder.toggle.setChecked(checked);
    }

    public static void tintSwitch(MaterialSwitch toggle, int tintColor) {
        ColorStateList thumbTint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{tintColor, 0x80FFFFFF}
        );

        ColorStateList trackTint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{452984831, 0}
        );

        toggle.setThumbTintList(thumbTint);
        toggle.setTrackTintList(trackTint);
    }

    public ModeOption getItem(int index) {
        return (ModeOption) items.get(index);
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        // Uses the position itself, so ids are unique within the list.
        return position;
    }

    /**
     * Returns the first checked index, or -1 when none is checked or the list is empty.
     */
    public int findCheckedIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (((ModeOption) items.get(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectionListener(SelectionInterceptor selectionListener) {
        this.selectionListener = selectionListener;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChoiceRowHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_dialog_share, parent, false);
            holder = new ChoiceRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChoiceRowHolder) convertView.getTag();
        }

        final ModeOption item = getItem(position);
        tintSwitch(holder.toggle, this.tintColor);
        holder.toggle.setText(item.getTitle());
        holder.toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        holder.toggle.setOnTouchListener(
                (v, event) -> {
                    // Only ACTION_UP is checked; returning true then consumes the release, so the
                    // switch never performs its click, while returning false lets normal handling
                    // continue to the click listener.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    return selectionListener != null && !selectionListener.interceptSelect(position, item);
                }
        );
        holder.toggle.setOnClickListener(
                v -> {
                    // Clicks that do not come through touch reach only this listener, so the
                    // interceptor is asked again. The switch has already toggled itself before
                    // this listener runs, so a blocked click restores its look from the unchanged
                    // model.
                    if (selectionListener != null && !selectionListener.interceptSelect(position, item)) {
                        applyRowState(holder, item.isChecked());
                        return;
                    }

                    // Clearing every item before checking one keeps at most one item checked;
                    // tapping the row that is already checked leaves it checked, and the rebind
                    // undoes the switch's own toggle.
                    for (Object object : items) {
                        ((ModeOption) object).setChecked(false);
                    }

                    item.setChecked(true);
                    notifyDataSetChanged();
                }
        );

        // The row's alpha and switch always come from the model, not from the recycled view's
        // previous state.
        applyRowState(holder, item.isChecked());
        return convertView;
    }
}
