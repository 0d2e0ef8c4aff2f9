/*
 * Turns wired-headset, Bluetooth adapter, A2DP connection, active-device and becoming-noisy
 * broadcasts into calls on one HeadsetConnectStateChangeCallback. onReceive first maps the action
 * string to an id, and a second switch then reads that action's extras and forwards them. Until a
 * callback is set through setCallback, events are only logged and then dropped.
 */
package com.miui.torrera.soundid.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class HeadsetConBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "BTConBroadCastReceiver";
    /**
     * Action for the headset profile's active-device change, matched as a literal string in the
     * first switch.
     */
    private static final String ACTION_ACTIVE_DEVICE_ACTION = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    private static final String CONNECT_INTENT_KEY_ADDRESS = "address";
    private static final String CONNECT_INTENT_KEY_PORT_NAME = "portName";
    private static final String CONNECT_INTENT_KEY_STATE = "state";
    /**
     * Null until setCallback is called, and each case checks it before forwarding.
     */
    private HeadsetConnectStateChangeCallback callback;

    public void setCallback(HeadsetConnectStateChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Stays -1 for any unrecognised action, so the second switch matches no case and nothing
        // is forwarded.
        int actionId = -1;
        if (null != action) {
            Log.d(TAG, "onReceive: " + action);
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    actionId = 0;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    actionId = 1;
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    actionId = 2;
                    break;
                case ACTION_ACTIVE_DEVICE_ACTION:
                    actionId = 3;
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    actionId = 4;
                    break;
            }
            switch (actionId) {
                case 0:
                    String headsetName = intent.getStringExtra(CONNECT_INTENT_KEY_PORT_NAME);
                    String headsetAddress = intent.getStringExtra(CONNECT_INTENT_KEY_ADDRESS);
                    // A missing state extra gives -1, which reaches the callback unchanged.
                    int state = intent.getIntExtra(CONNECT_INTENT_KEY_STATE, -1);
                    Log.d(TAG, String.format("onReceive: headsetName %s address %s state %d ", headsetName, headsetAddress, state));
                    if (null != callback) {
                        // Only the plug state is forwarded; the name and address are read just for
                        // logging.
                        callback.onWiredHeadsetConnectStateChange(state);
                    }
                    break;
                case 1:
                    int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int btPreState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    Log.d(TAG, String.format("onReceive ACTION_STATE_CHANGED: btState %d btPreState %d ", btState, btPreState));
                    // Skips transitions out of off or turning-on: off to turning-on and turning-on
                    // to on are dropped, while on to turning-off and turning-off to off are
                    // forwarded.
                    if (BluetoothAdapter.STATE_OFF != btPreState && BluetoothAdapter.STATE_TURNING_ON != btPreState) {
                        BluetoothDevice extraDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        // "NULL" replaces a missing device, though getName may itself still return
                        // null.
                        String extraDeviceName = null == extraDevice ? "NULL" : extraDevice.getName();
                        Log.d(TAG, "onReceive: extra_device " + extraDeviceName);
                        if (null != callback) {
                            // Adapter states share this method with A2DP connection states, so
                            // implementers receive both kinds of value.
                            callback.onBTConnectStateChange(extraDeviceName, btState);
                        }
                    }
                    break;
                case 2:
                    // A2DP connection state, or -1 if absent; unlike the adapter case, it is
                    // forwarded on every transition.
                    int btA2dpState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    int btPreA2dpState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);
                    Log.d(TAG, String.format("onReceive: btState %d btPreState %d ", btA2dpState, btPreA2dpState));
                    BluetoothDevice extraDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    String extraDeviceName = null == extraDevice ? "NULL" : extraDevice.getName();
                    Log.d(TAG, "onReceive: extra_device " + extraDeviceName);
                    if (null != callback) {
                        callback.onBTConnectStateChange(extraDeviceName, btA2dpState);
                    }
                    break;
                case 3:
                    // The device is read before the callback check, and its name is resolved only
                    // when a callback exists.
                    BluetoothDevice extra_device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (null != callback) {
                        String name = "NULL";
                        if (null != extra_device) {
                            name = extra_device.getName();
                        }
                        callback.onActiveDeviceChange(name);
                    }
                    break;
                case 4:
                    if (null != callback) {
                        // Output is about to become noisy, typically because headphones were
                        // unplugged, so the callback is told to stop playback and no extras are
                        // read.
                        callback.onStopMusic();
                    }
                    break;
            }
        }
    }
}
