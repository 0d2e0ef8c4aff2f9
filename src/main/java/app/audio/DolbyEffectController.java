/*
 * Pushes graphic equalizer gains and profile choices to a Dolby audio effect held by a
 * process-wide singleton. The effect object must first be handed in through setDolbyEffect. Before
 * each write, initDolbyIfNeeded replaces the effect when it has lost control; a failed rebuild
 * leaves it null, so later writes are skipped. Equalizer gains are also forwarded to EffectManager
 * when the firmware effect flag is on.
 */
package app.audio;

import android.util.Log;

import java.util.Arrays;

import effect.EffectManager;
import com.dolby.dax.DolbyAudioEffect;
import com.dolby.dax.DsParams;

public class DolbyEffectController {
    private static final boolean isDolbyAvailable = AudioUtils.isSuperEffectEnabled();
    private static final boolean isDolbyOffsetSkipped = AudioUtils.isEqFeatureMaskEnabled();
    private DolbyAudioEffect dolbyEffect;
    private boolean graphicEqSet;

    /**
     * The nested holder delays construction until getInstance first reads it, and class
     * initialization guarantees it happens only once.
     */
    public abstract static class InstanceHolder {
        public static final DolbyEffectController instance = new DolbyEffectController();

    }

    public static DolbyEffectController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A null effect stays null here, so nothing is created until setDolbyEffect supplies one.
     */
    public void initDolbyIfNeeded() {
        DolbyAudioEffect dolbyAudioEffect = this.dolbyEffect;
        if (dolbyAudioEffect != null && !dolbyAudioEffect.hasControl()) {
            Log.d("DolbyEffectController", "initDolbyIfNeed: init");
            this.dolbyEffect.release();
            try {
                DolbyAudioEffect effect = new DolbyAudioEffect(0, 0);
                this.dolbyEffect = effect;
                if (!effect.hasControl()) {
                    Log.w("DolbyEffectController", "initDolbyIfNeed: Dolby effect create but has no control");
                }
            } catch (RuntimeException e) {
                Log.e("DolbyEffectController", "Failed to init DolbyAudioEffect", e);
                this.dolbyEffect = null;
            }
        }
    }

    public boolean isGraphicEqSet() {
        return this.graphicEqSet;
    }

    public void setDolbyEffect(DolbyAudioEffect dolbyAudioEffect) {
        this.dolbyEffect = dolbyAudioEffect;
    }

    public void setGraphicEqualizerBandGains(int[] origGains) {
        int avgGain = 0;
        initDolbyIfNeeded();
        // This is set before the null check, so it reads true even when no effect received the
        // gains.
        this.graphicEqSet = true;
        int[] newGains = new int[origGains.length];
        // Gains are centered around their average unless the offset is skipped
        if (!isDolbyOffsetSkipped) {
            // Integer division truncates. For example, gains {3, 6, 10} sum to 19 and average 6,
            // giving {-3, 0, 4}. An empty array throws ArithmeticException here.
            avgGain = Arrays.stream(origGains).sum() / origGains.length;
        }
        for (int i = 0; i < origGains.length; i++) {
            newGains[i] = origGains[i] - avgGain;
        }
        if (this.dolbyEffect != null) {
            // Every profile gets the same gains, and a failure on one profile is logged without
            // stopping the rest.
            for (int index = 0; index < this.dolbyEffect.getNumOfProfiles(); index++) {
                try {
                    this.dolbyEffect.setDapParameter(index, DsParams.GraphicEqualizerBandGains.toInt(), newGains);
                } catch (Exception e) {
                    Log.e("DolbyEffectController", "setGraphicEqualizerBandGains: ", e);
                }
            }
            if (AudioUtils.isFweffectEnabled()) {
                EffectManager.getInstance().setEqualizerBandGains(newGains);
            }
        }
    }

    public void setProfile(String profile) {
        initDolbyIfNeeded();
        DolbyAudioEffect dolbyAudioEffect = this.dolbyEffect;
        if (dolbyAudioEffect == null) {
            return;
        }
        // The profile must be a decimal integer string, or parseInt throws NumberFormatException
        // to the caller.
        dolbyAudioEffect.setProfile(Integer.parseInt(profile));
    }
}
