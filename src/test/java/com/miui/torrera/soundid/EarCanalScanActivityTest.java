/*
 * Robolectric tests for the ear-canal scan flow. The first test reaches the scan screen from the
 * Sound ID hub, pauses and resumes it, starts a scan, and checks that the earbuds got the start
 * command. It then delivers a scan result by broadcast and checks that the bytes are stored per
 * device and passed on to the result screen. The second test uses a wired headset only, interrupts
 * the scan with an incoming call, and checks that "Scan again" restarts the screen.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class EarCanalScanActivityTest {
    @Test
    public void aScanStartedFromTheHubAfterAPauseEndsWithTheResultStoredAndShown() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothDevice buds = SoundIds.btHeadset("Buds");
        // The returned list records each command sent to the simulated earbuds service.
        List<String> commands = SoundIds.earbudsService("01011A00");
        Screens.start(Screens.intent("com.miui.torrera.SOUND_ID", null));
        // Gives the hub time to find the headset before its scan entry is checked for visibility.
        SoundIds.idle(500);
        assertTrue(HeadsetSoundIdActivity.scanPreference.isVisible());
        HeadsetSoundIdActivity.scanPreference.performClick();
        // paused once (the phone-state permission prompt) before the user starts: the device must come back
        Activity scan = Robolectric.buildActivity(EarCanalScanActivity.class, SoundIds.next()).setup().pause().resume().get();
        SoundIds.idle(100);

        SoundIds.tap(scan, "Start scan");
        // The command list is the failure message, so a missing command shows everything that was
        // sent.
        assertTrue(commands.toString(), commands.contains("132 F2|43|01"));
        byte[] earData = new byte[4096];
        // One nonzero byte makes the stored blob and the forwarded extra distinguishable from an
        // untouched buffer.
        earData[0] = 1;
        // The scan result arrives as an in-app broadcast, the way the screen receives it.
        app.sendBroadcast(new Intent("com.miui.torrera.action.EAR_CANAL_SCAN").putExtra("ear_data", earData).setPackage(app.getPackageName()));
        SoundIds.idle(300);

        // The result row is keyed by the device's toString() in _name, and the bytes go in _data.
        try (Cursor row = CustomizedSoundDbMaster.getInstance().openDatabase(app)
                .query("earcanalscan", new String[]{"_data"}, "_name=?", new String[]{buds.toString()}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(earData, row.getBlob(0));
        }
        Intent complete = SoundIds.next();
        assertEquals(EarCanalCompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertArrayEquals(earData, complete.getByteArrayExtra("ear_data"));
    }

    @Test
    public void scanAgainWithNoActiveBluetoothDeviceRestartsTheScreen() {
        SoundIds.wiredHeadset();
        SoundIds.earbudsService("01011A00");
        // no Bluetooth earbuds: the screen never gets an active device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        Context app = RuntimeEnvironment.getApplication();
        Activity scan = Screens.start(new Intent(app, EarCanalScanActivity.class));
        SoundIds.idle(100);
        SoundIds.tap(scan, "Start scan");
        // a call comes in during the scan: it stops and offers "Scan again"
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        SoundIds.idle(200);

        SoundIds.tap(scan, "Scan again");
        // "Scan again" starts a fresh EarCanalScanActivity and finishes the current one, instead
        // of rescanning in place.
        assertEquals(EarCanalScanActivity.class.getName(), SoundIds.next().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }
}
