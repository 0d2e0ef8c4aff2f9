/*
 * Checks the A/B Sound ID equaliser on a 50 Hz stereo tone. With state 0 it passes the audio
 * through unchanged. With state 1 the last argument picks A or B: B tries the current page's 6 dB
 * low shelf, and A keeps that shelf only after the page is answered for B. Each level is the
 * output-over-input energy, measured over the second half of the block.
 */
package com.miui.torrera.soundid.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miui.torrera.soundid.SoundIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackControllerTest {
    /**
     * 9600 frames at 48 kHz is 0.2 s, which is ten cycles of 50 Hz, so the measured second half
     * holds five whole cycles.
     */
    private static final int FRAMES = 9600;

    /** A 50 Hz stereo tone. */
    private static short[] tone() {
        short[] pcm = new short[FRAMES * 2];
        for (int i = 0; i < FRAMES; i++) {
            // Both channels get the same sample at amplitude 4000. A 6 dB boost takes that to
            // about 8000, still well inside the short range, so nothing clips.
            pcm[2 * i] = pcm[2 * i + 1] = (short) (4000 * Math.sin(2 * Math.PI * 50 * i / 48000.0));
        }
        return pcm;
    }

    /** Output over input level, in dB, over the second half (past the filters' settling). */
    private static double gainDb(short[] in, short[] out) {
        double a = 0, b = 0;
        for (int i = in.length / 2; i < in.length; i++) {
            a += in[i] * (double) in[i];
            b += out[i] * (double) out[i];
        }
        // This is an energy ratio, so it uses 10·log10: doubling the amplitude gives 10·log10(4),
        // about 6.02 dB.
        return 10 * Math.log10(b / a);
    }

    @Test
    public void theAbEqualiserRaisesTheBandsTheAnswersKeep() {
        SoundIds.tracks();
        AudioTrackController track = new AudioTrackController(RuntimeEnvironment.getApplication(), "NightFever220311.aac");
        track.soundID_init(2, 48000);
        track.setGain_ab_Init();
        short[] in = tone();
        short[] out = new short[in.length];

        track.soundID_set_state(0);
        track.soundID_earphone_one_frame_process_ab(in, out, 2, FRAMES, 1);
        assertArrayEquals(in, out);

        track.soundID_set_state(1);
        track.soundID_earphone_one_frame_process_ab(in, out, 2, FRAMES, 0);
        assertEquals(0, gainDb(in, out), 0.1);
        // Resets between passes, so each measurement starts from the controller's reset state
        // rather than from where the previous pass ended.
        track.soundID_reset();
        track.soundID_earphone_one_frame_process_ab(in, out, 2, FRAMES, 1);
        assertEquals(6, gainDb(in, out), 0.5); // B tries page 1's 6 dB low shelf

        track.soundID_set_Gain(0, 1); // page 1 answered B: A now keeps it
        track.soundID_reset();
        track.soundID_earphone_one_frame_process_ab(in, out, 2, FRAMES, 0);
        assertEquals(6, gainDb(in, out), 0.5);
        // Takes back page 0's answer, so A returns to flat (0 dB).
        track.soundID_set_Gain_back(0);
        track.soundID_reset();
        track.soundID_earphone_one_frame_process_ab(in, out, 2, FRAMES, 0);
        assertEquals(0, gainDb(in, out), 0.1);
    }
}
