/*
 * Checks GraphicEqualizerMath.computeWeightedGain on flat, raised, single-band, wrongly sized and
 * null gain arrays.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphicEqualizerMathTest {
    /** The weighted gain is the level that takes back the loudness a curve adds; band 0 weighs half. */
    @Test
    public void weightedGainCancelsTheLoudnessOfTheCurve() {
        float[] gains = new float[10];
        assertEquals(0, GraphicEqualizerMath.computeWeightedGain(gains), 1e-9);
        Arrays.fill(gains, 3);
        // A flat +3 across all ten bands is taken back by exactly -3.
        assertEquals(-3, GraphicEqualizerMath.computeWeightedGain(gains), 1e-9);
        float[] bass = new float[10];
        bass[0] = 6;
        // A 6 in band 0 alone must give about -4.044, within 0.001.
        assertEquals(-4.044, GraphicEqualizerMath.computeWeightedGain(bass), 1e-3);
        // Eleven bands and null must both return exactly 0, checked with no tolerance.
        assertEquals(0, GraphicEqualizerMath.computeWeightedGain(new float[11]), 0);
        assertEquals(0, GraphicEqualizerMath.computeWeightedGain(null), 0);
    }
}
