package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The legacy presets database "sw2", version 1; onUpgrade is empty.
 */
public class PresetDbHelper extends SQLiteOpenHelper {

	public class PresetOld {
		public String label;
		public long time;

		public String getLabel() {
			return label;
		}

		public long getTime() {
			return time;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setTime(long time) {
			this.time = time;
		}

		@Override
		public String toString() {
			return "PresetOld [oldLabel=" + label + ", oldTime=" + time + "]";
		}

	}

	public PresetDbHelper(Context context) {
		super(context, "sw2", null, 1);
	}

	/**
	 * Reads column 1 as the label and column 2 as the time, so it depends on the table's column
	 * order. Returns an empty list when there are no rows.
	 */
	public List loadPresets() {
		List presets = new ArrayList<>();

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM presetsTABLE", null);
		if (cursor.moveToFirst())
		{
			do{
				PresetOld preset = new PresetOld();
				preset.setLabel(cursor.getString(1));
				preset.setTime(cursor.getLong(2));
				presets.add(preset);
			}while(cursor.moveToNext());
		}

		cursor.close();
		return presets;
	}

	/**
	 * Runs only for a new "sw2" file; it gets the empty table loadPresets reads, the label in
	 * column 1 and the time in milliseconds in column 2.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS presetsTABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, milliseconds INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
