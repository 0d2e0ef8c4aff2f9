/*
 * Robolectric tests for the receiver of the com.xiaomi.mihomemanager.resetAppDataOrSetting
 * broadcast. Before each test, DOLBY_EFFECT is off, SPATIAL_EFFECT is on, the selected GEQ id is 5
 * and a custom curve is stored. With a wired headset, the broadcast brings back DOLBY_EFFECT on,
 * spatial off, id 0 and an all-zero curve. With no headset, every edited value stays as it was.
 */
package com.miui.torrera.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.audio.TorreRaPreferences;
import effect.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class ResetEffectReceiverTest {
    /**
     * Ten values, the same length as the new float[10] of zeros expected after a reset, so only
     * the values differ.
     */
    private static final float[] EDITED = {1, 2, 3, 4, 5, 6, 5, 4, 3, 2};
    private final Context app = RuntimeEnvironment.getApplication();
    private final TorreRaPreferences prefs = TorreRaPreferences.getInstance(app);
    private final EffectManager effects = EffectManager.getInstance();

    @Before
    public void edited() {
        Screens.properties("ro.vendor.audio.dolby.dax.support=true,ro.audio.spatializer_enabled=true");
        effects.setEnabled(EffectManager.DOLBY_EFFECT, false);
        effects.setEnabled(EffectManager.SPATIAL_EFFECT, true);
        prefs.setSelectGeqId(5);
        prefs.setCustomGeq(EDITED);
    }

    private void reset() {
        // setPackage keeps the broadcast inside this app, so only its own receivers get it.
        app.sendBroadcast(new Intent("com.xiaomi.mihomemanager.resetAppDataOrSetting").setPackage(app.getPackageName()));
        // Runs the main looper 300 ms ahead, so work the receiver posts within that time is done
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void withAHeadsetTheEffectsGoBackToDolbyAndAFlatCustomCurve() {
        Screens.headset("wired");
        reset();
        assertEquals(true, effects.isEnabled(EffectManager.DOLBY_EFFECT));
        assertEquals(false, effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        assertEquals(0, prefs.getSelectGeqId());
        assertArrayEquals(new float[10], prefs.getCustomGeq(), 0f);
    }

    @Test
    public void withoutAHeadsetNothingIsReset() {
        Screens.headset("none");
        reset();
        assertEquals(false, effects.isEnabled(EffectManager.DOLBY_EFFECT));
        assertEquals(true, effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        assertEquals(5, prefs.getSelectGeqId());
        assertArrayEquals(EDITED, prefs.getCustomGeq(), 0f);
    }
}
