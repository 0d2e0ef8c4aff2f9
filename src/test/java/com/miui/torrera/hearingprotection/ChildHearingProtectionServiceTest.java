/*
 * Runs the child hearing-protection service with a wired headset at full music volume and the
 * kid-space provider installed. It then fakes media playback and reads the listening levels
 * recorded through ChildModeReceiverTest.levels. The start intent's int extra starts or stops the
 * recording, and the Global setting kid_mode_status decides whether the service stays at all.
 */
package com.miui.torrera.hearingprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.provider.Settings;

import com.miui.torrera.Screens;
import com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.childmode.ChildModeReceiverTest;

@RunWith(RobolectricTestRunner.class)
public class ChildHearingProtectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EarProtectProvider.class, EarProtectProvider.AUTHORITY);
        Screens.headset("wired");
        // The stream is set to its maximum so the playback below happens at a known volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private void play() {
        // Marks one media-usage playback as active, then settles so the service reacts before the
        // caller asserts.
        shadowOf(audio).setActivePlaybackConfigurationsFor(List.of(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()), true);
        Screens.settle();
    }

    private static Intent command(int value) {
        return new Intent(RuntimeEnvironment.getApplication(), ChildHearingProtectionService.class).putExtra("Start_ChildHearingProtectionService", value);
    }

    @Test
    public void recordsTheListeningLevelOfEachPlaybackUntilToldToStop() {
        Settings.Global.putInt(app.getContentResolver(), "kid_mode_status", 1);
        ChildHearingProtectionService service = Screens.service(command(1));
        play();
        assertEquals(List.of("3 98.11"), ChildModeReceiverTest.levels());

        // A value of 0 asks the service to stop, and startId 2 follows the first start.
        service.onStartCommand(command(0), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        play();
        // There is still one entry, because the playback after the stop adds no level.
        assertEquals(1, ChildModeReceiverTest.levels().size());
    }

    @Test
    public void withKidModeOffItStopsAtOnce() {
        ChildHearingProtectionService service = Screens.service(new Intent(app, ChildHearingProtectionService.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Kid mode is turned on only after the service has already stopped itself, so the playback
        // below is not recorded.
        Settings.Global.putInt(app.getContentResolver(), "kid_mode_status", 1);
        play();
        assertEquals(List.of(), ChildModeReceiverTest.levels());
    }
}
