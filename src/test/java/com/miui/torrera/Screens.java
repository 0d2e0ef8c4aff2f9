package com.miui.torrera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.player.effect.dirac.MiSoundUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import effect.EffectManager;

/** Starts screens as Android would and tells what they show; shared by the start command and the tests. */
public final class Screens {
    private Screens() {
    }

    /** Sets "key=value,key=value" system properties. */
    public static void properties(String list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (String pair : list.split(",")) {
            String[] kv = pair.split("=", 2);
            ShadowSystemProperties.override(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
        }
    }

    /** Switches the device's sound effect on: dolby, torrera (Dirac / MiSound) or none, on the effect stand-ins. */
    public static void effect(String effect) {
        if (effect == null || effect.isEmpty()) {
            return;
        }
        EffectManager.getInstance().setEnabled(effect, true);
        new MiSoundUtils().setEffectEnable("torrera".equals(effect));
        DolbyAudioEffect dolby = new DolbyAudioEffect(0, 0);
        dolby.setDsOn("dolby".equals(effect));
        dolby.release();
    }

    /** Connects a headset: wired, usb, bt (A2DP), le, or none. */
    public static void headset(String kind) {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        int type = -1;
        if ("wired".equals(kind)) {
            type = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        } else if ("usb".equals(kind)) {
            type = AudioDeviceInfo.TYPE_USB_HEADSET;
        } else if ("bt".equals(kind)) {
            type = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
        } else if ("le".equals(kind)) {
            type = AudioDeviceInfo.TYPE_BLE_HEADSET;
        }
        if (type != -1) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf(audioManager).setOutputDevices(devices);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** An intent for a screen named by its action or its class, with "key=value,..." extras. */
    public static Intent intent(String screen, String extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = screen.contains(".") && !screen.contains("intent.action") && !screen.matches(".*\\.[A-Z_]+$")
                ? new Intent().setClassName(context, screen) : new Intent(screen).setPackage(context.getPackageName());
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? kv[1] : "";
                if (value.matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(kv[0], value);
                }
            }
        }
        return intent;
    }

    /** Starts the activity the intent names (resolving an action through the manifest) up to resumed and visible. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No activity for " + intent);
            }
            name = info.activityInfo.name;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(name);
            return Robolectric.buildActivity(cls, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the screen shows: its texts and switch states, its preference rows, the dialog and toast on top. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("screen: ").append(activity.getClass().getName()).append(activity.isFinishing() ? " (finishing)" : "").append('\n');
        if (activity.getTitle() != null) {
            out.append("title: ").append(activity.getTitle()).append('\n');
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).getPreferenceScreen() != null) {
                    preferences(((PreferenceFragmentCompat) fragment).getPreferenceScreen(), "", out);
                }
            }
        }
        views(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void preferences(PreferenceGroup group, String indent, StringBuilder out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (!p.isVisible()) {
                continue;
            }
            out.append(indent).append("[").append(p.getKey()).append("]").append(p.getTitle() != null ? " " + p.getTitle() : "");
            if (p.getSummary() != null) {
                out.append(" | ").append(p.getSummary());
            }
            if (p instanceof TwoStatePreference) {
                out.append(((TwoStatePreference) p).isChecked() ? " (on)" : " (off)");
            }
            if (!p.isEnabled() && !(p instanceof PreferenceCategory)) {
                out.append(" (disabled)");
            }
            out.append('\n');
            if (p instanceof PreferenceGroup) {
                preferences((PreferenceGroup) p, indent + "  ", out);
            }
        }
    }

    private static void views(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText());
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
