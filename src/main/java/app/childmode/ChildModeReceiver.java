/*
 * When child mode is on, estimates the headphone sound level of music playback and records it
 * through HearingHealthHelper.insertChildVolumeRecord. Each onReceive re-reads the
 * "kid_mode_status" global setting and the current output device list. Volume changes, wired or
 * USB plug-ins and A2DP connections each walk those devices. For each device of a headphone type,
 * it computes a level from the music stream's dB values and records it with the device type.
 * Adapter state and active-device broadcasts only go to the listener. The dB fields are scratch
 * values that each calculation overwrites.
 */
package app.childmode;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;
import com.miui.torrera.hearingprotection.HearingHealthHelper;

public class ChildModeReceiver extends BroadcastReceiver {

    /**
     * Fetched again on every broadcast before use, so it is never read stale across events.
     */
    private AudioManager audioManager;
    // 气口修正值
    private float gainOffsetDb = 0f;
    // 实际电压值(相对)
    private float volumeDb = 0f;
    // 声压衰减前 听力保护换算的等效级
    private float absVolumeDb = 0f;

    /**
     * Device names are read only when this returns true; otherwise the Bluetooth branches skip the
     * name lookup.
     */
    public boolean hasBluetoothConnectPermission(Context context) {
        if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private ConnectionListener listener;
    /**
     * Music stream dB at the top volume index for the device type being processed; the gain offset
     * is computed from it.
     */
    private float maxVolumeDb = 0f;
    /**
     * The index that volumeDb was computed from: the broadcast's value on volume changes,
     * otherwise the current music stream volume.
     */
    private int volumeIndex = 0;

    // 儿童模式开关状态，1 为开启
    private int kidModeStatus;

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        final AudioDeviceInfo[] devices;
        if (action != null) {
            // The manager, the setting and the device list are read fresh each time, so switching
            // child mode takes effect on the next broadcast.
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            kidModeStatus = Settings.Global.getInt(context.getContentResolver(), "kid_mode_status", 0);
            // Only outputs are listed. Each loop below records once per listed device of a
            // matching type, so two connected headphone-type outputs give two records from one
            // broadcast.
            devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            String extraDevice;
            switch (action) {
                case "android.media.VOLUME_CHANGED_ACTION":
                    //当前device当前的音量资料
                    for (AudioDeviceInfo deviceInfo : devices) {
                        int deviceType = deviceInfo.getType();
                        // Only music-stream changes count. A broadcast without a stream type is
                        // treated as music because of the default.
                        if (kidModeStatus == 1 && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC) == AudioManager.STREAM_MUSIC) {
                            switch (deviceType) {
                                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                                case AudioDeviceInfo.TYPE_USB_HEADSET:
                                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                                    // 音量调整变化
                                    volumeIndex = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                                    // 电压
                                    volumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, volumeIndex, deviceType);

                                    // Using the top index on the same device type means the final
                                    // level depends only on how far the current volume sits below
                                    // the maximum.
                                    maxVolumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), deviceType);

                                    if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                        // Expanding the formula below gives absVolumeDb = 115.98 +
                                        // volumeDb - maxVolumeDb - 17.87 for wired outputs. That
                                        // is 98.11 at full volume and 88.11 at 10 dB below full.
                                        gainOffsetDb = (float) (maxVolumeDb - -17.87);
                                    } else if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                                        // With this offset, USB at full volume comes out at 115.98
                                        // - 19.8 = 96.18.
                                        gainOffsetDb = (float) (maxVolumeDb - -19.8);
                                    } else if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                                            deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                                        // Bluetooth and BLE at full volume come out at 97.87, the
                                        // same figure the A2DP connection branch gives.
                                        gainOffsetDb = (float) (maxVolumeDb - -18.11);
                                    }
                                    // 换算为绝对声压级
                                    absVolumeDb = (float) (94.0 - (-21.98 - (volumeDb - gainOffsetDb)));

                                    // The level and device type are passed with the provider
                                    // authority string exactly as written here.
                                    HearingHealthHelper.insertChildVolumeRecord(context, deviceType, absVolumeDb, "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider");

                                    Log.d("ChildProBroadCastRecevier", "Adjustvolume In Childrenmode!  device:" + deviceType + " volumeDb: " + volumeDb + " absVolumeDb: " + absVolumeDb);
                                    // Leaves only the inner switch; the loop goes on to the next
                                    // output device.
                                    break;
                                default:
                                    break;
                            }

                        }
                    }


                    break;

                case Intent.ACTION_HEADSET_PLUG:
                    // Only a plug-in (state 1) leads to a record; unplug and a missing state (-1)
                    // do nothing.
                    int plugState = intent.getIntExtra("state", -1);
                    String headsetName = intent.getStringExtra("portName");
                    Log.d("ChildProBroadCastRecevier", String.format("onReceive: headsetName %s  state %d ", headsetName, plugState));

                    for (AudioDeviceInfo deviceInfo : devices) {
                        int deviceType = deviceInfo.getType();
                        // Only wired and USB types are handled here; Bluetooth outputs are
                        // recorded by the A2DP connection case.
                        if (plugState == 1 && kidModeStatus == 1) {
                            switch (deviceType) {
                                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                                case AudioDeviceInfo.TYPE_USB_HEADSET:
                                    // The plug broadcast carries no volume index, so the current
                                    // music stream volume is read instead.
                                    volumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // 电压
                                    volumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, volumeIndex, deviceType);

                                    maxVolumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), deviceType);

                                    if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                            deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                        gainOffsetDb = (float) (maxVolumeDb - -17.87);
                                        Log.d("ChildProBroadCastRecevier", "HEADPHONES/WIRED_HEADSET Connected In Childrenmode! device:" + deviceType + " volumeDb:" + volumeDb + " vb:" + absVolumeDb);
                                    } else if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                                        gainOffsetDb = (float) (maxVolumeDb - -19.8);
                                        Log.d("ChildProBroadCastRecevier", "USB_HEADSET Connected In Childrenmode! device:" + deviceType + " volumeDb: " + volumeDb + " vb: " + absVolumeDb);
                                    }
                                    // 换算为绝对声压级
                                    absVolumeDb = (float) (94.0 - (-21.98 - (volumeDb - gainOffsetDb)));

                                    HearingHealthHelper.insertChildVolumeRecord(context, deviceType, absVolumeDb, "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }



                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    int btState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    int btPreState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);
                    Log.d("ChildProBroadCastRecevier", String.format("onReceive: btState %d btPreState %d ", btState, btPreState));
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Without the permission the name is neither read nor logged, and extraDevice
                    // stays unassigned in this branch.
                    if(hasBluetoothConnectPermission(context.getApplicationContext())) {
                        extraDevice = btDevice == null ? "NULL" : btDevice.getName();
                        Log.d("ChildProBroadCastRecevier", "onReceive: extra_device " + extraDevice);
                    }

                    for (AudioDeviceInfo deviceInfo : devices) {
                        int deviceType = deviceInfo.getType();
                        // Only a transition into CONNECTED records a level; disconnects and other
                        // states do nothing.
                        if (btState == BluetoothA2dp.STATE_CONNECTED && kidModeStatus == 1) {
                            switch (deviceType) {
                                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                                    // 音量调整变化
                                    volumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // 电压
                                    volumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, volumeIndex, deviceType);

                                    maxVolumeDb = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), deviceType);

                                    // Uses the same Bluetooth offset as the volume-change path, so
                                    // both give the same level for the same index and device type.
                                    gainOffsetDb = (float) (maxVolumeDb - -18.11);

                                    absVolumeDb = (float) (94.0 - (-21.98 - (volumeDb - gainOffsetDb)));

                                    Log.d("ChildProBroadCastRecevier", "BLUETOOTH / BLE Connected In Childrenmode!  device:" + deviceType + " volumeDb: " + volumeDb + " absVolumeDb: " + absVolumeDb);

                                    HearingHealthHelper.insertChildVolumeRecord(context, deviceType, absVolumeDb, "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider");

                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int adapterPreState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    Log.d("ChildProBroadCastRecevier", String.format("onReceive ACTION_STATE_CHANGED: btState %d btPreState %d ", adapterState, adapterPreState));
                    // Transitions that start from OFF or TURNING_OFF return early, as in the other
                    // receiver.
                    if (BluetoothAdapter.STATE_OFF == adapterPreState || BluetoothAdapter.STATE_TURNING_OFF == adapterPreState) {
                        return;
                    }

                    BluetoothDevice stateChangedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The listener call sits inside the permission check, so without the
                    // permission no adapter change is forwarded.
                    if(hasBluetoothConnectPermission(context.getApplicationContext())) {
                        extraDevice = stateChangedDevice == null ? "NULL" : stateChangedDevice.getName();
                        Log.d("ChildProBroadCastRecevier", "onReceive: extra_device " + extraDevice);
                        if (listener != null) {
                            listener.onConnectionStateChanged(extraDevice, adapterState);
                        }
                    }
                    break;
                // Matched by its literal action string; the name is read only when a listener
                // exists.
                case "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED":
                    BluetoothDevice activeDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (listener != null) {
                        extraDevice = activeDevice == null ? "NULL" : activeDevice.getName();
                        listener.onActiveDeviceChanged(extraDevice);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
