/*
 * Binds a list of Lap objects to RecyclerView rows, each showing a lap number, a lap time and a
 * total time, formatted and coloured through StopwatchUtils. Two marker lap-time values and a
 * selected position are set from outside. Together they decide, row by row, which icon, text
 * colour and background each row gets. The setters do not notify, so callers must refresh the
 * adapter themselves after changing them. Clicking any row clears the selection and rebinds every
 * row.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LapAdapter extends RecyclerView.Adapter {

	/**
	 * Used only to load the icon drawables during binding.
	 */
	public Context context;
	/**
	 * Raw list; every element is cast to Lap when bound, so any other element type fails with
	 * ClassCastException at bind time.
	 */
	public List items;
	/**
	 * -1 means no row is selected; it is compared with the adapter position in bindLap.
	 */
	public int selectedPosition = -1;
	/**
	 * Compared against each lap's lap time, not an id; a lap whose time equals it gets the walking
	 * icon. Stays 0 until setRunningLapId runs.
	 */
	public long runningLapId;
	/**
	 * Compared against each lap's lap time; a lap whose time equals it gets the running icon,
	 * unless the walking check matched first.
	 */
	public long pausedLapId;

	public LapAdapter(Context context, List items) {
		this.items = items;
		this.context = context;
	}

	/**
	 * Static setter that also returns the position it stored; like setSelectedPosition, it does
	 * not refresh any rows.
	 */
	public static int assignSelectedPosition(LapAdapter adapter, int position) {
		adapter.selectedPosition = position;
		return(position);
	}

	public void bindLap(final LapViewHolder holder, final int p) {
		// A click never selects a row: it resets the selection to none and redraws every row, so
		// selection comes only from the setters.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = -1;
				notifyDataSetChanged();
			}
		});
		// Default colours for both times; the selected branches below restyle them white,
		// overriding these.
		StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getLapTime()), holder.lapTimeView, StopwatchUtils.colorLap, false);
		StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getTotalTime()), holder.totalTimeView, StopwatchUtils.colorPrimary, false);
		holder.lapNumberView.setText(String.valueOf(((Lap)items.get(p)).getNumber()));
		// runningLapId holds the slowest lap time and pausedLapId the fastest (LapsFragment sets
		// the max and the min). The slowest lap gets the walking icon tinted colorPrimary, the
		// fastest the running icon tinted colorLap, or white on that colour when selected.
		if(runningLapId == ((Lap)items.get(p)).getLapTime()) {
			holder.lapNumberView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_directions_walk_24dp), null);
			int color;
			if(p == selectedPosition) {
				holder.itemView.setBackgroundColor(StopwatchUtils.colorPrimary);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getTotalTime()), holder.totalTimeView, Color.WHITE, false);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getLapTime()), holder.lapTimeView, Color.WHITE, false);
				color = Color.WHITE;
			} else {
				holder.itemView.setBackgroundColor(Color.TRANSPARENT);
				color = StopwatchUtils.colorPrimary;
			}
			holder.lapNumberView.setTextColor(color);
			// Only the end drawable was set above, so this tints that single icon with SRC_IN,
			// which turns its opaque pixels into the row colour; null slots are skipped.
			Drawable[] drawables = holder.lapNumberView.getCompoundDrawables();
			for(Drawable d : drawables) {
				if(d == null) {
					continue;
				}
				d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				d.mutate();
			}
		} else if(pausedLapId == ((Lap)items.get(p)).getLapTime()) {
			holder.lapNumberView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_run), null);
			int color;
			if(p == selectedPosition) {
				holder.itemView.setBackgroundColor(StopwatchUtils.colorLap);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getTotalTime()), holder.totalTimeView, Color.WHITE, false);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getLapTime()), holder.lapTimeView, Color.WHITE, false);
				color = Color.WHITE;
			} else {
				holder.itemView.setBackgroundColor(Color.TRANSPARENT);
				color = StopwatchUtils.colorLap;
			}
			holder.lapNumberView.setTextColor(color);
			Drawable[] drawables = holder.lapNumberView.getCompoundDrawables();
			for(Drawable d : drawables) {
				if(d == null) {
					continue;
				}
				d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				d.mutate();
			}
		} else {
			// Plain rows clear any icon left on this holder by an earlier binding.
			holder.lapNumberView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			if(p == selectedPosition) {
				holder.itemView.setSelected(true);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getTotalTime()), holder.totalTimeView, Color.WHITE, false);
				StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(((Lap)items.get(p)).getLapTime()), holder.lapTimeView, Color.WHITE, false);
				holder.lapNumberView.setTextColor(Color.WHITE);
				// A selected plain row gets colorTrack or colorDark, depending on what
				// chooseTextColors returns for colorBackground.
				if(StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
					holder.itemView.setBackgroundColor(StopwatchUtils.colorTrack);
				} else {
					holder.itemView.setBackgroundColor(StopwatchUtils.colorDark);
				}
			} else {
				// Resets the selected state, background and number colour so nothing carries over
				// from a selected binding; the times keep the colours set at the top.
				holder.itemView.setSelected(false);
				holder.itemView.setBackgroundColor(Color.TRANSPARENT);
				holder.lapNumberView.setTextColor(StopwatchUtils.primaryTextColor);
			}
		}
	}

	@Override
	public int getItemCount() {
		return(items.size());
	}

	@Override
	public long getItemId(int position) {
		return(position);
	}

	@Override
	public int getItemViewType(int position) {
		return(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindLap((LapViewHolder)holder, position);
	}

	@Override
	public LapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lap_row, null);
		return(new LapViewHolder(v));
	}

	/**
	 * Like setRunningLapId, this stores the value without notifying, so rows change only on the
	 * next rebind.
	 */
	public void setPausedLapId(long l) {
		pausedLapId = l;
	}

	public void setRunningLapId(long l) {
		runningLapId = l;
	}

	public void setSelectedPosition(int i) {
		selectedPosition = i;
	}
}
