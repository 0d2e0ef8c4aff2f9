/*
 * Static helpers that write headset listening sessions, noise readings and volume samples into
 * content providers, and read setup data back from the main health provider. Methods that target
 * the fixed main authority first call getType and skip the work when it returns null, treating
 * that as no provider being present. Methods that take an authority from the caller probe it with
 * isProviderExist instead. The launch intent and the privacy grant flag are both read from the
 * same querySetup URI, and when several rows come back, the last row's value is the one used.
 */
package com.miui.torrera.hearingprotection;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;

public abstract class HearingHealthHelper {

    /**
     * Any Exception from getType or insert is logged instead of thrown, so a missing or failing
     * provider does not reach the caller.
     */
    protected static void insertHeadsetRecord(
            Context context, long startTime, long endTime, boolean isHigh)
    {
        Uri uri = Uri.parse("content://com.mi.health.provider.main/hearing/addHeadsetRecord");

        try {
            String type = context.getContentResolver().getType(uri);
            if (type == null) {
                Log.d("HealthConnect", "addHeadsetType is null");
                return;
            }

            ContentValues values = new ContentValues();
            // insertChildHeadsetRecord sends the same three keys, so both providers receive rows
            // of the same shape.
            values.put("begin", startTime);
            values.put("end", endTime);
            values.put("high", isHigh);

            Log.d("HealthConnect", "addHeadsetRecord  begin:  " + startTime + " end :" + endTime);
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Log.e("HealthConnect", "addHeadsetRecord: error, " + e);
        }
    }

    /**
     * Here path is a provider authority, used both for the existence probe and as the URI
     * authority. When the probe finds no provider, the call only logs. Insert failures are
     * printed, not rethrown.
     */
    public static void insertChildHeadsetRecord(
            Context context, long startTime, long endTime, boolean isHigh, String path)
    {
        ContentValues values = new ContentValues();
        values.put("begin", startTime);
        values.put("end", endTime);
        values.put("high", isHigh);

        if (isProviderExist(context, path)) {
            Uri uri = Uri.parse("content://" + path + "/hearing/addHeadsetRecord");

            Log.d("HealthConnect",
                    "CHILD addListeningTimeRecord uri : "
                            + uri
                            + "begin:  "
                            + startTime
                            + " end :"
                            + endTime);
            try {
                context.getContentResolver().insert(uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("HealthConnect", "Provider is not existed, path is " + path);
        }
    }

    /**
     * Unlike insertHeadsetRecord, this method has no try block, so an exception from getType or
     * insert reaches the caller. The service calls it from its worker handler, which catches
     * Throwable.
     */
    protected static void insertNoiseRecord(Context context, long time, int decibel) {
        Uri uri = Uri.parse("content://com.mi.health.provider.main/hearing/addNoiseRecord");
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("decibel", decibel);
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Works like insertChildHeadsetRecord but for volume samples: deviceType and volumeDb go to
     * the addVolume path of the given authority, and only if that authority resolves to a
     * provider.
     */
    public static void insertChildVolumeRecord(
            Context context, int deviceType, float volumeDb, String path)
    {
        ContentValues values = new ContentValues();
        values.put("deviceType", deviceType);
        values.put("volumeDb", volumeDb);

        if (isProviderExist(context, path)) {
            Uri uri = Uri.parse("content://" + path + "/hearing/addVolume");
            Log.d("HealthConnect",
                    "CHILD addVolumeDbRecord uri : "
                            + uri
                            + " deviceType: "
                            + deviceType
                            + " volumeDb :"
                            + volumeDb);
            try {
                context.getContentResolver().insert(uri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("HealthConnect", "Provider is not existed, path is " + path);
        }
    }

    /**
     * Returns the intent described by the uri column of the last querySetup row, limited by
     * setPackage to the health app's package. Returns null when getType is null, when the cursor
     * is null or empty, or when the string fails to parse.
     */
    protected static Intent queryHeadsetSetupIntent(Context context) {
        Uri uri = Uri.parse("content://com.mi.health.provider.main/hearing/querySetup");
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            return null;
        }

        String intentUri = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                // Each row overwrites intentUri, so if rows A then B come back, the result comes
                // from B.
                while (cursor.moveToNext()) {
                    intentUri = cursor.getString(cursor.getColumnIndex("uri"));
                }
            } finally {
                cursor.close();
            }
        }

        Intent intent = null;
        if (intentUri != null) {
            try {
                // A malformed string makes parseUri throw URISyntaxException, which leaves intent
                // null.
                intent = Intent.parseUri(intentUri, 0);
                intent.setPackage("com.mi.health");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * acquireContentProviderClient returns null when no provider has this authority.
     * Try-with-resources skips closing a null resource and otherwise closes the client on exit, so
     * the probe holds no client after it returns.
     */
    public static boolean isProviderExist(Context context, String path) {
        try (ContentProviderClient providerClient =
                context.getContentResolver().acquireContentProviderClient(path)) {
            Log.d("HealthConnect", "isHealthProviderExist  return :" + (providerClient != null));
            return providerClient != null;
        }
    }

    /**
     * Returns true only when the last querySetup row has grant equal to 1. Any other value gives
     * false, as do the -1 default from a null or empty cursor, a null type, and an exception.
     */
    protected static boolean isPrivacyGranted(Context context) {
        Uri uri = Uri.parse("content://com.mi.health.provider.main/hearing/querySetup");
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            return false;
        }

        try {
            int grant = -1;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        grant = cursor.getInt(cursor.getColumnIndex("grant"));
                    }
                } finally {
                    cursor.close();
                }
            }
            return grant == 1;
        } catch (Exception e) {
            Log.e("HealthConnect", "queryPrivacyGrant: error, " + e);
            return false;
        }
    }
}
