package com.miui.torrera.soundid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import com.miui.torrera.Equalisers;
import com.miui.torrera.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundIdUtil;
import bluetooth.EarCanalService;
import headset.SoundIdPrefs;

/** Saved Sound ID effects and the screens around them, for the Sound ID tests. */
public final class SoundIds {
    public static final String WIRED = "3.5 mm headset";

    private SoundIds() {
    }

    /** Sound ID on, a 3.5 mm headset in, and the test tracks playable. */
    public static void wiredHeadset() {
        Screens.properties("ro.vendor.audio.support.sound.id=true");
        Screens.headset("wired");
        tracks();
        dspCleared();
    }

    /** The Dirac stand-in keeps its state for the whole run: start each test from Sound ID off, all gains 0. */
    private static void dspCleared() {
        SoundIdUtil.setDspEnable(0);
        SoundIdUtil.setDspBandGains(new float[9]);
    }

    /** Robolectric decodes no audio: every asset opens as a short 48 kHz stereo silence (one second by its header), decoded as is. */
    public static void tracks() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("track"), format, new byte[256]);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Sound ID on and the earbuds with this name connected over A2DP and active. */
    public static BluetoothDevice btHeadset(String name) {
        Screens.properties("ro.vendor.audio.support.sound.id=true,ro.vendor.audio.ear.scan.support=true,"
                + "ro.vendor.audio.torrera.bluetooth.enable=true");
        Screens.headset("bt");
        tracks();
        dspCleared();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice buds = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(buds).setName(name);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(buds, BluetoothProfile.STATE_CONNECTED);
        ReflectionHelpers.callInstanceMethod(a2dp, "setActiveDevice", ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, buds));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // On a device each client gets its own proxy, and closing it leaves the earbuds connected.
        // Robolectric hands every client one shared proxy and drops it on close, so it is put back.
        adapter.getProfileProxy(RuntimeEnvironment.getApplication(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
            }

            @Override
            public void onServiceDisconnected(int profile) {
                shadowOf(adapter).setProfileProxy(profile, a2dp);
                adapter.getProfileProxy(RuntimeEnvironment.getApplication(), this, profile);
            }
        }, BluetoothProfile.A2DP);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        return buds;
    }

    /** The Bluetooth app's headset service: earbuds with this id, both worn, ear scan supported; records the commands. */
    public static List<String> earbudsService(String deviceId) {
        List<String> commands = new ArrayList<>();
        EarCanalService.Stub service = new EarCanalService.Stub() {
            @Override
            public String queryStatus(int command, String params, BluetoothDevice device) {
                commands.add(command + " " + params);
                return "1";
            }

            @Override
            public String queryDeviceNumber(BluetoothDevice device) {
                return deviceId + ",1";
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("miui.bluetooth.mible.BluetoothHeadsetService").setPackage("com.xiaomi.bluetooth"),
                new ComponentName("com.xiaomi.bluetooth", "miui.bluetooth.mible.BluetoothHeadsetService"), service);
        return commands;
    }

    /** Saves effect id with six band gains and a name; current for the device when not null. */
    public static void save(String id, String gains, String name, String currentFor) {
        Context app = RuntimeEnvironment.getApplication();
        SoundIdPrefs.putPrefString(app, "soundIdData", "sound_id_list", pref("sound_id_list") + id + ",");
        SoundIdPrefs.putPrefString(app, "soundIdData", "sound_id_personal#" + id, gains + "###1,2,3,4,5,6,7,8,###" + name);
        if (currentFor != null) {
            SoundIdPrefs.putPrefString(app, "soundIdData", "sound_id_current#" + currentFor, id);
        }
    }

    public static String pref(String key) {
        return SoundIdPrefs.getPrefString(RuntimeEnvironment.getApplication(), "soundIdData", key);
    }

    /** The six gains last sent to the DSP (9 slots, the last 3 unused). */
    public static float[] dspGains() {
        return SoundIdUtil.getDspController().getSoundIdGain();
    }

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the shown view with this text. */
    public static void tap(Activity screen, String text) {
        View view = Equalisers.find(screen, text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + Screens.describe(screen));
        }
        view.performClick();
        idle(50);
    }
}
