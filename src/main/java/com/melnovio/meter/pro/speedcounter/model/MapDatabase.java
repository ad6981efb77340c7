/*
 * A SQLite helper over one table, history, in map.db. addHistory writes every MyItem field except
 * the id and leaves SQLite to assign that. getAllHistory and getHistory both go through query,
 * which reads rows in id order and maps columns to MyItem by position. Each call gets the database
 * from the helper, and nothing here closes it.
 */
package com.melnovio.meter.pro.speedcounter.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved trips, one row each, looked up and deleted by their stored id.
 */
public class MapDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "map.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history";

    public MapDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, distance TEXT,"
                + " max_speed TEXT, avg_speed TEXT, poly_line TEXT, list_pic TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all saved trips. No step migrates old rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    public void addHistory(MyItem item) {
        ContentValues values = new ContentValues();
        values.put("time", item.getTimeTravel());
        values.put("distance", item.getDistance());
        values.put("max_speed", item.getMaxSpeed());
        values.put("avg_speed", item.getAvgSpeed());
        values.put("poly_line", item.getPolyLine());
        values.put("list_pic", item.getListPic());
        getWritableDatabase().insert(TABLE_HISTORY, null, values);
    }

    public List<MyItem> getAllHistory() {
        return query(null, null);
    }

    /**
     * The trip with the stored id, or null when there is none.
     */
    public MyItem getHistory(int id) {
        List<MyItem> list = query("id = ?", new String[]{String.valueOf(id)});
        // The id is the primary key, so at most one row matches, and an empty result means no such
        // trip.
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteHistory(int id) {
        // Deleting an id that is not present changes no rows and raises no error.
        getWritableDatabase().delete(TABLE_HISTORY, "id = ?", new String[]{String.valueOf(id)});
    }

    private List<MyItem> query(String selection, String[] args) {
        List<MyItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            // With a null projection the columns come in CREATE TABLE order: 0 id, 1 time, 2
            // distance, 3 max_speed, 4 avg_speed, 5 poly_line, 6 list_pic. Reordering the table
            // would break this mapping.
            list.add(new MyItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return list;
    }
}
