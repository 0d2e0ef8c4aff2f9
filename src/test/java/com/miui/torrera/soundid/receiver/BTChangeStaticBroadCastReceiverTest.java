/*
 * Sends Bluetooth broadcasts to the app's own package and checks which gains the DSP ends up with.
 * An active-device change applies the effect saved for that earbud name. Bluetooth turning off
 * with a wired headset in applies the wired headset's effect. Without the Sound ID support
 * property, no gains reach the DSP.
 */
package com.miui.torrera.soundid.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.miui.torrera.Screens;
import com.miui.torrera.soundid.SoundIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sound2.SoundIdUtil;

@RunWith(RobolectricTestRunner.class)
public class BTChangeStaticBroadCastReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setPackage limits delivery to this app's receivers. Idling the main looper for 100 ms then
     * lets the receiver and any work it posts run before the asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        SoundIds.idle(100);
    }

    @Test
    public void anActiveDeviceChangeAppliesThatHeadsetsEffect() {
        BluetoothDevice buds = SoundIds.btHeadset("Buds");
        // The effect is saved as current under "Buds", the same name btHeadset gave the earbuds,
        // so the broadcast's device resolves to it.
        SoundIds.save("My sound 1", "1,2,3,4,5,6", "Warm", "Buds");
        send(new Intent("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED").putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        assertEquals(1, SoundIdUtil.getDspController().getSoundIdEnable());
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 0, 0, 0}, SoundIds.dspGains(), 0f);
    }

    @Test
    public void bluetoothTurnedOffWithAWiredHeadsetInAppliesTheWiredHeadsetsEffect() {
        SoundIds.wiredHeadset();
        SoundIds.save("My sound 1", "1,2,3,4,5,6", "Warm", SoundIds.WIRED);
        // These extras describe the adapter stepping from TURNING_OFF to OFF.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 0, 0, 0}, SoundIds.dspGains(), 0f);
    }

    @Test
    public void withoutSoundIdSupportNothingIsApplied() {
        BluetoothDevice buds = SoundIds.btHeadset("Buds");
        // Overrides the support flag that btHeadset set to true, so this flag is the only
        // difference from the first test.
        Screens.properties("ro.vendor.audio.support.sound.id=false");
        SoundIds.save("My sound 1", "1,2,3,4,5,6", "Warm", "Buds");
        send(new Intent("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED").putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
        // Nine zeros is exactly the state dspCleared left, so no gains were sent.
        assertArrayEquals(new float[9], SoundIds.dspGains(), 0f);
    }
}
