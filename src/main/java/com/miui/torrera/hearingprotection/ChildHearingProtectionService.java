/*
 * Runs as a foreground service that, while the kid mode global setting is 1, watches audio
 * playback and logs an estimated listening level for each started player on a headset-type output.
 * onStartCommand reads its start extra and decides whether to register a broadcast receiver and
 * the playback callback, to stop, or to restore registration after a restart. callbackRegistered
 * records which of these happened so that registration and teardown stay paired. On each change
 * the callback rereads the setting and the device list and converts the music stream volume to dB
 * for the device type. It then derives the level and hands it to HearingHealthHelper as a record.
 */
package com.miui.torrera.hearingprotection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import app.childmode.ChildModeReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class ChildHearingProtectionService extends Service {
    private AudioManager audioManager;
    private ChildModeReceiver childModeReceiver;
    private Context context;
    /**
     * True while the receiver and playback callback are registered; onDestroy and the stop path
     * unregister only when it is set, and the restart path registers only when it is clear.
     */
    private boolean callbackRegistered = false;
    /**
     * The dB fields and streamVolume are overwritten for every matching device in the callback, so
     * they hold the values of the last one processed.
     */
    private float referenceDb = 0.0f;
    private float volumeDb = 0.0f;
    private float volumeBoost = 0.0f;
    private float maxVolumeDb = 0.0f;
    private int streamVolume = 0;
    /**
     * Last value read from the kid_mode_status global setting; 1 means on, and a missing setting
     * reads as 0.
     */
    private int kidModeStatus;
    private final AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {
        Class configurationClass = AudioPlaybackConfiguration.class;
        Method getPlayerStateMethod = null;

        {
            // Looks up the non-public getPlayerState once per callback instance; setAccessible
            // lets it be invoked on each configuration in the list.
            try {
                Method declaredMethod = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerState", new Class[0]);
                this.getPlayerStateMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPlaybackConfigChanged(List list) {
            // The setting is read again here, so turning kid mode off stops new records even while
            // the callback stays registered.
            ChildHearingProtectionService.this.kidModeStatus = Settings.Global.getInt(ChildHearingProtectionService.this.context.getContentResolver(), "kid_mode_status", 0);
            ChildHearingProtectionService.this.audioManager = (AudioManager) ChildHearingProtectionService.this.context.getSystemService("audio");
            // GET_DEVICES_OUTPUTS lists every attached output and not only the routed one.
            AudioDeviceInfo[] devices = ChildHearingProtectionService.this.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    // One callback can insert several records: one per started player per matching
                    // output device.
                    int playerState = ((Integer) this.getPlayerStateMethod.invoke((AudioPlaybackConfiguration) it.next(), new Object[0])).intValue();
                    int length = devices.length;
                    int index = 0;
                    while (index < length) {
                        AudioDeviceInfo audioDeviceInfo = devices[index];
                        int type = audioDeviceInfo.getType();
                        // Only started players on wired, USB or Bluetooth headsets while kid mode is on
                        if (playerState == AudioPlaybackConfiguration.PLAYER_STATE_STARTED && ChildHearingProtectionService.this.kidModeStatus == 1 && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                            double deviceOffsetDb;
                            // Both the current and the maximum index are converted to dB for this
                            // device type.
                            ChildHearingProtectionService.this.streamVolume = ChildHearingProtectionService.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            ChildHearingProtectionService.this.volumeDb = ChildHearingProtectionService.this.audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, ChildHearingProtectionService.this.streamVolume, type);
                            ChildHearingProtectionService.this.maxVolumeDb = ChildHearingProtectionService.this.audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, ChildHearingProtectionService.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), type);
                            // Each headset family has its own fixed offset, and subtracting a
                            // negative offset puts referenceDb above maxVolumeDb. For example, a
                            // wired headset with maxVolumeDb 0 gets referenceDb 17.87.
                            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                                deviceOffsetDb = -17.87d;
                                ChildHearingProtectionService.this.referenceDb = (float) (ChildHearingProtectionService.this.maxVolumeDb - deviceOffsetDb);
                            } else if (type != AudioDeviceInfo.TYPE_USB_HEADSET) {
                                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                                    deviceOffsetDb = -18.11d;
                                    ChildHearingProtectionService.this.referenceDb = (float) (ChildHearingProtectionService.this.maxVolumeDb - deviceOffsetDb);
                                }
                            } else {
                                deviceOffsetDb = -19.8d;
                                ChildHearingProtectionService.this.referenceDb = (float) (ChildHearingProtectionService.this.maxVolumeDb - deviceOffsetDb);
                            }
                            // Estimated listening level derived from the current volume relative to the device reference
                            ChildHearingProtectionService.this.volumeBoost = (float) (94.0d - (-21.98d - (ChildHearingProtectionService.this.volumeDb - ChildHearingProtectionService.this.referenceDb)));
                            // Expanded, volumeBoost is 115.98 + volumeDb - referenceDb. With
                            // volumeDb -10 and referenceDb 17.87 that is 88.11, and at full volume
                            // on a wired headset it is 98.11. The record carries the device type
                            // and this level to the given provider authority.
                            HearingHealthHelper.insertChildVolumeRecord(ChildHearingProtectionService.this.context, type, ChildHearingProtectionService.this.volumeBoost, "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider");
                            Log.d("ChildHearingProtectionService", "Device Changed In Childrenmode!  device:" + type + " volumeDb: " + ChildHearingProtectionService.this.volumeDb + " vb: " + ChildHearingProtectionService.this.volumeBoost);
                        }
                        index++;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // The configuration was already taken from the iterator, so a failing
                    // reflective call skips only that player and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("ChildHearingProtectionService", "ChildHearingProtectionService onCreate");
        super.onCreate();
        // The callback reads settings and system services through this field, so it must be set
        // before onStartCommand registers the callback.
        this.context = this;
        this.audioManager = (AudioManager) getApplicationContext().getSystemService("audio");
        this.childModeReceiver = new ChildModeReceiver();
    }

    @Override
    public void onDestroy() {
        Log.d("ChildHearingProtectionService", "ChildHearingProtectionService onDestroy");
        super.onDestroy();
        // Unregisters only what onStartCommand registered; a receiver that is already gone throws
        // IllegalArgumentException, which is logged and ignored.
        if (this.callbackRegistered) {
            this.audioManager.unregisterAudioPlaybackCallback(this.playbackCallback);
            try {
                unregisterReceiver(this.childModeReceiver);
            } catch (IllegalArgumentException unused) {
                Log.e("ChildHearingProtectionService", "unregisterReceiver failed!");
            }
            Log.d("ChildHearingProtectionService", " onDestroy: unregisterAudioPlaybackCallback ");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service becomes foreground first on every start, even when it stops itself below,
        // since a foreground start requires startForeground soon after.
        showForegroundNotification();
        Log.d("ChildHearingProtectionService", "ChildHearingProtectionService startForegroundService");
        int startMode;
        if (intent == null) {
            Log.d("ChildHearingProtectionService", "ChildHearingProtectionService onStartCommand intent == null");
            // -1 marks a start without instructions, whether the intent is null or lacks the
            // extra.
            startMode = -1;
        } else {
            startMode = intent.getIntExtra("Start_ChildHearingProtectionService", -1);
        }
        Log.d("ChildHearingProtectionService", "ChildHearingProtectionService onStartCommand:" + startMode);
        // While registered, ChildModeReceiver gets headset plug events, Bluetooth headset and A2DP
        // changes, adapter state changes and volume changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        int status = Settings.Global.getInt(getContentResolver(), "kid_mode_status", 0);
        this.kidModeStatus = status;
        // Restart path: registration is restored only if kid mode is on and nothing is registered
        // yet; otherwise the service stops itself.
        if (startMode == -1 && !this.callbackRegistered) {
            if (status == 1) {
                registerReceiver(this.childModeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                this.audioManager.registerAudioPlaybackCallback(this.playbackCallback, null);
                this.callbackRegistered = true;
                Log.d("ChildHearingProtectionService", "onStartCommand: not kidModeStatus registerAudioPlaybackCallback ");
            } else {
                Log.d("ChildHearingProtectionService", "onStartCommand: not kidModeStatus stopForegroundService ");
                stopService();
            }
        }
        // 1 registers and 0 unregisters and stops; any other value besides -1 leaves registration
        // unchanged.
        if (startMode == 1) {
            registerReceiver(this.childModeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            this.audioManager.registerAudioPlaybackCallback(this.playbackCallback, null);
            this.callbackRegistered = true;
            Log.d("ChildHearingProtectionService", "onStartCommand: registerAudioPlaybackCallback");
        } else if (startMode == 0) {
            // Teardown is attempted only when registered. An exception from either unregister call
            // skips the rest of the block, leaving callbackRegistered true, and is logged.
            if (this.callbackRegistered) {
                try {
                    unregisterReceiver(this.childModeReceiver);
                    this.audioManager.unregisterAudioPlaybackCallback(this.playbackCallback);
                    this.callbackRegistered = false;
                    Log.d("ChildHearingProtectionService", "onStartCommand: unregisterAudioPlaybackCallback ");
                } catch (Exception unused) {
                    Log.e("ChildHearingProtectionService", "unregisterReceiver failed!");
                }
            }
            Log.d("ChildHearingProtectionService", "onStartCommand: stopForegroundService ");
            stopService();
        }
        // After the process is killed, the service restarts with a null intent and takes the -1
        // path.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        // Creating a channel with an existing id makes no duplicate, so this can run on every
        // start.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("Child_Hearing_Protection", "Child_Hearing_Protection", NotificationManager.IMPORTANCE_DEFAULT));
        // Uses id 1 and the channel created just above; setOngoing keeps the notification from
        // being swiped away while the service runs.
        startForeground(1, new Notification.Builder(this, "Child_Hearing_Protection").setWhen(System.currentTimeMillis()).setGroup("Child_Hearing_Protection").setOngoing(true).build());
    }

    private void stopService() {
        // Removes the notification along with foreground status, then asks the system to stop the
        // service, which leads to onDestroy.
        stopForeground(true);
        stopSelf();
    }
}
