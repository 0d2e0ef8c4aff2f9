package com.miui.misound.view;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miui.misound.PersonalizeListenSoundActivity;
import com.miui.misound.model.CustomizedSoundModel;

/**
 * Opens the personalised-sound screen for one model when a preference row's arrow is tapped.
 */
public class CustomizedSoundItemClick implements RadioButtonCanClickPreference.OnArrowClickListener {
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
    public void onArrowClick(View view) {

        Log.i(TAG, mCustomizedSoundModel.toString());
        Intent intent = PersonalizeListenSoundActivity.getPersonalizedSoundIntent(mActivity, mCustomizedSoundModel, false);
        // The request goes through the fragment, so the result comes back to the fragment's
        // onActivityResult with request code 1002.
        mFragment.startActivityForResult(intent, 1002);
    }
}
