/*
 * Runs briefly as a foreground service to re-apply sound ID gains after a wired headset event
 * arrives in the start intent. It first posts an ongoing notification and goes foreground. It then
 * reads the device extras. When the state is 1, it resolves a sound ID name, requests its picture
 * and either applies that name's current effect gains or turns the DSP off. For any other state,
 * it registers a name-change listener for each wired or Bluetooth headset still connected, and
 * that listener applies gains for the reported name. The service then stops itself at once.
 */
package com.miui.torrera.soundid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.miui.torrera.R;

import app.audio.FileDownloadUtil;
import app.sound2.SoundIdUtil;
import headset.HeadsetUtils;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

public class UpdateSoundIdService extends Service {
    /**
     * Binding is not supported, so the service can only be used by starting it with an intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("UpdateSoundIdService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("UpdateSoundIdService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created on every start command, and re-creating a channel that has the
        // same id does not add a second channel.
        NotificationChannel notificationChannel = new NotificationChannel("torrera_sound", getString(R.string.sound_id_pref_name), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(this, "torrera_sound")
                .setWhen(System.currentTimeMillis())
                .setGroup("torrera_service_notification")
                .setOngoing(true);
        // The service goes foreground before doing any work. Because the notification id is fixed,
        // repeated starts replace the same notification.
        startForeground(999, builder.build());

        // A missing extra gives -1, so an intent without a state always takes the else branch
        // below.
        int wiredDeviceType = intent.getIntExtra("wiredDeviceType", -1);
        String wiredDeviceName = intent.getStringExtra("wiredDeviceName");
        int wiredDeviceState = intent.getIntExtra("wiredDeviceState", -1);
        String wiredDeviceAddress = intent.getStringExtra("wiredDeviceAddress");
        Log.d("UpdateSoundIdService", "onStartCommand: " + String.format(" wiredDeviceType : %d wiredDeviceName: %s wiredDeviceState %d wiredDeviceAddress %s", wiredDeviceType, wiredDeviceName, wiredDeviceState, wiredDeviceAddress));
        Context appContext = getApplicationContext();
        // Only a state of 1 counts as a device being attached. Every other value, including the -1
        // default, re-checks which headsets are still connected.
        if (wiredDeviceState == 1) {
            String soundIdName = SoundIdUtil.getWiredDeviceName(appContext, wiredDeviceType, wiredDeviceName);
            // The callback overrides nothing, so the result of the download is not observed here.
            FileDownloadUtil.downloadPictureIfNeeded(appContext, soundIdName, ".png", FileDownloadUtil.getDownloadDirectory(appContext), new FileDownloadUtil.DownloadCallback() {
            });

            String idNameWithState = SoundIdUtil.getCurrentEffectId(appContext, soundIdName);
            Log.d("UpdateSoundIdService", "onStartCommand:x " + soundIdName+idNameWithState);
            // An empty effect id means the name has no stored effect, and the DSP is switched off
            // with 0 instead.
            if (!idNameWithState.isEmpty()) {
                Log.d("UpdateSoundIdService", "onStartCommand: to set new gain of " + idNameWithState);
                SoundIdUtil.updateSoundIdGain(getApplicationContext(), idNameWithState);
            }else {
                SoundIdUtil.setDspEnable(0);
            }
        } else {
            // Both checks run independently. When a wired and a Bluetooth headset are both
            // connected, two listeners are registered and each may apply gains.
            if (HeadsetUtils.isWiredHeadsetConnected(appContext)) {
                SoundIdUtil.updateWiredHeadsetName(appContext, new HeadsetNameChangeListener() {
                    @Override
                    public void onHeadsetNameChange(String headsetName) {
                        Log.d("UpdateSoundIdService", "onHeadsetNameChange: WiredOrUsbHeadset turn to active :" + headsetName);
                        // The gains are looked up again for the name passed to the callback, not
                        // for any name known when the listener was registered.
                        SoundIdUtil.updateSoundIdGain(appContext, SoundIdUtil.getCurrentEffectId(appContext, headsetName));
                    }
                });
            }
            if (HeadsetUtils.isBluetoothHeadsetConnected(appContext)) {
                SoundIdUtil.updateHeadsetName(appContext, new HeadsetNameChangeListener() {
                    @Override
                    public void onHeadsetNameChange(String headsetName) {
                        Log.d("UpdateSoundIdService", "onHeadsetNameChange: bt turn to active :" + headsetName);
                        SoundIdUtil.updateSoundIdGain(appContext, SoundIdUtil.getCurrentEffectId(appContext, headsetName));
                    }
                });
            }
        }
         // The service stops as soon as the work is dispatched. START_NOT_STICKY keeps the system
         // from recreating it after it is killed, unless new start intents are pending.
         stopSelf();
        return START_NOT_STICKY;
    }
}
