package com.miui.torrera;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager takes only "k=v;" strings; a device's audio HAL also takes the plain
 * "k=v" the app sends, and answers getParameters("k") with "k=v" for what was set, as the HAL
 * does (Robolectric answers null for all). Everything else is Robolectric's.
 */
@Implements(AudioManager.class)
public class LenientAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }

    @Implementation
    @Override
    protected String getParameters(String keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys.split(";")) {
            if (getParameter(key) != null) {
                out.append(out.length() > 0 ? ";" : "").append(key).append('=').append(getParameter(key));
            }
        }
        return out.length() > 0 ? out.toString() : null;
    }
}
