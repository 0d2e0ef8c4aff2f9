/*
 * Drives the Sound ID update service with wired-headset plug intents and checks what reaches the
 * DSP controller. A plugged headset with a saved effect gets that effect applied, and a device
 * without one turns Sound ID off.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sound2.SoundIdUtil;

@RunWith(RobolectricTestRunner.class)
public class UpdateSoundIdServiceTest {
    /**
     * Builds the plug intent from comma-separated key=value extras, aims it at the service, then
     * runs create and a single startCommand, so each call handles exactly one plug event.
     */
    private static void start(String extras) {
        Intent intent = com.miui.torrera.Screens.intent("x.y", extras).setClass(RuntimeEnvironment.getApplication(), UpdateSoundIdService.class);
        Robolectric.buildService(UpdateSoundIdService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aPluggedWiredHeadsetGetsItsEffectAndOneWithoutNoneTurnsSoundIdOff() {
        SoundIds.wiredHeadset();
        SoundIds.save("My sound 1", "1,2,3,4,5,6", "Warm", SoundIds.WIRED);
        start("wiredDeviceState=1,wiredDeviceType=4,wiredDeviceName=h2w,wiredDeviceAddress=");
        assertEquals(1, SoundIdUtil.getDspController().getSoundIdEnable());
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 0, 0, 0}, SoundIds.dspGains(), 0f);

        // The same plugged state, but for a USB audio device that has no effect saved under its
        // name. The only saved effect belongs to the 3.5 mm headset, so the enable flag drops to
        // 0.
        start("wiredDeviceState=1,wiredDeviceType=67108864,wiredDeviceName=USB-Audio - em033,wiredDeviceAddress=card=1");
        assertEquals(0, SoundIdUtil.getDspController().getSoundIdEnable());
    }
}
