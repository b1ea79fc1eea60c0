package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Reads and writes one table of the helper's database. Rows are addressed by their "_id" column;
 * an extra selection given with an id is joined to it with AND, and its arguments follow the id.
 */
public class DatabaseTable {
    public final SQLiteOpenHelper helper;
    public final String table;

    public DatabaseTable(SQLiteOpenHelper helper, String table) {
        this.helper = helper;
        this.table = table;
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return helper.getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor queryById(long id, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return queryById(String.valueOf(id), columns, selection, selectionArgs, orderBy);
    }

    public Cursor queryById(String id, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return query(columns, whereId(selection), argsWithId(id, selectionArgs), orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(ContentValues values) {
        return helper.getWritableDatabase().insert(table, null, values);
    }

    /**
     * Returns the number of rows changed: 0 when no row has that id.
     */
    public int update(long id, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table, values, whereId(selection), argsWithId(String.valueOf(id), selectionArgs));
    }

    public int delete(long id, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table, whereId(selection), argsWithId(String.valueOf(id), selectionArgs));
    }

    public static String whereId(String selection) {
        if (selection == null || selection.isEmpty())
            return "_id = ?";
        return "_id = ? AND (" + selection + ")";
    }

    public static String[] argsWithId(String id, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = id;
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }
}
