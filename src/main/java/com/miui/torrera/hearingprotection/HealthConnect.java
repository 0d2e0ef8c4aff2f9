/*
 * Sends hearing-protection data to a separate health app through its content provider. Every
 * method builds a Uri from the shared authority and a path, then asks the resolver for that Uri's
 * MIME type, and stops when the type is null, which is how a missing provider is detected. The two
 * query methods read the setup rows: one parses the uri column into a launch Intent, and the other
 * turns the grant column into a boolean. The two add methods insert ContentValues rows for headset
 * sessions and noise samples. No state is kept between calls.
 */
package com.miui.torrera.hearingprotection;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * 描述:连接健康主站的查询结果
 */
public class HealthConnect {
    public static final String TAG = "HealthConnect";
    //存在健康主站时的授权接口
    private static final String AUTHORITY = "content://com.mi.health.provider.main";
    //查询授权结果
    private static final String PATH_QUERY_SETUP = "/hearing/querySetup";
    //添加耳机事件
    private static final String PATH_ADD_HEADSET = "/hearing/addHeadsetRecord";
    //添加噪音事件
    private static final String PATH_ADD_NOISE = "/hearing/addNoiseRecord";

    //授权结果数据库列
    private static final String COLUMN_PRIVACY_GRANT = "grant";
    //健康主站Uri_intent的数据列
    private static final String COLUMN_SET_UP_URI = "uri";
    //开始时间数据列
    private static final String COLUMN_BEGIN_TIME = "begin";
    //结束时间数据列
    private static final String COLUMN_END_TIME = "end";
    //是否高分贝数据列
    private static final String COLUMN_HIGH = "high";

    /**
     * Keys for noise rows: addNoiseRecord stores the timestamp and the decibel level under these
     * names.
     */
    private static final String COLUMN_NOISE_TIMESTAMP = "time";
    private static final String COLUMN_DECIBEL = "decibel";

    /**
     * Private so that the class is used only through its static methods.
     */
    private HealthConnect() {
    }

    /**
     * 返回跳转到健康主站授权页面的intent
     *
     * @return Intent
     */
    protected static Intent getJumpIntent(Context mContext) {
        Uri uri = Uri.parse(AUTHORITY + PATH_QUERY_SETUP);
        //1.根据uri查询type
        String type = mContext.getContentResolver().getType(uri);
        // A null type means the provider is absent, so no query is made and the caller gets null
        // instead of an Intent.
        if (type == null) {
            return null;
        }
        //2.从健康主站查询Intent数据
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        String intentUri = null;
        if (cursor != null) {
            try {
                // With several rows the loop keeps overwriting, so the last row's uri wins; with
                // no rows intentUri stays null.
                while (cursor.moveToNext()) {
                    //3.获取Intent数据
                    intentUri = cursor.getString(cursor.getColumnIndex(COLUMN_SET_UP_URI));
                }
            } finally {
                // Closed in finally so the cursor is released even when reading a column throws.
                cursor.close();
            }
        }
        Intent intent = null;
        if (intentUri != null) {
            try {
                //4.转换成Intent
                intent = Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                // A malformed uri string is only logged, and the method falls through to return
                // null.
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * 查询隐私授权结果
     *
     * @return boolean
     */
    protected static boolean queryPrivacyGrant(Context context) {
        //1.根据uri查询type
        Uri uri = Uri.parse(AUTHORITY + PATH_QUERY_SETUP);
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            return false;
        }
        //2.从健康主站查询授权数据
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // -1 stays when there is no cursor or no row, so those cases count as not granted.
        int grant = -1;
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    grant = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIVACY_GRANT));
                }
            } finally {
                cursor.close();
            }
        }
        // Only a stored value of exactly 1 means granted; 0, -1 or any other value returns false.
        return grant == 1;
    }

    /**
     * 插入耳机保护信息
     *
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param isHightEnd 是否高分贝
     */
    protected static void addHeadsetRecord(Context context, long startTime, long endTime, boolean isHightEnd) {
        //1.根据uri查询type
        Uri uri = Uri.parse(AUTHORITY + PATH_ADD_HEADSET);
        String type = context.getContentResolver().getType(uri);
        // Without the provider the record is dropped and insert is never called; addNoiseRecord
        // does the same.
        if (type == null) {
            return;
        }
        //2.封装数据
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_BEGIN_TIME, startTime);
        contentValues.put(COLUMN_END_TIME, endTime);
        contentValues.put(COLUMN_HIGH, isHightEnd);
        //3.插入数据
        context.getContentResolver().insert(uri, contentValues);
    }

    /**
     * 添加噪音记录
     *
     * @param time    时间戳
     * @param decibel 噪音大小
     */
    protected static void addNoiseRecord(Context context, long time, int decibel) {
        //1.根据uri查询type
        Uri uri = Uri.parse(AUTHORITY + PATH_ADD_NOISE);
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            return;
        }
        //2.封装数据
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NOISE_TIMESTAMP, time);
        contentValues.put(COLUMN_DECIBEL, decibel);
        //3.插入数据
        context.getContentResolver().insert(uri, contentValues);
    }
}
