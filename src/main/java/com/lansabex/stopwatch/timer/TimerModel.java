/*
 * Maps rows of the hybridTimer table to TimerSnapshot objects and back. Paused and running are not
 * stored as columns: a non-null remaining marks a paused row, a non-null deadline marks a running
 * one, and toContentValues writes null into whichever is inactive. Snapshots also travel as
 * Bundles, where the two flags are stored explicitly. TimerData is a read-only view built by
 * parsing through a snapshot, and the insert, update and sort-order methods delegate to
 * DatabaseTable.
 */
package com.lansabex.stopwatch.timer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import database.DatabaseTable;

public class TimerModel extends DatabaseTable {
    public static class TimerSnapshot {
		/**
		 * The Cursor constructor reads by position, so a query must return these columns in this
		 * order.
		 */
		public static final String[] columns = {"_id", "name",
				"duration", "usage",
				"remaining", "deadline",
				"loop_count", "loop_total",
				"vibrate_sound", "uri_tone",
				"color", "sort_order"};

		public long id;
		public String name;
		/**
		 * duration is in seconds, since start multiplies it by 1000. remaining is the milliseconds
		 * left while paused, and deadline is the wall-clock millisecond at which a running timer
		 * reaches zero.
		 */
		public long duration, usage, remaining, deadline, loopCount, loopTotal;
		public boolean running, pausing;
		public String uriTone;
		public int vibrateSound;
		public int color;
		public int sortOrder;

		/**
		 * remaining and deadline are read only when their flag is set and stay 0 otherwise.
		 */
		public TimerSnapshot(Bundle state) {
			this.id = state.getLong("_id");
			this.name = state.getString("name");
			this.duration = state.getLong("duration");
			this.usage = state.getLong("usage");
			this.pausing = state.getBoolean("pausing");
			if (this.pausing)
				this.remaining = state.getLong("remaining");
			this.running = state.getBoolean("running");
			if (this.running)
				this.deadline = state.getLong("deadline");
			this.loopCount = state.getLong("loop_count");
			this.loopTotal = state.getLong("loop_total");
			this.vibrateSound = state.getInt("vibrate_sound");
			this.uriTone = state.getString("uri_tone");
			this.color = state.getInt("color");
			this.sortOrder = state.getInt("sort_order");
		}

		public TimerSnapshot(Cursor c) {
			this.id = c.getLong(0);
			this.name = c.getString(1);
			this.duration = c.getLong(2);
			this.usage = c.getLong(3);
			this.pausing = !c.isNull(4);
			if (this.pausing)
				this.remaining = c.getLong(4);
			this.running = !c.isNull(5);
			if (this.running)
				this.deadline = c.getLong(5);
			this.loopCount = c.getLong(6);
			this.loopTotal = c.getLong(7);
			this.vibrateSound = c.getInt(8);
			this.uriTone = c.getString(9);
			this.color = c.getInt(10);
			this.sortOrder = c.getInt(11);
		}

		/**
		 * Leaves every field at its default, which reads as stopped.
		 */
		public TimerSnapshot() {
		}

		public static TimerSnapshot fromBundle(Bundle state) {
			return new TimerSnapshot(state);
		}

		public boolean isPausing() {
			return this.pausing;
		}

		public boolean isRunning() {
			return this.running;
		}

		/**
		 * Freezes the time left, which is negative when paused after the deadline: a deadline of
		 * 10000 paused at time 12000 stores -2000.
		 */
		public void pause() {
			if (!isRunning()) return;
			long curTime = System.currentTimeMillis();
			this.remaining = this.deadline - curTime;
			this.running = false;
			this.pausing = true;
		}

		/**
		 * Rebuilds the deadline from the frozen time so paused time is not counted: remaining 3000
		 * resumed at time 50000 gives 53000.
		 */
		public void resume() {
			if (!isPausing()) return;
			this.deadline = System.currentTimeMillis() + this.remaining;
			this.pausing = false;
			this.running = true;
		}

		/**
		 * Does nothing on a running snapshot, so its deadline survives. A duration of 0 is changed
		 * to 1 second for good. Started at time 1000 with duration 60, the deadline is 60999.
		 */
		public void start() {
			if (!isRunning()) {
				long curTime = System.currentTimeMillis();
				if (this.duration == 0L) this.duration = 1L; //account for 0 duration
				this.deadline = curTime - 1L + (this.duration * 1000L);
				this.running = true;
				this.pausing = false;
			}
		}

