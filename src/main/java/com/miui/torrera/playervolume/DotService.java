/*
 * Background service that sends usage telemetry. Each start intent carries an int type under
 * key_type, and onStartCommand posts it as a message to a handler on a dedicated HandlerThread, so
 * reports run off the main thread in arrival order. Feature-on is sent through MQS once while its
 * preference flag persists, daily use through MQS at most once per calendar day, and wireless
 * transmission through OneTrack at most once per day. Duplicates are found by checking an
 * in-memory copy first and then the date stored in SharedPreferences. onCreate must run before any
 * start command because it creates the thread, the handler and the preferences.
 */
package com.miui.torrera.playervolume;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import miui.mqsas.sdk.MQSEventManagerDelegate;

public class DotService extends Service {
    private static final String TAG = "DotService";

    /**
     * Message codes carried in the key_type extra; H dispatches on these values.
     */
    public static final int TYPE_DAILY_USE = 1;
    public static final int TYPE_FEATURE_ON = 2;
    public static final int TYPE_WIRELESS_TRAN_DAILY = 3;

    public static final String KEY_TYPE = "key_type";

    private final String mMqsModuleId = "mqs_audio_data_21031000";
    private final String MODULE_AUDIO = "AudioEvent";
    private final String INFO_FEATURE_ON = "{\"name\":\"IndividualPlayerVolume\",\"audio_event\":{\"player_volume\":feature_on},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
    private final String INFO_DAILY_USE = "{\"name\":\"IndividualPlayerVolume\",\"audio_event\":{\"player_volume\":daily_use},\"dgt\":\"null\",\"audio_ext\":\"null\"}";

    private final String SHARED_PREF_NAME = "dot_operation_pref";
    private final String KEY_FEATURE_ON_REPORTED = "feature_on_reported";
    private final String KEY_YEAR = "year";
    private final String KEY_MONTH = "month";
    private final String KEY_DAY = "day";
    private static final String EVENT_NAME_WIRELESS_TRAN = "wireless_transmission";
    private static final String ONE_TRACK_CHANNEL_NAME = "xiaomi";
    private static final String ONE_TRACK_APP_ID = "YOUR_ONETRACK_APP_ID";
    private static final String KEY_WIRELESS_TRAN_DAILY = "wireless_tran_daily_use";
    /**
     * Preference keys for the last wireless-transmission report date, kept apart from the year,
     * month and day keys used for daily use.
     */
    private static final KeyInfo KEY_INFO_WIRELESS_TRAN = new KeyInfo("year_wireless_tran", "month_wireless_tran"
            , "day_wireless_tran");

    private SharedPreferences mSharedPref;
    /**
     * In-memory caches that let repeat calls skip the preference read; starting at false and 0,
     * they make the first call consult the preferences.
     */
    private boolean mFeatureOnReported;
    private int mYear;
    private int mMonth;
    private int mDay;

    private HandlerThread mWorkerThread;
    private Handler mHandler;
    /**
     * Starts at -1 for every part, which cannot match a real date, so the first check falls
     * through to SharedPreferences.
     */
    private DateInfo mDateWirelessTran = new DateInfo(-1, -1, -1);

    /**
     * Runs on mWorkerThread's looper, so the three report methods never run concurrently; unknown
     * codes, including the -1 from a missing extra, are ignored.
     */
    private class H extends Handler {
        public H(Looper looper) {
                super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_FEATURE_ON:
                    reportFeatureOnIfNeed();
                    break;
                case TYPE_DAILY_USE:
                    reportDailyUseIfNeed();
                    break;
                case TYPE_WIRELESS_TRAN_DAILY:
                    wirelessTransmissionDailyUseTrack();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mHandler = new H(mWorkerThread.getLooper());
        mSharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Log.d(TAG, "onCreate() ...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int type = intent.getIntExtra(KEY_TYPE, -1);
            mHandler.obtainMessage(type).sendToTarget();
            Log.d(TAG, "onStartCommand(), type : " + type);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit discards pending messages, so reports queued but not yet handled when the service
        // is destroyed are never sent.
        mWorkerThread.quit();
        Log.d(TAG, "onDestroy() ...");
    }

    public void reportDailyUseIfNeed() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 stores months as 1 to 12, the same as
        // isRepeatedWithinDay.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Fast path: when the cached date is today, this day was already reported during this
        // service's lifetime.
        if (mYear == year && mMonth == month && mDay == day) {
            return;
        }

        // On a cache miss the persisted date is reloaded; the -1 defaults make a fresh install
        // report.
        mYear = mSharedPref.getInt(KEY_YEAR, -1);
        mMonth = mSharedPref.getInt(KEY_MONTH, -1);
        mDay = mSharedPref.getInt(KEY_DAY, -1);

        // For example, a stored day of 3 against today's 4 differs, so the event is sent and
        // today's date replaces it in both the fields and the preferences.
        if (mYear != year || mMonth != month || mDay != day) {
            reportEvent(INFO_DAILY_USE);
            mYear = year;
            mMonth = month;
            mDay = day;
            Editor editor = mSharedPref.edit();
            editor.putInt(KEY_YEAR, year);
            editor.putInt(KEY_MONTH, month);
            editor.putInt(KEY_DAY, day);
            editor.commit();
        }
    }

