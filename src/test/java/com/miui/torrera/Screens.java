/*
 * Builds intents, starts activities and services under Robolectric, sets up the emulated device
 * (system properties, sound effect, connected headset) and reads back what a screen shows as plain
 * text. Callers set the device up first with properties, headset and effect, then use intent and
 * start, then describe or click. headset and properties change state held outside any one
 * activity: Robolectric's shadows and AudioManager's static service field. describe, click and
 * find walk the same view trees; clicks look at the showing dialog first.
 */
package com.miui.torrera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import effect.EffectManager;

/** Starts screens as Android would and tells what they show; shared by the start command and the tests. */
public final class Screens {
    private Screens() {
    }

    /** Sets "key=value,key=value" system properties. */
    public static void properties(String list) {
        // A null or empty list leaves every property as it is.
        if (list == null || list.isEmpty()) {
            return;
        }
        for (String pair : list.split(",")) {
            // The limit of 2 keeps any further '=' inside the value. A pair without '=' sets its
            // key to the empty string. Keys and values are trimmed, so "a = 1, b" sets a to "1"
            // and b to "".
            String[] kv = pair.split("=", 2);
            ShadowSystemProperties.override(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
        }
    }

    /** Switches the device's sound effect on: dolby, torrera (Dirac / MiSound) or none, on the effect stand-ins. */
    public static void effect(String effect) {
        if (effect == null || effect.isEmpty()) {
            return;
        }
        // The name goes to EffectManager as given, "none" included. Each of the two flags below is
        // set true only for its own name, so "none" switches both off.
        EffectManager.getInstance().setEnabled(effect, true);
        new MiSoundUtils().setEffectEnable("torrera".equals(effect));
        DolbyAudioEffect dolby = new DolbyAudioEffect(0, 0);
        dolby.setDsOn("dolby".equals(effect));
        // The Dolby handle is only needed to flip the flag and is released right away.
        dolby.release();
    }

    /** Connects a headset: wired, usb, bt (A2DP and SCO outputs, adapter on, HEADSET and A2DP profiles connected), le, or none. */
    public static void headset(String kind) {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        // The value -1 remains for "none" and for any name not listed, leaving only the built-in
        // speaker in the device list.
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
        // Only the Bluetooth kind also adds an SCO output next to A2DP.
        boolean bt = type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
        if (bt) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build());
        }
        shadowOf(audioManager).setOutputDevices(devices);
        // Picks a routing mask per kind: the no-headset case gets 2 and each headset kind gets its
        // own value, with "le" taking the final branch.
        routeMusic(type == -1 ? 2 : type == AudioDeviceInfo.TYPE_WIRED_HEADSET ? 4 : type == AudioDeviceInfo.TYPE_USB_HEADSET
                ? 0x4000000 : type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ? 0x80 : 0x20000000);
        // The app's Bluetooth permissions are granted on every call, whatever the kind.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The adapter is only ever switched on here, never off, so it stays enabled after a "bt"
        // call. The two profile states are reset on every call.
        if (bt) {
            adapter.setEnabled(true);
        }
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, bt ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, bt ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Robolectric's audio service answers the hidden getDevicesForStream with 0: route every stream to the headset's device bit. */
    private static void routeMusic(int mask) {
        // Replaces AudioManager's static sService with a dynamic proxy over the first interface
        // the fetched service implements. getDeviceMaskForStream returns the mask for any stream;
        // every other call is forwarded to the service fetched here.
        Object real = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        Class<?> service = real.getClass().getInterfaces()[0];
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> method.getName().equals("getDeviceMaskForStream") ? mask
                        : method.invoke(real, args)));
    }

    /** Creates and starts the service as Android would and hands its binder to whoever binds it. */
    public static <T extends Service> T service(Class<T> cls) {
        // The intent carries the class as its component, so the manifest is not searched.
        return service(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Starts the service the intent names (resolving an action through the manifest), as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        // Without a component, the package manager resolves the intent; if nothing matches, an
        // IllegalArgumentException naming the intent is thrown.
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("No service for " + intent);
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            // The service is created and given one start command, with flags 0 and start id 1,
            // before its binder is taken.
            T service = Robolectric.buildService((Class<T>) Class.forName(component.getClassName()), intent).create().startCommand(0, 1).get();
            try {
                // The binder that onBind returns for this intent is registered for the component,
                // so later bindService calls for it receive this instance's binder.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service.onBind(intent));
            } catch (UnsupportedOperationException notBindable) {
                // started only
            }
            return service;
        } catch (ClassNotFoundException e) {
            // A resolved name with no loadable class is also reported as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs what every looper (the main one and the app's worker threads) has due. */
    public static void settle() {
        // Two passes over all loopers, so work that one looper posts to a looper already idled in
        // the first pass still runs; anything posted during the second pass is left queued.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** An intent for a screen named by its action or its class, with "key=value,..." extras. */
    public static Intent intent(String screen, String extras) {
        Context context = RuntimeEnvironment.getApplication();
        // A name counts as a class only if it has a dot, has no "intent.action" and its last
        // segment is not all capitals and underscores. So
        // "com.miui.torrera.PersonalizeSoundActivity" gives an explicit class intent, while
        // "miui.intent.action.HEADSET_SETTINGS" or "com.example.SHOW" give actions limited to this
        // package.
        Intent intent = screen.contains(".") && !screen.contains("intent.action") && !screen.matches(".*\\.[A-Z_]+$")
                ? new Intent().setClassName(context, screen) : new Intent(screen).setPackage(context.getPackageName());
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? kv[1] : "";
                // Values are not trimmed and are typed by shape. "n=3" or "n=-3" become int
                // extras, "on=true" a boolean, anything else a String. A digit run beyond int
                // range makes parseInt throw NumberFormatException.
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
        // An explicit component wins; otherwise the manifest is searched for an activity that
        // handles the intent.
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
            // setup() runs the creation and resume lifecycle and visible() attaches the window, so
            // views are laid out and can be found when this returns.
            return Robolectric.buildActivity(cls, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the screen shows: its texts and switch states, its preference rows, the dialog and toast on top. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        // The first line is always "screen: " and the class name, plus " (finishing)" once finish
        // has been called; StartScreenTest asserts on this prefix.
        out.append("screen: ").append(activity.getClass().getName()).append(activity.isFinishing() ? " (finishing)" : "").append('\n');
        if (activity.getTitle() != null) {
            out.append("title: ").append(activity.getTitle()).append('\n');
        }
        // Preference rows are read only from PreferenceFragmentCompat fragments of a
        // FragmentActivity that have a screen attached; they are written before the view texts.
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).getPreferenceScreen() != null) {
                    preferences(((PreferenceFragmentCompat) fragment).getPreferenceScreen(), "", out);
                }
            }
        }
        views(activity.getWindow().getDecorView(), out);
        // Only the most recent dialog is described, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
        }
        // The toast line is the text of the most recent toast Robolectric recorded.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** Clicks what shows the text (the dialog on top first, then the screen), as a finger would. */
    public static void click(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        // Matches in a showing dialog are collected first, so a label present on both the dialog
        // and the screen below it resolves to the dialog's view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            find(dialog.getWindow().getDecorView(), text, found);
        }
        find(activity.getWindow().getDecorView(), text, found);
        // When nothing matches, the error carries the full describe() output, showing what was on
        // screen.
        if (found.isEmpty()) {
            throw new AssertionError("Nothing shows \"" + text + "\" on\n" + describe(activity));
        }
        View view = found.get(0);
        // The first clickable match wins. If no match is clickable, the first one is kept and its
        // ancestors are climbed until one is clickable or the root is reached, where the click is
        // tried anyway.
        for (View candidate : found) {
            if (candidate.isClickable()) {
                view = candidate;
                break;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Only the main looper is idled after the click; work on other loopers needs settle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds every shown view under view whose text or content description is this text, in order. */
    static void find(View view, String text, List<View> found) {
        // An invisible or gone view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The && binds tighter than ||, so a view matches either on TextView text or on content
        // description. A null description compares as "", so an empty search text matches every
        // shown view that has no description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            found.add(view);
        }
        // A parent is checked before its children, in child order, so the list holds matches in
        // depth-first order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /**
     * Writes one line per visible preference as "[key] title | summary", adding on/off for
     * two-state rows and "(disabled)" for disabled rows that are not categories. It recurses into
     * groups with two more spaces of indent.
     */
    private static void preferences(PreferenceGroup group, String indent, StringBuilder out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // A hidden preference is skipped together with everything nested under it.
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

    /**
     * Lists each shown TextView with non-empty text on its own line, indented two spaces, with
     * on/off after compound buttons; hidden subtrees are skipped as in find.
     */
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
