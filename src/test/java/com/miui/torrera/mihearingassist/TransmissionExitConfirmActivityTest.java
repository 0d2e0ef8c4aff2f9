/*
 * Starts hearing assist through the service binder, then opens the exit-confirmation screen and
 * clicks one of its two buttons. Stop ends hearing assist and the service, while Continue only
 * closes the screen.
 */
package com.miui.torrera.mihearingassist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miui.torrera.ITransmitAidlInterface;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TransmissionExitConfirmActivityTest {
    private HearingAssistService service;

    @Before
    public void startHearingAssist() throws Exception {
        Screens.headset("bt");
        service = Screens.service(HearingAssistService.class);
        // Mode 0 is hearing assist, and one second on the main looper lets it start before the
        // check below.
        ITransmitAidlInterface.Stub.asInterface(service.onBind(new Intent())).startOrStopTransmission(false, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.hearingAssistActive);
    }

    private static Activity open() {
        return Screens.start(Screens.intent(TransmissionExitConfirmActivity.class.getName(), ""));
    }

    @Test
    public void stopEndsHearingAssistThroughTheServiceBroadcast() {
        Activity activity = open();
        // The click reaches the service through a broadcast. By the time of the assertions,
        // hearing assist is off and the service has stopped itself.
        Screens.click(activity, "Stop");
        assertFalse(service.hearingAssistActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueLeavesItRunning() {
        Activity activity = open();
        Screens.click(activity, "Continue");
        assertTrue(activity.isFinishing());
        assertTrue(service.hearingAssistActive);
        // Hearing assist is still running here, so the test destroys the service itself.
        service.onDestroy();
    }
}
