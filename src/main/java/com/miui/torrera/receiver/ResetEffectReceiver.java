/*
 * Restores default sound-effect settings when a reset broadcast with one specific action arrives
 * while a headset is connected. DOLBY_EFFECT is switched on and SPATIAL_EFFECT off after a delay
 * on the main thread. The saved equaliser selection and custom band values are reset from the
 * first entry of a resources preset array.
 */
package com.miui.torrera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miui.torrera.R;

import effect.EffectManager;

import headset.HeadsetUtils;

import app.audio.TorreRaPreferences;

public class ResetEffectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String actionName = intent.getAction();
        Log.d("ResetEffectReceiver", "onReceive: " + actionName);

        // Both conditions must hold. With no headset connected, the broadcast is ignored and
        // nothing is reset.
        if (HeadsetUtils.isHeadsetConnected(context)
                && "com.xiaomi.mihomemanager.resetAppDataOrSetting".equals(actionName)) {
            resetEffects(context);
        }
    }

    private void resetEffects(Context context) {
        EffectManager effectManager = EffectManager.getInstance();
        effectManager.init(context);

        // Reset effect switches after a short delay
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        () -> {
                            // This runs 300 ms later on the main looper, so the preference writes
                            // below happen before these switches change.
                            effectManager.setEnabled(EffectManager.DOLBY_EFFECT, true);
                            effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, false);
                        },
                        300);

        // Reset custom EQ preset
        String defaultCustomEqValues =
                context.getResources().getStringArray(R.array.dax_geq_preset_values)[0];
        // Holds exactly ten bands, so extra preset values are ignored and missing ones stay 0.0.
        // Example: "1,2,x,4" gives 1.0 and 2.0, then stops at the parse error and leaves the
        // remaining eight bands at 0.0.
        float[] geqArray = new float[10];
        String[] customEqValueStrings = defaultCustomEqValues.split(",");
        int numBandsToCopy = Math.min(customEqValueStrings.length, 10);
        for (int i = 0; i < numBandsToCopy; i++) {
            try {
                geqArray[i] = Float.parseFloat(customEqValueStrings[i]);
            } catch (NumberFormatException e) {
                Log.e("ResetEffectReceiver", "", e);
                break;
            }
        }
        // Selects preset id 0 and stores the parsed bands as the custom curve, including any bands
        // left at 0.0.
        TorreRaPreferences.getInstance(context).setSelectGeqId(0);
        TorreRaPreferences.getInstance(context).saveCustomGeq(geqArray);
    }
}
