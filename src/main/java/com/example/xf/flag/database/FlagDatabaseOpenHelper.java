package com.example.xf.flag.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FlagDatabaseOpenHelper extends SQLiteOpenHelper {


    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * @param context to use for locating paths to the the database
     * @param name    of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     */
    public FlagDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table flaginfo(" +
                "id integer primary key," +
                "title text not null," +
                "note text," +
                "repeat_count " +
                "integer not null," +
                "finished_count " +
                "integer not null," +
                "type text not null default '默认'," +
                // 1 代表打卡界面可见，0 代表不可见
                "visible integer not null default 1," +
                "pop_alarm_layout integer not null default 0," +
                "send_notification integer not null default 0," +
                "vbrate integer default 0," +
                "ring integer default 0," +
                "start_time integer," +
                "time_unit integer," +
                "time_interval integer" +
                ")");
        db.execSQL("create table main_flaginfo(" +
                "id integer not null," +
                "order_count integer," +
                "title text not null," +
                "time integer not null," +
                "end_time integer, " +
                "confirmed integer not null default 0," +
                "finished integer not null default 0" +
                ")");
        db.execSQL("create table image_path(" +
                "id integer not null," +
                "path text not null" +
                ")");
        db.execSQL("create table record_path(" +
                "id integer not null," +
                "path text not null" +
                ")");
        db.execSQL("create table category(" +
                "category_name text not null primary key," +
                "create_time integer not null," +
                "flag_count integer default 0" +
                ")");
        db.execSQL("insert into category values(?,?,?)", new Object[]{"默认", System.currentTimeMillis(), 0});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists flaginfo");
        db.execSQL("drop table if exists main_flaginfo");
        db.execSQL("drop table if exists image_path");
        db.execSQL("drop table if exists record_path");
        db.execSQL("drop table if exists category");
        onCreate(db);
    }
}
