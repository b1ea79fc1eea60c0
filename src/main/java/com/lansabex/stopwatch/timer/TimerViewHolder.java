/*
 * Holds the views of one timer list row, each looked up by id once when the holder is created, so
 * later binding reads fields instead of searching the row again.
 */
package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.widget.HSTimerWidget;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TimerViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public TextView durationText;
    public ImageView alarmIndicator;
    public ImageButton timerStopButton;
    public ImageButton timerToMainButton;
    public HSTimerWidget arcWidget;
    public MaterialSwitch floatingSwitch;
    public RelativeLayout expandButton;
    public ImageButton timerEditButton;
    public ImageButton timerDeleteButton;
    public ImageButton timerDuplicateButton;
    public LinearLayout buttonsContainer;
    public View deleteDivider;
    public ExpandableLayout expandableLayout;

    /**
     * A lookup yields null if the layout lacks that id; only expandableLayout is used here, so the
     * row layout must contain it.
     */
    public TimerViewHolder(View itemView) {
        super(itemView);
        this.nameText = itemView.findViewById(R.id.timer_name);
        this.alarmIndicator = itemView.findViewById(R.id.timer_alarm_indicator);
        this.durationText = itemView.findViewById(R.id.timer_duration);
        this.timerStopButton = itemView.findViewById(R.id.timer_stop);
        this.timerToMainButton = itemView.findViewById(R.id.timer_to_main);
        this.arcWidget = itemView.findViewById(R.id.timer_widget_arc);
        this.timerEditButton = itemView.findViewById(R.id.edit_timer_list);
        this.timerDeleteButton = itemView.findViewById(R.id.delete_timer);
        this.timerDuplicateButton = itemView.findViewById(R.id.duplicate_timer);
        this.deleteDivider = itemView.findViewById(R.id.delete_divider);
        this.expandButton = itemView.findViewById(R.id.expand_button);
        this.buttonsContainer = itemView.findViewById(R.id.buttons_container);
        this.floatingSwitch = itemView.findViewById(R.id.floating_switch);
        this.expandableLayout = itemView.findViewById(R.id.expandable_layout);
        // Expanding or collapsing the button section animates over 300 ms.
        expandableLayout.setDuration(300);
    }
}
