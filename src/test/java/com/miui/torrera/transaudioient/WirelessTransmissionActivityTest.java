/*
 * Tests the wireless transmission screen against a HearingAssistService set up for each test, with
 * recording and Bluetooth permissions granted and a Bluetooth headset reported. The screen's
 * buttons step through Start, Pause, Continue and Stop. The service's state and the
 * "sound_transmit_*" AudioManager parameters show what reached the audio layer. A headset offering
 * only A2DP output is refused before any parameter is set.
 */
package com.miui.torrera.transaudioient;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.miui.torrera.R;
import com.miui.torrera.Screens;
import com.miui.torrera.mihearingassist.HearingAssistService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WirelessTransmissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Set up before each test and destroyed after it, so no two tests share a service.
     */
    private HearingAssistService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT");
        Screens.headset("bt");
        service = Screens.service(HearingAssistService.class);
    }

    @After
    public void tearDown() {
        // Ends the service's lifetime after each test, whether or not the test stopped
        // transmission.
        service.onDestroy();
    }

    private static WirelessTransmissionActivity open() {
        WirelessTransmissionActivity activity = Screens.start(Screens.intent(WirelessTransmissionActivity.class.getName(), ""));
        assertEquals("Wireless transmission", activity.getTitle().toString());
        // 400 ms of looper time lets the screen finish its start-up work before anything is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity;
    }

    private static void press(WirelessTransmissionActivity activity, String button) {
        Screens.click(activity, button);
        // Each press gets a second of looper time, so the service call and the button label change
        // have settled before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsPausesAndStopsTransmissionThroughTheService() {
        WirelessTransmissionActivity activity = open();
        press(activity, "Start");
        assertTrue(service.isTransmissionActive());
        assertEquals("1", shadowOf(audio).getParameter("sound_transmit_enable"));
        // Once transmission runs, the Start button reads Pause. The rendered description lists it
        // as an indented line.
        assertThat(Screens.describe(activity), containsString("  Pause\n"));

        press(activity, "Pause");
        assertFalse(service.isTransmissionActive());
        assertThat(Screens.describe(activity), containsString("  Continue\n"));

        press(activity, "Continue");
        assertTrue(service.isTransmissionActive());
        press(activity, "Stop");
        assertTrue(activity.isFinishing());
        // Stop both finishes the screen and stops the service, which shows up as the next stopped
        // service.
        assertEquals(HearingAssistService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theVolumeAndSceneSetBeforeStartAreTheOnesTheServicePlays() {
        WirelessTransmissionActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.seekbar_volume)).setProgress(45);
        ((Spinner) activity.findViewById(androidx.preference.R.id.spinner)).setSelection(2);
        // The scene reaches AudioManager as soon as it is selected. After Start, both the volume
        // and the scene carry the values chosen beforehand.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", shadowOf(audio).getParameter("sound_transmit_Reverb"));
        press(activity, "Start");
        assertEquals("45", shadowOf(audio).getParameter("sound_transmit_volume"));
        assertEquals("2", shadowOf(audio).getParameter("sound_transmit_Reverb"));
    }

    @Test
    public void aHeadsetWithoutScoCannotTransmit() {
        // Only an A2DP output is listed, with no SCO route. Start must therefore show the error,
        // keep transmission off and leave sound_transmit_enable unset.
        shadowOf(audio).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        WirelessTransmissionActivity activity = open();
        press(activity, "Start");
        assertThat(Screens.describe(activity), containsString("This headset cannot receive the microphone sound."));
        assertFalse(service.isTransmissionActive());
        assertNull(shadowOf(audio).getParameter("sound_transmit_enable"));
    }
}
