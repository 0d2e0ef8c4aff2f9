/*
 * Wraps a DolbyAudioEffect handed in through setDolbyAudioEffect and is reached as a lazily
 * created singleton. setDolbyAudioEffect must run first, because initDolbyIfNeed only replaces an
 * existing effect that has lost control; with none set, setProfile and the equalizer methods fail
 * on null. Equalizer writes are centred on their mean and pushed to every profile.
 */
package com.miui.torrera.util;

import android.util.Log;

import com.dolby.dax.DolbyAudioEffect;
import com.dolby.dax.DsParams;

import java.util.Arrays;

public class DolbyEffectController {
    private final static String TAG = "DolbyEffectController";

    private DolbyAudioEffect mDolbyAudioEffect;
    /**
     * Set to true on each equalizer write; nothing in this class resets it to false.
     */
    private boolean geqChanged;

    public void setDolbyAudioEffect(DolbyAudioEffect dax) {
        mDolbyAudioEffect = dax;
    }

    public boolean isGeqChanged() {
        return geqChanged;
    }

    public static DolbyEffectController getInstance() {
        return DolbyEffectControllerHolder.sInstance;
    }

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance at that point.
     */
    public static class DolbyEffectControllerHolder {
        public static final DolbyEffectController sInstance = new DolbyEffectController();
    }

    public void setProfile(String profile) {
        initDolbyIfNeed();
        mDolbyAudioEffect.setProfile(Integer.parseInt(profile));
    }

    /**
     * When the current effect has lost control, it is released and a new DolbyAudioEffect(0,0)
     * takes its place; the new instance is not rechecked.
     */
    public void initDolbyIfNeed(){
        if (mDolbyAudioEffect != null && !mDolbyAudioEffect.hasControl()){
            Log.d(TAG, "initDolbyIfNeed: init");
            mDolbyAudioEffect.release();
            mDolbyAudioEffect = new DolbyAudioEffect(0,0);
        }
    }
    public void setGraphicEqualizerBandGains(int[] gain) {
        initDolbyIfNeed();
        geqChanged = true;
        int[] dataDap = new int[gain.length];
        // Uses an integer mean, truncated toward zero, so the array must not be empty. Example:
        // {4, 2, -3} sums to 3, the mean is 1, and the gains sent are {3, 1, -4}.
        int avg = Arrays.stream(gain).sum() / gain.length;
        for (int i = 0; i < gain.length; i++)

            dataDap[i] = gain[i] - avg;
        // Writes the same centred gains to each profile index; a failure on one profile is logged
        // and the loop continues.
        for (int i = 0; i < mDolbyAudioEffect.getNumOfProfiles(); i ++)
            try {
                mDolbyAudioEffect.setDapParameter(i, DsParams.GraphicEqualizerBandGains.toInt(), dataDap);
            } catch (Exception e) {
                Log.e(TAG, "setGraphicEqualizerBandGains: ", e);
            }
    }

    /**
     * Skips initDolbyIfNeed, so it reads whichever effect instance is current.
     */
    public int[] getGraphicEqualizerBandGains(){
        return mDolbyAudioEffect.getGeqBandGains();
    }
}
