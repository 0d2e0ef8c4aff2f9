/*
 * Reports which headsets are attached by scanning the output devices that AudioManager lists for
 * given AudioDeviceInfo types, with every connection check passing through hasOutput and
 * findOutput. Overloads without a context use the process's current Application. Many public
 * methods simply return another check's result under a different name. Support checks combine the
 * connection state with AudioUtils flags or a system property. The name helpers read the first
 * matching output, or the first device a Bluetooth profile proxy has connected.
 */
package headset;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemProperties;

import app.audio.AudioUtils;

import java.util.List;

/**
 * Which headset is connected, read from the audio outputs that AudioManager reports.
 */
public abstract class HeadsetUtils {

    /**
     * Reads the process's Application through ActivityThread. The no-argument overloads depend on
     * it, and a null result makes hasOutput return false.
     */
    private static Context appContext() {
        return ActivityThread.currentApplication();
    }

    /**
     * A null context gives false before AudioManager is touched, so callers need not check for it.
     */
    private static boolean hasOutput(Context context, int... types) {
        return context != null && findOutput(context, types) != null;
    }

    /**
     * Returns the first device in AudioManager's output list whose type matches any of the given
     * types, so the list order decides which device wins when several match. Returns null when
     * none match. Unlike hasOutput, it does not guard against a null context.
     */
    private static AudioDeviceInfo findOutput(Context context, int... types) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        return null;
    }

    public static boolean isWiredHeadsetConnected(Context context) {
        // Counts both headsets with a microphone and plain headphones.
        return hasOutput(context, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
    }

    public static boolean isWiredHeadsetConnected() {
        return isWiredHeadsetConnected(appContext());
    }

    public static boolean isWiredHeadsetOn(Context context) {
        return isWiredHeadsetConnected(context);
    }

    public static boolean isWiredHeadsetOn() {
        return isWiredHeadsetConnected(appContext());
    }

    public static boolean isUsbHeadsetConnected(Context context) {
        // TYPE_USB_DEVICE is included, so any USB audio output counts, not only a headset.
        return hasOutput(context, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE);
    }

    public static boolean isUsbHeadsetOn() {
        return isUsbHeadsetConnected(appContext());
    }

    public static boolean isWiredOrUsbHeadsetOn(Context context) {
        return isWiredHeadsetConnected(context) || isUsbHeadsetConnected(context);
    }

    public static boolean isHeadsetPlugged(Context context) {
        return isWiredOrUsbHeadsetOn(context);
    }

    public static boolean isBluetoothHeadsetConnected(Context context) {
        // Counts both A2DP and SCO outputs; LE audio is checked separately in
        // isLeHeadsetConnected.
        return hasOutput(context, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    }

    public static boolean isBluetoothHeadsetConnected() {
        return isBluetoothHeadsetConnected(appContext());
    }

    public static boolean isBluetoothHeadsetOn(Context context) {
        return isBluetoothHeadsetConnected(context);
    }

    public static boolean isBluetoothConnected(Context context) {
        // True for either classic or LE Bluetooth.
        return isBluetoothHeadsetConnected(context) || isLeHeadsetConnected(context);
    }

    public static boolean isBluetoothConnected() {
        return isBluetoothConnected(appContext());
    }

    public static boolean isBluetoothHeadset(Context context) {
        return isBluetoothConnected(context);
    }

    public static boolean isBluetoothOn(Context context) {
        return isBluetoothConnected(context);
    }

    public static boolean isBluetoothAudioActive() {
        return isBluetoothConnected(appContext());
    }

    public static boolean isLeHeadsetConnected(Context context) {
        return hasOutput(context, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER);
    }

    public static boolean isBleHeadsetConnected() {
        return isLeHeadsetConnected(appContext());
    }

    /** Any headset: wired, USB or Bluetooth. */
    public static boolean isHeadsetConnected(Context context) {
        return isWiredOrUsbHeadsetOn(context) || isBluetoothConnected(context);
    }

    public static boolean isHeadsetOn(Context context) {
        return isHeadsetConnected(context);
    }

    public static boolean isHeadsetInUse(Context context) {
        return isHeadsetConnected(context);
    }

    public static boolean isHeadsetEnabled(Context context) {
        return isHeadsetConnected(context);
    }

    public static boolean isHeadsetAvailable(Context context) {
        return isHeadsetConnected(context);
    }

    public static boolean hasHeadsetRoute(Context context) {
        return isHeadsetConnected(context);
    }

    public static boolean isRemoteSubmix() {
        // Uses the application context, so it returns false when that context is null.
        return hasOutput(appContext(), AudioDeviceInfo.TYPE_REMOTE_SUBMIX);
    }

    /** A wired headset always takes the effects; a Bluetooth one only where TorreRa Bluetooth is on. */
    public static boolean isHeadsetEffectSupported(Context context) {
        // Only Bluetooth is looked at. With any Bluetooth output present, the TorreRa flag
        // decides, even if a wired headset is also plugged in. With none, the result is true even
        // when no headset is attached.
        return !isBluetoothConnected(context) || AudioUtils.isTorreraBluetoothEnabled();
    }

    public static boolean isHeadsetAudioSupported(Context context) {
        return isHeadsetEffectSupported(context);
    }

    public static boolean isHeadsetSupported(Context context) {
        // Needs both Sound ID support and effect support; unlike isSoundIdAvailable, it does not
        // check that a headset is connected.
        return AudioUtils.isSoundIdSupported() && isHeadsetEffectSupported(context);
    }

    public static boolean isSoundIdAvailable(Context context) {
        return AudioUtils.isSoundIdSupported() && isHeadsetConnected(context);
    }

    /** A Bluetooth headset's keys can be calibrated like a wired one's. */
    public static boolean isCalibratable(Context context) {
        return isBluetoothConnected(context);
    }

    /** Harman Kardon tuning is for wired headsets; a Bluetooth one blocks it. */
    public static boolean isHarmanKardonBlocked(Context context) {
        return isBluetoothConnected(context);
    }

    public static boolean isSpatialAudioUnsupported() {
        // Returns true when the property is unset or false.
        return !SystemProperties.getBoolean("ro.audio.spatializer_enabled", false);
    }

    public static boolean hasPermissions(Activity activity) {
        // Checks only BLUETOOTH_CONNECT, the runtime permission needed to read connected devices
        // and their names.
        return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /** The name of the first device the profile proxy has connected, or the given default. */
    public static String getDeviceName(String defaultName, Class<? extends BluetoothProfile> profileClass, BluetoothProfile proxy) {
        // Rejects a proxy whose class does not match the requested profile class and returns the
        // default name.
        if (proxy == null || !profileClass.isInstance(proxy)) {
            return defaultName;
        }
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        // An empty list, or a first device with no name, falls back to the default; devices after
        // the first are never read.
        if (devices == null || devices.isEmpty() || devices.get(0).getName() == null) {
            return defaultName;
        }
        return devices.get(0).getName();
    }

    public static String getUsbHeadsetName(Context context) {
        AudioDeviceInfo device = findOutput(context, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE);
        // Returns an empty string when no USB output is listed.
        return device == null ? "" : String.valueOf(device.getProductName());
    }

    public static String getWiredHeadsetAddress(Context context) {
        // Also matches TYPE_USB_HEADSET, so whichever matching output is listed first supplies the
        // address. TYPE_USB_DEVICE is left out here, unlike in getUsbHeadsetName.
        AudioDeviceInfo device = findOutput(context, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET);
        // Returns an empty string when no matching output exists.
        return device == null ? "" : device.getAddress();
    }
}
