/*
 * Reacts to a click on a customized-sound preference item by logging its model and starting the
 * intent from PersonalizeListenSoundActivity.newIntent through the held fragment, so the result
 * comes back to that fragment.
 */
package com.miui.misound.view;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miui.torrera.PersonalizeListenSoundActivity;
import com.miui.torrera.view.RadioButtonCanClickPreference;

import audio.model.CustomizedSoundModel;

public class CustomizedSoundItemClick implements RadioButtonCanClickPreference.ClickCallback {
    private static final String TAG = "CustomizedClick";

    private Activity mActivity;
    private Fragment mFragment;
    private CustomizedSoundModel mCustomizedSoundModel;

    public CustomizedSoundItemClick(Activity activity, Fragment fragment, CustomizedSoundModel customizedSoundModel) {
        this.mCustomizedSoundModel = customizedSoundModel;
        this.mActivity = activity;
        this.mFragment = fragment;
    }

    @Override
    public void onItemClick(View view) {

        Log.i(TAG, mCustomizedSoundModel.toString());
        Intent intent = PersonalizeListenSoundActivity.newIntent(mActivity, mCustomizedSoundModel, false);
        // Launching through the fragment rather than mActivity sends onActivityResult to the
        // fragment, which has to match request code 1002.
        mFragment.startActivityForResult(intent, 1002);
    }
}
