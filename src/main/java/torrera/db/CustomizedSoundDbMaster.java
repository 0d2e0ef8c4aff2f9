/*
 * Reads and writes the four tables of torrera.db: customized_sound and voice_print rows mapped to
 * and from CustomizedSoundModel and VoicePrintModel, assistant rows found by package name, and
 * earcanalscan blobs found by name. Callers take the singleton from getInstance and pass a Context
 * to each call. openDatabase builds the helper from the application context on first use and hands
 * back the writable database, which no method here closes. List deletes go through buildIdList,
 * which turns ids into the text of an in clause, and new display names are numbered from the
 * current MAX(_id). When openDatabase yields null, the methods stop early with -1, null, an empty
 * list, an empty string, 0, false or no write.
 */
package torrera.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.miui.torrera.R;

import java.util.ArrayList;
import java.util.List;

import audio.model.CustomizedSoundModel;
import audio.model.VoicePrintModel;

/**
 * Single shared access point to torrera.db. Every operation opens the database through one
 * TorreRaDbHelper, built on first use. The synchronized methods serialize calls on this one instance.
 */
public class CustomizedSoundDbMaster {
    /**
     * Marked volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed object, not a reference published before its constructor finished.
     */
    private static volatile CustomizedSoundDbMaster instance;
    /**
     * Created once by the first openDatabase call and reused for the life of the singleton; it is
     * only read and written inside the synchronized openDatabase.
     */
    private TorreRaDbHelper dbHelper;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private CustomizedSoundDbMaster() {
    }

