package com.miui.torrera;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager takes only "k=v;" strings; a device's audio HAL also takes the plain
 * "k=v" the app sends. Everything else is Robolectric's.
 */
@Implements(AudioManager.class)
public class LenientAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
