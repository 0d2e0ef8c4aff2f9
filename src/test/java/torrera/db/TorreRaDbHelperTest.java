package torrera.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorreRaDbHelperTest {
    /**
     * Column 1 of each table_info row is the column name, and rows come in declaration order, so
     * the compared lists check order too; a table that doesn't exist gives an empty list.
     */
    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void createsEveryTableWithItsColumns() {
        // For a new database, getWritableDatabase runs the helper's onCreate.
        SQLiteDatabase db = new TorreRaDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(List.of(AssistantColumns.idColumn, AssistantColumns.packageNameColumn, AssistantColumns.volumeColumn, AssistantColumns.deviceColumn), columns(db, "assistant"));
        assertEquals(List.of("_id", SoundColumns.nameColumn, SoundColumns.leftColumn, SoundColumns.rightColumn, SoundColumns.updateTimeColumn), columns(db, "customized_sound"));
        assertEquals(List.of("_name", BlobColumns.dataColumn), columns(db, "earcanalscan"));
        assertEquals(List.of("_id", VoicePrintColumns.nameColumn, VoicePrintColumns.modelNameColumn, VoicePrintColumns.updateTimeColumn), columns(db, "voice_print"));
    }

    @Test
    public void upgradeFromVersionOneAddsTheLaterTables() {
        TorreRaDbHelper helper = new TorreRaDbHelper(RuntimeEnvironment.getApplication());
        // SQLiteDatabase.create(null) gives an in-memory database, so the helper's own database
        // file is not involved.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table customized_sound (_id integer primary key, _name text not null, _left text not null, _right text not null)");
        // Only column counts are checked here, because the fresh-database test already covers the
        // exact columns.
        helper.onUpgrade(db, 1, 5);
        assertEquals(4, columns(db, "assistant").size());
        assertEquals(2, columns(db, "earcanalscan").size());
        assertEquals(4, columns(db, "voice_print").size());
    }
}
