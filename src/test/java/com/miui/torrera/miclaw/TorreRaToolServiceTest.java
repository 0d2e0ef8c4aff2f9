/*
 * Calls TorreRaToolService.torreraSettings on a created service, with spatial audio reported
 * supported and the spatial effect off before each test. Results are compared through toString,
 * which gives a success or error prefix followed by the message. get_status puts a JSON object
 * with key and value in its content. The tests cover setting, reading and navigating for the
 * immersive-sound target, and the error each malformed call returns.
 */
package com.miui.torrera.miclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miui.torrera.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import effect.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class TorreRaToolServiceTest {
    private TorreRaToolService service;

    @Before
    public void spatialAudioSupportedAndOff() {
        Screens.properties("ro.audio.spatializer_enabled=true");
        EffectManager.getInstance().setEnabled(EffectManager.SPATIAL_EFFECT, false);
        service = Robolectric.buildService(TorreRaToolService.class).create().get();
    }

    private String call(String action, String target, String value) {
        return service.torreraSettings(action, target, value).toString();
    }

    private boolean immersiveStatus() throws Exception {
        // The key comes back in lower case even though the target is sent as Immersive_Sound.
        JSONObject status = new JSONObject(service.torreraSettings("get_status", "Immersive_Sound", null).getContent());
        assertEquals("immersive_sound", status.getString("key"));
        return status.getBoolean("value");
    }

    @Test
    public void setThenGetStatusReadsTheEffectBack() throws Exception {
        // Action and value are matched regardless of case, so SET and TRUE are accepted.
        assertEquals("success: 沉浸声已开启", call("SET", "immersive_sound", "TRUE"));
        assertTrue(EffectManager.getInstance().isEnabled(EffectManager.SPATIAL_EFFECT));
        assertTrue(immersiveStatus());
        // An effect the device does not support reads as off, whatever was switched on.
        Screens.properties("ro.audio.spatializer_enabled=false");
        assertFalse(immersiveStatus());
    }

    @Test
    public void navigateOpensTheHeadsetSettingsScreen() {
        assertEquals("success: 已跳转到音质音效设置页面", call("navigate", "immersive_sound", null));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals("com.miui.torrera.HeadsetSettingsActivity", started.getComponent().getClassName());
        // The activity is started from a service, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void badCallsGiveTheCodesErrorsAndChangeNothing() {
        assertEquals("error: 不支持的 action：toggle", call("toggle", "immersive_sound", "true"));
        assertEquals("error: 缺少 action 或 target", call("set", "", "true"));
        // The value is checked before the target. With no value, set volume reports the missing
        // value; with value 1, it reports the unsupported target.
        assertEquals("error: 缺少 value", call("set", "volume", null));
        assertEquals("error: value 必须为 true 或 false", call("set", "immersive_sound", "yes"));
        assertEquals("error: 不支持的设置目标：volume", call("set", "volume", "1"));
        assertEquals("error: 不支持的查询目标：volume", call("get_status", "volume", null));
        assertEquals("error: 不支持的跳转目标：volume", call("navigate", "volume", null));
        // None of the failed calls switched the spatial effect on.
        assertFalse(EffectManager.getInstance().isEnabled(EffectManager.SPATIAL_EFFECT));
    }
}
