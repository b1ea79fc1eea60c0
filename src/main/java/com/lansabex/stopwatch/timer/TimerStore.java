/*
 * Opens the SQLite file timers.db at schema version 1 and, when the file is first created, builds
 * the hybridTimer table with an autoincrement _id and 0 defaults for each NOT NULL column.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The timer database, holding the "hybridTimer" table that TimerModel reads and writes. remaining
 * and deadline stay NULL unless the timer is paused or running.
 */
public class TimerStore extends SQLiteOpenHelper {

    public TimerStore(Context context) {
        // A null factory gives default cursors. onCreate runs only when the file does not exist
        // yet.
        super(context, "timers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a second run against an existing table do nothing rather than fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS hybridTimer ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "duration INTEGER NOT NULL DEFAULT 0, "
                + "usage INTEGER NOT NULL DEFAULT 0, "
                + "remaining INTEGER, "
                + "deadline INTEGER, "
                + "loop_count INTEGER NOT NULL DEFAULT 0, "
                + "loop_total INTEGER NOT NULL DEFAULT 0, "
                + "vibrate_sound INTEGER NOT NULL DEFAULT 0, "
                + "uri_tone TEXT, "
                + "color INTEGER NOT NULL DEFAULT 0, "
                + "sort_order INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
