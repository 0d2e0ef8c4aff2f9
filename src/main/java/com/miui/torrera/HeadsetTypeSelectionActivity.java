/*
 * Shows the headset type selection screen by adding its fragment to the activity's content area,
 * with free rotation on tablets and flip devices and the shared action bar strategy. Unlike the
 * other headset screens, it opens even when no headset is connected.
 */
package com.miui.torrera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import headset.HeadsetSelectionFragment;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class HeadsetTypeSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other devices keep the orientation from the manifest.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        String fragmentName = HeadsetSelectionFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // Using the class name as the tag lets a fragment restored after recreation be reused
        // instead of duplicated.
        Fragment fragment = fm.findFragmentByTag(fragmentName);
        if (fragment == null) {
            fragment = fm.getFragmentFactory().instantiate(this.getClassLoader(), fragmentName);
        }
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(android.R.id.content, fragment, fragmentName);
        // Replace clears anything already in the content container before the selection fragment
        // is shown.
        trans.commit();
    }
}
