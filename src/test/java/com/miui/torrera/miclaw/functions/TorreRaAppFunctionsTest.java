/*
 * Calls the app-function invoker the way the system's host does: with a function id, a parameter
 * map and a Continuation. The tests set, read back and navigate through the torreraSettings
 * function and compare whole TorreRaResult values with equals. Before each test, spatial audio is
 * reported supported, the spatial effect is off and NONE_EFFECT is on. Other targets depend on the
 * device properties a test sets.
 */
package com.miui.torrera.miclaw.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.appfunctions.AppFunctionContext;
import androidx.appfunctions.AppFunctionFunctionNotFoundException;
import androidx.appfunctions.service.internal.AppFunctionInvoker;

import com.miui.torrera.Screens;
import com.miui.torrera.miclaw.data.TorreRaResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import effect.EffectManager;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** The system's app-function host: calls the invoker with a function id and parameters. */
@RunWith(RobolectricTestRunner.class)
public class TorreRaAppFunctionsTest {
    private static final String ID = TorreRaAppFunctionsIds.TORRERA_SETTINGS_ID;
    /**
     * Dispatches each call to the function named by its id; an unknown id throws
     * AppFunctionFunctionNotFoundException.
     */
    private final AppFunctionInvoker invoker = new $TorreRaAppFunctions_AppFunctionInvoker();

    @Before
    public void spatialAudioSupportedAndEffectsOff() {
        Screens.properties("ro.audio.spatializer_enabled=true");
        EffectManager.getInstance().setEnabled(EffectManager.SPATIAL_EFFECT, false);
        EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
    }

    private TorreRaResult call(String id, String action, String target, String value) {
        // All three keys are put even when their value is null, so the invoker itself decides
        // whether a missing parameter is allowed.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("action", action);
        parameters.put("target", target);
        parameters.put("value", value);
        // torreraSettings never suspends, so the result comes back at once.
        return (TorreRaResult) invoker.unsafeInvoke(new AppFunctionContext(RuntimeEnvironment.getApplication()),
                id, parameters, new Continuation<Object>() {
                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(Object result) {
                    }
                });
    }

    /**
     * A successful set followed by get_status must report back the same value string.
     */
    private void assertReadsBack(String target, String value) {
        assertTrue(call(ID, "set", target, value).getSuccess());
        assertEquals(value, call(ID, "get_status", target, null).getValue());
    }

    @Test
    public void invokerSetsReportsAndNavigates() {
        // A set result carries only success and message; its key and value are empty.
        assertEquals(new TorreRaResult(true, "沉浸声已开启", "", ""), call(ID, "Set", "immersive_sound", "true"));
        // get_status reports the lower-case key and the current value true, with the same message
        // as the set.
        assertEquals(new TorreRaResult(true, "沉浸声已开启", "immersive_sound", "true"),
                call(ID, "get_status", "IMMERSIVE_SOUND", null));
        // The navigate call starts its activity through the application context, which is why the
        // application's shadow records it.
        assertTrue(call(ID, "navigate", "headset_mode", null).getSuccess());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.miui.torrera.HeadsetSettingsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTargetReadsBackWhatWasSet() {
        // Which effect_selection and headset_mode values are accepted depends on the audio
        // properties; this one allows the first two read-backs.
        Screens.properties("ro.vendor.audio.sfx.torrera=true");
        assertReadsBack("effect_selection", "小米音效");
        assertReadsBack("headset_mode", "控制上一曲下一曲");
        // Once this property is also set, the Bose values are accepted. Two Bose values in a row
        // show that each set replaces the previous one.
        Screens.properties("ro.vendor.audio.bose.effect.enable=true");
        assertReadsBack("effect_selection", "均衡");
        assertReadsBack("bose_super_effect_radio_button", "清澈人声");
        assertReadsBack("bose_super_effect_radio_button", "3D环绕");
    }

    @Test
    public void badCallsGiveTheCodesErrors() {
        assertThrows(AppFunctionFunctionNotFoundException.class,
                () -> call("com.miui.torrera.miclaw.functions.TorreRaAppFunctions#other", "get_status", "headset_mode", null));
        // action and target are required parameters: the invoker's cast rejects a missing one.
        assertThrows(NullPointerException.class, () -> call(ID, null, "headset_mode", null));
        // Each failure returns success false, the error message, and an empty key and value.
        assertEquals(new TorreRaResult(false, "不支持的 action：toggle", "", ""), call(ID, "toggle", "headset_mode", "x"));
        assertEquals(new TorreRaResult(false, "缺少 value", "", ""), call(ID, "set", "immersive_sound", null));
        assertEquals(new TorreRaResult(false, "value 必须为 true 或 false", "", ""), call(ID, "set", "immersive_sound", "on"));
        // An effect name outside the supported set is refused, and the message quotes the name
        // back.
        assertEquals(new TorreRaResult(false, "不支持的音效：DTS", "", ""), call(ID, "set", "effect_selection", "DTS"));
        assertEquals(new TorreRaResult(false, "不支持的查询目标：volume", "", ""), call(ID, "get_status", "volume", null));
        assertEquals(new TorreRaResult(false, "不支持的跳转目标：volume", "", ""), call(ID, "navigate", "volume", null));
    }
}
