/*
 * Stores user-made sound entries, each a name plus left and right text values carried in
 * CustomizedSoundModel, and exposes raw access to the assistant table. Ids come from the integer
 * primary key and are copied back into models on insert, then used for update and bulk delete.
 * Every database call passes a Context only so that the shared helper can be built on first use.
 */
package com.miui.misound.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.miui.misound.R;
import com.miui.misound.model.CustomizedSoundModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over torrera.db. Every public method is synchronized, so database calls are
 * serialized. A null context or an unopenable database yields an empty result, -1 or null instead
 * of throwing.
 */
public class CustomizedSoundDbMaster {
    private static final String TAG = "CustomizedSoundDbMaster";

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly built instance.
     */
    private static volatile CustomizedSoundDbMaster master;

    /**
     * Built lazily on the first database call and then shared by every caller, so the context
     * passed first is the one whose application context is kept.
     */
    private TorreRaOpenHelper openHelper;

    private CustomizedSoundDbMaster() {
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static CustomizedSoundDbMaster getInstance() {
        if (master == null) {
            synchronized (CustomizedSoundDbMaster.class) {
                if (master == null) {
                    master = new CustomizedSoundDbMaster();
                }
            }
        }
        return master;
    }

    /**
     * Builds the helper once and reuses it. getWritableDatabase creates or upgrades the file on first
     * use.
     */
    private SQLiteDatabase getSqliteDataBase(Context context) {
        // Uses the application context so that the cached helper keeps no reference to a caller's
        // short-lived context.
        if (openHelper == null) {
            openHelper = new TorreRaOpenHelper(context.getApplicationContext());
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        if (db == null) {
            Log.e(TAG, "get db fail");
        }
        return db;
    }


    /**
     * On success the new row id is written back into the model; if the insert fails (returns -1),
     * for example because a null name breaks a not-null column, the model keeps its old id.
     * UPDATE_TIME is not put, so it takes its CURRENT_TIMESTAMP default.
     */
    public synchronized void insertItem(Context context, CustomizedSoundModel model) {
        if (context == null || model == null) {
            return;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CustomizedSoundColumn.NAME, model.getName());
        values.put(CustomizedSoundColumn.LEFT, model.getLeft());
        values.put(CustomizedSoundColumn.RIGHT, model.getRight());
        long result = db.insert(TorreRaOpenHelper.CUSTOMIZED_SOUND_TABLE, CustomizedSoundColumn.UPDATE_TIME, values);
        if (result != -1) {
            model.setId(result);
        }
    }

    /**
     * The name comes from the highest id plus one, not from the row count. With ids 1, 3 and 7 the
     * resource is filled with "8". On an empty table MAX gives NULL, getInt reads it as 0, and the
     * name uses "1".
     */
    public synchronized String getNewSoundName(Context context) {
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return "";
        }
        String sql = "select MAX(" + CustomizedSoundColumn.ID + ") from " + TorreRaOpenHelper.CUSTOMIZED_SOUND_TABLE;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return "";
        }
        int maxId = 0;
        try {
            if (cursor.moveToFirst()) {
                maxId = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.getMessage());
        } finally {
            cursor.close();
        }
        return context.getResources().getString(R.string.music_sound_num, String.valueOf(maxId + 1));
    }

