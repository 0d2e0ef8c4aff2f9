/*
 * Exposes sound-effect actions through ContentProvider.call. A caller passes an action identifier
 * under "type" and an argument under "in", and gets back a Bundle whose target_code reports the
 * outcome. Requests without extras, or from a package that AudioUtils does not accept as
 * system-signed, are answered through putData with status -1. The settings-jump action is handled
 * before any effect check. The effect-select and spatial-audio actions need the framework effect
 * feature and go through the shared EffectManager singleton; query, insert, delete and update
 * return null or 0 and change nothing.
 */
package com.miui.torrera.provider;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import effect.EffectManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActionProvider extends ContentProvider {
    private static final String ACTION_AUDIO_EFFECT_SELECT = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/audio_effect_select]:0:1.0";
    private static final String ACTION_JUMP_SOUND_EFFECTS_SETTINGS = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/jump_sound_effects_settings]:0:1.0";
    private static final String ACTION_SPATIAL_AUDIO_CONTROL = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/spatial_audio_control]:0:1.0";
    /**
     * Returned as target_code when AudioUtils reports the framework effect feature is off. It is
     * kept distinct from -1 (effect unsupported, unavailable or bad argument) and -2 (unknown
     * action).
     */
    private static final int NONE_SUPPORT_FWEFFECT_CODE = -11;
    private static final String TAG = "TorreRaActionProvider";
    /**
     * Result of jumpSoundEffectsSettings when the headset settings screen is already on top. call
     * passes it to putData as the status, so target_code is still 0 in that case and the -10
     * appears only inside target_out.
     */
    public static int alreadyInSettingsCode = -10;
    private EffectManager effectManager;
    /**
     * Status reported once jumpSoundEffectsSettings has started the launch thread; the launch
     * itself is not waited for.
     */
    public static int defaultResult = 0;
    private static final String TARGET_IN = "in";
    private static final String TARGET_OUT = "target_out";
    private static final String TARGET_TYPE = "type";
    private static final String TARGET_KEY = "key";
    private static final String TARGET_STATUS = "status";
    private static final String TARGET_CODE = "target_code";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Only the rejection path and the settings-jump path set target_out; every other path sets
     * only target_code, to 0 on success or to a negative code.
     */
    @Override
    public Bundle call(String method, String arg, Bundle bundle) {
        Log.d(TAG, "call enter");
        Bundle data = new Bundle();
        // The signature is checked before any extras are read. A rejected call still gets
        // target_code 0 from putData, with -1 carried as the status in target_out.
        if (bundle == null || !AudioUtils.isSystemSignature(getContext(), getCallingPackage())) {
            Log.d(TAG, "extras is null invalid");
            putData(data, -1);
            return data;
        }

        // Missing keys or null values give empty strings, so a bundle without "type" reaches the
        // default branch and yields -2, or -11 if the feature is off.
        String actionType = bundle.getString(TARGET_TYPE, "");
        String actionIn = bundle.getString(TARGET_IN, "");

        // Checked first so this action works even when the framework effect feature is disabled.
        if (ACTION_JUMP_SOUND_EFFECTS_SETTINGS.equals(actionType)) {
            putData(data, jumpSoundEffectsSettings());
            return data;
        }
        if (AudioUtils.isFweffectEnabled()) {
            // The instance is kept in a field but is fetched again and re-initialised with the
            // provider's context on every effect call.
            effectManager = EffectManager.getInstance();
            effectManager.init(getContext());
            // actionType is never null here because getString was given a default, so the string
            // switch cannot throw.
            switch (actionType) {
                case ACTION_AUDIO_EFFECT_SELECT: {
                    // Matching is by substring, so an argument such as {"effect":"dolby_effect"}
                    // selects this effect. If both effect names appear, this first test wins.
                    if (actionIn.contains("dolby_effect")) {
                        // Both isSupported and isAvailable must hold. The code only switches the
                        // requested effect on and does not itself switch the other one off.
                        if (effectManager.isSupported(EffectManager.DOLBY_EFFECT)
                                && effectManager.isAvailable(EffectManager.DOLBY_EFFECT)) {
                            effectManager.setEnabled(EffectManager.DOLBY_EFFECT, true);
                            data.putInt(TARGET_CODE, 0);
                        } else {
                            data.putInt(TARGET_CODE, -1);
                            Log.e(TAG, "Dolby effect is not supported or unavailable!");
                        }
                    } else if (actionIn.contains("torrera_effect")) {
                        if (effectManager.isSupported(EffectManager.TORRERA_EFFECT)
                                && effectManager.isAvailable(EffectManager.TORRERA_EFFECT)) {
                            effectManager.setEnabled(EffectManager.TORRERA_EFFECT, true);
                            data.putInt(TARGET_CODE, 0);
                        } else {
                            data.putInt(TARGET_CODE, -1);
                            Log.e(TAG, "Torrera effect is not supported or unavailable!");
                        }
                    } else {
                        data.putInt(TARGET_CODE, -1);
                        Log.e(TAG, "Do not support this audio effect!");
                    }
                    break;
                }
                case ACTION_SPATIAL_AUDIO_CONTROL: {
                    // Support is checked before the argument, so an unavailable effect reports -1
                    // even when the argument is malformed.
                    if (effectManager.isSupported(EffectManager.SPATIAL_EFFECT)
                            && effectManager.isAvailable(EffectManager.SPATIAL_EFFECT)) {
                        // "open" is tested before "close", so an argument containing both turns
                        // the effect on. One containing neither gives -1 without changing
                        // anything.
                        if (actionIn.contains("open")) {
                            effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, true);
                            data.putInt(TARGET_CODE, 0);
                        } else if (actionIn.contains("close")) {
                            effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, false);
                            data.putInt(TARGET_CODE, 0);
                        } else {
                            data.putInt(TARGET_CODE, -1);
                        }
                    } else {
                        data.putInt(TARGET_CODE, -1);
                        Log.e(TAG, "Spatial audio is not supported or unavailable!");
                    }
                    break;
                }
                default:
                    data.putInt(TARGET_CODE, -2);
                    Log.e(TAG, "Invalid action!");
                    break;
            }
        } else {
            data.putInt(TARGET_CODE, NONE_SUPPORT_FWEFFECT_CODE);
            Log.e(TAG, "Do not support FWAudioEffect");
        }

        String targetOut = '"' + TARGET_KEY + "\":\"" + actionType + '"';
        targetOut = '{' + targetOut + '}';
        Log.i(TAG, "target_out:" + targetOut);
        Log.i(TAG, "in:" + actionIn);
        return data;
    }

    /**
     * Writes {"status":status} to target_out and sets target_code to 0. If the object throws JSONException,
     * neither key is written.
     */
    private void putData(Bundle data, int status) {
        try {
            JSONObject json = new JSONObject();
            json.put(TARGET_STATUS, status);
            data.putString(TARGET_OUT, json.toString());
            data.putInt(TARGET_CODE, 0);
        } catch (JSONException e) {
            Log.e(TAG, "putData error: " + e);
        }
    }

    /**
     * Returns alreadyInSettingsCode if the top task's top activity is the headset settings screen.
     * Otherwise it starts that screen on a new thread and returns defaultResult at once. Any
     * exception in the top-task check is logged, and the launch goes ahead anyway.
     */
    private int jumpSoundEffectsSettings() {
        Context context = getContext();
        try {
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only the single most recent task is asked for, since just its top activity is
                // compared.
                List<ActivityManager.RunningTaskInfo> topActivity = am.getRunningTasks(1);
                if (topActivity != null && !topActivity.isEmpty()) {
                    ComponentName topName = topActivity.get(0).topActivity;
                    Log.i(TAG, "jumpSoundEffectsSettings topActivity " + topName);
                    if (topName != null && "com.miui.torrera.HeadsetSettingsActivity".equals(topName.getClassName())) {
                        return alreadyInSettingsCode;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get topActivity error: " + e);
        }

        // The application context is used so the background thread does not hold the provider's
        // context. If context is null, the reference is empty and no activity is started.
        Context ctx = context != null ? context.getApplicationContext() : context;
        WeakReference<Context> contextReference = new WeakReference<>(ctx);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("miui.intent.action.HEADSET_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setComponent(new ComponentName("com.miui.torrera",
                            "com.miui.torrera.HeadsetSettingsActivity"));
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TOP removes any activities above an existing instance of the screen in
                    // its task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (contextReference.get() != null) {
                        contextReference.get().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return defaultResult;
    }
}
