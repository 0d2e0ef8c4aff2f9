package com.miui.torrera;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager takes only "k=v;" strings; a device's audio HAL also takes the plain
 * "k=v" the app sends. Like a HAL, it answers a key with "k=v" once the key is set (Robolectric
 * answers null); a test plays the HAL by setting the key. Everything else is Robolectric's.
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
        String value = getParameter(keys);
        return value == null ? null : keys + "=" + value;
    }
}
