/*
 * Reads media volume settings from system properties once, when the class loads. Stepless mode
 * counts as on whenever its property is set to anything but -1.
 */
package app.audio;

import android.os.SystemProperties;

public abstract class AudioConfig {
    public static final int mediaVolSteps = SystemProperties.getInt("ro.config.media_vol_steps", 150);
    public static final int mediaVolStepless = SystemProperties.getInt("ro.vendor.audio.media_vol_stepless", -1);
    public static final boolean isStepless = (mediaVolStepless != -1);
}
