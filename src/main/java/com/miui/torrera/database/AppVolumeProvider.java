/*
 * Exposes a read-only content provider whose query answers two URIs under one authority, the
 * assistant collection and the assistant path with a numeric id, by returning the cursor from
 * CustomizedSoundDbMaster's queryAssistant. Insert, update, delete and getType do nothing and
 * report no rows or null.
 */
package com.miui.torrera.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import torrera.db.CustomizedSoundDbMaster;

public class AppVolumeProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    static {
        // -1 is UriMatcher.NO_MATCH, the code match returns for any URI not added below. Code 1 is
        // the bare path, and code 2 takes any digit segment after it.
        UriMatcher uriMatcher2 = new UriMatcher(-1);
        uriMatcher = uriMatcher2;
        uriMatcher2.addURI("com.miui.torrera.AppVolumeProvider", "assistant", 1);
        uriMatcher2.addURI("com.miui.torrera.AppVolumeProvider", "assistant/#", 2);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Both codes give the same cursor: the id in an assistant/# URI is never read, so
        // assistant/7 returns the same rows as assistant.
        int match = uriMatcher.match(uri);
        if (match != 1) {
            if (match != 2) {
                return null;
            }
        }
        return CustomizedSoundDbMaster.getInstance().queryAssistant(getContext());
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
