/*
 * Robolectric tests for the content provider at com.miui.torrera.ActionProvider, called the way
 * another app's process would call it. A caller sends an action URN as "type" and an argument as
 * "in" in the extras, and reads "target_code" or "target_out" from the returned Bundle. Setup sets
 * system properties so the effect and spatializer features count as present, starts with
 * NONE_EFFECT on and SPATIAL_EFFECT off, and installs three packages. "android" and a second
 * package share one signer, and a third package has a different one. The tests cover effect
 * selection, switching spatial audio, the jump to headset settings, the error code for each
 * unserved request, and refusal of a caller whose signer differs.
 */
package com.miui.torrera.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;

import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import effect.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class ActionProviderTest {
    private static final String AUTHORITY = "com.miui.torrera.ActionProvider";
    private static final String SELECT = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/audio_effect_select]:0:1.0";
    private static final String SPATIAL = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/spatial_audio_control]:0:1.0";
    private static final String JUMP = "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.torrera/soundSetting/jump_sound_effects_settings]:0:1.0";
    /**
     * The byte contents carry no meaning. The tests rely only on this signature being equal for
     * two packages and differing from the third package's.
     */
    private static final Signature PLATFORM = new Signature(new byte[] {1, 2, 3});

    private final EffectManager effects = EffectManager.getInstance();

    @Before
    public void deviceWithPlatformAndOtherApps() {
        // Marks the effect features as supported. One test later sets ro.vendor.audio.fweffect to
        // false to get the unsupported path.
        Screens.properties("ro.vendor.audio.fweffect=true,ro.vendor.audio.dolby.dax.support=true,ro.audio.spatializer_enabled=true");
        effects.setEnabled(EffectManager.NONE_EFFECT, true);
        effects.setEnabled(EffectManager.SPATIAL_EFFECT, false);
        install("android", 1000, PLATFORM);
        install("com.miui.voiceassist", 10100, PLATFORM);
        install("com.example.other", 10200, new Signature(new byte[] {9}));
    }

    /**
     * Registers a package with one uid and a single signer, so that a calling uid can be mapped to
     * a package whose signer can be looked up.
     */
    private static void install(String name, int uid, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A call from another app's process: its binder transport records the calling uid and package. */
    private static Bundle call(String caller, int uid, String type, String in) throws Exception {
        // Extras stay null when no type is given, which tests a call that carries no arguments at
        // all.
        Bundle extras = null;
        if (type != null) {
            extras = new Bundle();
            extras.putString("type", type);
            extras.putString("in", in);
        }
        // Sets the uid the provider sees as its caller. The finally block resets it, so later
        // calls do not inherit it even when the call throws.
        ShadowBinder.setCallingUid(uid);
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY)) {
            // Calls through the provider's IContentProvider with an explicit AttributionSource, so
            // the given uid and package both reach the platform's checks. A package that does not
            // belong to the uid leads to the SecurityException expected in the last test.
            return client.getLocalContentProvider().getIContentProvider()
                    .call(new AttributionSource.Builder(uid).setPackageName(caller).build(), AUTHORITY, "", null, extras);
        } finally {
            ShadowBinder.reset();
        }
    }

    /**
     * Calls as the platform-signed second package with its own uid, and returns only the numeric
     * result code.
     */
    private static int code(String type, String in) throws Exception {
        return call("com.miui.voiceassist", 10100, type, in).getInt("target_code");
    }

    @Test
    public void platformCallerSelectsEffectAndSwitchesSpatialAudio() throws Exception {
        // A code of 0 means the request was done, and each request is confirmed through the
        // EffectManager state.
        assertEquals(0, code(SELECT, "dolby_effect"));
        assertTrue(effects.isEnabled(EffectManager.DOLBY_EFFECT));
        assertEquals(0, code(SPATIAL, "open"));
        assertTrue(effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        assertEquals(0, code(SPATIAL, "close"));
        assertFalse(effects.isEnabled(EffectManager.SPATIAL_EFFECT));
    }

    @Test
    public void jumpOpensTheHeadsetSettingsScreen() throws Exception {
        Bundle result = call("com.miui.voiceassist", 10100, JUMP, "");
        assertEquals("{\"status\":0}", result.getString("target_out"));
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // The provider starts the screen from its own thread.
        for (int i = 0; i < 100 && started == null; i++) {
            // Polls up to 100 times at 20 ms, about two seconds, until a started activity is
            // recorded. If none arrives, started stays null and the next line fails.
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("com.miui.torrera.HeadsetSettingsActivity", started.getComponent().getClassName());
        assertEquals("miui.intent.action.HEADSET_SETTINGS", started.getAction());
    }

    @Test
    public void requestsTheDeviceCannotServeGiveTheirCodes() throws Exception {
        // An effect name the device does not offer gets -1. NONE_EFFECT staying enabled shows that
        // a refused selection changed nothing.
        assertEquals(-1, code(SELECT, "torrera_effect"));
        assertEquals(-1, code(SELECT, "harman"));
        assertTrue(effects.isEnabled(EffectManager.NONE_EFFECT));
        assertEquals(-1, code(SPATIAL, "toggle"));
        // An unknown action URN gets -2, which is distinct from a bad argument.
        assertEquals(-2, code("urn:unknown", "open"));
        Screens.properties("ro.vendor.audio.fweffect=false");
        // Once ro.vendor.audio.fweffect is false, opening spatial audio gets -11 and the effect
        // stays off.
        assertEquals(-11, code(SPATIAL, "open"));
        assertFalse(effects.isEnabled(EffectManager.SPATIAL_EFFECT));
    }

    @Test
    public void callerWithoutPlatformSignatureIsRefused() throws Exception {
        // A caller whose own signer differs is answered with status -1 in target_out, and the
        // spatial effect stays off.
        Bundle refused = call("com.example.other", 10200, SPATIAL, "open");
        assertEquals("{\"status\":-1}", refused.getString("target_out"));
        assertFalse(effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        // A caller that names another app's package is stopped by the platform before the provider.
        assertThrows(SecurityException.class, () -> call("com.miui.voiceassist", 10200, SPATIAL, "open"));
        assertFalse(effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        // Even a platform-signed caller gets status -1 when its call carries no extras.
        assertEquals("{\"status\":-1}", call("com.miui.voiceassist", 10100, null, null).getString("target_out"));
    }
}
