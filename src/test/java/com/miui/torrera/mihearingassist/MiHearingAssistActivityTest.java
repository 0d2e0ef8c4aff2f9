/*
 * Opens the hearing-assist screen against a HearingAssistService, with a Bluetooth headset
 * connected and the recording and Bluetooth permissions granted. It clicks the screen's buttons by
 * label. Results are read from hearingAssistActive, from audio parameters on the shadow
 * AudioManager, and from the text Screens.describe gives for the screen. The main looper's clock
 * is advanced by hand after each step, so the posted work of the screen and service runs.
 */
package com.miui.torrera.mihearingassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MiHearingAssistActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private HearingAssistService service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.FOREGROUND_SERVICE_MICROPHONE");
        Screens.headset("bt");
        service = Screens.service(HearingAssistService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private static void wait(int millis) {
        // Advances the main looper by the given milliseconds and runs the work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MiHearingAssistActivity open() {
        MiHearingAssistActivity activity = Screens.start(Screens.intent(MiHearingAssistActivity.class.getName(), ""));
        assertEquals("Hearing assist", activity.getTitle().toString());
        // Lets the screen's start-up work on the main looper run before a test clicks.
        wait(400);
        return activity;
    }

    @Test
    public void startsAndStopsHearingAssistThroughTheService() {
        MiHearingAssistActivity activity = open();
        Screens.click(activity, "Start");
        wait(1000);
        assertTrue(service.hearingAssistActive);
        // Start reaches the audio layer as a parameter the service sets on the AudioManager.
        assertEquals("6", shadowOf(audio).getParameter("sound_transmit_enable"));
        assertThat(Screens.describe(activity), containsString("  Stop\n"));

        Screens.click(activity, "Stop");
        assertFalse(service.hearingAssistActive);
        assertEquals("0", shadowOf(audio).getParameter("sound_transmit_enable"));
        // Stop also finishes the screen and stops the service.
        assertTrue(activity.isFinishing());
        assertEquals(HearingAssistService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceStoppingItselfReachesTheScreen() {
        MiHearingAssistActivity activity = open();
        Screens.click(activity, "Start");
        wait(1000);
        // The exit broadcast ends the run on the service side, and the screen goes back to its
        // Start button.
        app.sendBroadcast(new Intent("miui.torrera.HEARING_ASSIST_EXIT"));
        wait(100);
        String screen = Screens.describe(activity);
        assertThat(screen, containsString("  Start\n"));
        assertThat(screen, not(containsString("  Stop\n")));
    }

    @Test
    public void theVolumeSetBeforeStartIsTheOneTheServicePlays() {
        MiHearingAssistActivity activity = open();
        ((SeekBar) activity.findViewById(R.id.ha_seekbar_volume)).setProgress(45);
        Screens.click(activity, "Start");
        wait(1000);
        assertEquals("45", shadowOf(audio).getParameter("sound_transmit_volume_ha"));
    }

    @Test
    public void aHeadsetWithoutTheHeadsetProfileIsNotSupported() {
        // A connected headset whose HEADSET profile is down is reported as unsupported, and no
        // Start button is shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        String screen = Screens.describe(open());
        assertThat(screen, containsString("This headset is not supported"));
        assertThat(screen, containsString("Connect a Bluetooth headset"));
        assertThat(screen, not(containsString("  Start\n")));

        // With no headset at all, a different message appears.
        Screens.headset("none");
        assertThat(Screens.describe(open()), containsString("No Bluetooth headset connected"));
    }
}
