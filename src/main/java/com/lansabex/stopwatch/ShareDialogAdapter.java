/*
 * Backs a multi-select dialog list in which each row is a MaterialSwitch showing a ModeOption's
 * title and icon. A tap flips that option's checked flag and restyles only that row, dimming
 * unchecked rows to half alpha. The checked state lives in the ModeOption objects, so getView
 * rebuilds rows from it, and getCheckedItems collects the checked options in list order.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    /**
     * Holds ModeOption elements; they are cast on every read, so any other element type fails at
     * that point.
     */
    public List items;
    public int tintColor;

    public ShareDialogAdapter(Context context, List items, int tintColor) {
        this.tintColor = tintColor;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Static entry used by the row click listener to restyle one holder without rebinding the
     * whole list.
     */
    public static void setRowChecked(ShareDialogAdapter adapter, ShareRowHolder holder, boolean checked) {
        adapter.applyRowState(holder, checked);
    }

    public final void applyRowState(ShareRowHolder shareRowHolder, boolean z) {
        shareRowHolder.rowView.setAlpha(z ? 1.0f : 0.5f);
        shareRowHolder.toggle.setChecked(z);
    }

    /**
     * Thumb is tinted i2 when checked and half-transparent white otherwise; the track uses a fixed
     * constant when checked and 0, fully transparent, otherwise.
     */
    public static void tintSwitch(MaterialSwitch materialSwitch, int i, int i2) {
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{i2, 0x80FFFFFF});
        materialSwitch.setThumbTintList(colorStateList);
        materialSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{452984831, 0}));
    }

    /**
     * Returns a new list, empty when nothing is checked, so changing it leaves the adapter's items
     * unchanged.
     */
    public List getCheckedItems() {
        ArrayList arrayList = new ArrayList();
        for (ModeOption modeOption : (List<ModeOption>) items) {
            if (modeOption.isChecked()) {
                arrayList.add(modeOption);
            }
        }
        return arrayList;
    }

    public ModeOption getItem(int position) {
        return (ModeOption) items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return 0L;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ShareRowHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_dialog_share, (ViewGroup) null);
            ShareRowHolder shareRowHolder = new ShareRowHolder(view);
            view.setTag(shareRowHolder);
            holder = shareRowHolder;
        } else {
            holder = (ShareRowHolder) view.getTag();
        }
        // A recycled view may belong to another position, so the tint, text, icon and listener are
        // set again on every call.
        final ModeOption item = getItem(position);
        tintSwitch(holder.toggle, -1, tintColor);
        holder.toggle.setText(item.getTitle());
        holder.toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        final ShareRowHolder shareRowHolder2 = holder;
        // Flips the model first and then styles the same holder from the model's new value, which
        // keeps the switch and the ModeOption in step without notifyDataSetChanged.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                item.setChecked(!item.isChecked());
                ShareDialogAdapter.setRowChecked(ShareDialogAdapter.this, shareRowHolder2, item.isChecked());
            }
        });
        applyRowState(holder, item.isChecked());
        // A highlighted row (the lock dialog's empty-confirm blink) gets a faint tint behind it.
        holder.rowView.setBackgroundColor(item.isHighlighted() ? PillDrawable.withAlpha(tintColor, 0x40) : 0);
        return view;
    }

    public static class ShareRowHolder {
        public View rowView;
        public MaterialSwitch toggle;

        public ShareRowHolder(View view) {
            this.rowView = view;
            this.toggle = (MaterialSwitch) view.findViewById(R.id.materialSwitch);
        }
    }
}
