/*
 * Tests the key-calibration screen against the key-mode and key-swap system properties. While
 * measuring, the screen forces volume mode with no swap. The first volume key pressed decides the
 * swap, and the user's mode returns. Apply keeps the result. Pausing without Apply puts back the
 * values saved when the screen opened. Each test opens the screen through its action with a wired
 * headset and drives it with key events through the activity controller.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import headset.HeadsetKeyMode;

@RunWith(RobolectricTestRunner.class)
public class HeadsetCalibrateActivityTest {
    private static final String ACTION = "miui.intent.action.HEADSET_CALIBRATE";

    @Before
    public void device() {
        // Starting values are music mode and no swap; the checks after the screen closes compare
        // against these.
        Screens.properties("persist.sys.headset.key_mode=music,persist.sys.headset.key_swapped=false");
    }

    private static ActivityController<HeadsetCalibrateActivity> open() {
        Screens.headset("wired");
        // setup() runs create, start and resume, so the keys are already in volume mode when the
        // test reads them.
        return Robolectric.buildActivity(HeadsetCalibrateActivity.class, Screens.intent(ACTION, null)).setup();
    }

    private static void press(Activity screen, int key) {
        // Down then up make one full press; the idle afterwards runs posted work and redraws the
        // key labels.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        Equalisers.idle(screen);
    }

    @Test
    public void volumeDownArrivingForTheUpperKeyIsStoredAsASwapOnApply() {
        ActivityController<HeadsetCalibrateActivity> controller = open();
        HeadsetCalibrateActivity screen = controller.get();
        // while measuring the keys are neutral: volume mode, no swap
        assertEquals("volume", HeadsetKeyMode.getMode());

        // Volume down arriving as the first key sets the swap flag at once, before Apply.
        press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(HeadsetKeyMode.isKeySwapped());
        // the user's music mode is back and labels the keys
        assertTrue(Screens.describe(screen), Screens.describe(screen).contains("Previous track"));
        // leaving and coming back before Apply keeps the measured swap and the user's mode
        controller.pause().resume();
        assertTrue(HeadsetKeyMode.isKeySwapped());
        assertEquals("music", HeadsetKeyMode.getMode());

        Equalisers.tap(screen, "Apply");
        assertTrue(screen.isFinishing());
        // Destroying the screen after Apply must not undo the stored swap or mode.
        controller.pause().stop().destroy();
        assertTrue(HeadsetKeyMode.isKeySwapped());
        assertEquals("music", HeadsetKeyMode.getMode());
    }

    @Test
    public void playKeyOnlyHintsAndLeavingWithoutApplyRestoresTheKeys() {
        ActivityController<HeadsetCalibrateActivity> controller = open();
        HeadsetCalibrateActivity screen = controller.get();
        // The play key changes nothing; it only toasts a hint.
        press(screen, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("Press a volume key, not the play key", ShadowToast.getTextOfLatestToast());
        // back before calibrating closes at once
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Leaving without Apply puts back the mode set in @Before.
        assertEquals("music", HeadsetKeyMode.getMode());

        controller = open();
        screen = controller.get();
        press(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(HeadsetKeyMode.isKeySwapped());
        // Volume up as the first key left no swap, and this second press is ignored.
        press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse("calibration is done after the first key", HeadsetKeyMode.isKeySwapped());
        // back while calibrated asks first
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(Screens.describe(screen).contains("Keep the calibrated key layout?"));

        // Sets the swap directly so the pause has something to undo; pausing restores no swap and
        // music mode.
        HeadsetKeyMode.setKeySwapped(true, screen);
        controller.pause();
        assertFalse(HeadsetKeyMode.isKeySwapped());
        assertEquals("music", HeadsetKeyMode.getMode());
    }

    @Test
    public void withNoHeadsetTheScreenSaysSoAndCloses() {
        // With no headset the screen toasts and finishes during start.
        Screens.headset("none");
        Activity screen = Screens.start(Screens.intent(ACTION, null));
        assertTrue(screen.isFinishing());
        assertEquals("No headset connected", ShadowToast.getTextOfLatestToast());
    }
}
