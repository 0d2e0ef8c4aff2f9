/*
 * Opens the headset mode settings screen by placing its fragment in the activity's content area.
 * Before that it sets up the activity, allows free rotation on tablets and flip devices, and
 * applies the shared action bar strategy. If neither a wired nor a Bluetooth headset is connected,
 * it shows a toast and finishes without adding the fragment.
 */
package com.miui.torrera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import headset.HeadsetModeSettingsFragment;
import headset.HeadsetUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ActivitySetup;

public class HeadsetModeSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs right after super.onCreate, before the orientation and action bar are set up.
        ActivitySetup.apply(this);

        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        // Either connection type is enough to continue, and the return skips adding the fragment.
        if (!HeadsetUtils.isHeadsetConnected(getApplicationContext())
                && !HeadsetUtils.isBluetoothConnected()) {
            Toast.makeText(
                this,
                R.string.music_headset_no_contected,
                Toast.LENGTH_SHORT
            ).show();
            finish();
            return;
        }

        String fragmentName = HeadsetModeSettingsFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by its class-name tag reuses a restored instance after
        // recreation.
        Fragment fragment = fm.findFragmentByTag(fragmentName);
        if (fragment == null) {
            fragment = fm.getFragmentFactory().instantiate(this.getClassLoader(), fragmentName);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, fragment, fragmentName);
        transaction.commit();
    }
}
