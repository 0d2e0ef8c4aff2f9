/*
 * Decides whether the customized sound screen can open and, if it can, hosts
 * CustomizedSoundFragment in the content area. With no wired, BLE or Bluetooth headset it shows a
 * toast and finishes, and some Bluetooth and hifi states redirect to HeadsetSettingsActivity
 * instead. Each early exit returns right after finish(), so the fragment transaction runs only
 * when every check passes.
 */
package com.miui.torrera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import headset.CustomizedSoundFragment;
import headset.HeadsetUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ActivitySetup;

import app.audio.AudioUtils;

public class CustomizedSoundActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);

        // Tablets and flipped devices rotate according to the user's rotation setting.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        if (!HeadsetUtils.isHeadsetConnected(getApplicationContext()) &&
                !HeadsetUtils.isBleHeadsetConnected() &&
                !HeadsetUtils.isBluetoothHeadsetConnected(this)) {
            Toast.makeText(this, R.string.music_headset_no_contected, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A Bluetooth headset without TorreRa Bluetooth support or headset audio support is
        // handled by the headset settings screen.
        if (HeadsetUtils.isBluetoothHeadsetConnected(this) && !AudioUtils.isTorreraBluetoothEnabled() &&
                !HeadsetUtils.isHeadsetAudioSupported(getApplicationContext())) {
            Intent headsetSettingsIntent = new Intent(getApplicationContext(), HeadsetSettingsActivity.class);
            startActivity(headsetSettingsIntent);
            finish();
            return;
        }
        // AudioManager answers in key=value form, so hifi mode counts as active only when the
        // reply is exactly hifi_mode=true.
        if ("hifi_mode=true".equals(((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getParameters("hifi_mode"))) {
            // With hifi on, a wired headset with no BLE headset goes to headset settings, while a
            // connected BLE headset falls through to the fragment.
            if (HeadsetUtils.isHeadsetConnected(getApplicationContext()) &&
                    !HeadsetUtils.isBleHeadsetConnected()) {
                Intent headsetSettingsIntent = new Intent(getApplicationContext(), HeadsetSettingsActivity.class);
                startActivity(headsetSettingsIntent);
                finish();
                return;
            }
        }
        String tag = CustomizedSoundFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // Reusing a fragment found by its tag keeps one the FragmentManager already restored after
        // recreation, instead of building a duplicate.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // The class name serves both as the tag and as the class to instantiate.
            fragment = fm.getFragmentFactory().instantiate(
                    getClassLoader(),
                    tag);
        }
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, fragment, tag);
        transaction.commit();
    }
}
