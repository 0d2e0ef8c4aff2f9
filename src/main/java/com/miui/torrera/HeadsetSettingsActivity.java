/*
 * Opens the headset settings screen and picks one of three settings fragments from the audio
 * feature flags. On each creation it also starts a one-time background job that copies four
 * headset-related values from system settings to global settings. It sets the screen orientation
 * by device type and applies the shared action bar strategy. When a permission request with code
 * 1002 returns and permissions are still missing, it shows a dialog that leads to this app's page
 * in system settings.
 */
package com.miui.torrera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import headset.HeadsetSettingsBoseFragment;
import headset.HeadsetSettingsFragment;
import headset.HeadsetSettingsFragment2;
import headset.HeadsetUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ActivitySetup;

public class HeadsetSettingsActivity extends AppCompatActivity {
    /**
     * Static and single-threaded, so migration jobs from every instance of this activity run one
     * at a time, in the order they were submitted.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Needed because the settings page is launched as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        // If no activity can handle the intent, the button does nothing instead of failing.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * The "decoupled" flag in the "myprefs" file makes the copy happen once per install; it runs
     * off the main thread because commit writes to disk synchronously.
     */
    private void moveSettingsToGlobal() {
        final Context context = this.getApplicationContext();
        backgroundExecutor.execute(() -> {
            SharedPreferences myPrefs = context.getSharedPreferences("myprefs", MODE_PRIVATE);
            boolean isGlobal = myPrefs.getBoolean("decoupled", false);
            if (isGlobal) {
                return;
            }
            // The flag is saved before the copy, so if the copy throws partway it is not retried
            // on a later launch.
            myPrefs.edit().putBoolean("decoupled", true).commit();
            try {
                ContentResolver resolver = context.getContentResolver();
                String[] keyList = new String[] {
                    "audio_visual_screen_lock_on",
                    "settings_system_audiovisual_scene_id",
                    "audio_visual_wake_lock",
                    "settings_system_is_headset_improve_sound"
                };
                for (String key : keyList) {
                    // A key missing from system settings is read as 0, so Global receives 0 for
                    // it.
                    int value = android.provider.Settings.System.getInt(resolver, key, 0);
                    android.provider.Settings.Global.putInt(resolver, key, value);
                }
            } catch (Exception e) {
                // One failure stops the remaining keys, and the flag already set keeps them from
                // being copied later.
                Log.e("HeadsetSettingsAct", "moveSettingsToGlobalAsync failed", e);
            }
        });
    }

    private void showPermissionDialog() {
        // The permission result can arrive while the activity is closing, and a dialog must not be
        // attached to a finishing or destroyed window.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.permission_requesr_title)
            .setMessage(R.string.permission_requesr_content)
            .setPositiveButton(R.string.permission_go_to_settings, this::openAppSettings)
            .create()
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivitySetup.apply(this);

        // Phones are locked to portrait.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(this.getContentResolver())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        moveSettingsToGlobal();

        String fragmentName;
        // Dolby fade switch off gives HeadsetSettingsFragment; switch on with the Bose effect
        // gives the Bose fragment and its title; switch on without the Bose effect gives
        // HeadsetSettingsFragment2.
        if (!AudioUtils.isDolbyFadeSwitchEnabled()) {
            fragmentName = HeadsetSettingsFragment.class.getName();
        } else {
            boolean isBoseEffectEnabled = AudioUtils.isBoseEffectEnabled();
            if (isBoseEffectEnabled) {
                fragmentName = HeadsetSettingsBoseFragment.class.getName();
                this.setTitle(R.string.bose_effect_title);
            } else {
                fragmentName = HeadsetSettingsFragment2.class.getName();
            }
        }

        FragmentManager fm = this.getSupportFragmentManager();
        // The chosen class name is also the tag, so a restored fragment of the same kind is
        // reused.
        Fragment fragment = fm.findFragmentByTag(fragmentName);
        if (fragment == null) {
            fragment = fm.getFragmentFactory().instantiate(this.getClassLoader(), fragmentName);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, fragment, fragmentName);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the result for request code 1002 is checked, and the dialog appears only if
        // HeadsetUtils still reports missing permissions.
        if (requestCode == 1002 && !HeadsetUtils.hasPermissions(this)) {
            showPermissionDialog();
        }
    }

}
