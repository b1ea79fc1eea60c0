/*
 * Holds one lap row's three text views, looked up by id once when the holder is built, so bindLap
 * can set them directly on every rebind.
 */
package com.lansabex.stopwatch;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LapViewHolder extends RecyclerView.ViewHolder {

	public TextView lapTimeView;
	public TextView totalTimeView;
	public TextView lapNumberView;

	public LapViewHolder(View view) {
		super(view);
		this.lapTimeView = (TextView)view.findViewById(R.id.lap_time);
		this.totalTimeView = (TextView)view.findViewById(R.id.total_time);
		this.lapNumberView = (TextView)view.findViewById(R.id.lap_number);
	}
}
