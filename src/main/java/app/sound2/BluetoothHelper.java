/*
 * Keeps one shared helper that finds which Bluetooth device is playing audio. requestProfileProxy
 * picks a profile from the adapter's connection states and asks for its proxy. The proxy arrives
 * later in serviceListener, which stores it in a2dpProxy and, when a listener is set, resolves the
 * active device through getActiveA2dpDevice and passes it on. The listener must therefore be set
 * before the proxy connects, or that connection reports nothing. headsetName is a separate static
 * value with its own getter and setter.
 */
package app.sound2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class BluetoothHelper {
    @SuppressWarnings({"StaticFieldLeak"})
    public static BluetoothHelper instance = null;
    /**
     * Runs at construction, so getInstance depends on currentApplication succeeding; when the
     * lookup fails it returns null, this call throws, and instance stays unset.
     */
    public Context context = currentApplication().getApplicationContext();
    private static String headsetName;
    public Object a2dpProxy;
    BluetoothAdapter adapter;
    BluetoothDevice activeDevice;
    ActiveDeviceListener listener;


    /**
     * Calls the static ActivityThread.currentApplication through reflection; any of the caught
     * lookup or invocation failures is printed and yields null.
     */
    private static Application currentApplication() {
        Application application = null;
        try {
            @SuppressLint("SoonBlockedPrivateApi") Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            application = (Application) method.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return application;
    }

    /**
     * Synchronized, so threads racing on the first call still share one instance.
     */
    public static synchronized BluetoothHelper getInstance(){
        if (instance == null){
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public static String getHeadsetName() {
        return headsetName;
    }

    public static void setHeadsetName(String name) {
        headsetName = name;
    }

    /**
     * Any proxy that is not LE Audio, including a HEADSET proxy or null, takes the A2DP branch.
     * Invoking the A2DP method on such a proxy throws, as does get(0) on an empty LE list, and
     * each of these failures is caught and turns into null.
     */
    public BluetoothDevice getActiveA2dpDevice() {
        boolean useA2dp = !(this.a2dpProxy instanceof BluetoothLeAudio);

        BluetoothDevice device = null;
        try {
            if (useA2dp) {
                Method localMethod = BluetoothA2dp.class.getMethod("getActiveDevice");
                device = (BluetoothDevice) localMethod.invoke(this.a2dpProxy);
            } else {
                Method localMethod = BluetoothLeAudio.class.getMethod("getActiveDevices");
                List<BluetoothDevice> localList = (List<BluetoothDevice>) localMethod.invoke(this.a2dpProxy);
                // Only the first active LE device is used.
                device = localList.get(0);
            }
            Log.d("BluetoothUtils", "getActiveA2dpDevice: device "+device);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return device;
    }


    /**
     * The adapter is fetched before the permission check, so it is set even when the method
     * returns early without requesting a proxy. A2DP wins over LE Audio, and HEADSET is the
     * fallback when neither is connected.
     */
    public void requestProfileProxy() {
        @SuppressLint("ServiceCast") BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int leAudioState = adapter.getProfileConnectionState(BluetoothProfile.LE_AUDIO);

        if (a2dpState==BluetoothProfile.STATE_CONNECTED){
            adapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        }else if(leAudioState == BluetoothProfile.STATE_CONNECTED){
            adapter.getProfileProxy(context, serviceListener, BluetoothProfile.LE_AUDIO);
        }else{
            adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        }
    }


    public BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        // Stores the proxy whether or not a listener exists, so a later getActiveA2dpDevice call
        // can still use it.
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            a2dpProxy = proxy;
            if (BluetoothHelper.this.listener != null) {
                BluetoothHelper.this.activeDevice = BluetoothHelper.this.getActiveA2dpDevice();
                BluetoothHelper.this.listener.onActiveDeviceChanged(BluetoothHelper.this.activeDevice);
            }
        }
        // a2dpProxy is left as it was; nothing is cleared on disconnect.
        public void onServiceDisconnected(int profile) {}
    };

    public void setActiveDeviceListener(ActiveDeviceListener listener) {
        this.listener = listener;
    }

    public interface ActiveDeviceListener {
        void onActiveDeviceChanged(BluetoothDevice device);
    }
}
