package com.miui.torrera;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: starts the app under Robolectric (Application, then an activity from an
 * intent) and prints what the screen shows. Options (Maven -D): screen (an action or a class
 * name; the main screen by default), extras, props (system properties), headset (wired, usb, bt,
 * le, none), effect (the sound effect switched on: dolby, torrera, none).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void start() {
        Screens.properties(System.getProperty("props"));
        Screens.headset(System.getProperty("headset", "none"));
        Screens.effect(System.getProperty("effect"));
        Activity activity = Screens.start(Screens.intent(System.getProperty("screen", "miui.intent.action.HEADSET_SETTINGS"),
                System.getProperty("extras")));
        String shown = Screens.describe(activity);
        System.out.println(shown);
        assertTrue(shown.startsWith("screen: "));
    }
}
