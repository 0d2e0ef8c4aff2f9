/*
 * Checks that the tip screen shown before the hearing test displays its instructions while a wired
 * headset is connected. It stays open on a plug broadcast and finishes once the device list has no
 * headset and an unplug broadcast arrives.
 */
package com.miui.torrera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTestSoundTipActivityTest {
    @Test
    public void showsTheTipAndClosesWhenTheHeadsetIsUnplugged() {
        Screens.headset("wired");
        Activity tip = Screens.start(Screens.intent(StartTestSoundTipActivity.class.getName(), null));
        assertTrue(Screens.describe(tip), Screens.describe(tip).contains("Answer all 3 questions for each tone."));

        // A plug broadcast with state 1 does not close the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Equalisers.idle(tip);
        assertFalse(tip.isFinishing());

        // The device list is changed before the unplug broadcast is sent, so both report that no
        // headset is connected.
        Screens.headset("none");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Equalisers.idle(tip);
        assertTrue(tip.isFinishing());
    }
}
