// Stand-in for the health app's content provider (authority com.mi.health.provider.main), which
// another app (com.mi.health) serves on a device. It keeps the rows inserted under each path
// (hearing/querySetup with columns uri and grant, hearing/addHeadsetRecord, hearing/addNoiseRecord)
// and reports them back through query. A run registers it under its authority.
package com.mi.health.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mi.health.provider.main";

    private final Map<String, List<ContentValues>> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> list = rows.getOrDefault(uri.getPath(), new ArrayList<>());
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues values : list) {
            columns.addAll(values.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues values : list) {
            Object[] row = new Object[columns.size()];
            int i = 0;
            for (String column : columns) {
                Object value = values.get(column);
                row[i++] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + AUTHORITY + uri.getPath();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> list = rows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
        list.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(list.size()));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> list = rows.remove(uri.getPath());
        return list == null ? 0 : list.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
