/*
 * Keeps the audio effect gain in step with whichever headset is the current output, driven by
 * system broadcasts. onReceive returns early unless sound ID is supported and the intent has an
 * action, then dispatches by action. Boot completion resolves the headset name through a listener
 * and applies that name's effect. A Bluetooth active-device change, or the adapter reaching fully
 * off, goes through updateSoundIdForDevice, which prefers the Bluetooth device and otherwise a USB
 * or wired headset. Ear-canal scan intents are posted to the MessageBus and stored against the
 * active A2DP device, and named devices also trigger a picture download.
 */
package com.miui.torrera.soundid.receiver;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.audio.AudioUtils;
import app.audio.FileDownloadUtil;
import torrera.db.CustomizedSoundDbMaster;
import headset.HeadsetUtils;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import app.sound2.BluetoothHelper;
import app.sound2.MessageBus;
import app.sound2.SoundIdUtil;

public class BTChangeStaticBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "BTActiveDeviceChange";
    /**
     * Intents with this action carry the scan bytes under the "ear_data" extra.
     */
    private static final String ACTION_EAR_CANAL_SCAN = "com.miui.torrera.action.EAR_CANAL_SCAN";

    /**
     * Picks a device name in priority order: the given Bluetooth device, then a USB headset, then
     * a wired headset. It then applies that name's stored effect gain, or disables the DSP when
     * the name has no effect.
     */
    public void updateSoundIdForDevice(Context context, BluetoothDevice btDevice) {
        String deviceName = "";
        if (btDevice != null) {
            if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without BLUETOOTH_CONNECT, getName cannot be called, so this returns before the
                // wired fallbacks are considered and leaves the gain unchanged.
                return;
            }
            deviceName = btDevice.getName();
        } else if (HeadsetUtils.isUsbHeadsetConnected(context)) {
            // The USB name comes from SoundIdUtil.getWiredDeviceName, given a numeric type code
            // and the name the USB headset reports.
            deviceName =
                    SoundIdUtil.getWiredDeviceName(
                            context,
                            67108864,
                            HeadsetUtils.getUsbHeadsetName(context));
        } else if (HeadsetUtils.isWiredHeadsetConnected(context)) {
            // The wired case passes an empty name and leaves the naming to getWiredDeviceName.
            deviceName =
                    SoundIdUtil.getWiredDeviceName(
                            context, 4, "");
        }
        // BluetoothDevice.getName can return null. With no name, or no connected headset at all,
        // nothing is changed and the DSP keeps its current state.
        if (deviceName == null || deviceName.isEmpty()) {
            return;
        }

        String soundIdName = SoundIdUtil.getCurrentEffectId(context, deviceName);

        Log.d(
                TAG,
                "changeCurrentSoundId: to set new gain of "
                        + soundIdName
                        + "for mDeviceNameNow "
                        + deviceName);
        // An empty effect id means nothing is stored for this device, so the DSP is switched off
        // instead of keeping the previous device's gain.
        if (!soundIdName.isEmpty()) {
            SoundIdUtil.updateSoundIdGain(context, soundIdName);
        } else {
            SoundIdUtil.setDspEnable(0);
        }
    }

    /**
     * Addresses the receiver in com.android.settings explicitly by component, and is called on
     * every Bluetooth active-device and adapter-state change.
     */
    public void sendSearchResultUpdate(Context context) {
        Intent intent = new Intent("miui.intent.action.SEPARATE_APP_SEARCH_RESULT_UPDATE");
        intent.setComponent(
                new ComponentName(
                        "com.android.settings",
                        "com.android.settings.search.provider.UpdateReceiver"));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action, including boot, is ignored on hardware where sound ID isn't supported.
        if (!AudioUtils.isSoundIdSupported()) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Log.d(TAG, "onReceive: " + action);

        switch (action) {
            case "android.intent.action.BOOT_COMPLETED":
                // The headset name comes back through the listener. The callback repeats the gain
                // step of updateSoundIdForDevice for that name, then requests the device picture.
                SoundIdUtil.updateHeadsetName(
                        context,
                        new HeadsetNameChangeListener() {
                            @Override
                            public void onHeadsetNameChange(String headsetName) {
                                Log.i(TAG, "onHeadsetNameChange:  " + headsetName);
                                // A null or empty name applies nothing and downloads nothing.
                                if (headsetName != null && !headsetName.isEmpty()) {
                                    String soundIdName =
                                            SoundIdUtil.getCurrentEffectId(context, headsetName);
                                    Log.d(
                                            TAG,
                                            "changeCurrentSoundId: to set new gain of "
                                                    + soundIdName
                                                    + "for mDeviceNameNow "
                                                    + headsetName);
                                    if (!soundIdName.isEmpty()) {
                                        SoundIdUtil.updateSoundIdGain(context, soundIdName);
                                    } else {
                                        SoundIdUtil.setDspEnable(0);
                                    }
                                    // Asks for a ".png" named after the headset in the download
                                    // directory; the anonymous callback overrides nothing, so the
                                    // result is not acted on.
                                    FileDownloadUtil.downloadPictureIfNeeded(
                                            context,
                                            headsetName,
                                            ".png",
                                            FileDownloadUtil.getDownloadDirectory(context),
                                            new FileDownloadUtil.DownloadCallback() {});
                                }
                            }
                        });
                break;
            case "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED":
                // The notification goes out before the unlock check, so it is sent even while the
                // user is locked.
                sendSearchResultUpdate(context);
                UserManager userManager =
                        (UserManager) context.getSystemService(Context.USER_SERVICE);
                // While the user is still locked, the device is not read and no gain is applied.
                if (!userManager.isUserUnlocked()) {
                    return;
                }

                // The extra can be missing. updateSoundIdForDevice then falls back to USB or wired
                // headsets, and the picture step below is skipped.
                BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                updateSoundIdForDevice(context, btDevice);
                if (btDevice == null) {
                    return;
                }
                // The permission is checked again because updateSoundIdForDevice returns silently
                // when it is denied.
                if (ContextCompat.checkSelfPermission(
                                context, Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {
                    String deviceName = btDevice.getName();
                    FileDownloadUtil.downloadPictureIfNeeded(
                            context,
                            deviceName,
                            ".png",
                            FileDownloadUtil.getDownloadDirectory(context),
                            new FileDownloadUtil.DownloadCallback() {});
                    Log.d(TAG, "onReceive: downloadPictureIfNotInStorage " + deviceName);
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                sendSearchResultUpdate(context);
                // -1 is the default when an extra is missing; it matches no adapter state, so the
                // reset below is not triggered.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int btPreState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                Log.d(
                        TAG,
                        String.format(
                                "onReceive ACTION_STATE_CHANGED: btState %d btPreState %d ",
                                btState, btPreState));
                // Only the completed TURNING_OFF to OFF transition counts. Passing null makes
                // updateSoundIdForDevice look for a USB or wired headset, switching to that
                // headset's effect once Bluetooth is gone.
                if (BluetoothAdapter.STATE_TURNING_OFF == btPreState
                        && BluetoothAdapter.STATE_OFF == btState) {
                    updateSoundIdForDevice(context, null);
                }
                break;
            case ACTION_EAR_CANAL_SCAN:
                byte[] data = intent.getByteArrayExtra("ear_data");
                // Missing or empty scan data is dropped. Otherwise the whole intent is posted to
                // the bus first, whether or not it is saved.
                if (data != null && data.length > 0) {
                    MessageBus.post(intent);
                    BluetoothDevice deviceActive = BluetoothHelper.getInstance().getActiveA2dpDevice();
                    if (deviceActive != null) {
                        // The scan is saved keyed by the device's toString(), and only when an
                        // A2DP device is active.
                        CustomizedSoundDbMaster.getInstance()
                                .saveEarCanalScan(context, deviceActive.toString(), data);
                    }
                }
                break;
            default:
                break;
        }
    }
}
