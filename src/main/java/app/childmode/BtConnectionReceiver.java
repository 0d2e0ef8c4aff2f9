/*
 * Turns Bluetooth, headset-plug and audio-noisy broadcasts into calls on the ConnectionListener
 * given to setListener. onReceive switches on the intent action, reads the state extras and the
 * device name, logs them, and makes one listener call for each handled action. Logging still
 * happens when no listener is set; only the forwarding is skipped. A2DP, LE Audio and adapter
 * state changes all go to onConnectionStateChanged, so the listener gets profile states and
 * adapter states through the same method and must tell them apart by value.
 */
package app.childmode;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class BtConnectionReceiver extends BroadcastReceiver {
    /**
     * Null until setListener is called; every forwarding branch checks it first, so broadcasts
     * that arrive earlier are only logged.
     */
    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents with no action are ignored entirely.
        if (action != null) {
            String extraDevice;
            Log.d("BTConBroadCastReceiver", "onReceive: " + action);
            switch (action) {
                // Matched by its literal action string. The device name is read only when a
                // listener exists, and "NULL" is sent when the extra is missing.
                case "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED":
                    BluetoothDevice activeDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (listener != null) {
                        extraDevice = activeDevice == null ? "NULL" : activeDevice.getName();
                        listener.onActiveDeviceChanged(extraDevice);
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing extra gives -1, and that value is forwarded unchanged, so
                    // listeners must accept it.
                    int btState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    int btPreState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);
                    BluetoothDevice stateChangedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    extraDevice = stateChangedDevice == null ? "NULL" : stateChangedDevice.getName();
                    Log.d("BTConBroadCastReceiver", String.format("onReceive: btState %d btPreState %d extra_device %s", btState, btPreState, extraDevice));

                    if (listener != null) {
                        listener.onConnectionStateChanged(extraDevice, btState);
                    }
                    break;

                case Intent.ACTION_HEADSET_PLUG:
                    // The platform sends 1 for plugged and 0 for unplugged; -1 means the extra was
                    // missing. The port name and address are only logged.
                    int plugState = intent.getIntExtra("state", -1);
                    String headsetName = intent.getStringExtra("portName");
                    String address = intent.getStringExtra("address");
                    Log.d("BTConBroadCastReceiver", String.format("onReceive: headsetName %s address %s state %d ", headsetName, address, plugState));

                    if (listener != null) {
                        listener.onHeadsetPlugged(plugState);
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int adapterPreState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    Log.d("BTConBroadCastReceiver", String.format("onReceive ACTION_STATE_CHANGED: btState %d btPreState %d ", adapterState, adapterPreState));
                    // Transitions that start from OFF or TURNING_OFF return early. For example,
                    // OFF to TURNING_ON is dropped, while ON to TURNING_OFF reaches the listener.
                    if (BluetoothAdapter.STATE_OFF == adapterPreState || BluetoothAdapter.STATE_TURNING_OFF == adapterPreState) {
                        return;
                    }

                    BluetoothDevice adapterDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    extraDevice = adapterDevice == null ? "NULL" : adapterDevice.getName();
                    Log.d("BTConBroadCastReceiver", "onReceive: extra_device " + extraDevice);

                    if (listener != null) {
                        // The adapter state is passed through the same callback as profile
                        // connection states.
                        listener.onConnectionStateChanged(extraDevice, adapterState);
                    }
                    break;

                // Sent when audio output is about to fall back to the speaker, for example when
                // headphones are removed; no extras are read.
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    if (listener != null) {
                        listener.onBecomingNoisy();
                    }
                    break;

                case BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED:
                    int leaState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    int leaPreState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                    BluetoothDevice leDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing device is reported as lowercase "null" here, but as "NULL" in the
                    // other branches.
                    String extraLeDevice = leDevice != null ? leDevice.getName(): "null";
                    Log.d("BTConBroadCastReceiver", String.format("onReceive: leaState %d leaPreState %d extra_device %s", leaState, leaPreState, extraLeDevice));
                    if (listener != null) {
                        listener.onConnectionStateChanged(extraLeDevice, leaState);
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
