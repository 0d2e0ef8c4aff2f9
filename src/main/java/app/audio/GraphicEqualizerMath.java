/*
 * Turns ten equalizer band gains in dB into a twenty-slot integer array of band and in-between
 * values scaled by 16. It can optionally shift every band by a preamp. computeWeightedGain
 * produces that preamp as the dB change that brings the weighted power of the gains back to zero.
 */
package app.audio;

public abstract class GraphicEqualizerMath {
    private static final boolean isPreampEnabled = AudioUtils.isEqFeatureMaskEnabled();

    /**
     * The ten weights sum to about 1, so flat 0 dB gains give a weighted sum of 1 and a preamp of
     * 0 dB.
     */
    private static double[] bandWeights = {0.515778203461701, 0.0595808856305005, 0.0635958585638682, 0.0510354248576938, 0.0486095359318, 0.0520256348938256, 0.0470545576568983, 0.0434010166097646, 0.0431295031207997, 0.0757893792731479};

    public static double computeWeightedGain(float[] bandGains) {
        if (bandGains == null || bandGains.length == 0 || bandGains.length > bandWeights.length) {
            return 0.0d;
        }

        double weightedSum = 0.0d;

        for (int i = 0; i < bandGains.length; i++) {
            double amplitude = dbToAmplitude(bandGains[i]);
            weightedSum += Math.pow(amplitude, 2) * bandWeights[i];
        }

        // Example: every band at +6 dB gives an amplitude of about 1.995, squared about 3.98, and
        // a weighted sum of about 3.98. The result is then 20·log10(1/1.995), about -6 dB. Fewer
        // than ten gains use only the leading weights.
        return amplitudeToDb(1.0 / Math.sqrt(weightedSum));
    }

    private static double dbToAmplitude(double dBFs) {
        return Math.exp((dBFs * Math.log(10.0)) / 20.0);
    }

    /**
     * With the preamp on, all ten bands are rewritten with the offset and band is only
     * range-checked; otherwise only the slots around band change. Short arrays or a band outside 0
     * to 9 leave the output untouched.
     */
    public static void fillEqualizerBands(int band, int[] outputArray, float[] inputArray) {
        if (outputArray == null || inputArray == null ||
                band < 0 || band > 9 ||
                outputArray.length < 20 || inputArray.length < 10) {
            return;
        }

        if (isPreampEnabled) {
            float preamp = (float) computeWeightedGain(inputArray);
            for (int i = 0; i <= 9; i++) {
                fillBandCoefficients(outputArray, inputArray, i, preamp);
            }

        } else {
            fillBandCoefficients(outputArray, inputArray, band, 0.0f);
        }
    }

    private static double amplitudeToDb(double amplitude) {
        return Math.log10(amplitude) * 20.0;
    }

    /**
     * Band b puts its gain in slot 2b and the averages with its neighbours in slots 2b-1 and 2b+1,
     * each times 16 and truncated. Band 0 has no left slot, and band 9 repeats its gain in slot
     * 19. Example: gains 2 and 4 at bands 0 and 1 give slot 1 = (2+4)/2·16 = 48.
     */
    private static void fillBandCoefficients(int[] outputArray, float[] inputArray, int band, float baseGain) {
        if (band == 0) {
            outputArray[band] = (int) ((inputArray[band] + baseGain) * 16.0f);
            outputArray[band + 1] = (int) ((inputArray[band] + baseGain + (inputArray[band + 1] + baseGain)) / 2.0f * 16.0f);
        } else if (band == 9) {
            outputArray[(band * 2) - 1] = (int) (((inputArray[band - 1] + baseGain) + (inputArray[band] + baseGain)) / 2.0f * 16.0f);
            outputArray[band * 2] = (int) ((inputArray[band] + baseGain) * 16.0f);
            outputArray[(band * 2) + 1] = (int) ((inputArray[band] + baseGain) * 16.0f);
        } else if (band < 9) {
            int outputIndex = band * 2;
            outputArray[outputIndex - 1] = (int) (((inputArray[band - 1] + baseGain) + (inputArray[band] + baseGain)) / 2.0f * 16.0f);
            outputArray[outputIndex] = (int) ((inputArray[band] + baseGain) * 16.0f);
            outputArray[outputIndex + 1] = (int) ((inputArray[band] + baseGain + (inputArray[band + 1] + baseGain)) / 2.0f * 16.0f);
        }
    }

}
