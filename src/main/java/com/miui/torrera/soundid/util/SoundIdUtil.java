/*
 * Static helpers for a SoundID headset effect feature. They find the output device active on a
 * stream through a reflective AudioManager call, and resolve the headset name: wired and USB names
 * are resolved in the same call, Bluetooth names later from a profile-proxy callback. Names reach
 * callers through HeadsetNameChangeListener, and a drawable is chosen for the headset. Effects
 * live in the "soundIdData" preference file under sound_id_current#<deviceType>, sound_id_list and
 * sound_id_personal#<id>; the last holds "###"-separated gain lists and a name. Enable flags and
 * gains go to one shared MiSoundUtils instance, which is initialized once when the class loads.
 */
package com.miui.torrera.soundid.util;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.util.Slog;

import com.miui.torrera.HeadsetUtil;
import com.miui.torrera.PreferenceUtil;
import com.miui.torrera.R;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import com.miui.player.effect.dirac.MiSoundUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class SoundIdUtil {
    private static final String TAG = "SoundIdUtil";

    /**
     * Single engine instance shared by every enable and gain method below, so all of them act on
     * the same initialized object.
     */
    private static final MiSoundUtils torreRaUtils = new MiSoundUtils();

    static {
        // Runs once at class load, before any static method can reach torreRaUtils.
        torreRaUtils.initialize();
    }

    /**
     * Always throws, so the class cannot be instantiated even through reflection.
     */
    private SoundIdUtil() {
        throw new IllegalStateException("SoundIdUtil class");
    }

    /**
     * Resolves the active music-stream device first, then picks the lookup table for that device
     * group; an unresolved device (-1) takes the default branch.
     */
    public static int getPictureOfHeadset(String mDeviceName, Context context) {
        int deviceTypeUseNow = getDeviceTypeUseNow(AudioManager.STREAM_MUSIC, context);
        switch (deviceTypeUseNow) {
            // wired headset / headphone, usb device, usb headset
            case 8:
            case 4:
            case 16384:
            case 67108864:
                // The two localized names compared here are the same strings
                // getWiredHeadsetNameAndReact and getWiredHeadsetDeviceName substitute for "em006"
                // and "em033", so those two models get dedicated drawables.
                String em006 = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                String typec = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                if (mDeviceName.equals(em006)) {
                    return R.drawable.headset_mi_em006;
                } else if (mDeviceName.equals(typec)) {
                    return R.drawable.headset_mi_em033;
                } else {
                    // Any other wired name falls back to the "default" entry of the wired map.
                    return SoundIdConfig.headsetWiredMap.containsKey(mDeviceName) ? SoundIdConfig.headsetWiredMap.get(mDeviceName) : SoundIdConfig.headsetWiredMap.get("default");
                }
            // bluetooth sco / a2dp outputs
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
                // Bluetooth names are matched exactly against the Bluetooth map, with its
                // "default" entry as the fallback.
                if (SoundIdConfig.headsetBTPictureMap.containsKey(mDeviceName)) {
                    return SoundIdConfig.headsetBTPictureMap.get(mDeviceName);
                } else {
                    return SoundIdConfig.headsetBTPictureMap.get("default");
                }
            // Unknown device types, including the -1 returned when reflection fails, reuse the
            // Bluetooth default picture.
            default:
                Log.d(TAG, "getPictureOfHeadset: not device to use " + deviceTypeUseNow);
                return SoundIdConfig.headsetBTPictureMap.get("default");
        }
    }

    // 通过蓝牙 profile 代理获取已连接蓝牙耳机的名称
    public static void getBTHeadsetNameAndReact(Context context, HeadsetNameChangeListener listener) {
        // Asynchronous: the name arrives later through the listener, not as a return value;
        // nothing is reported when Bluetooth is off.
        if (HeadsetUtil.isBluetoothSetOn()) {
            Log.d(TAG, "getHeadsetNameAndReact: is bt on");
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);


            // The HEADSET profile takes precedence; A2DP is used only when the headset profile is
            // not connected.
            int bluetoothProfile = -1;
            if (headset == BluetoothProfile.STATE_CONNECTED) {
                bluetoothProfile = BluetoothProfile.HEADSET;
            } else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                bluetoothProfile = BluetoothProfile.A2DP;
            }

            // The service listener fires once the proxy binds, and the listener is called from
            // that callback.
            mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Only A2DP and HEADSET proxies produce a name; any other proxy type closes
                    // without notifying the listener.
                    if (proxy instanceof BluetoothA2dp) {
                        String mDeviceName = HeadsetUtil.getBluetoothDeviceName(
                                "NO HEADSET", BluetoothA2dp.class, proxy);
                        Log.i(TAG, "onServiceConnected a2dp: mDeviceName " + mDeviceName);
                        listener.onHeadsetNameChange(mDeviceName);
                    } else if (proxy instanceof BluetoothHeadset) {
                        String mDeviceName = HeadsetUtil.getBluetoothDeviceName(
                                "NO HEADSET", BluetoothHeadset.class, proxy);
                        Log.i(TAG, "onServiceConnected headset: mDeviceName " + mDeviceName);
                        listener.onHeadsetNameChange(mDeviceName);
                    }
                    // The proxy is released right after one name lookup, so every call binds a
                    // fresh proxy.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.i(TAG, "onServiceDisconnected: ");
                }
            }, bluetoothProfile);
        }
    }

    /*
     * 获取有线设备名称
     * */
    public static void getWiredHeadsetNameAndReact(Context context, HeadsetNameChangeListener listener) {
        // A USB headset is checked before an analog 3.5 mm one; when neither is on, the listener
        // is never called.
        if (HeadsetUtil.isUsbHeadsetOn()) {
            Log.d(TAG, "getWiredHeadsetNameAndReact: isUsbHeadsetOn");
            String mDeviceName = HeadsetUtil.getUsbHeadsetDeviceName(context);
            // Strips the "USB-Audio -" prefix and trims, so "USB-Audio - em006" becomes "em006"
            // before the model mapping below.
            mDeviceName = mDeviceName.replace("USB-Audio -", "").trim();
            switch (mDeviceName) {
                case "em006":
                    mDeviceName = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                    break;
                case "em033":
                    mDeviceName = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                    break;
                default:
            }
            Log.d(TAG, "getWiredHeadsetNameAndReact: " + mDeviceName);
            listener.onHeadsetNameChange(mDeviceName);
        } else if (HeadsetUtil.isWiredHeadsetOn(context)) {
            String mDeviceName = context.getResources().getString(R.string.sound_id_wired_analog_headset);
            Log.d(TAG, "getWiredHeadsetNameAndReact: isWiredHeadsetOn 3.5");
            listener.onHeadsetNameChange(mDeviceName);
        }
    }

    /**
     * Splits seconds into minutes and remainder, for example 125 gives "02:05"; %02d only pads, so
     * 6000 gives "100:00".
     */
    public static String timeIntToString(int mTimeOfSecond) {
        int minute = mTimeOfSecond / 60;
        int second = mTimeOfSecond - minute * 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Returns -1 when the asset cannot be opened or read.
     */
    public static int getTimeOfMusic(Context context, String musicName) {
        int mTimeOfSecond = -1;
        try (InputStream musicStream = context.getResources().getAssets().open(musicName)) {
            // Divides the stream's available byte count by 192000 and rounds up, so 1,000,000
            // bytes gives 6 (5.2 rounded up).
            mTimeOfSecond = (int) Math.ceil(musicStream.available() / (48000.0 * 4));
        } catch (IOException e) {
            Log.e(TAG, "start: timeOfSecond error " + mTimeOfSecond);
            e.printStackTrace();
        }
        return mTimeOfSecond;
    }

    // 根据设备类型转换有线耳机的显示名称，USB 耳机的名称会去掉前缀并映射到已知型号
    public static String getWiredHeadsetDeviceName(Context context, int audioDeviceOutWiredHeadset, String mDeviceName) {
        // Names are rewritten only for the two groups below; any other device type returns the
        // passed name unchanged.
        switch (audioDeviceOutWiredHeadset) {
            case 4:
            case 8:
                Log.d(TAG, "getWiredHeadsetDeviceName: 3.5");
                mDeviceName = context.getResources().getString(R.string.sound_id_wired_analog_headset);
                break;
            case 67108864:
            case -2113929216:
                Log.d(TAG, "getWiredHeadsetDeviceName: usb");
                // Removes "USB-Audio - " including the trailing space, with no trim, then maps the
                // two known model ids to their localized names.
                mDeviceName = mDeviceName.replace("USB-Audio - ", "");
                switch (mDeviceName) {
                    case "em006":
                        mDeviceName = context.getResources().getString(R.string.music_dirac_mode_reduction_noise);
                        break;
                    case "em033":
                        mDeviceName = context.getResources().getString(R.string.music_dirac_mode_piston_typec);
                        break;
                    default:
                        // nothing ,default is right
                }
                break;
            default:
                // nothing, default is right
        }
        Log.d(TAG, "getWiredHeadsetDeviceName: " + mDeviceName);
        return mDeviceName;
    }

    /**
     * Each call consumes one number from a persisted counter, so calling it twice yields two
     * different names.
     */
    public static String getSoundIdDefaultName(Context context) {
        String idx = PreferenceUtil.getString(context, "soundIdData", "sound_id_default_num").trim();
        Log.d(TAG, "getSoundIdDefaultName: " + idx);
        if (null == idx || idx.isEmpty()) {
            idx = "1";
        } else {
            // Increments the stored counter, for example "3" becomes "4"; an empty value starts
            // the sequence at "1".
            idx = String.valueOf(Integer.parseInt(idx) + 1);
        }
        String name = context.getResources().getString(R.string.sound_id_default_effect_name);
        name = String.format(name, idx);
        // The new number is written back before returning, so the next call continues from it.
        PreferenceUtil.setString(context, "soundIdData", "sound_id_default_num", idx);
        return name;
    }

    /**
     * Looks up the effect name stored in the preference file for the given effect id.
     */
    public static String getEffectNameByEffectId(Context context, String effectId) {
        // The record under sound_id_personal#<id> has the layout "<six gains>###<eight
        // gains>###<name>".
        Log.d(TAG, "getEffectNameByEffectId: effectId " + effectId);
        String soundIDInfo = PreferenceUtil.getString(context, "soundIdData",
                "sound_id_personal#" + effectId);
        Log.d(TAG, "getEffectNameByEffectId: effectId " + effectId + "soundIDInfo " + soundIDInfo);
        String effectName = "";
        if (!soundIDInfo.isEmpty()) {
            String[] soundIdParts = soundIDInfo.split("###");
            // The name is returned only when the record splits into exactly three parts; otherwise
            // the result is an empty string.
            if (soundIdParts.length == 3) {
                effectName = soundIdParts[2];
            }
        }
        return effectName;
    }

    public static String getEffectNameByDeviceType(Context context, String deviceType) {
        String effectId = getEffectIdByDeviceType(context, deviceType);
        String effectName = getEffectNameByEffectId(context, effectId);
        Log.d(TAG, "getSoundIdNameByDeviceType: deviceType " + deviceType + " effectName " + effectName);
        return effectName;
    }

    /**
     * Returns the current effect id for the device only when it is the no-effect string or is
     * listed in the comma-separated sound_id_list; otherwise it returns "".
     */
    public static String getEffectIdByDeviceType(Context context, String deviceType) {
        String effectId = PreferenceUtil.getString(context, "soundIdData"
                , "sound_id_current#" + deviceType);
        Log.d(TAG, "getEffectIdByDeviceType:  " + effectId);
        String v = PreferenceUtil.getString(context, "soundIdData", "sound_id_list");
        ArrayList<String> soundIdList = new ArrayList<>(Arrays.asList(v.split(",")));
        // && binds tighter than ||, so "" results when the id is null, or when it is neither the
        // no-effect string nor in the list; for list "a,b" and current "c", the result is "".
        return effectId == null || !effectId.equals(context.getResources().getString(R.string.sound_id_no_effect_msg))
                && !soundIdList.contains(effectId) ? "" : effectId;
    }

    public static void updateSoundIdGainOnADSP(Context context, String effectId) {
        Log.d(TAG, "updateSoundIdGainOnADSP: effectId " + effectId);
        // A null or empty id leaves the engine untouched, neither enabling nor disabling it.
        if (effectId == null || effectId.length() == 0) {
            Log.d(TAG, "updateSoundIdGainOnADSP: no soundid current");
            return;
        }
        // The no-effect marker disables the engine instead of loading gains.
        if (effectId.equals(context.getResources().getString(R.string.sound_id_no_effect_msg))) {
            setSoundIdEnable(0);
        } else {
            // Only the first "###" section is read, and it must hold exactly six comma-separated
            // values.
            float[] targetSoundIdGain = new float[6];
            String mGain = PreferenceUtil.getString(
                    context, "soundIdData",
                    "sound_id_personal#" + effectId).split("###")[0];
            String[] mSetGain = mGain.split(",");
            // On a wrong count the array keeps its zeros, and the engine is still enabled below
            // with those zero gains.
            if (mSetGain.length != 6) {
                Log.e(TAG, "changeBTCurrentSoundId the number of gain is error" + mGain);
            } else {
                for (int j = 0; j < mSetGain.length; j++) {
                    targetSoundIdGain[j] = Float.parseFloat(mSetGain[j]);
                }
            }
            Log.d(TAG, "updateSoundIdGainOnADSP: setSoundIdEnable 1");
            // Enable is sent before the gains, matching the order used elsewhere for this engine.
            setSoundIdEnable(1);
            Log.d(TAG, "updateSoundIdGainOnADSP: setSoundIdGain" + Arrays.toString(targetSoundIdGain));
            setSoundIdGain(targetSoundIdGain);
        }
    }

    /**
     * Returns an empty list when no record exists, otherwise exactly two arrays: six values from
     * the first section, then eight from the second.
     */
    public static ArrayList<float[]> getGainByEffectName(Context context, String effectName) {
        ArrayList<float[]> gains = new ArrayList<>(2);
        String soundIDInfo = PreferenceUtil.getString(context, "soundIdData",
                "sound_id_personal#" + effectName);
        if (soundIDInfo.isEmpty()) {
            return gains;
        }
        // Both sections are read by index, so the record needs at least one "###" separator.
        String gainStr3 = soundIDInfo.split("###")[0];
        String gainStr64 = soundIDInfo.split("###")[1];

        float[] gainResult3 = new float[6];
        String[] gainStr3Array = gainStr3.split(",");
        if (gainStr3Array.length != 6) {
            Log.e(TAG, "changeBTCurrentSoundId: the number of gainStr3Array is error" + Arrays.toString(gainStr3Array));
        } else {
            for (int j = 0; j < gainStr3Array.length; j++) {
                gainResult3[j] = Float.parseFloat(gainStr3Array[j]);
            }
        }
        // Added even when parsing was skipped, leaving an all-zero array in that slot.
        gains.add(gainResult3);

        float[] gainResult64 = new float[8];
        String[] gainStr64Array = gainStr64.split(",");
        if (gainStr64Array.length != 8) {
            Log.e(TAG, "changeBTCurrentSoundId: the number of gainStr64Array is error" + gainStr64);
        } else {
            for (int j = 0; j < gainStr64Array.length; j++) {
                gainResult64[j] = Float.parseFloat(gainStr64Array[j]);
            }
        }
        gains.add(gainResult64);
        return gains;
    }

    /**
     * Copies the gains into a nine-slot array; six gains leave slots 6 to 8 at zero, and at most
     * nine values fit.
     */
    public static void setSoundIdGain(float[] targetSoundIdGain) {
        float[] gainSet = new float[9];
        System.arraycopy(targetSoundIdGain, 0, gainSet, 0, targetSoundIdGain.length);
        try {
            // Engine errors are logged and swallowed, so callers cannot tell whether the gains
            // were applied.
            torreRaUtils.setSoundIdGain(gainSet);
        } catch (Exception e) {
            Log.w(TAG, "updateSoundIdGainOnADSP: setSoundIdError", e);
        }
    }

    /**
     * Reads the flag straight from the shared engine, with no exception handling, unlike the
     * setters.
     */
    public static int getSoundIdEnable() {
        return torreRaUtils.getSoundIdEnable();
    }
    public static void setSoundIdEnable(int enable) {
        try {
            torreRaUtils.setSoundIdEnable(enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取当前正在使用的输出设备
    public static int getDeviceTypeUseNow(int StreamType, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int deviceUseNow = -1;
        try {
            // getDevicesForStream is invoked by reflection, and its int result is treated as a
            // device bitmask compared against the case values in the callers.
            Class audioManagerPrivateClass = Class.forName("android.media.AudioManager");
            Method method_getDevice = audioManagerPrivateClass.getMethod("getDevicesForStream", int.class);
            deviceUseNow = (int) method_getDevice.invoke(audioManager, StreamType);
            Log.d(TAG, "getDeviceUseNow: " + deviceUseNow);
            return deviceUseNow;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Any reflection failure yields -1, which callers route to their default or "NO HEADSET"
        // branches.
        return -1;
    }

    /**
     * flagFrom is passed as the stream type for the device lookup.
     */
    public static void getDeviceNameUseNow(Context context, int flagFrom, HeadsetNameChangeListener listener) {
        int deviceTypeUseNow = getDeviceTypeUseNow(flagFrom, context);
        Log.d(TAG, "getDeviceNameUseNow: deviceType " + deviceTypeUseNow);
        switch (deviceTypeUseNow) {
            // wired headset / headphone, usb device, usb headset
            case 8:
            case 4:
            case 16384:
            case 67108864:
                // The active device must also be confirmed by HeadsetUtil before naming it;
                // otherwise "NO HEADSET" is reported.
                if (!HeadsetUtil.isWiredOrUsbHeadseton(context)) {
                    Log.d(TAG, "getDeviceNameUseNow: HeadsetUtil.isWiredOrUsbHeadseton is false");
                    listener.onHeadsetNameChange("NO HEADSET");
                } else {
                    getWiredHeadsetNameAndReact(context, listener);
                }
                break;
            // bluetooth sco / a2dp outputs
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
                // For Bluetooth outputs, A2DP must be in use before the asynchronous proxy lookup
                // starts.
                if (!HeadsetUtil.isBtA2dpInUse(context)) {
                    Log.d(TAG, "getDeviceNameUseNow: HeadsetUtil.isBtA2dpInUse() == false");
                    listener.onHeadsetNameChange("NO HEADSET");
                } else {
                    getBTHeadsetNameAndReact(context, listener);
                }
                break;
            // Every unrecognized device type reports "NO HEADSET" at once.
            default:
                Log.d(TAG, "getDeviceNameUseNow: no device, use " + deviceTypeUseNow);
                listener.onHeadsetNameChange("NO HEADSET");
        }
    }

    /**
     * Sends one test result through the platform class android.media.MiuiXlog, loaded by
     * reflection; test_time is always 6 and test_0 to test_8 take gainResult[0] to gainResult[8].
     */
    public static void reportSoundIdTestData(String headsetName, int musicType, int[] gainResult) {
        // A shorter array is only logged here; indexing it below then throws inside the try, so no
        // event is sent.
        if (gainResult.length < 9) {
            Slog.d(TAG, "reportSoundIdTestData error, itemList.length<8");
        }

        try {
            Class<?> MiuiXlog = Class.forName("android.media.MiuiXlog");
            Object mObj = MiuiXlog.newInstance();
            Method miuiXlogSend = MiuiXlog.getDeclaredMethod("miuiXlogSend", String.class);
            String audioEvent = String.format("{" +
                            "\"name\":\"sound_id_test\", " +
                            "\"audio_event\":" +
                            "{\"headset_name\":\"%s\"," +
                            "\"music_type\":\"%d\", " +
                            "\"test_time\":\"%d\"," +
                            "\"test_0\":\"%d\"," +
                            "\"test_1\":\"%d\"," +
                            "\"test_2\":\"%d\"," +
                            "\"test_3\":\"%d\"," +
                            "\"test_4\":\"%d\"," +
                            "\"test_5\":\"%d\"," +
                            "\"test_6\":\"%d\"," +
                            "\"test_7\":\"%d\"," +
                            "\"test_8\":\"%d\"" +
                            "}," +
                            "\"dgt\":\"null\"," +
                            "\"audio_ext\":\"null\"}",
                    headsetName,
                    musicType,
                    6,
                    gainResult[0],
                    gainResult[1],
                    gainResult[2],
                    gainResult[3],
                    gainResult[4],
                    gainResult[5],
                    gainResult[6],
                    gainResult[7],
                    gainResult[8]
            );
            // The send result is cast to int and logged; any exception from loading, formatting or
            // invoking is caught in the catch block below.
            int result = (int) miuiXlogSend.invoke(mObj, audioEvent);
            Slog.d(TAG, "result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
