/*
 * Robolectric tests for the screen shown after an ear-canal scan. It is opened with the raw scan
 * bytes in "ear_data", while SoundIds simulates a Bluetooth headset and the earbuds service. The
 * tests check that the bytes become a 1024-entry gain table in the DSP controller and that the off
 * and on cards set effect mode 0 and 1. They also check that int and float encodings of one
 * response give the same table, that a repeated play releases the previous AudioTrack, and that
 * data with an unknown header size still draws the dB grid labels.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.view.View;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.sound2.SoundIdUtil;

@RunWith(RobolectricTestRunner.class)
public class EarCanalCompleteActivityTest {
    @Test
    public void theScanResultBecomesTheGainTableAndTheCardsSwitchTheEffect() {
        SoundIds.btHeadset("Buds");
        SoundIds.earbudsService("01011A00");
        byte[] earData = new byte[4096];
        for (int i = 0; i < 1024; i++) { // 1024 little-endian ints, a rising ear response
            // Only byte 1 of each little-endian int is set, so each value is (i % 512 / 8) * 256.
            // For example, i = 100 gives 12 * 256 = 3072, and the pattern repeats every 512
            // entries.
            earData[4 * i + 1] = (byte) (i % 512 / 8);
        }
        Activity complete = Screens.start(Screens.intent(EarCanalCompleteActivity.class.getName(), null)
                .putExtra("ear_data", earData));
        float[] table = SoundIdUtil.getDspController().getGainTable();
        assertEquals(1024, table.length);
        // A nonzero entry at index 100 shows the table was computed from the scan bytes, not left
        // empty.
        assertNotEquals(0f, table[100], 0f);

        complete.findViewById(R.id.v_ear_scan_effect_off).performClick();
        // Waits for the card's click to reach the controller before reading the effect mode.
        SoundIds.idle(100);
        assertEquals(0, SoundIdUtil.getDspController().getEffectMode());
        complete.findViewById(R.id.v_ear_scan_effect_on).performClick();
        SoundIds.idle(100);
        assertEquals(1, SoundIdUtil.getDspController().getEffectMode());
    }

    @Test
    public void floatScanDataGivesTheSameGainTableAsTheSameResponseInInts() {
        SoundIds.btHeadset("Buds");
        SoundIds.earbudsService("01011A00");
        ByteBuffer ints = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // 4104 bytes is an 8-byte header plus 1024 four-byte floats, while the int form is exactly
        // 4096 bytes with no header. For example, response runs from 1000 at i = 0 to 1000 + 40 *
        // 511 = 21440 at i = 511.
        ByteBuffer floats = ByteBuffer.allocate(4104).order(ByteOrder.LITTLE_ENDIAN);
        floats.position(8); // the header of the float format
        for (int i = 0; i < 1024; i++) {
            int response = 1000 + 40 * (i % 512);
            ints.putInt(response);
            floats.putFloat(response);
        }
        Screens.start(Screens.intent(EarCanalCompleteActivity.class.getName(), null).putExtra("ear_data", ints.array()));
        // The copy keeps the first result apart from whatever array the controller holds after the
        // second start.
        float[] fromInts = SoundIdUtil.getDspController().getGainTable().clone();
        Screens.start(Screens.intent(EarCanalCompleteActivity.class.getName(), null).putExtra("ear_data", floats.array()));
        // The 1e-3 tolerance absorbs float rounding between the int path and the float path.
        assertArrayEquals(fromInts, SoundIdUtil.getDspController().getGainTable(), 1e-3f);
    }

    @Test
    public void playingAgainReleasesTheTrackOfTheLastPlay() {
        SoundIds.btHeadset("Buds");
        SoundIds.earbudsService("01011A00");
        Activity complete = Screens.start(Screens.intent(EarCanalCompleteActivity.class.getName(), null)
                .putExtra("ear_data", new byte[4096]));
        View effectOn = complete.findViewById(R.id.v_ear_scan_effect_on);
        effectOn.performClick();
        // Reads the private audioTrack field to keep hold of the track created by the first play.
        AudioTrack firstTrack = ReflectionHelpers.getField(complete, "audioTrack");
        effectOn.performClick(); // the selected card again stops the sound
        effectOn.performClick();
        // The third click starts a new play. By then the first play's track must have been
        // released, which is seen as STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstTrack.getState());
    }

    @Test
    public void scanDataOfAnotherLengthStillDrawsTheDbGrid() {
        SoundIds.btHeadset("Buds");
        SoundIds.earbudsService("01011A00");
        Activity complete = Screens.start(Screens.intent(EarCanalCompleteActivity.class.getName(), null)
                .putExtra("ear_data", new byte[4112])); // a header of none of the known sizes
        View curve = complete.findViewById(R.id.iv_ear_scan_curve_left);
        Canvas canvas = new Canvas(Bitmap.createBitmap(curve.getWidth(), curve.getHeight(), Bitmap.Config.ARGB_8888));
        curve.draw(canvas);
        // The first and fifth text drawn are the lowest and highest grid labels, so the grid is
        // drawn even when the curve data is not understood.
        assertEquals("-30dB", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("+30dB", shadowOf(canvas).getDrawnTextEvent(4).text);
    }
}
