/*
 * Static helpers for device and feature detection, bitmap rounding, volume index search and
 * comma-list editing. Most feature checks read one system property with a fixed default.
 * isFoldDevice and isSupportPersonalSound combine a property with a global setting or a resource
 * list. getClosestGainIndex asks AudioManager for the dB level of each index it probes. No helper
 * keeps state between calls.
 */
package com.miui.torrera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.torrera.R;
import com.miui.player.effect.dirac.DiracUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Utils {
    private static final int DISPLAY_TYPE_FOLD = 2;
    private static final int POSTURE_FOLD_CLOSED = 3;
    private static final int POSTURE_FOLD_OPENED = 1;
    private static final String HWID_REV = "ro.boot.hwversion";

    /**
     * devicesValues is set while the class loads, so it is ready here even though it is declared
     * further down.
     */
    public static boolean isMipadDevice() {
        for (String str : devicesValues) {
            if (TextUtils.equals(Build.DEVICE, str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFoldDevice(ContentResolver contentResolver) {
        // Both values default to 0 when unset, which never matches the fold constants, so the
        // result is false.
        int displayType = SystemProperties.getInt("persist.sys.muiltdisplay_type",0);
        int postureResult = Settings.Global.getInt(contentResolver, "device_posture", 0);
        // A fold device in the opened posture gives false.
        return DISPLAY_TYPE_FOLD == displayType && POSTURE_FOLD_CLOSED == postureResult;
    }

    private static final String[] devicesValues = {"elish","enuma","nabu","dagu","yunluo"};

    public static boolean isSupportPersonalSound(Context context) {
        // Ear compensation support alone is enough, and it is checked before the context, so even
        // a null context can give true.
        if (DiracUtils.isSupportEarcompensation()){
            return true;
        }
        if (context == null){
            return false;
        }
        String[] strings =
                context.getResources().getStringArray(R.array.support_sound_version);
        if (strings == null || strings.length <= 0) {
            return false;
        }
        // The hardware revision must equal one array entry exactly, as List.contains compares with
        // equals.
        String inspectValue = SystemProperties.get(HWID_REV);
        List<String> stringsArrayList = Arrays.asList(strings);
        return stringsArrayList.contains(inspectValue);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        // ARGB_8888 gives the output an alpha channel, so the cut-off corners can stay
        // transparent.
        Bitmap outbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outbitmap);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque rounded rectangle works as a mask; its colour never shows because SRC_IN
        // keeps the source colours.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the mask has alpha, so everything outside the
        // rounded rectangle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outbitmap;
    }

    /**
     * Searches the inclusive index range [min, max] for the index whose dB is nearest target,
     * moving toward the neighbour with the smaller delta. For [3, 4]: middle 3, left clamps to 3,
     * right is 4; delta equals deltaLeft, so the middle test fails and the side with the smaller
     * delta is searched, [3, 3] or [4, 4].
     */
    public static int getClosestGainIndex(int min, int max, float target, AudioManager audioManager) {
        // A single index or an inverted range is returned as it is, which ends the recursion.
        if (min >= max) {
            return min;
        }
        int middle = (min + max) / 2;
        int left = middle - 1;
        int right = middle + 1;
        // Clamping keeps the probes inside the range when it holds only one or two indices.
        if (left < min) {
            left = min;
        }
        if (right > max) {
            right = max;
        }
        float delta = getDelta(middle, target, audioManager);
        float deltaLeft = getDelta(left, target, audioManager);
        float deltaRight = getDelta(right, target, audioManager);
        // The middle must beat both neighbours strictly; equal deltas fall through to the side
        // checks.
        if (delta < deltaLeft && delta < deltaRight) {
            return middle;
        }

        if (deltaLeft < deltaRight) {
            return getClosestGainIndex(min, left, target, audioManager);
        }
        if (deltaLeft > deltaRight) {
            return getClosestGainIndex(right, max, target, audioManager);
        }

        // When the neighbours tie, both halves are searched and the closer result wins, with the
        // right one taken on an exact tie.
        int leftIndex = getClosestGainIndex(min, left, target, audioManager);
        int rightIndex = getClosestGainIndex(right, max, target, audioManager);
        float deltaLeftIndex = getDelta(leftIndex, target, audioManager);
        float deltaRightIndex = getDelta(rightIndex, target, audioManager);

        return (deltaLeftIndex < deltaRightIndex) ? leftIndex : rightIndex;
    }

    private static float getDelta(int index, float target, AudioManager audioManager) {
        // Uses the music stream's level for a wired headset at this index, as an absolute distance
        // from target.
        return Math.abs(audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, index, AudioDeviceInfo.TYPE_WIRED_HEADSET) - target);
    }

    public static boolean isPcMode(Context context) {
        int currentUiMode = context.getResources().getConfiguration().uiMode;
        // Only the bits in 0x3000 are compared, so the check passes when they equal 8192 (0x2000),
        // whatever the other uiMode bits are.
        return (currentUiMode & 0x3000) == 8192;
    }

    public static boolean isSupportDolbyDax() {
        return SystemProperties.getBoolean("ro.vendor.audio.dolby.dax.support", false);
    }

    public static boolean isSupportHarmanKardon() {
        return SystemProperties.getBoolean("ro.vendor.audio.sfx.harmankardon", false);
    }

    public static boolean isSupportIndependentEqualizer() {
        return SystemProperties.getBoolean("ro.vendor.audio.sfx.independentequalizer", false);
    }
    public static boolean isSupportFadeSwitch() {
        return SystemProperties.getBoolean("ro.vendor.audio.dolby.fade_switch", false);
    }
    public static boolean isScenarioHeadphoneOnly() {
        return SystemProperties.getBoolean("ro.vendor.audio.scenario.headphone.only", false);
    }
    public static boolean isSupportBluetoothEffect() {
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bluetooth.enable", false);
    }
    public static boolean isSupportBluetoothCustSoundEffect() {
        // Unlike the other checks, this one gives true when the property is unset.
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bt.cust.enable", true);
    }

    public static boolean isSupport3dSurround() {
        // Tests bit 1 of the spatial feature property: a value of 6 (binary 110) gives true here
        // and sets bit 2 as well.
        return ((SystemProperties.getInt("ro.vendor.audio.feature.spatial", 0) >> 1) & 1) == 1;
    }
    public static boolean isSingleSupportSpatialAndSurround() {
        // True when bit 2 is clear, which includes the unset default of 0.
        return ((SystemProperties.getInt("ro.vendor.audio.feature.spatial", 0) >> 2) & 1) == 0;
    }

    public static boolean isHeadphoneSupportOnly() {
        return SystemProperties.getBoolean("ro.vendor.audio.surround.headphone.only", false);
    }

    public static boolean isSoundIDSupport() {
        return SystemProperties.getBoolean("ro.vendor.audio.support.sound.id",false);
    }
    public static boolean isDpAudioSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.dpaudio",false);
    }

    /**
     * Treats old as a comma-separated list and removes the first entry equal to the trimmed
     * needRemove. Entries themselves are not trimmed, so " b" does not match "b". For example,
     * "a,b,c," with "b" splits into [a, b, c], because split drops trailing empty strings; it
     * rejoins as "a,c" and returns "a,c,".
     */
    public static String removeStrFromArray(String old, String needRemove) {
        List<String> oldList = new ArrayList<String>(Arrays.asList(old
                .split(",")));
        oldList.remove(needRemove.trim());
        String result = StringUtils.join(oldList, ",").trim();
        if (!result.isEmpty()) {
            // A non-empty result always gets a trailing comma, while an empty one stays "".
            result = (result+",");
        }
        return result;
    }
}
