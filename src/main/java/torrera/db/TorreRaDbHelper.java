/*
 * Creates and upgrades torrera.db at schema version 5. customized_sound and voice_print get
 * integer primary keys and update times that default to CURRENT_TIMESTAMP, assistant stores
 * package names with a volume and a device value, and earcanalscan stores named blobs.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is lower.
 * Every statement uses "if not exists", so running one again on an existing table has no effect.
 */
package torrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TorreRaDbHelper extends SQLiteOpenHelper {
    private static final String createAssistantSql = "create table if not exists assistant (" + AssistantColumns.idColumn + " integer primary key, " + AssistantColumns.packageNameColumn + " text not null," + AssistantColumns.volumeColumn + " float," + AssistantColumns.deviceColumn + " integer);";
    private static final String createCustomizedSoundSql = "create table if not exists customized_sound (_id integer primary key, " + SoundColumns.nameColumn + " text not null," + SoundColumns.leftColumn + " text not null," + SoundColumns.rightColumn + " text not null," + SoundColumns.updateTimeColumn + " DATETIME DEFAULT CURRENT_TIMESTAMP);";
    /**
     * This table has no primary key and no unique name, so several rows can share a name;
     * saveEarCanalScan updates existing rows before inserting.
     */
    private static final String createEarCanalScanSql = "create table if not exists earcanalscan (_name text not null," + BlobColumns.dataColumn + " BLOB);";
    private static final String createVoicePrintSql = "create table if not exists voice_print (_id integer primary key," + VoicePrintColumns.nameColumn + " text not null," + VoicePrintColumns.modelNameColumn + " text not null," + VoicePrintColumns.updateTimeColumn + " DATETIME DEFAULT CURRENT_TIMESTAMP);";

    public TorreRaDbHelper(Context context) {
        super(context, "torrera.db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createCustomizedSoundSql);
        db.execSQL(createAssistantSql);
        db.execSQL(createEarCanalScanSql);
        db.execSQL(createVoicePrintSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only files older than version 2 get the assistant table here; the next two statements
        // run on every upgrade, which does nothing when the tables already exist.
        if (oldVersion < 2) {
            db.execSQL(createAssistantSql);
        }
        db.execSQL(createEarCanalScanSql);
        db.execSQL(createVoicePrintSql);
    }
}