    public void reportFeatureOnIfNeed() {
        if (mFeatureOnReported) {
            return;
        }

        // The persisted flag limits the report to one send across service restarts; the field then
        // lets later calls return without reading preferences.
        if (!mSharedPref.getBoolean(KEY_FEATURE_ON_REPORTED, false)) {
            reportEvent(INFO_FEATURE_ON);
            Editor editor = mSharedPref.edit();
            editor.putBoolean(KEY_FEATURE_ON_REPORTED, true);
            editor.commit();
        }

        mFeatureOnReported = true;
    }

    private void reportEvent(String info) {
        Log.d(TAG, "reportEvent(), info : " + info);
        MQSEventManagerDelegate
                .getInstance()
                .reportEventV2(MODULE_AUDIO, info, mMqsModuleId , false);
    }

    public void wirelessTransmissionDailyUseTrack() {
        if (isRepeatedWithinDay(TYPE_WIRELESS_TRAN_DAILY)) {
            return;
        }
        HashMap<String, Object> event = new HashMap<>();
        event.put(KEY_WIRELESS_TRAN_DAILY, 1);
        dataTrack(EVENT_NAME_WIRELESS_TRAN, event);
    }

    private void dataTrack(String eventName, Map<String, Object> map) {
        // A new OneTrack instance is built on every call, with the app id, the channel, APP mode,
        // exception catching and the custom privacy policy setting.
        OneTrack oneTrack = OneTrack.createInstance(getApplicationContext(), new Configuration.Builder()
                .setAppId(ONE_TRACK_APP_ID)
                .setChannel(ONE_TRACK_CHANNEL_NAME)
                .setMode(OneTrack.Mode.APP)
                .setExceptionCatcherEnable(true)
                .setUseCustomPrivacyPolicy(true)
                .build());
        oneTrack.track(eventName, map);
        Log.d(TAG, "dataTrack, eventName : " + eventName + ", params : " + map);
    }

    /**
     * Returns true when the event should be skipped. It returns false only when neither the cached
     * nor the stored date equals today, and in that case it saves today to both, so a call also
     * marks the day as reported.
     */
    private boolean isRepeatedWithinDay(int type) {
        boolean reported = true;
        Calendar calendar = Calendar.getInstance();
        DateInfo today = new DateInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        DateInfo last = null;
        KeyInfo keyInfo = null;
        switch (type) {
            case TYPE_WIRELESS_TRAN_DAILY:
                last = mDateWirelessTran;
                keyInfo = KEY_INFO_WIRELESS_TRAN;
                break;
        }

        // For a type with no case, last is null and equals returns false, so control reaches the
        // null check below.
        if (today.equals(last)) {
            // already in memory
            return reported;
        }

        // Types with no case are treated as already reported, so nothing is sent for them.
        if (last == null || keyInfo == null) {
            return reported;
        }

        // Missing keys read as -1, which never equals a real date.
        DateInfo sp = new DateInfo(mSharedPref.getInt(keyInfo.keyYear, -1),
                mSharedPref.getInt(keyInfo.keyMonth, -1), mSharedPref.getInt(keyInfo.keyDay, -1));
        if (today.equals(sp)) {
            // already in shared preference
            return reported;
        }

        reported = false;
        switch (type) {
            case TYPE_WIRELESS_TRAN_DAILY:
                mDateWirelessTran = today;
                break;
        }

        // update to shared preference
        Editor editor = mSharedPref.edit();
        editor.putInt(keyInfo.keyYear, today.year);
        editor.putInt(keyInfo.keyMonth, today.month);
        editor.putInt(keyInfo.keyDay, today.day);
        editor.commit();
        return reported;
    }

    /**
     * A year, month and day triple compared by value in equals.
     */
    private class DateInfo {
        int year;
        int month;
        int day;

        public DateInfo(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof DateInfo) {
                DateInfo heartRate = (DateInfo) obj;
                if (this.year == heartRate.year &&
                        this.month == heartRate.month &&
                        this.day == heartRate.day) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds the three preference key names for one tracked event type.
     */
    private static class KeyInfo {
        final String keyYear;
        final String keyMonth;
        final String keyDay;

        public KeyInfo(String keyYear, String keyMonth, String keyDay) {
            this.keyYear = keyYear;
            this.keyMonth = keyMonth;
            this.keyDay = keyDay;
        }
    }
}
