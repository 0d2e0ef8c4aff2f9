/*
 * Foreground service that turns incoming intents into work on a background HandlerThread: posting
 * headset-use warnings, writing listening sessions to health providers, and recording noise
 * readings with a once-a-day loud-noise reminder. onStartCommand shows the foreground notification
 * first, then packs the intent extras into a Message that carries the start id in arg2. After
 * ServiceHandler runs the matching handler, its finally block posts finishStartId to the main
 * thread, which stops the service and leaves the foreground once the latest start id is done. The
 * last reminder date lives both in a field and in a global setting, and the first message queued
 * from onCreate loads it.
 */
package com.miui.torrera.hearingprotection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;

import com.miui.torrera.R;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HearingProtectionService extends Service {
    static final String TAG = HearingProtectionService.class.getSimpleName();

    /**
     * Message codes for ServiceHandler. MSG_READ_BT_DATE is sent only from onCreate and carries no
     * start id.
     */
    private static final int MSG_NOTIFICATION = 1;
    private static final int MSG_WRITE_DATA = 2;
    private static final int MSG_READ_BT_DATE = 3;
    private static final int MSG_HANDLE_BLUETOOTH = 4;

    /**
     * Keys into notificationTexts (1 to 3) and noiseReductionTexts (4 and 5). initNotification
     * adds NOTIFICATION_ID_BASE to get the posted id, so key 3 is posted as 993.
     */
    private static final int NOTIFICATION_ID_VOLUME_LIMIT = 1;
    private static final int NOTIFICATION_ID_USE_TIMEOUT = 2;
    private static final int NOTIFICATION_ID_VOLUME_OVER = 3;
    private static final int NOTIFICATION_ID_BLUETOOTH_NOT_SUPPORT = 4;
    private static final int NOTIFICATION_ID_BLUETOOTH_SUPPORT = 5;
    private static final int NOTIFICATION_FOREGROUND = 887;
    private static final int NOTIFICATION_ID_BASE = 990;
    /**
     * Noise readings below this many decibels are recorded but do not reach the reminder; 80 and
     * above go on to the daily check.
     */
    private static final int INSUFFICIENT_WARNING_DECIBEL = 80;

    private static final String CHANNEL_ID_FOREGROUND = "torrera_protect";
    private static final String GROUP_KEY = "torrera_protect";
    private static final String CHANNEL_ID_TO_SHOW = "torrera_protect_to_show";
    private static final String GROUP_KEY_SHOW = "torrera_protect_to_show";
    /**
     * Global settings key that holds the last reminder date as a yyyy-MM-dd string, so the
     * once-a-day limit outlasts a recreated service.
     */
    private static final String PERSIST_BT_NOTIFICATION_DATE = "key_persist_bt_notification_date";
    private static final String NOTIFICATION_ACTION_START = "com.miui.torrera.hearingprotection.notification";
    private static final String NOTIFICATION_WRITE_DATA = "com.miui.torrera.write.data";
    private static final String BLUETOOTH_ACTION_START = "com.miui.torrera.hearingprotection.MonitorNoise";
    /**
     * Authority passed to the child insert helper. Sessions are sent there whether or not the main
     * privacy grant is set.
     */
    private static final String EARPHONE_CHILD_PROVIDER_AUTHORITIES =
            "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider";

    private NotificationManager notificationManager;
    private ServiceHandler serviceHandler;
    private HandlerThread operateDbThread;
    private Handler mainHandler;
    /**
     * Map notification keys to string resources. handleNotificationMessage also uses the keys of
     * notificationTexts to reject unknown ids.
     */
    private SparseIntArray notificationTexts;
    private SparseIntArray noiseReductionTexts;
    /**
     * promptResId and lastRemindDate are read and written only inside ServiceHandler messages,
     * which run one at a time on the worker thread.
     */
    private int promptResId;
    private LocalDate lastRemindDate;
    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Holds the service through a WeakReference, so queued messages do not keep it reachable. Once
     * the service is collected, arriving messages are dropped.
     */
    private static class ServiceHandler extends Handler {

        private WeakReference serviceRef;

        public ServiceHandler(Looper looper, HearingProtectionService service) {
            super(looper);
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HearingProtectionService service = (HearingProtectionService) serviceRef.get();
            if (service == null) {
                return;
            }
            Log.i(TAG, "handleMessage: msg.what: " + msg.what);
            // Each case catches Throwable, so a failing handler does not end the worker thread.
            // The three start-driven cases release msg.arg2 in finally, so the start id is
            // finished even after a failure, which is what lets the service stop.
            switch (msg.what) {
                case MSG_NOTIFICATION: {
                    try {
                        service.handleNotificationMessage(msg);
                    } catch (Throwable tr) {
                        Log.e(TAG, "handle_notification failed", tr);
                    } finally {
                        scheduleFinishStartId(service, msg.arg2);
                    }
                }
                break;
                case MSG_WRITE_DATA: {
                    try {
                        service.handleWriteDataMessage(msg);
                    } catch (Throwable tr) {
                        Log.e(TAG, "handle_write_data failed", tr);
                    } finally {
                        scheduleFinishStartId(service, msg.arg2);
                    }
                }
                break;
                // No finally here because this message has no start id to release.
                case MSG_READ_BT_DATE: {
                    try {
                        service.readBtNotificationDateFromSettings();
                    } catch (Throwable tr) {
                        Log.e(TAG, "read_bt_date_from_settings failed", tr);
                    }
                }
                break;
                case MSG_HANDLE_BLUETOOTH: {
                    try {
                        service.handleBluetoothMessage(msg);
                    } catch (Throwable tr) {
                        Log.e(TAG, "handle_bluetooth failed", tr);
                    } finally {
                        scheduleFinishStartId(service, msg.arg2);
                    }
                }
                break;
            }
        }
    }

    /**
     * Not run on main thread
     */
    private static void scheduleFinishStartId(HearingProtectionService service, int startId) {
        service.postFinishStartId(startId);
    }

    /**
     * The platform's start ids are positive, so a non-positive value means the message carried
     * none and nothing is stopped. finishStartId is posted to the main thread rather than called
     * here, so stopSelfResult and stopForeground run on the thread that handles the service's
     * lifecycle calls.
     */
    private void postFinishStartId(int startId) {
        if (startId <= 0) {
            return;
        }
        mainHandler.post(() -> finishStartId(startId));
    }

    /**
     * Puts the service in the foreground with an ongoing notification.
     */
    private void showForegroundNotification() {
        // The channel is created on every start. Creating a channel whose id already exists does
        // not add a second one.
        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID_FOREGROUND,
                getString(R.string.headset_use_prompt), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        final Notification notification =
                new Notification.Builder(this, CHANNEL_ID_FOREGROUND)
                        .setSmallIcon(R.drawable.ic_miui_volume_media_hide)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setGroup(GROUP_KEY)
                        .build();

        // Called at the top of every onStartCommand, before any early return, so each start enters
        // the foreground, including starts with a null intent.
        startForeground(NOTIFICATION_FOREGROUND, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        appContext = getApplicationContext();
        // Provider queries and inserts run on this thread, not the main thread. onDestroy quits
        // it.
        operateDbThread = new HandlerThread("OperateDbThread");
        operateDbThread.start();
        serviceHandler = new ServiceHandler(operateDbThread.getLooper(), this);
        mainHandler = new Handler(Looper.getMainLooper());
        // Queued before any start command can be dispatched, so the stored reminder date is loaded
        // before the first bluetooth message reads lastRemindDate.
        Message msg = serviceHandler.obtainMessage(MSG_READ_BT_DATE);
        serviceHandler.sendMessage(msg);
        notificationTexts = new SparseIntArray(3);
        noiseReductionTexts = new SparseIntArray(2);
        notificationTexts.put(NOTIFICATION_ID_VOLUME_LIMIT, R.string.headset_volume_content);
        notificationTexts.put(NOTIFICATION_ID_USE_TIMEOUT, R.string.headset_use_long_time);
        notificationTexts.put(NOTIFICATION_ID_VOLUME_OVER, R.string.headset_use_loud_volume);
        noiseReductionTexts.put(NOTIFICATION_ID_BLUETOOTH_NOT_SUPPORT,
                R.string.headset_use_not_support_noise_reduction);
        noiseReductionTexts.put(NOTIFICATION_ID_BLUETOOTH_SUPPORT,
                R.string.headset_use_support_noise_reduction);
    }

    private void initNotification(int titleId, int noticeId, int id) {
        // The offset keeps these ids apart from the foreground id 887. For example, key 5 is
        // posted as 995, and a repeat notice with the same key replaces the earlier one.
        int notificationId = id + NOTIFICATION_ID_BASE;
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID_TO_SHOW,
                        getString(R.string.headset_use_prompt), NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);
        // This provider query runs on the worker thread, since both callers are ServiceHandler
        // handlers.
        Intent intent = HearingHealthHelper.queryHeadsetSetupIntent(appContext);
        Log.i(TAG, "initNotification: intent: " + intent);
        // Without a setup intent, the content intent stays null and neither the action nor the
        // extras are attached, so the notice shows no detail button.
        PendingIntent activityPendingIntent = null;
        if (intent != null) {
            activityPendingIntent =
                    PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Action action = new Notification.Action(285671513,
                getString(R.string.see_details), activityPendingIntent);
        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID_TO_SHOW)
                .setContentTitle(getString(titleId))
                .setContentText(getString(noticeId))
                .setTicker(getString(titleId))
                .setShowWhen(false)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.headset_notification)
                .setGroup(GROUP_KEY_SHOW)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(activityPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new Notification.BigTextStyle().bigText(getString(noticeId)));
        if (intent != null) {
            notificationBuilder.setActions(action);
            notificationBuilder.setExtras(bundle);
        }
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Disabled notifications are only logged; notify is still called.
        if (!notificationManager.areNotificationsEnabled()) {
            Log.i(TAG, "initNotification: no permission");
        }
        Log.i(TAG, "initNotification: notifyId: " + notificationId);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Stops the service for the given start id and leaves the foreground
     * once no start request is pending.
     */
    private void finishStartId(int startId) {
        // stopSelfResult returns true only when startId is the most recent start, so an earlier id
        // that finishes late leaves the service and its notification in place. Example: with
        // starts 1 and 2 queued, finishing 1 returns false, while finishing 2 returns true and
        // removes the notification.
        boolean willStop = stopSelfResult(startId);
        Log.i(TAG, "finishStartId: startId=" + startId + ", willStop=" + willStop);
        if (willStop) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Throwable tr) {
                Log.w(TAG, "stopForeground failed", tr);
            }
        }
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd, the pattern that readBtNotificationDateFromSettings
     * parses.
     */
    private void persistBtNotificationDate(LocalDate localDate) {
        Log.i(TAG, "persistBtNotificationDateToSettings: localDate: " + localDate);
        Settings.Global.putString(getContentResolver(), PERSIST_BT_NOTIFICATION_DATE, localDate.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending work is removed before quitSafely, so only a message already running completes.
        // finishStartId posts still waiting on the main thread are removed as well.
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (operateDbThread != null) {
            operateDbThread.quitSafely();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        // A null intent carries no work, so the start is stopped at once. START_NOT_STICKY asks
        // the system not to recreate the service after it is killed.
        if (intent == null) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand action=" + action + ", startId=" + startId);
        boolean handled = false;
        if (NOTIFICATION_ACTION_START.equals(action)) {
            Message msg = serviceHandler.obtainMessage(MSG_NOTIFICATION);
            // A missing notificationId defaults to -1, which handleNotificationMessage rejects.
            msg.arg1 = intent.getIntExtra("notificationId", -1);
            msg.arg2 = startId;
            handled = serviceHandler.sendMessage(msg);
        } else if (NOTIFICATION_WRITE_DATA.equals(action)) {
            Message msg = serviceHandler.obtainMessage(MSG_WRITE_DATA);
            msg.arg2 = startId;
            // The extras are copied into a Bundle under the key names that handleWriteDataMessage
            // reads; absent extras become 0 and false.
            long begin = intent.getLongExtra("beginMillis", 0L);
            long end = intent.getLongExtra("endMillis", 0L);
            boolean isHighPitch = intent.getBooleanExtra("isHighPitch", false);
            Bundle bundle = new Bundle();
            bundle.putLong("startTime", begin);
            bundle.putLong("endTime", end);
            bundle.putBoolean("isHigh", isHighPitch);
            msg.setData(bundle);
            handled = serviceHandler.sendMessage(msg);
        } else if (BLUETOOTH_ACTION_START.equals(action)) {
            Message msg = serviceHandler.obtainMessage(MSG_HANDLE_BLUETOOTH);
            msg.arg2 = startId;
            // Copied under the keys that handleBluetoothMessage reads. A missing noiseDecibel
            // becomes 0, which is below the warning threshold, so no reminder follows.
            int noiseDecibel = intent.getIntExtra("noiseDecibel", 0);
            boolean noiseReduceSupport = intent.getBooleanExtra("noiseReduceSupport", false);
            long detectNoiseTime = intent.getLongExtra("detectNoiseTime", 0);
            Bundle bundle = new Bundle();
            bundle.putInt("noiseDecibelValue", noiseDecibel);
            bundle.putBoolean("noiseReduceSupported", noiseReduceSupport);
            bundle.putLong("detectNoiseTimes", detectNoiseTime);
            msg.setData(bundle);
            handled = serviceHandler.sendMessage(msg);
        }

        // Undispatched or unknown actions release their start id after work already queued,
        // because no message will do it.
        if (!handled) {
            Log.d(TAG, "onStartCommand msg not dispatched");
            // If the worker looper is already quitting, post returns false, so the start id is
            // stopped directly.
            if (!serviceHandler.post(() -> postFinishStartId(startId))) {
                stopSelfResult(startId);
            }
        }
        return START_NOT_STICKY;
    }

    void handleNotificationMessage(Message msg) {
        int notificationId = msg.arg1;
        Log.i(TAG, "onStartCommand: notificationId: " + notificationId);
        boolean exist = false;
        // Linear scan over the three keys. An id outside 1 to 3, such as the -1 default or a
        // bluetooth key, is rejected.
        for (int i = 0; i < notificationTexts.size(); i++) {
            if (notificationTexts.keyAt(i) == notificationId) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            Log.i(TAG, "onStartCommand: notificationId is illegal");
            return;
        }

        // Key 1 gets the volume prompt title; keys 2 and 3 share the general use prompt.
        if (notificationId == NOTIFICATION_ID_VOLUME_LIMIT) {
            promptResId = R.string.headset_volume_prompt;
        } else {
            promptResId = R.string.headset_use_prompt;
        }
        initNotification(promptResId, notificationTexts.get(notificationId), notificationId);
    }

    void handleWriteDataMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }
        long startTime = bundle.getLong("startTime");
        long endTime = bundle.getLong("endTime");
        boolean isHigh = bundle.getBoolean("isHigh");
        // The main health record needs the privacy grant, which is checked with a fresh querySetup
        // query each time. The child record below is attempted either way and depends only on its
        // provider existing.
        if (HearingHealthHelper.isPrivacyGranted(appContext)) {
            Log.i(TAG, "handleAudioServiceWriteDataIntent: startTime: " + startTime + " end: " + endTime + " isHigh: " + isHigh);
            HearingHealthHelper.insertHeadsetRecord(appContext, startTime, endTime, isHigh);
        } else {
            Log.e(TAG, "handleAudioServiceWriteDataIntent: failed to get privacy permission");
        }
        HearingHealthHelper.insertChildHeadsetRecord(appContext, startTime, endTime, isHigh,
                EARPHONE_CHILD_PROVIDER_AUTHORITIES);
    }

    void handleBluetoothMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }
        int decibelValue = bundle.getInt("noiseDecibelValue", 0);
        boolean noiseReduceSupported = bundle.getBoolean("noiseReduceSupported", false);
        // The noise record is written only with the grant, but the reminder logic below runs
        // either way.
        if (HearingHealthHelper.isPrivacyGranted(appContext)) {
            long detectNoiseTime = bundle.getLong("detectNoiseTimes", 0);
            Log.i(TAG, "insertNoiseRecord: time: " + detectNoiseTime + " decibel: " + decibelValue);
            HearingHealthHelper.insertNoiseRecord(appContext, detectNoiseTime, decibelValue);
        } else {
            Log.e(TAG, "handleBluetoothIntent: failed to get privacy permission");
        }

        // noiseReduceSupported picks text key 5, otherwise key 4. Together they appear at most
        // once a day, since both share lastRemindDate.
        int notificationId = noiseReduceSupported ?
                NOTIFICATION_ID_BLUETOOTH_SUPPORT : NOTIFICATION_ID_BLUETOOTH_NOT_SUPPORT;
        Log.d(TAG, "handleBluetoothIntent: notificationId: " + notificationId);
        // Example: a 79 dB reading returns here after being recorded, while 80 dB goes on to the
        // daily check.
        if (decibelValue < INSUFFICIENT_WARNING_DECIBEL) {
            Log.d(TAG, "noise decibel is insufficient warning decibel," + " no need to remind");
            return;
        }
        LocalDate localDate = LocalDate.now();
        // LocalDate.now uses the device's default time zone. A null lastRemindDate never equals a
        // date, so when no date was ever stored, the first loud reading reminds.
        if (localDate.equals(lastRemindDate)) {
            Log.d(TAG, "do not remind on the day");
            return;
        }
        Log.d(TAG, "first reminder of the day");
        // The date is updated in memory and in settings before posting, so a failed notify still
        // counts as today's reminder.
        lastRemindDate = localDate;
        persistBtNotificationDate(localDate);
        promptResId = R.string.headset_use_prompt;
        initNotification(promptResId, noiseReductionTexts.get(notificationId),
                notificationId);
    }

    protected void readBtNotificationDateFromSettings() {
        String lastRemindTime =
                Settings.Global.getString(getContentResolver(), PERSIST_BT_NOTIFICATION_DATE);
        if (lastRemindTime != null) {
            // A value that is not yyyy-MM-dd makes parse throw. The exception reaches the catch in
            // handleMessage, and lastRemindDate keeps its previous value, which is null on the
            // first load.
            DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern("yyyy-MM-dd");
            lastRemindDate = LocalDate.parse(lastRemindTime, formatter);
        }
        Log.d(TAG, "readBtNotificationDateSettings: mBtNotificationDate: " + lastRemindDate);
    }
}