    /**
     * Rows come back in ascending id order. A row whose column lookup throws is skipped alone. Any
     * other error stops reading but returns the rows gathered so far, and the cursor is closed
     * either way.
     */
    public synchronized List<CustomizedSoundModel> queryItemList(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return new ArrayList<>();
        }
        String sql = "select * from " + TorreRaOpenHelper.CUSTOMIZED_SOUND_TABLE + " order by " +
                CustomizedSoundColumn.ID + " asc";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        List<CustomizedSoundModel> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                try {
                    CustomizedSoundModel model = new CustomizedSoundModel();
                    model.setId(cursor.getInt(cursor.getColumnIndexOrThrow(CustomizedSoundColumn.ID)));
                    model.setName(cursor.getString(cursor.getColumnIndexOrThrow(CustomizedSoundColumn.NAME)));
                    model.setLeft(cursor.getString(cursor.getColumnIndexOrThrow(CustomizedSoundColumn.LEFT)));
                    model.setRight(cursor.getString(cursor.getColumnIndexOrThrow(CustomizedSoundColumn.RIGHT)));
                    list.add(model);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException = " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception = " + e.getMessage());
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Empty or null lists return at once, so no delete statement with an empty IN list is built.
     */
    public synchronized void deleteItemListWithId(Context context, List<Long> idList) {
        if (context == null || idList == null || idList.isEmpty()) {
            return;
        }
        deleteItemList(context, getJoinIdList(idList));
    }

    /**
     * The ids are written straight into the IN clause. Because they come from Long values they
     * contain only digits and a sign. For [3, null, 5] the clause becomes "_id in (3,5)".
     */
    private synchronized void deleteItemList(Context context, String joinID) {
        if (context == null || TextUtils.isEmpty(joinID)) {
            return;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return;
        }
        db.delete(TorreRaOpenHelper.CUSTOMIZED_SOUND_TABLE,
                CustomizedSoundColumn.ID + " in (" + joinID + ")", null);
    }

    /**
     * Matches on the model's id, so a model never inserted, or one already deleted, updates no
     * rows. UPDATE_TIME is left unchanged, because its default applies only on insert.
     */
    public synchronized void updateItem(Context context, CustomizedSoundModel model) {
        if (context == null || model == null) {
            return;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CustomizedSoundColumn.NAME, model.getName());
        values.put(CustomizedSoundColumn.LEFT, model.getLeft());
        values.put(CustomizedSoundColumn.RIGHT, model.getRight());
        String whereClause = CustomizedSoundColumn.ID + " = ?";
        db.update(TorreRaOpenHelper.CUSTOMIZED_SOUND_TABLE, values, whereClause,
                new String[]{String.valueOf(model.getId())});
    }

    /**
     * The builder is created only at the first non-null id, so no leading comma appears, and a
     * list of only nulls yields "", which deleteItemList ignores.
     */
    private String getJoinIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return "";
        }
        StringBuilder builder = null;
        for (Long item : idList) {
            if (item == null) {
                continue;
            }
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(",");
            }
            builder.append(item);
        }
        if (builder == null) {
            return "";
        }
        return builder.toString();
    }

    /**
     * Returns the new row id, or -1 when there is no context, values or database, or when the
     * insert fails.
     */
    public synchronized long insertAssistantItem(Context context, ContentValues values){
        if (context == null || values == null) {
            return -1;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return -1;
        }
        return db.insert(TorreRaOpenHelper.ASSISTANT_TABLE, AssistantColumn.PACKAGE_NAME, values);
    }

    /**
     * Returns the open cursor unclosed; the caller owns it and must close it.
     */
    public synchronized Cursor queryAssistantList(Context context) {
        if (context == null) {
            return null;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return null;
        }
        return db.rawQuery("select * from " + TorreRaOpenHelper.ASSISTANT_TABLE, null);
    }

    /**
     * Returns the number of rows changed, or -1 when no database could be reached. A null
     * whereClause updates every row.
     */
    public synchronized int updateAssistant(Context context, ContentValues values, String whereClause, String[] whereArgs) {
        if (context == null) {
            return -1;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return -1;
        }
        return db.update(TorreRaOpenHelper.ASSISTANT_TABLE, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows deleted, or -1 when no database could be reached. A null
     * whereClause deletes every row.
     */
    public synchronized int deleteAssistant(Context context, String whereClause, String[] whereArgs) {
        if (context == null) {
            return -1;
        }
        SQLiteDatabase db = getSqliteDataBase(context);
        if (db == null) {
            return -1;
        }
        return db.delete(TorreRaOpenHelper.ASSISTANT_TABLE, whereClause, whereArgs);
    }
}
