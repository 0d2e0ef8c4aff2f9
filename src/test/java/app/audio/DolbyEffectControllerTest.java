/*
 * Checks that band gains sent through the shared DolbyEffectController still reach the Equalisers
 * record after the effect it holds has been released.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.torrera.Equalisers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DolbyEffectControllerTest {
    /** A screen paused since released the shared effect; the next change takes a new one. */
    @Test
    public void gainsSentThroughAReleasedEffectStillReachDolby() {
        DolbyAudioEffect released = new DolbyAudioEffect(0, 0);
        released.release();
        DolbyEffectController.getInstance().setDolbyEffect(released);
        int[] levels = new int[20];
        levels[0] = 40;
        DolbyEffectController.getInstance().setGraphicEqualizerBandGains(levels);
        int[] expected = new int[20];
        Arrays.fill(expected, -2);
        // Each expected value is the level minus 2: band 0 gives 40 - 2 = 38, and every other band
        // gives 0 - 2 = -2.
        expected[0] = 38;
        assertArrayEquals(expected, Equalisers.dolbyGains());
    }
}
