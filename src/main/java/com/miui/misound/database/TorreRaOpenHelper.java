/*
 * Defines torrera.db at version 2 with two tables, customized_sound and assistant. A fresh install
 * creates both in onCreate, while a database from version 1 only gains the assistant table in
 * onUpgrade.
 */
package com.miui.misound.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TorreRaOpenHelper extends SQLiteOpenHelper {
    /**
     * "_id integer primary key" makes the id an alias of the rowid, so insert returns it directly.
     * UPDATE_TIME fills itself with the insert time.
     */
    private static final String CREATE_TABLE_SQL = "create table if not exists customized_sound (" +
            CustomizedSoundColumn.ID + " integer primary key, " +
            CustomizedSoundColumn.NAME + " text not null," +
            CustomizedSoundColumn.LEFT + " text not null," +
            CustomizedSoundColumn.RIGHT + " text not null," +
            CustomizedSoundColumn.UPDATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ");";
    public static final String CUSTOMIZED_SOUND_TABLE = "customized_sound";

    private static final String CREATE_ASSISTANT_TABLE_SQL = "create table if not exists assistant (" +
            AssistantColumn.ID + " integer primary key, " +
            AssistantColumn.PACKAGE_NAME + " text not null," +
            AssistantColumn.VOLUME + " integer," +
            AssistantColumn.DEVICE + " integer" + ");";
    public static final String ASSISTANT_TABLE = "assistant";

    private static final String DATABASE_NAME = "torrera.db";
    /**
     * Raising this number makes existing installs run onUpgrade, so each schema change must be
     * added both there and in onCreate.
     */
    private static final int VERSION = 2;

    public TorreRaOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_ASSISTANT_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the assistant table is new in version 2. "if not exists" makes a repeated run
        // harmless.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(CREATE_ASSISTANT_TABLE_SQL);
        }
    }
}
