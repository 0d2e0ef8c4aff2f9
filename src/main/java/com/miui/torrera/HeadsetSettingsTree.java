/*
 * Adjusts headset-related entries of a settings search tree according to device and audio state.
 * Each method reads the entry's "resource" column and branches on it. initialize hides entries by
 * returning early, or renames one by rewriting the column before the base setup runs. getStatus
 * reports 1 or 3 from headset connection and effect state, and getIntent opens
 * HeadsetCalibrateActivity for the calibration entry when a headset is present. Entries with other
 * keys fall through to the SettingsTree behaviour.
 */
package com.miui.torrera;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.miui.internal.search.SettingsTree;
import com.miui.player.effect.dirac.DiracUtils;

import headset.HeadsetUtils;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadsetSettingsTree extends SettingsTree {
    protected HeadsetSettingsTree(Context context, JSONObject jo, SettingsTree parent, boolean withSummary) throws JSONException {
        super(context, jo, parent, withSummary);
    }

    @Override
    public boolean initialize() {
        String resKey = getColumnValue("resource");
        // Returning true here skips super.initialize(), so an unsupported entry never gets the
        // base setup.
        if ("music_hifi_title".equals(resKey)) {
            if (!DiracUtils.isSupportHiFi()) {
                return true;
            } else if (Build.DEVICE.equals("scorpio") || Build.DEVICE.equals("lithium")) {
                setColumnValue("resource", "music_hd_title");
            }
        } else if ("music_mi_effect_title".equals(resKey) || "music_equalizer".equals(resKey)) {
            if (!mContext.getResources().getBoolean(R.bool.support_dirac)) {
                return true;
            }
        } else if ("music_title_dolby_control".equals(resKey)) {
            if (!Build.DEVICE.equals("aries")) {
                return true;
            }
        }
        return super.initialize();
    }

    @Override
    protected int getStatus() {
        String resKey = getColumnValue("resource");
        if ("music_mi_effect_title".equals(resKey)) {
            boolean status = HeadsetUtils.isWiredHeadsetOn(mContext);
            // Gives 1 when no wired headset is plugged in or HiFi mode is on, and 3 only with a
            // wired headset and HiFi off.
            return !status || getHiFiState(mContext) ? 1 : 3;
        } else if ("music_equalizer".equals(resKey)) {
            boolean status = HeadsetUtils.isWiredHeadsetOn(mContext);
            if (!status || getHiFiState(mContext)) {
                return 1;
            }
            // A fresh DiracUtils is created on each call and released in the finally block, even
            // if isEnabled throws.
            DiracUtils diracUtil = DiracUtils.newInstance();
            diracUtil.initialize();
            try {
                return diracUtil.isEnabled(mContext) ? 3 : 1;
            } finally {
                diracUtil.release();
            }
        } else if ("music_hifi_title".equals(resKey)) {
            boolean status = HeadsetUtils.isWiredHeadsetOn(mContext);
            return !status ? 1 : 3;
        } else if ("music_headset_calibrate".equals(resKey)) {
            // Unlike the other entries, calibration also counts a USB headset as connected.
            boolean status = HeadsetUtils.isWiredHeadsetOn(mContext) || HeadsetUtils.isUsbHeadsetOn();
            return !status ? 1 : 3;
        }
        return super.getStatus();
    }

    private boolean getHiFiState(Context context) {
        if (!DiracUtils.isSupportHiFi()) {
            return false;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String state = am.getParameters("hifi_mode");
        // Any reply without the substring "false" counts as on: "hifi_mode=true" gives true,
        // "hifi_mode=false" gives false, and a null reply counts as off.
        return state != null && !state.contains("false");
    }

    @Override
    public Intent getIntent() {
        String resKey = getColumnValue("resource");
        // Without a headset, the calibration entry falls back to the base intent.
        boolean isHeadset = HeadsetUtils.isWiredHeadsetOn(mContext) || HeadsetUtils.isUsbHeadsetOn();
        if ("music_headset_calibrate".equals(resKey)) {
            if (isHeadset) {
                return new Intent(mContext, HeadsetCalibrateActivity.class);
            }
        }
        return super.getIntent();
    }
}
