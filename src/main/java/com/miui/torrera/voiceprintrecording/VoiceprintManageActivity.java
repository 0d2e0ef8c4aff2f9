/*
 * Hosts VoiceprintRecordingFragment as the whole content of the activity. On tablets or flipped
 * devices, orientation follows the user setting; on other devices it is left unchanged. The
 * fragment is first looked up by its class-name tag, so an instance restored after recreation is
 * reused instead of a second one being built. The transaction then puts it in android.R.id.content
 * under that tag.
 */
package com.miui.torrera.voiceprintrecording;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class VoiceprintManageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        String className = VoiceprintRecordingFragment.class.getName();
        FragmentManager mFragmentManager = this.getSupportFragmentManager();
        Fragment mFragment = mFragmentManager.findFragmentByTag(className);
        if (mFragment == null) {
            // The fragment factory builds it from the class name alone, with no arguments.
            mFragment = mFragmentManager.getFragmentFactory().instantiate(this.getClassLoader(), className);
        }
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(android.R.id.content, mFragment, className);
        mFragmentTransaction.commit();
    }

}
