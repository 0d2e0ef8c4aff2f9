/*
 * Finds the current audio output and its headset name, reads stored sound-effect profiles, and
 * pushes their gains to a DSP controller. Output detection goes through getDevicesForStream, and
 * reportDeviceName and getHeadsetPicture switch on its result. Headset names reach callers through
 * HeadsetNameChangeListener, directly for wired and USB outputs and later, from a profile-proxy
 * callback, for Bluetooth. Profiles live in the "soundIdData" preferences under
 * "sound_id_personal#" plus an id, as "###"-separated fields: six gains, eight gains, then a name.
 * The one dspController, made when the class loads, backs every setDsp method.
 */
package app.sound2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.util.Log;
import android.util.Slog;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.miui.torrera.R;

import com.miui.player.effect.dirac.MiSoundUtils;
import headset.HeadsetUtils;
import headset.SoundIdPrefs;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SoundIdUtil {
    /**
     * Matched by exact, case-sensitive string membership; isWiredSoundId and isBluetoothSoundId
     * are the only readers.
     */
    private static final Set wiredSoundIds = new HashSet(Arrays.asList("01011803", "01011606", "01011607", "01011700", "01011701", "01011702", "01011703"));
    private static final Set bluetoothSoundIds = new HashSet(Arrays.asList("01011901", "01011902", "01011903", "01011904", "01011A00", "01011A01", "01011A02", "01011A03", "01011F06", "01011F07", "01013000", "01013001", "01013002", "01013003", "01013105", "01013004", "01013007", "01013102", "01013103", "01013100", "01013101", "01013700", "01013701", "01013702", "01013703", "01013704", "01013705", "01013706", "01013807", "01013900", "01013901", "01013902", "01013903", "01013904", "01013905", "01013E00"));
    private static final MiSoundUtils dspController;

    static {
        // Created and initialized once when the class loads, so the first use of SoundIdUtil runs
        // initialize, even for callers that never touch the DSP.
        dspController=new MiSoundUtils();
        dspController.initialize();
    }

    /**
     * Reports the Bluetooth headset name asynchronously through a profile proxy. When Bluetooth is
     * off or the connect permission is missing, the method returns without calling the listener,
     * so callers cannot count on a callback.
     */
    public static void updateHeadsetName(Context context, final HeadsetNameChangeListener changeListener) {
        if (HeadsetUtils.isBluetoothOn(context)){
            Log.d("SoundIdUtil", "getHeadsetNameAndReact: is bt on");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int leAudioState = adapter.getProfileConnectionState(BluetoothProfile.LE_AUDIO);
            // Picks the first connected profile in the order A2DP, HEADSET, LE Audio, unlike
            // BluetoothHelper, which prefers LE Audio over HEADSET. The result is -1 when none is
            // connected.
            int type = a2dpState==BluetoothProfile.STATE_CONNECTED?BluetoothProfile.A2DP:headsetState==BluetoothProfile.STATE_CONNECTED?BluetoothProfile.HEADSET:leAudioState==BluetoothProfile.STATE_CONNECTED?BluetoothProfile.LE_AUDIO:-1;

            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Each branch either reports a name from HeadsetUtils, with "NO HEADSET" as
                    // its fallback, or only logs; a proxy of any other type reports nothing.
                    if (changeListener == null) {
                        Log.i("SoundIdUtil", "onServiceConnected: changeListener is null");
                    } else if (!HeadsetUtils.isBluetoothConnected(context)) {
                        Log.i("SoundIdUtil", "onServiceConnected: bt a2dp is not in use");
                    } else if (proxy instanceof BluetoothA2dp) {
                        String mDeviceName = HeadsetUtils.getDeviceName("NO HEADSET", BluetoothA2dp.class, proxy);
                        Log.i("SoundIdUtil", "onServiceConnected a2dp: mDeviceName " + mDeviceName);
                        changeListener.onHeadsetNameChange(mDeviceName);
                    } else if (proxy instanceof BluetoothHeadset) {
                        String mDeviceName = HeadsetUtils.getDeviceName("NO HEADSET", BluetoothHeadset.class, proxy);
                        Log.i("SoundIdUtil", "onServiceConnected headset: mDeviceName " + mDeviceName);
                        changeListener.onHeadsetNameChange(mDeviceName);
                    } else if (proxy instanceof BluetoothLeAudio) {
                        String mDeviceName = HeadsetUtils.getDeviceName("NO HEADSET", BluetoothLeAudio.class, proxy);
                        Log.i("SoundIdUtil", "onServiceConnected le: mDeviceName " + mDeviceName);
                        changeListener.onHeadsetNameChange(mDeviceName);
                    }
                    // The proxy is closed after every connection, so each updateHeadsetName call
                    // opens and releases its own.
                    adapter.closeProfileProxy(profile, proxy);
                }

                @Override // android.bluetooth.BluetoothProfile.ServiceListener
                public void onServiceDisconnected(int profile) {
                    Log.i("SoundIdUtil", "onServiceDisconnected: ");
                }
            }, type);
        }
    }

    /**
     * Maps the current output for the stream to a name source. Wired and USB types go to
     * updateWiredHeadsetName and Bluetooth types to updateHeadsetName, each after a presence check
     * that otherwise reports "NO HEADSET". A value with no case, such as -1 from a failed lookup,
     * reports "NO HEADSET" at once.
     */
    public static void reportDeviceName(Context context, int stream, HeadsetNameChangeListener changeListener) {
        int deviceType = getDevicesForStream(stream,context);

        Log.d("SoundIdUtil", "getDeviceNameUseNow: deviceType " + deviceType);
        switch (deviceType) {
            // Written first but, like any default, it runs only when no case matches.
            default:
                Log.d("SoundIdUtil", "getDeviceNameUseNow: no device, use " + deviceType);
                changeListener.onHeadsetNameChange("NO HEADSET");
                return;
            case AudioSystem.DEVICE_OUT_WIRED_HEADSET:
            case AudioSystem.DEVICE_OUT_WIRED_HEADPHONE:
                if (!HeadsetUtils.isWiredOrUsbHeadsetOn(context)) {
                    Log.d("SoundIdUtil", "getDeviceNameUseNow: HeadsetUtil.isWiredOrUsbHeadseton is false");
                    changeListener.onHeadsetNameChange("NO HEADSET");
                    return;
                }
                updateWiredHeadsetName(context, changeListener);
                return;
            case AudioSystem.DEVICE_OUT_USB_DEVICE:
            case AudioSystem.DEVICE_OUT_USB_HEADSET:
                if (!HeadsetUtils.isWiredOrUsbHeadsetOn(context)) {
                    Log.d("SoundIdUtil", "getDeviceNameUseNow: HeadsetUtil.isWiredOrUsbHeadseton is false");
                    changeListener.onHeadsetNameChange("NO HEADSET");
                    return;
                }
                updateWiredHeadsetName(context, changeListener);
                return;
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO_HEADSET:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO_CARKIT:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER:
            case AudioSystem.DEVICE_OUT_BLE_HEADSET:
            case AudioSystem.DEVICE_OUT_BLE_SPEAKER:
                if (!HeadsetUtils.isBluetoothConnected(context)) {
                    Log.d("SoundIdUtil", "getDeviceNameUseNow: HeadsetUtil.isBtA2dpInUse() == false");
                    changeListener.onHeadsetNameChange("NO HEADSET");
                    return;
                }
                updateHeadsetName(context, changeListener);
                return;
        }
    }

    /**
     * Calls AudioManager.getDevicesForStream(int) by reflection and returns its device value.
     * Reflection failures are printed and give -1, which both switches in this class send to their
     * default branch.
     */
    public static int getDevicesForStream(int stream,Context context) {
        AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        try {
            @SuppressLint("PrivateApi") Class<?> audioManagerClass=Class.forName("android.media.AudioManager");
            @SuppressLint("SoonBlockedPrivateApi") Method getDevicesForStreamMethod=audioManagerClass.getMethod("getDevicesForStream",int.class);
            int outDeviceType = (int)getDevicesForStreamMethod.invoke(am,stream);
            Log.d("SoundIdUtil", "getDeviceUseNow: "+outDeviceType);
            return outDeviceType;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the stored current id for deviceType only if it equals the no-effect message or
     * appears in the comma-separated "sound_id_list"; otherwise it returns "". Example: a current
     * id "A" with list "A,B" returns "A", and with list "B,C" returns "".
     */
    @NonNull
    public static String getCurrentEffectId(@NonNull Context context, String deviceType) {
        String soundIdSp = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_current#" + deviceType);
        Log.d("SoundIdUtil", "getEffectIdByDeviceType:  " + soundIdSp);
        String soundIDList = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_list");
        List<String> soundIds = new ArrayList<>(Arrays.asList(soundIDList.split(",")));
        if (soundIdSp != null && (soundIdSp.equals(context.getResources().getString(R.string.sound_id_no_effect_msg)) || soundIds.contains(soundIdSp))) {
            return soundIdSp;
        }
        return "";
    }

    /**
     * Chains getCurrentEffectId into getEffectName, so the result is the name field of the current
     * effect's stored profile.
     */
    public static String getSoundIdName(@NonNull Context context, String deviceType) {
        String name = getEffectName(context, getCurrentEffectId(context, deviceType));
        Log.d("SoundIdUtil", "getSoundIdNameByDeviceType: deviceType " + deviceType + " effectName " + name);
        return name;
    }

    @NonNull
    public static String getEffectName(@NonNull Context context, String effectId) {
        Log.d("SoundIdUtil", "getEffectNameByEffectId: effectId " + effectId);
        String mSoundID = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_personal#" + effectId);
        Log.d("SoundIdUtil", "getEffectNameByEffectId: effectId " + effectId + "soundIDInfo " + mSoundID);
        // Only a record with exactly three "###" fields yields a name; for example
        // "g6###g8###Rock" gives "Rock", while a two-field record gives "".
        if (!mSoundID.isEmpty()) {
            String[] soundID = mSoundID.split("###");
            if (soundID.length == 3) {
                return soundID[2];
            }
        }
        return "";
    }

    /**
     * Returns two float arrays, six gains then eight, or an empty list when no profile is stored.
     * A field with the wrong count is logged and its array stays all zeros but is still added. The
     * record needs at least two "###" fields, or reading index 1 throws.
     */
    public static ArrayList getEffectGains(Context context,String effectId) {
        ArrayList gainArrayList=new ArrayList(2);
        String mSoundID = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_personal#" + effectId);
        if (mSoundID.isEmpty()){
            return gainArrayList;
        }
        String gainStr6 = mSoundID.split("###")[0];
        String gainStr8 = mSoundID.split("###")[1];
        float[] gainArray6 = new float[6];
        String[] gain6StrArray = gainStr6.split(",");
        if (gain6StrArray.length!=6){
            Log.e("SoundIdUtil", "changeBTCurrentSoundId: the number of gainStr3Array is error" + Arrays.toString(gain6StrArray), null);
        } else {
            for (int i = 0; i < gain6StrArray.length; i++)
                gainArray6[i]=Float.parseFloat(gain6StrArray[i]);
        }
        gainArrayList.add(gainArray6);

        float[] gainArray8 = new float[8];
        String[] gain8StrArray = gainStr8.split(",");
        if (gain8StrArray.length!=8){
            Log.e("SoundIdUtil", "changeBTCurrentSoundId: the number of gainStr64Array is error" + gainStr8, null);
        } else {
            for (int i = 0; i < gain8StrArray.length; i++)
                gainArray8[i]=Float.parseFloat(gain8StrArray[i]);
        }
        gainArrayList.add(gainArray8);
        return gainArrayList;
    }

    /**
     * Returns the single controller that the setDsp methods also use.
     */
    public static MiSoundUtils getDspController() {
        return dspController;
    }

    /**
     * Picks a drawable id for the current music output. Bluetooth types look soundIdName up in
     * bluetoothPictures. Wired and USB types first check two named headsets from string resources,
     * then wiredPictures. Each path falls back to its map's "default" entry, and an unmatched
     * device value, including -1, gets the Bluetooth default.
     */
    public static int getHeadsetPicture(final String soundIdName, final Context context) {
        String allNoise;
        String em033;
        int currDevice = getDevicesForStream(AudioManager.STREAM_MUSIC, context);

        switch (currDevice) {
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO_HEADSET:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_SCO_CARKIT:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES:
            case AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER:
            case AudioSystem.DEVICE_OUT_BLE_HEADSET:
            case AudioSystem.DEVICE_OUT_BLE_SPEAKER:
                if (SoundIdResources.bluetoothPictures.containsKey(soundIdName)) {
                    return (Integer) SoundIdResources.bluetoothPictures.get(soundIdName);
                }
                return (Integer) SoundIdResources.bluetoothPictures.get("default");
            case AudioSystem.DEVICE_OUT_WIRED_HEADSET:
            case AudioSystem.DEVICE_OUT_WIRED_HEADPHONE:
            case AudioSystem.DEVICE_OUT_USB_DEVICE:
            case AudioSystem.DEVICE_OUT_USB_HEADSET:
                // These are the same resource strings that updateWiredHeadsetName and
                // getWiredDeviceName give USB devices named em006 and em033, so a name produced
                // there maps to the matching picture here.
                allNoise = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                em033 = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                if (soundIdName.equals(allNoise)) {
                    return R.drawable.headset_mi_em006;
                }
                if (soundIdName.equals(em033)) {
                    return R.drawable.headset_mi_em033;
                }
                if (SoundIdResources.wiredPictures.containsKey(soundIdName)) {
                    return (Integer) SoundIdResources.wiredPictures.get(soundIdName);
                }
                return (Integer) SoundIdResources.wiredPictures.get("default");
            default:
                Log.d("SoundIdUtil", "getPictureOfHeadset: not device to use " + currDevice);
                return (Integer) SoundIdResources.bluetoothPictures.get("default");
        }
    }

    /**
     * Increments the stored counter, formats it into the default-name string, then saves the new
     * count, so each call uses up a number. Example: a stored "3" becomes "4", and an empty value
     * starts at "1". A non-numeric stored value makes parseInt throw.
     */
    @NonNull
    public static String getDefaultSoundIdName(@NonNull Context context) {
        String defaultNumStr = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_default_num").trim();
        Log.d("SoundIdUtil", "getSoundIdDefaultName: " + defaultNumStr);
        if (defaultNumStr != null && !defaultNumStr.isEmpty()) {
            defaultNumStr = String.valueOf(Integer.parseInt(defaultNumStr) + 1);
        } else {
            defaultNumStr = "1";
        }
        String defaultName = String.format(context.getResources().getString(R.string.sound_id_default_effect_name), defaultNumStr);
        SoundIdPrefs.putPrefString(context, "soundIdData", "sound_id_default_num", defaultNumStr);
        return defaultName;
    }

    /**
     * Only analog headset and USB headset types change deviceName; any other device returns the
     * input unchanged. For USB the exact "USB-Audio - " prefix, trailing space included, is
     * removed without trimming, and em006 or em033 are mapped to their resource names. The em033
     * case and the USB case fall through into empty defaults, which leaves the result as set.
     */
    public static String getWiredDeviceName(Context context, int device, String deviceName) {
        switch (device) {
            case AudioSystem.DEVICE_OUT_WIRED_HEADSET:
            case AudioSystem.DEVICE_OUT_WIRED_HEADPHONE:
                Log.d("SoundIdUtil", "getWiredHeadsetDeviceName: 3.5");
                deviceName = context.getResources().getString(R.string.sound_id_wired_analog_headset);
                break;
            case AudioSystem.DEVICE_IN_USB_HEADSET:
            case AudioSystem.DEVICE_OUT_USB_HEADSET:
                Log.d("SoundIdUtil", "getWiredHeadsetDeviceName: usb");
                deviceName = deviceName.replace("USB-Audio - ", "");
                switch (deviceName) {
                    case "em006":
                        deviceName = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                        break;
                    case "em033":
                        deviceName = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                    default:
                }
            default:
        }
        Log.d("SoundIdUtil", "getWiredHeadsetDeviceName: " + deviceName);
        return deviceName;
    }

    /**
     * USB takes priority over an analog wired headset; when neither is on, the listener is never
     * called.
     */
    public static void updateWiredHeadsetName(Context context, HeadsetNameChangeListener nameListener) {
        if (HeadsetUtils.isUsbHeadsetOn()) {
            Log.d("SoundIdUtil", "getWiredHeadsetNameAndReact: isUsbHeadsetOn");
            // Removes the prefix without its trailing space and then trims, so "USB-Audio - em006"
            // becomes "em006" before the switch.
            String deviceName = HeadsetUtils.getUsbHeadsetName(context).replace("USB-Audio -", "").trim();
            switch (deviceName) {
                case "em006":
                    deviceName = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                    break;
                case "em033":
                    deviceName = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                    break;
            }
            Log.d("SoundIdUtil", "getWiredHeadsetNameAndReact: " + deviceName);
            nameListener.onHeadsetNameChange(deviceName);
        } else if (HeadsetUtils.isWiredHeadsetOn(context)) {
            Log.d("SoundIdUtil", "getWiredHeadsetNameAndReact: isWiredHeadsetOn 3.5");
            nameListener.onHeadsetNameChange(context.getResources().getString(R.string.sound_id_wired_analog_headset));
        }
    }

    public static boolean isWiredSoundId(String soundId) {
        return wiredSoundIds.contains(soundId);
    }

    public static boolean isBluetoothSoundId(String soundId) {
        return bluetoothSoundIds.contains(soundId);
    }

    /**
     * @param headsetName 耳机名称
     * @param itemList    长度至少为9
     */
    public static void reportSoundIdTest(String headsetName, int musicType, int[] itemList) {
        // A shorter array is only logged here; the later read of itemList[8] then throws inside
        // the try, so nothing is sent.
        if (itemList.length < 9) {
            Slog.d("SoundIdUtil", "reportSoundIdTestData error, itemList.length<8");
        }
        try {
            // Loads a platform logging class by name, creates an instance through its no-argument
            // constructor, and sends one formatted JSON string through its declared send method.
            @SuppressLint("PrivateApi") Class<?> reporter = Class.forName("android.media.MiuiXlog");
            Object instance = reporter.newInstance();
            @SuppressLint("SoonBlockedPrivateApi") Method send = reporter.getDeclaredMethod("miuiXlogSend", String.class);
            String json = "{\"name\":\"sound_id_test\", \"audio_event\":{\"headset_name\":\"%s\",\"music_type\":\"%d\", \"test_time\":\"%d\",\"test_0\":\"%d\",\"test_1\":\"%d\",\"test_2\":\"%d\",\"test_3\":\"%d\",\"test_4\":\"%d\",\"test_5\":\"%d\",\"test_6\":\"%d\",\"test_7\":\"%d\",\"test_8\":\"%d\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
            // The test_time field is always the constant 6, and only items 0 to 8 are used; any
            // further entries are ignored.
            json=String.format(json,headsetName,musicType,6,
            itemList[0],
            itemList[1],
                    itemList[2],
                    itemList[3],
                    itemList[4],
                    itemList[5],
                    itemList[6],
                    itemList[7],
                    itemList[8]);

            // The send method's int result is only logged.
            int result = (int) send.invoke(instance, json);
            Slog.d("SoundIdUtil", "result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Controller failures are printed and swallowed, so the caller gets no signal.
     */
    public static void setDspEffectMode(int mode){
        try {
            dspController.setEffectMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero-pads gainTable into a fixed 1024-entry table; more than 1024 values makes arraycopy
     * throw before the try, so that failure reaches the caller.
     */
    public static void setDspGainTable(float[] gainTable){
        float[] gainTablePart=new float[1024];
        System.arraycopy(gainTable,0,gainTablePart,0,gainTable.length);
        try {
            dspController.setGainTable(gainTablePart);
        } catch (Exception e) {
            Log.w("SoundIdUtil", "updateSoundIdGainOnADSP: setSoundIdError", e);
        }
    }

    public static void setDspEnable(int enable){
        try {
            dspController.setSoundIdEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads to nine bands; updateSoundIdGain passes six gains, so the last three are 0. More than
     * nine values makes arraycopy throw outside the try.
     */
    public static void setDspBandGains(float[] bandGain) {
        float[] bandGainPart=new float[9];
        System.arraycopy(bandGain,0,bandGainPart,0,bandGain.length);
        try {
            dspController.setSoundIdGain(bandGainPart);
        } catch (Exception e) {
            Log.w("SoundIdUtil", "updateSoundIdGainOnADSP: setSoundIdError", e);
        }
    }

    /**
     * Splits seconds into minutes and the remainder, for example 125 gives 2 and 5, formatted as
     * "02:05"; minutes above 99 simply widen the field.
     */
    public static String formatDuration(int seconds) {
        int min = seconds / 60;
        int sec = seconds - min * 60;
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Drives the DSP from the effect id. Null or empty does nothing, and the no-effect message
     * disables the effect. Any other id enables the effect, then sends its six stored gains padded
     * to nine. A gain field without exactly six values is logged, and zeros are sent.
     */
    public static void updateSoundIdGain(Context context,String effectId){
        Log.d("SoundIdUtil", "updateSoundIdGainOnADSP: effectId " + effectId);
        if (effectId == null || effectId.length() == 0) {
            Log.d("SoundIdUtil", "updateSoundIdGainOnADSP: no soundid current");
        } else if (effectId.equals(context.getResources().getString(R.string.sound_id_no_effect_msg))) {
            setDspEnable(0);
        } else {
            float[] currSoundIdGainList = new float[6];
            // Only the first "###" field, the six-gain list, is used; the eight-gain field plays
            // no part here.
            String gainDataStr = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_personal#" + effectId).split("###")[0];
            String[] gainStrArray = gainDataStr.split(",");
            if (gainStrArray.length != 6) {
                Log.e("SoundIdUtil", "changeBTCurrentSoundId the number of gain is error" + gainDataStr, null);
            } else {
                for (int j = 0; j < gainStrArray.length; j++) {
                    currSoundIdGainList[j] = Float.parseFloat(gainStrArray[j]);
                }
            }
            Log.d("SoundIdUtil", "updateSoundIdGainOnADSP: setSoundIdEnable 1");
            setDspEnable(1);
            Log.d("SoundIdUtil", "updateSoundIdGainOnADSP: setSoundIdGain" + Arrays.toString(currSoundIdGainList));
            setDspBandGains(currSoundIdGainList);
        }
    }
}
