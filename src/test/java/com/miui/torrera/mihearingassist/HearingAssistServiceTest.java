/*
 * Binds to HearingAssistService through its AIDL interface, registers two callback clients, and
 * starts or stops the service's two modes, hearing assist and wireless transmission. Each Client
 * records the calls the service makes on it, so a test sees which client is told what, and in what
 * order. Mode state shows in hearingAssistActive, the binder's wireless-microphone status and two
 * Global settings. A Bluetooth headset is connected before binding, and the service is destroyed
 * after each test.
 */
package com.miui.torrera.mihearingassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.miui.torrera.ITransmitAidlInterface;
import com.miui.torrera.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headset.ITransmissionCallback;

@RunWith(RobolectricTestRunner.class)
public class HearingAssistServiceTest {
    /**
     * Mode values passed to startOrStopTransmission.
     */
    private static final int HEARING_ASSIST = 0;
    private static final int TRANSMISSION = 1;

    /** A bound screen as the service sees it: its client name and what it is told. */
    private static class Client extends ITransmissionCallback.StateCallBackStub {
        final String name;
        final List<String> told = new ArrayList<>();

        Client(String name) {
            this.name = name;
        }

        @Override
        public String getCurrentMode() {
            return name;
        }

        @Override
        public void setVolumeLevel(int level) {
        }

        @Override
        public void setTransmissionEnabled(boolean running) {
            told.add("running " + running);
        }

        @Override
        public void setSoundEnabled(boolean enabled) {
            told.add("bluetooth changed");
        }
    }

    private final Client hearing = new Client("miui.torrera.hearing.assist");
    private final Client transmission = new Client("miui.torrera.transmission");
    private HearingAssistService service;
    private ITransmitAidlInterface binder;

    @Before
    public void bind() throws Exception {
        Screens.headset("bt");
        service = Screens.service(HearingAssistService.class);
        binder = ITransmitAidlInterface.Stub.asInterface(service.onBind(new Intent()));
        binder.registerCallBack(hearing);
        binder.registerCallBack(transmission);
    }

    @After
    public void destroy() {
        service.onDestroy();
    }

    private void run(boolean stop, int mode) throws Exception {
        binder.startOrStopTransmission(stop, mode);
        // Idling the main looper for two seconds lets the posted and delayed work of a start or
        // stop finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int setting(String name) {
        // A result of -1 marks a setting the service never wrote.
        return Settings.Global.getInt(service.getContentResolver(), name, -1);
    }

    @Test
    public void runsOneModeAtATimeAndTellsOnlyItsClient() throws Exception {
        // The service is in the foreground with notification 997 as soon as it starts.
        assertEquals(997, shadowOf(service).getLastForegroundNotificationId());
        run(false, HEARING_ASSIST);
        assertTrue(service.hearingAssistActive);
        assertEquals(1, setting("system_settings_hearing_assist_enable"));
        assertEquals(List.of("running true"), hearing.told);
        assertEquals(List.of(), transmission.told);

        // Starting transmission while hearing assist runs ends hearing assist first. Its client is
        // told running false, and its setting drops to 0.
        run(false, TRANSMISSION);
        assertFalse(service.hearingAssistActive);
        assertTrue(binder.getWirelessMicrophoneStatus());
        assertEquals(0, setting("system_settings_hearing_assist_enable"));
        assertEquals(1, setting("system_settings_wireless_transmission_enable"));
        assertEquals(List.of("running true", "running false"), hearing.told);
        assertEquals(List.of("running true"), transmission.told);

        run(true, TRANSMISSION);
        assertFalse(binder.getWirelessMicrophoneStatus());
        assertEquals(List.of("running true", "running false"), transmission.told);
    }

    @Test
    public void withoutABluetoothHeadsetNothingStarts() throws Exception {
        Screens.headset("none");
        run(false, TRANSMISSION);
        assertFalse(binder.getWirelessMicrophoneStatus());
        // Without a headset, the transmission client is still told it is not running, and the
        // setting is written as 0 rather than left unset.
        assertEquals(List.of("running false"), transmission.told);
        assertEquals(0, setting("system_settings_wireless_transmission_enable"));
    }

    @Test
    public void losingTheHeadsetStopsTheModeAndTellsEveryClient() throws Exception {
        run(false, HEARING_ASSIST);
        Screens.headset("none");
        service.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hearingAssistActive);
        // The running client hears running false before the Bluetooth change, while the idle
        // client hears only the change.
        assertEquals(List.of("running true", "running false", "bluetooth changed"), hearing.told);
        assertEquals(List.of("bluetooth changed"), transmission.told);
    }

    @Test
    public void anUnboundClientIsToldNothingMore() throws Exception {
        // The fromApp extra names the client to drop. Hearing assist still starts, but that client
        // is no longer called.
        service.onUnbind(new Intent().putExtra("fromApp", hearing.name));
        run(false, HEARING_ASSIST);
        assertTrue(service.hearingAssistActive);
        assertEquals(List.of(), hearing.told);
    }
}