    /**
     * Expects ids as comma-separated numbers such as "3,7,9", as built by buildIdList; a null
     * context or an empty string makes no query.
     */
    private synchronized void deleteCustomizedSoundByIds(Context context, String ids) {
        if (context != null) {
            if (!TextUtils.isEmpty(ids)) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return;
                }
                // The ids go into the clause text itself, so no selection arguments are passed;
                // for example, "3,7" becomes the where clause "_id in (3,7)".
                sqLiteDatabase.delete("customized_sound", "_id in (" + ids + ")", null);
                return;
            }
        }
    }

    /**
     * Same shape as deleteCustomizedSoundByIds, but for the voice_print table.
     */
    private synchronized void deleteVoicePrintByIds(Context context, String ids) {
        if (context != null) {
            if (!TextUtils.isEmpty(ids)) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return;
                }
                sqLiteDatabase.delete("voice_print", "_id in (" + ids + ")", null);
                return;
            }
        }
    }

    /**
     * The first null check skips locking once the instance exists; the second, inside the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static CustomizedSoundDbMaster getInstance() {
        if (instance == null) {
            synchronized (CustomizedSoundDbMaster.class) {
                if (instance == null) {
                    instance = new CustomizedSoundDbMaster();
                }
            }
        }
        return instance;
    }

    // Joins the non-null ids with commas for use in an "in (...)" clause.
    private String buildIdList(List<Long> ids) {
        StringBuilder builder = null;
        if (ids != null && !ids.isEmpty()) {
            for (Long id : ids) {
                if (id != null) {
                    // builder stays null until the first non-null id, so a comma goes before every
                    // id but the first; for example, [3, null, 7] gives "3,7".
                    if (builder == null) {
                        builder = new StringBuilder();
                    } else {
                        builder.append(",");
                    }
                    builder.append(id);
                }
            }
            // A list holding only nulls never creates the builder, and the empty string makes the
            // delete methods return without touching the database.
            if (builder == null) {
                return "";
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Does nothing for a null context or a null or empty list; the nested call to another
     * synchronized method works because the thread already holds this object's lock, and Java
     * locks are reentrant.
     */
    public synchronized void deleteCustomizedSounds(Context context, List<Long> customizedSoundList) {
        if (context != null) {
            if (customizedSoundList != null) {
                if (!customizedSoundList.isEmpty()) {
                    deleteCustomizedSoundByIds(context, buildIdList(customizedSoundList));
                }
            }
        }
    }

    /**
     * Removes every earcanalscan row with exactly this name, passed as a bound argument; "in (?)"
     * with one argument matches the same rows as "= ?".
     */
    public synchronized void deleteEarCanalScanByName(Context context, String name) {
        if (context != null) {
            if (!TextUtils.isEmpty(name)) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return;
                }
                sqLiteDatabase.delete("earcanalscan", "_name in (?)", new String[]{name});
                return;
            }
        }
    }

    /**
     * Mirror of deleteCustomizedSounds for the voice_print table.
     */
    public synchronized void deleteVoicePrints(Context context, List<Long> voicePrintList) {
        if (context != null) {
            if (voicePrintList != null) {
                if (!voicePrintList.isEmpty()) {
                    deleteVoicePrintByIds(context, buildIdList(voicePrintList));
                }
            }
        }
    }

    // The volume is stored as a percentage.
    public float getAssistantVolume(Context context, String packageName) {
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return 0.0f;
        }
        // If several assistant rows share the package name, only the first one the query returns
        // is used; the finally block closes the cursor on the early return as well.
        Cursor cursor = sqLiteDatabase.rawQuery("select " + AssistantColumns.volumeColumn + " from assistant where " + AssistantColumns.packageNameColumn + "=?", new String[]{packageName});
        try {
            if (cursor.moveToFirst()) {
                // The stored value is divided by 100; for example, a stored 75 is returned as
                // 0.75f.
                return cursor.getFloat(0) / 100.0f;
            }
        } finally {
            cursor.close();
        }
        // No row for the package gives 0, the same value as a stored volume of 0.
        return 0.0f;
    }

    /**
     * Not synchronized. Returns false for a null name or a missing database, and true only when
     * the first matching row holds a non-null blob of at least one byte; a row whose data is null
     * or empty counts as no data.
     */
    public boolean hasEarCanalData(Context context, String name) {
        boolean hasData = false;
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return false;
        }
        if (name != null) {
            Cursor query = sqLiteDatabase.rawQuery("select " + BlobColumns.dataColumn + " from earcanalscan where _name=?", new String[]{name});
            // Only the first matching row is checked, even if several rows share the name.
            if (query.moveToFirst()) {
                byte[] blob = query.getBlob(0);
                if (blob != null && blob.length > 0) {
                    hasData = true;
                }
            }
            query.close();
        }
        return hasData;
    }

    // Suggests a default name numbered one above the highest existing id.
    public synchronized String getNewCustomizedSoundName(Context context) {
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return "";
        }
        Cursor cursor = sqLiteDatabase.rawQuery("select MAX(_id) from customized_sound", null);
        if (cursor == null) {
            return "";
        }
        // i stays 0 when the table is empty or the MAX value cannot be read, and any read error is
        // logged rather than thrown, so the first name is numbered 1; for example, a MAX(_id) of 4
        // produces the number 5.
        int i = 0;
        try {
            if (cursor.moveToFirst()) {
                i = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("CustomizedSoundDbMaster", "error = " + e.getMessage());
        } finally {
            cursor.close();
        }
        Resources resources = context.getResources();
        // Because the number follows the highest remaining id, deleting the highest row lets its
        // number be suggested again, while deleting a lower row does not.
        i++;
        // The number is passed to the music_sound_num format string as a String argument.
        return resources.getString(R.string.music_sound_num, new Object[]{String.valueOf(i)});
    }

    /**
     * Same numbering as getNewCustomizedSoundName, but from voice_print; it returns "" when there
     * is no database and null when rawQuery gives no cursor.
     */
    public synchronized String getNewVoicePrintName(Context context) {
        int i = 0;
        SQLiteDatabase sqLiteDatabase = openVoicePrintDatabase(context);
        if (sqLiteDatabase == null) {
            return "";
        }
        Cursor cursor = sqLiteDatabase.rawQuery("select MAX(_id) from voice_print", null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                i = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("CustomizedSoundDbMaster", " get new voice name is error" + e.getMessage());
        } finally {
            cursor.close();
        }
        Resources resources = context.getResources();
        i++;
        return resources.getString(R.string.voice_print_num, new Object[]{String.valueOf(i)});
    }

    /**
     * Builds the helper from the application context, so the long-lived singleton keeps no
     * shorter-lived Context. getWritableDatabase runs the helper's onCreate or onUpgrade when
     * needed and reuses the open database on later calls. A null result is logged and returned,
     * and each caller checks for it.
     */
    public synchronized SQLiteDatabase openDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new TorreRaDbHelper(context.getApplicationContext());
        }
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        Log.d("CustomizedSoundDbMaster", "getSqliteDataBase:  " + writableDatabase);
        if (writableDatabase == null) {
            Log.e("CustomizedSoundDbMaster", "get db fail");
        }
        return writableDatabase;
    }

    /**
     * Opens the same torrera.db file as openDatabase, since voice_print lives there too.
     */
    public SQLiteDatabase openVoicePrintDatabase(Context context) {
        // Gets its locking from openDatabase, which is synchronized, and returns the same database
        // object.
        SQLiteDatabase mVoiceDb = openDatabase(context);
        if (mVoiceDb == null) {
            Log.e("CustomizedSoundDbMaster", "get voice print db is fail");
        }
        return mVoiceDb;
    }

    /**
     * Not synchronized. It opens the database before checking the name, and returns true when at
     * least one assistant row has this exact package name; a null or empty name returns false.
     */
    public boolean hasAssistantPackage(Context context, String name) {
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null || TextUtils.isEmpty(name)) {
            return false;
        }
        Cursor cursor = sqLiteDatabase.rawQuery("select " + AssistantColumns.packageNameColumn + " from assistant where " + AssistantColumns.packageNameColumn + "=?", new String[]{name});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Returns the new row id, or -1 for a null context, null values, a missing database or a
     * failed insert. The package name column is given as the null-column hack that
     * SQLiteDatabase.insert uses when values is empty.
     */
    public synchronized long insertAssistant(Context context, ContentValues values) {
        if (context != null) {
            if (values != null) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return -1;
                }
                long insert = sqLiteDatabase.insert("assistant", AssistantColumns.packageNameColumn, values);
                return insert;
            }
        }
        return -1;
    }

    /**
     * Adds a row without checking for an existing name; saveEarCanalScan tries an update first and
     * only calls this when no row was updated.
     */
    public synchronized long insertEarCanalScan(Context context, ContentValues values) {
        if (context != null) {
            if (values != null) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return -1;
                }
                long insert = sqLiteDatabase.insert("earcanalscan", "_name", values);
                return insert;
            }
        }
        return -1;
    }

    /**
     * Writes name, left and right, and leaves _update_time to the column default. On success the
     * new row id is stored on the item through setErrorCode, which updateCustomizedSound later
     * uses to find the row. On failure the item is left unchanged and nothing is reported to the
     * caller.
     */
    public synchronized void insertCustomizedSound(Context context, CustomizedSoundModel item) {
        if (context != null) {
            if (item != null) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(SoundColumns.nameColumn, item.getName());
                values.put(SoundColumns.leftColumn, item.getLeftEaresData());
                values.put(SoundColumns.rightColumn, item.getRightEaresData());
                // The three keys are always put, even when a getter returns null, so the
                // null-column hack argument is never needed here.
                long id = sqLiteDatabase.insert("customized_sound", SoundColumns.updateTimeColumn, values);
                if (id != -1) {
                    item.setErrorCode(id);
                }
            }
        }
    }

    /**
     * Inserts name and model name, stores a successful row id on the model through setModelId, and
     * also returns the id; it returns -1 for null input, a missing database or a failed insert.
     */
    public synchronized long insertVoicePrint(Context context, VoicePrintModel voicePrintModel) {
        Log.d("CustomizedSoundDbMaster", "insertItemforVoicePrint: insert voiceprint " + voicePrintModel);
        if (context != null) {
            if (voicePrintModel != null) {
                SQLiteDatabase voiceDb = openVoicePrintDatabase(context);
                if (voiceDb == null) {
                    Log.d("CustomizedSoundDbMaster", "insertItemforVoicePrint: voiceprintdb is null");
                    return -1;
                }
                ContentValues values = new ContentValues();
                values.put(VoicePrintColumns.nameColumn, voicePrintModel.getName());
                values.put(VoicePrintColumns.modelNameColumn, voicePrintModel.getModelName());
                long id = voiceDb.insert("voice_print", VoicePrintColumns.updateTimeColumn, values);
                Log.d("CustomizedSoundDbMaster", "insertItemforVoicePrint: id " + id);
                if (id != -1) {
                    voicePrintModel.setModelId(id);
                }
                return id;
            }
        }
        return -1;
    }

    /**
     * The caller gets an open cursor over every assistant column and must close it; a null context
     * or a missing database returns null instead.
     */
    public synchronized Cursor queryAssistant(Context context) {
        if (context == null) {
            return null;
        }
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return null;
        }
        return sqLiteDatabase.rawQuery("select * from assistant", null);
    }

    /**
     * Maps rows in ascending _id order. A row that throws IllegalArgumentException is logged and
     * skipped while the loop goes on; any other exception stops the loop and returns the rows read
     * so far.
     */
    public synchronized List<CustomizedSoundModel> queryCustomizedSounds(Context context) {
        ArrayList<CustomizedSoundModel> customizedSoundModelList = new ArrayList<>();
        if (context == null) {
            return customizedSoundModelList;
        }
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return customizedSoundModelList;
        }
        Cursor cursor = sqLiteDatabase.rawQuery("select * from customized_sound order by _id asc", null);
        if (cursor == null) {
            return customizedSoundModelList;
        }
        try {
            while (true) {
                if (cursor.moveToNext()) {
                    try {
                        CustomizedSoundModel item = new CustomizedSoundModel();
                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // missing, and the catch below handles it for this row only.
                        item.setErrorCode(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        item.setName(cursor.getString(cursor.getColumnIndexOrThrow(SoundColumns.nameColumn)));
                        item.setLeftEaresData(cursor.getString(cursor.getColumnIndexOrThrow(SoundColumns.leftColumn)));
                        item.setRightEaresData(cursor.getString(cursor.getColumnIndexOrThrow(SoundColumns.rightColumn)));
                        customizedSoundModelList.add(item);
                    } catch (IllegalArgumentException e) {
                        Log.e("CustomizedSoundDbMaster", "IllegalArgumentException = " + e.getMessage());
                    }
                } else {
                    // This is the normal exit; the cursor is closed here because the outer try has
                    // no finally block.
                    cursor.close();
                    break;
                }
            }
        } catch (Exception e2) {
            Log.e("CustomizedSoundDbMaster", "exception = " + e2.getMessage());
            // Closes the cursor on the error path, then falls through to return the partial list.
            cursor.close();
        } catch (Throwable th) {
            // Closes the cursor before rethrowing anything that is not an Exception, so it is not
            // left open.
            cursor.close();
            throw th;
        }
        return customizedSoundModelList;
    }

    /**
     * Follows the same loop and error handling as queryCustomizedSounds, filling each
     * VoicePrintModel with its _id, name and model name.
     */
    public synchronized List<VoicePrintModel> queryVoicePrints(Context context) {
        if (context == null) {
            Log.d("CustomizedSoundDbMaster", "queryItemListforVoice: context is null!!!!");
            return new ArrayList<>();
        }
        SQLiteDatabase voiceDb = openVoicePrintDatabase(context);
        Log.d("CustomizedSoundDbMaster", "queryItemListforVoice: " + voiceDb);
        if (voiceDb == null) {
            return new ArrayList<>();
        }
        Cursor cursor = voiceDb.rawQuery("select * from voice_print order by _id asc", null);
        Log.d("CustomizedSoundDbMaster", "queryItemListforVoice: " + cursor);
        if (cursor == null) {
            return new ArrayList<>();
        }
        ArrayList<VoicePrintModel> voicePrintMode = new ArrayList<>();
        try {
            while (true) {
                if (cursor.moveToNext()) {
                    try {
                        VoicePrintModel item = new VoicePrintModel();
                        item.setModelId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        item.setName(cursor.getString(cursor.getColumnIndexOrThrow(VoicePrintColumns.nameColumn)));
                        item.setModelName(cursor.getString(cursor.getColumnIndexOrThrow(VoicePrintColumns.modelNameColumn)));
                        voicePrintMode.add(item);
                        Log.d("CustomizedSoundDbMaster", "queryItemListforVoice: " + voicePrintMode);
                    } catch (IllegalArgumentException e) {
                        Log.e("CustomizedSoundDbMaster", "IllegalArgumentException = " + e.getMessage());
                    }
                } else {
                    cursor.close();
                    break;
                }
            }
        } catch (Exception e2) {
            Log.e("CustomizedSoundDbMaster", "exception = " + e2.getMessage());
            cursor.close();
        } catch (Throwable th) {
            cursor.close();
            throw th;
        }
        return voicePrintMode;
    }

    // Updates the row for this name, or inserts one if none was updated.
    public void saveEarCanalScan(Context context, String name, byte[] data) {
        // Does nothing for a null name. The update touches every row with this name; only a return
        // of exactly 0 leads to an insert, so -1 from a null context or a missing database writes
        // nothing. For example, the first save of a name inserts a row and later saves overwrite
        // its data.
        ContentValues earCanalScanValues = new ContentValues();
        if (name != null) {
            earCanalScanValues.put("_name", name);
            earCanalScanValues.put(BlobColumns.dataColumn, data);
            if (updateEarCanalScan(context, earCanalScanValues, "_name = ?", new String[]{name}) == 0) {
                insertEarCanalScan(context, earCanalScanValues);
            }
        }
    }

    /**
     * Returns the number of rows changed, or -1 for a null context or a missing database;
     * selection and selectionArgs go straight to SQLiteDatabase.update.
     */
    public synchronized int updateAssistant(Context context, ContentValues values, String selection, String[] selectionArgs) {
        if (context == null) {
            return -1;
        }
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return -1;
        }
        return sqLiteDatabase.update("assistant", values, selection, selectionArgs);
    }

    /**
     * Same contract as updateAssistant, for earcanalscan; saveEarCanalScan reads a 0 result as
     * meaning no row exists for the name.
     */
    public synchronized int updateEarCanalScan(Context context, ContentValues values, String selection, String[] selectionArgs) {
        if (context == null) {
            return -1;
        }
        SQLiteDatabase sqLiteDatabase = openDatabase(context);
        if (sqLiteDatabase == null) {
            return -1;
        }
        return sqLiteDatabase.update("earcanalscan", values, selection, selectionArgs);
    }

    /**
     * Finds the row by comparing _id with item.getErrorCode(), which insertCustomizedSound and
     * queryCustomizedSounds set. Only name, left and right are rewritten; _update_time keeps the
     * value its default gave at insert.
     */
    public synchronized void updateCustomizedSound(Context context, CustomizedSoundModel item) {
        if (context != null) {
            if (item != null) {
                SQLiteDatabase sqLiteDatabase = openDatabase(context);
                if (sqLiteDatabase == null) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(SoundColumns.nameColumn, item.getName());
                values.put(SoundColumns.leftColumn, item.getLeftEaresData());
                values.put(SoundColumns.rightColumn, item.getRightEaresData());
                sqLiteDatabase.update("customized_sound", values, "_id = ?", new String[]{String.valueOf(item.getErrorCode())});
            }
        }
    }

    /**
     * Rewrites only the name of the row whose _id equals getModelId(); the model name stays as
     * inserted. It calls openDatabase directly, which returns the same database as
     * openVoicePrintDatabase.
     */
    public synchronized void updateVoicePrint(Context context, VoicePrintModel voicePrintModel) {
        if (context != null) {
            if (voicePrintModel != null) {
                SQLiteDatabase voiceDb = openDatabase(context);
                if (voiceDb == null) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(VoicePrintColumns.nameColumn, voicePrintModel.getName());
                voiceDb.update("voice_print", values, "_id=?", new String[]{String.valueOf(voicePrintModel.getModelId())});
            }
        }
    }
}
