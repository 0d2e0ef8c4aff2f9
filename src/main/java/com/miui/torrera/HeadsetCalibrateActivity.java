/*
 * Shows a headset calibration screen in the activity's content area, with an apply button in a
 * bottom bar. The screen closes at once with a short toast when neither a wired nor a Bluetooth
 * headset is connected. Back presses, key down and key up events, and options item selections go
 * to the hosted calibration fragment first, and default handling runs only when it declines them.
 * The apply button asks that fragment to apply its calibration, or finishes the activity if some
 * other fragment fills the container.
 */
package com.miui.torrera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import headset.HeadsetCalibrateFragment;
import headset.HeadsetUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.Fragment;
import miuix.appcompat.app.BottomButtonBar;

public class HeadsetCalibrateActivity extends AppCompatActivity {
    /**
     * Stays null when onCreate exits early for a missing headset, which is why showApplyButton
     * checks it before use.
     */
    private BottomButtonBar bottomBar;

    private void onApplyClicked(View v) {
        applyAndFinish();
    }

    /**
     * Looks up whatever fragment currently fills the content container, so this works whether that
     * fragment was newly created or restored.
     */
    private void applyAndFinish() {
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof HeadsetCalibrateFragment) {
            ((HeadsetCalibrateFragment) fragment).applyCalibration();
        } else {
            // No calibration fragment to apply, so the screen simply closes.
            finish();
        }
    }

    public void showApplyButton() {
        if (bottomBar != null) {
            // Id 0 is the id the apply button was given in onCreate, so both calls must keep using
            // the same id.
            bottomBar.setButtonVisible(0, true);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment gets the first chance, and a true result from consumeBackPress stops the
        // default back navigation.
        if (fragment != null && (fragment instanceof HeadsetCalibrateFragment) && ((HeadsetCalibrateFragment) fragment).consumeBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets and flip devices follow user rotation, and other devices keep the manifest
        // orientation.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        // The return below skips the fragment and bottom-bar setup entirely, so nothing else in
        // onCreate runs without a headset.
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

        String fragmentName = HeadsetCalibrateFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // The class name doubles as the fragment tag, so a fragment the manager restored after
        // recreation is reused instead of a second instance being added.
        Fragment fragment = (Fragment) fm.findFragmentByTag(fragmentName);
        if (fragment == null) {
            fragment = (Fragment) fm.getFragmentFactory().instantiate(this.getClassLoader(), fragmentName);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, fragment, fragmentName);
        transaction.commit();

        // The button is built with id 0, which showApplyButton depends on, and its click leads to
        // applyAndFinish.
        bottomBar = BottomButtonBar.builder()
            .addButton(0, getString(R.string.music_headset_calibrate_apply), this::onApplyClicked, null, true, false)
            .build();
        setBottomButtonBar(bottomBar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // A true result from the fragment marks the key as handled, so the activity's default key
        // handling is skipped.
        if (fragment != null && (fragment instanceof HeadsetCalibrateFragment) && ((HeadsetCalibrateFragment) fragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && (fragment instanceof HeadsetCalibrateFragment) && ((HeadsetCalibrateFragment) fragment).onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Every menu item, including the action bar's up button, goes through consumeBackPress, so
        // the fragment can intercept an up press just as it intercepts back.
        if (fragment != null && (fragment instanceof HeadsetCalibrateFragment) && ((HeadsetCalibrateFragment) fragment).consumeBackPress()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
