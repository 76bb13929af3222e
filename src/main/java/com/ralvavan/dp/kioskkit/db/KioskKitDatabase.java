/*
 * Creates the SQLite tables that KioskKitService reads and writes; id is each table's primary key,
 * which lets a write replace an existing row.
 */
package com.ralvavan.dp.kioskkit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The kit's local store of what the web service answered.
 */
public class KioskKitDatabase extends SQLiteOpenHelper {

    private static final String NAME = "kioskkit.db";
    private static final int VERSION = 1;

    public KioskKitDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category (id TEXT PRIMARY KEY, name TEXT, parent_id TEXT)");
        // free holds 1 or 0 as written by TitleServiceImpl.toValues; no bundle or purchased column
        // exists.
        db.execSQL("CREATE TABLE title (id TEXT PRIMARY KEY, name TEXT, category_id TEXT, free INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