		/**
		 * Only the flags change; remaining, deadline and the loop values are kept.
		 */
		public void stop() {
			this.pausing = false;
			this.running = false;
		}

		@Override
		public String toString() {
			return "{TimerTableHelper.Data: " + this.name + ", " + this.duration + ", " + this.usage + ", " + this.pausing + "/" + this.remaining +
					", " + this.running + "/" + this.deadline + "}";
		}

		/**
		 * _id is left out, and the inactive one of remaining and deadline is written as null so
		 * the Cursor constructor reads the same flags back.
		 */
		public ContentValues toContentValues() {
			ContentValues cv = new ContentValues(7); //initial size is a hint
			cv.put("name", this.name);
			cv.put("duration", this.duration);
			cv.put("usage", this.usage);
			if (isPausing()) cv.put("remaining", this.remaining);
			else cv.put("remaining", (Long) null);
			if (isRunning()) cv.put("deadline", this.deadline);
			else cv.put("deadline", (Long) null);
			cv.put("loop_count", this.loopCount);
			cv.put("loop_total", this.loopTotal);
			cv.put("vibrate_sound", this.vibrateSound);
			cv.put("uri_tone", this.uriTone);
			cv.put("color", this.color);
			cv.put("sort_order", this.sortOrder);
			return cv;
		}

		/**
		 * Unlike the row form, both times are always written and the flags are carried separately;
		 * the Bundle constructor ignores a time whose flag is false.
		 */
		public Bundle toBundle() {
			Bundle bundle = new Bundle(13);
			bundle.putLong("_id", this.id);
			bundle.putString("name", this.name);
			bundle.putLong("duration", this.duration);
			bundle.putLong("usage", this.usage);
			bundle.putLong("remaining", this.remaining);
			bundle.putLong("deadline", this.deadline);
			bundle.putBoolean("running", this.running);
			bundle.putBoolean("pausing", this.pausing);
			bundle.putLong("loop_count", this.loopCount);
			bundle.putLong("loop_total", this.loopTotal);
			bundle.putInt("vibrate_sound", this.vibrateSound);
			bundle.putString("uri_tone", this.uriTone);
			bundle.putInt("color", this.color);
			bundle.putInt("sort_order", this.sortOrder);
			return bundle;
		}
	}

    /**
     * The widget's view of a row: durationSeconds is duration, endTime the deadline while running,
     * remainingMillis the remaining time while paused, elapsed and limit are loop_count and
     * loop_total.
     */
    public static class TimerData {
        public static final String[] columns = TimerSnapshot.columns;

        public long id;
        public String name;
        public int color;
        public long durationSeconds, endTime, remainingMillis, elapsed, limit;
        public boolean running, paused;

        /**
         * Parses through TimerSnapshot, so endTime and remainingMillis are 0 when their flag is
         * false.
         */
        public TimerData(Cursor c) {
            TimerSnapshot snapshot = new TimerSnapshot(c);
            this.id = snapshot.id;
            this.name = snapshot.name;
            this.color = snapshot.color;
            this.durationSeconds = snapshot.duration;
            this.running = snapshot.isRunning();
            this.endTime = snapshot.deadline;
            this.paused = snapshot.isPausing();
            this.remainingMillis = snapshot.remaining;
            this.elapsed = snapshot.loopCount;
            this.limit = snapshot.loopTotal;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPaused() {
            return paused;
        }
    }

    public TimerModel(SQLiteOpenHelper helper) {
        super(helper, "hybridTimer");
    }

    /**
     * Returns 0 when the query yields no row.
     */
    public int maxSortOrder() {
        Cursor cursor = rawQuery("select max(sort_order) from hybridTimer", null);
        int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return value;
    }

    /**
     * Writes the id that insert returns back into the snapshot as well as returning it.
     */
    public long insertTimer(TimerSnapshot snapshot) {
        return snapshot.id = insert(snapshot.toContentValues());
    }

    /**
     * Rewrites every column except _id for the row with the snapshot's id.
     */
    public void updateTimer(TimerSnapshot snapshot) {
        ContentValues cv = snapshot.toContentValues();
        update(snapshot.id, cv, null, null);
    }

    /**
     * Changes only sort_order, leaving the timer's state columns as stored.
     */
    public void updateSortOrder(long id, int sortOrder) {
        ContentValues cv = new ContentValues(1);
        cv.put("sort_order", sortOrder);
        update(id, cv, null, null);
    }
}
