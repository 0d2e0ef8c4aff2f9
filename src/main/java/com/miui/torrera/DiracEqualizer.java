package com.miui.torrera;

/**
 * Text form of the ten GEQ band gains, as stored in preferences and preset arrays:
 * comma-separated floats, e.g. "0.0,1.5,-2.0,...".
 */
public abstract class DiracEqualizer {

    /**
     * Parses "a,b,..." into gains. Entries beyond gains.length are ignored; missing or unreadable
     * entries leave the slot unchanged.
     */
    public static void parseGains(String text, float[] gains) {
        if (text == null || gains == null) {
            return;
        }
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length && i < gains.length; i++) {
            try {
                gains[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                // keeps the previous value of this band
            }
        }
    }

    /**
     * Joins the gains with commas, the form parseGains reads.
     */
    public static String gainsToString(float[] gains) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gains.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(gains[i]);
        }
        return sb.toString();
    }
}
