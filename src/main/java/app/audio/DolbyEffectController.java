package app.audio;

import android.util.Log;

import java.util.Arrays;

import app.effect.EffectManager;
import e.a_2;
import e.b_2;

public class DolbyEffectController {
    private static final boolean isDolbyAvailable = AudioUtils.isSuperEffectEnabled();
    private static final boolean isDolbyOffsetSkipped = AudioUtils.isEqFeatureMaskEnabled();
    private a_2 dolbyEffect;
    private boolean graphicEqSet;

    public abstract static class InstanceHolder {
        public static final DolbyEffectController instance = new DolbyEffectController();

    }

    public static DolbyEffectController getInstance() {
        return InstanceHolder.instance;
    }

    public void initDolbyIfNeeded() {
        a_2 dolbyAudioEffect = this.dolbyEffect;
        if (dolbyAudioEffect != null && !dolbyAudioEffect.hasControl()) {
            Log.d("DolbyEffectController", "initDolbyIfNeed: init");
            this.dolbyEffect.release();
            try {
                a_2 effect = new a_2(0, 0);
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

    public void setDolbyEffect(a_2 dolbyAudioEffect) {
        this.dolbyEffect = dolbyAudioEffect;
    }

    public void setGraphicEqualizerBandGains(int[] origGains) {
        int avgGain = 0;
        initDolbyIfNeeded();
        this.graphicEqSet = true;
        int[] newGains = new int[origGains.length];
        // Gains are centered around their average unless the offset is skipped
        if (!isDolbyOffsetSkipped) {
            avgGain = Arrays.stream(origGains).sum() / origGains.length;
        }
        for (int i = 0; i < origGains.length; i++) {
            newGains[i] = origGains[i] - avgGain;
        }
        if (this.dolbyEffect != null) {
            for (int index = 0; index < this.dolbyEffect.g(); index++) {
                try {
                    this.dolbyEffect.n(index, b_2.GraphicEqualizerBandGains.b(), newGains);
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
        a_2 dolbyAudioEffect = this.dolbyEffect;
        if (dolbyAudioEffect == null) {
            return;
        }
        dolbyAudioEffect.r(Integer.parseInt(profile));
    }
}
