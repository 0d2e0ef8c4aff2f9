/*
 * Static helpers for an audio effects app. Most methods read vendor system properties to decide
 * which sound features the device offers, and each falls back to a fixed default when the property
 * is unset. Others inspect the Configuration, Settings.Global, the package manager and
 * AudioManager, adjust view text size and bottom margins for window insets, search volume indices
 * by decibel level, and do small string and byte conversions. The class keeps no fields of its own
 * and exposes only static methods.
 */
package app.audio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.miui.torrera.R;

import com.miui.player.effect.dirac.DiracUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import miui.os.Build;

import org.apache.commons.lang3.StringUtils;

public abstract class AudioUtils {
    public static boolean isAdspSpatialSupported() {
        // Each feature check reads one system property; the second argument is what an unset
        // property yields.
        return SystemProperties.getBoolean("ro.vendor.audio.adsp.spatial", false);
    }

    public static boolean isBluetoothTorreraSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.bluetooth.support.torrera", true);
    }

    public static boolean isBoseEffectEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.bose.effect.enable", false);
    }

    public static boolean isCleanSpeakerEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.clean_speaker", false);
    }

    public static boolean isCustomizedSoundSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.feature.customizedsound", false);
    }

    public static boolean isDesktopMode(Context context) {
        // Keeps only the uiMode bits selected by the mask 12288 and requires them to equal exactly
        // 8192; any other value in those bits, zero included, gives false.
        return (context.getResources().getConfiguration().uiMode & 12288) == 8192;
    }

    public static boolean isDisplayRotated(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // 90 and 270 degrees count as rotated; 180 degrees does not.
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? false : true;
    }

    public static boolean isDolbyDaxSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.dolby.dax.support", false);
    }

    /** Distance perception (DSO) on top of Dolby spatial audio. */
    public static boolean isDsoSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.dso.support", false);
    }

    public static boolean isDolbyFadeSwitchEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.dolby.fade_switch", false);
    }

    public static boolean isDpAudioSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.dpaudio", false);
    }

    public static boolean isEarScanSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.ear.scan.support", false);
    }

    public static boolean isEqFeatureMaskEnabled() {
        // Bit 0 of the feature mask turns the EQ on, so 1 or 3 enables it and 2 does not; an unset
        // property reads as 0.
        boolean enabled = (SystemProperties.getInt("ro.vendor.audio.effect.eq.featuremask", 0) & 1) != 0;
        if (enabled) {
            String product = Build.PRODUCT;
            // On products whose name begins with yupei the bit counts only for the yupei_d
            // variants: yupei_dx keeps true and yupei_x gives false.
            if (product.startsWith("yupei")) {
                return product.startsWith("yupei_d") & enabled;
            }
        }
        return enabled;
    }

    public static boolean isFlippedDevice(ContentResolver contentResolver) {
        // Flipped needs both values to match, display type 2 and posture 3; with either setting
        // absent it reads 0 and the result is false.
        return 2 == SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) && 3 == Settings.Global.getInt(contentResolver, "device_posture", 0);
    }

    public static boolean isFoldedDevice(ContentResolver contentResolver) {
        // Folded is posture 1 on any display type other than 2, so an unset display type (read as
        // 0) with posture 1 counts as folded.
        return 2 != SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) && Settings.Global.getInt(contentResolver, "device_posture", 0) == 1;
    }

    public static boolean isFweffectEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.fweffect", false);
    }

    public static boolean isGeqHeadsetOnly() {
        return SystemProperties.getBoolean("ro.vendor.audio.geq.headset.only", false);
    }

    public static boolean isHarmanKardonEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.sfx.harmankardon", false);
    }

    public static boolean isIndependentEqualizerEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.sfx.independentequalizer", false);
    }

    public static boolean isLargeFontScale(Context context) {
        // True only for a scale strictly within 0.2 of 2.0: 1.9 and 2.1 qualify, while 1.5 and 1.0
        // do not.
        return Math.abs(((double) context.getResources().getConfiguration().fontScale) - 2.0d) < 0.2d;
    }

    public static boolean isMiPerceptionEnabled() {
        // Shifts bit 5 down to test it, so a property value of 32 or 33 enables perception and 16
        // does not.
        return ((SystemProperties.getInt("persist.vendor.audio.mi.perception", 0) >> 5) & 1) == 1;
    }

    public static boolean isTorreraBluetoothDisabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bluetooth.disable", false);
    }

    public static boolean isTorreraBluetoothEnabled() {
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bluetooth.enable", false);
    }

    public static boolean isTorreraBtCustEnabled() {
        // Defaults to true, like isBluetoothTorreraSupported.
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bt.cust.enable", true);
    }

    public static boolean isTorreraHeadsetOnly() {
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.headset.only", false);
    }

    public static boolean isNightMode(Context context) {
        // An undefined night mode counts as not night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isScenarioHeadphoneOnly() {
        return SystemProperties.getBoolean("ro.vendor.audio.scenario.headphone.only", false);
    }

    public static boolean isSoundIdSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.support.sound.id", false);
    }

    public static boolean isSpatialFeatureEnabled() {
        // Tests bit 1 of the spatial feature value: 2 or 3 enable it, while 1 or 0 do not.
        return ((SystemProperties.getInt("ro.vendor.audio.feature.spatial", 0) >> 1) & 1) == 1;
    }

    public static boolean isSpatializerSpeakerSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.spatializer.support.speaker", false);
    }

    public static boolean isSupportSoundVersion(Context context) {
        // The ear-compensation check comes first, so it returns true even with a null context; the
        // context is only needed for the resource lookup after it.
        if (DiracUtils.isSupportEarcompensation()) {
            return true;
        }
        if (context == null) {
            return false;
        }
        String[] stringArray = context.getResources().getStringArray(R.array.support_sound_version);
        if (stringArray == null || stringArray.length <= 0) {
            return false;
        }
        // The hardware version must equal one entry of the support_sound_version array exactly.
        return Arrays.asList(stringArray).contains(SystemProperties.get("ro.boot.hwversion"));
    }

    public static boolean isSupportSpatialAudio(Context context) {
        boolean supported = false;
        // The context is dereferenced before the try block, so a null context throws instead of
        // returning false. Failures inside the block, such as a missing getSpatializer method,
        // only log and leave the result false.
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        try {
            // Spatializer is fetched reflectively from AudioManager
            Method declaredMethod = audioManager.getClass().getDeclaredMethod("getSpatializer", new Class[0]);
            Spatializer spatializer = (Spatializer) declaredMethod.invoke(audioManager, new Object[0]);
            if (spatializer == null) {
                Log.i("Utils", "isSupportSpatialAudio: mSpatializer null");
            } else if (spatializer.getImmersiveAudioLevel() > 0) {
                supported = true;
            }
        } catch (Exception e) {
            Log.d("Utils", "fail to getSpatiazlier");
        }
        Log.d("Utils", "isSupportSpatialAudio: " + supported);
        return supported;
    }

    public static boolean isSuperEffectEnabled() {
        // Compares text rather than parsing a boolean: only the exact string true enables it, so 1
        // or TRUE read as disabled.
        return "true".equals(SystemProperties.get("persist.vendor.audio.supereffect.enable", "false"));
    }

    public static boolean isSystemSignature(Context context, String packageName) {
        Log.d("Utils", "isSystemSignature pkgName " + packageName);
        if (context == null || packageName == null) {
            Log.d("Utils", "isSystemSignature context or pkgName is null");
            return false;
        }
        try {
            // Both the named package and the platform package android are looked up. A missing
            // package raises NameNotFoundException, which the catch turns into false.
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // GET_SIGNING_CERTIFICATES is needed for signingInfo to be filled in.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo systemPackageInfo = packageManager.getPackageInfo("android", PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null || systemPackageInfo.signingInfo == null) {
                return false;
            }
            // Compares current APK signers only, and sharing any one signer with the platform
            // package is enough for true.
            return hasMatchingSignature(signingInfo.getApkContentsSigners(), systemPackageInfo.signingInfo.getApkContentsSigners());
        } catch (Exception e) {
            Log.e("Utils", "Failed isSystemSignature", e);
            return false;
        }
    }

    public static boolean isTablet() {
        return Build.IS_TABLET;
    }

    public static boolean isVolumeSuperIndexAdded() {
        // -1 is the unset marker here, so any set value, even 0, counts as added.
        return SystemProperties.getInt("ro.vendor.audio.volume_super_index_add", -1) != -1;
    }

    private static boolean hasMatchingSignature(Signature[] signatures, Signature[] systemSignatures) {
        // If either array is null or empty the result is false. Otherwise each pair is compared
        // and the loop returns on the first equal pair, so the cost grows with the product of the
        // two lengths.
        if (systemSignatures != null && systemSignatures.length > 0 && signatures != null && signatures.length > 0) {
            for (Signature signature : signatures) {
                for (Signature systemSignature : systemSignatures) {
                    if (systemSignature.equals(signature)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With a large font scale (see isLargeFontScale) the text keeps its unscaled size, so a label
     * inside a fixed-size control still fits; otherwise the text is left as it is.
     */
    public static void applyTextStyle(TextView textView, Activity activity) {
        if (textView != null && isLargeFontScale(activity)) {
            float fontScale = activity.getResources().getConfiguration().fontScale;
            // Divides the current pixel size by the scale, so 40px at scale 2.0 becomes 20px. The
            // size is set in pixels so that setTextSize does not apply the font scale again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() / fontScale);
        }
    }

    public static void applyBottomInsetMargin(final View view, final Context context) {
        // Installing this listener replaces any earlier one on the view, including the one set by
        // clearBottomInsetMargin. The margin is recomputed on every insets dispatch.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View insetView, WindowInsets windowInsets) {
                WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(insetView);
                if (rootWindowInsets != null) {
                    // Ignoring visibility keeps the margin the same whether the bars are shown or
                    // hidden; a 48px base margin over a 66px bottom bar gives 114px.
                    Insets insetsIgnoringVisibility = rootWindowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Views whose layout params are not margin params are left untouched.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        int dimension = (int) context.getResources().getDimension(R.dimen.miuix_appcompat_floating_action_button_main_margin_bottom);
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        marginLayoutParams.bottomMargin = dimension + insetsIgnoringVisibility.bottom;
                        view.setLayoutParams(marginLayoutParams);
                    }
                }
                // The insets are returned as received, not consumed, so they keep propagating.
                return windowInsets;
            }
        });
    }

    public static void clearBottomInsetMargin(View view) {
        view.setOnApplyWindowInsetsListener((insetView, windowInsets) -> {
            // Unlike applyBottomInsetMargin this casts without checking, so the view's layout
            // params must be MarginLayoutParams. Margin and padding both drop to zero, and the
            // insets are consumed so they stop here.
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) insetView.getLayoutParams();
            marginLayoutParams.bottomMargin = 0;
            insetView.setLayoutParams(marginLayoutParams);
            insetView.setPadding(0, 0, 0, 0);
            return WindowInsets.CONSUMED;
        });
    }

    /**
     * Searches low..high for the index whose music-stream level on a wired headset is closest in
     * dB to targetDb. Each step compares mid with its neighbours and keeps the half whose
     * neighbour is closer, which finds the best index when the distance falls and then rises
     * across the range.
     */
    public static int findClosestVolumeIndex(int low, int high, float targetDb, AudioManager audioManager) {
        if (low >= high) {
            return low;
        }
        // Neighbours are clamped to the range, so with low 3 and high 4 both mid and below are 3
        // and mid can never win outright; the closer side then decides.
        int mid = (low + high) / 2;
        int below = mid - 1;
        if (below < low) {
            below = low;
        }
        int above = mid + 1;
        if (above > high) {
            above = high;
        }
        float midDistance = volumeDbDistance(mid, targetDb, audioManager);
        float belowDistance = volumeDbDistance(below, targetDb, audioManager);
        float aboveDistance = volumeDbDistance(above, targetDb, audioManager);
        if (midDistance < belowDistance && midDistance < aboveDistance) {
            return mid;
        }
        if (belowDistance < aboveDistance) {
            return findClosestVolumeIndex(low, below, targetDb, audioManager);
        }
        // Example on 0..10: mid 5, with below 4 at 5 dB away and above 6 at 1 dB away, recurses
        // into 6..10.
        if (belowDistance > aboveDistance) {
            return findClosestVolumeIndex(above, high, targetDb, audioManager);
        }
        // On a tie both halves are searched and compared, and an equal distance goes to the upper
        // half's result.
        int lowerResult = findClosestVolumeIndex(low, below, targetDb, audioManager);
        int upperResult = findClosestVolumeIndex(above, high, targetDb, audioManager);
        return volumeDbDistance(lowerResult, targetDb, audioManager) < volumeDbDistance(upperResult, targetDb, audioManager) ? lowerResult : upperResult;
    }

    private static float volumeDbDistance(int index, float targetDb, AudioManager audioManager) {
        // Each recursion level makes three AudioManager queries.
        return Math.abs(audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, index, AudioDeviceInfo.TYPE_WIRED_HEADSET) - targetDb);
    }

    public static int getScaledVolumeIndexAdd() {
        if (AudioConfig.isStepless) {
            // Stepless volume rescales the added index with integer division in both factors. A
            // property of 30 with mediaVolStepless 150 gives 3 * 10 = 30, while a property below
            // 10 gives 0.
            return (SystemProperties.getInt("ro.vendor.audio.volume_super_index_add", 0) / 10) * (AudioConfig.mediaVolStepless / 15);
        }
        return SystemProperties.getInt("ro.vendor.audio.volume_super_index_add", 0);
    }

    public static String getVpnrRecordConfig() {
        return SystemProperties.get("persist.vendor.audio.vpnr_record.config", "");
    }

    public static String removeFromCommaList(String list, String item) {
        // String.split drops trailing empty strings, so a closing comma adds no entry. Entries are
        // not trimmed, so an entry with a leading space never matches the trimmed item.
        ArrayList entries = new ArrayList(Arrays.asList(list.split(",")));
        // Removes only the first equal entry, so removing a from a,b,a leaves b,a.
        entries.remove(item.trim());
        String joined = StringUtils.join(entries, ",").trim();
        // A non-empty result gets a trailing comma: a,b,c, minus b gives a,c, while removing the
        // only entry gives an empty string.
        return !joined.isEmpty() ? joined + "," : joined;
    }

    public static void writeIntLittleEndian(int value, byte[] buffer, int offset) {
        // Writes the low byte first into four consecutive slots, so 0x01020304 is stored as 04 03
        // 02 01; offset through offset + 3 must lie inside buffer.
        buffer[offset] = (byte) (value & 255);
        buffer[offset + 1] = (byte) ((value >>> 8) & 255);
        buffer[offset + 2] = (byte) ((value >>> 16) & 255);
        buffer[offset + 3] = (byte) ((value >>> 24) & 255);
    }
}
