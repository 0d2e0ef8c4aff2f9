/*
 * Hosts a single SoundAssistFragment in the content area. Phones are locked to portrait, while
 * tablets and flip devices follow the user's orientation setting.
 */
package com.miui.torrera.playervolume;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.audio.AudioUtils;
import app.sound.SoundAssistFragment;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class SoundAssistActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is used only when both checks fail, and either check alone selects user
        // orientation.
        if (!AudioUtils.isTablet() && !AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Log.d("SoundAssistActivity", "is mi pad device");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        String tag = SoundAssistFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();

        // Looking the fragment up by its class name first reuses the one the manager restored
        // after recreation, instead of adding a second instance.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // The fragment is created by class name through the factory, so it receives no
            // arguments.
            fragment = fm.getFragmentFactory().instantiate(getClassLoader(), tag);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, fragment, tag);
        transaction.commit();
    }
}
