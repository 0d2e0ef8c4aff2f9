/*
 * Fills the app-volume table through CustomizedSoundDbMaster, then reads it back through the
 * provider's content URIs with a ContentResolver. The rows helper turns a cursor into one string,
 * so each assertion checks every row and their order at once. A path outside the table is checked
 * to give no cursor at all.
 */
package com.miui.torrera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torrera.db.AssistantColumns;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class AppVolumeProviderTest {
    private static final String BASE = "content://com.miui.torrera.AppVolumeProvider/";

    /**
     * Joins the rows as package=volume, each followed by a space, in cursor order. It needs a
     * non-null cursor, which is why the null case below queries directly.
     */
    private static String rows(ContentResolver resolver, String path) {
        try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            StringBuilder out = new StringBuilder();
            while (cursor.moveToNext()) {
                out.append(cursor.getString(cursor.getColumnIndexOrThrow(AssistantColumns.packageNameColumn))).append('=')
                        .append(cursor.getFloat(cursor.getColumnIndexOrThrow(AssistantColumns.volumeColumn))).append(' ');
            }
            return out.toString();
        }
    }

    @Test
    public void assistantPathsListTheAppVolumesOfTorreraDb() {
        Context context = RuntimeEnvironment.getApplication();
        String[] packages = {"com.music", "com.video"};
        for (int i = 0; i < packages.length; i++) {
            ContentValues values = new ContentValues();
            values.put(AssistantColumns.packageNameColumn, packages[i]);
            // This is float division, so row 0 gets 0.5 and row 1 gets 0.5 + 1/4 = 0.75, the
            // numbers the expected strings print.
            values.put(AssistantColumns.volumeColumn, 0.5f + i / 4f);
            CustomizedSoundDbMaster.getInstance().insertAssistant(context, values);
        }
        ContentResolver resolver = context.getContentResolver();
        assertEquals("com.music=0.5 com.video=0.75 ", rows(resolver, "assistant"));
        // The id is not read: one row's path lists the whole table.
        assertEquals("com.music=0.5 com.video=0.75 ", rows(resolver, "assistant/1"));
        assertNull(resolver.query(Uri.parse(BASE + "voice_print"), null, null, null, null));
    }
}
