/*
 * When its preference item is clicked, logs the sound model and opens
 * PersonalizeListenSoundActivity for it through that activity's newIntent, passing false. The
 * activity is started from the fragment with request code 1002, so the result comes back to that
 * fragment.
 */
package com.miui.torrera.view;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miui.torrera.PersonalizeListenSoundActivity;

import audio.model.CustomizedSoundModel;

public class SoundItemClickListener
        implements RadioButtonCanClickPreference.ClickCallback {
    private Activity activity;
    private Fragment fragment;
    private CustomizedSoundModel soundItem;


    public SoundItemClickListener(Activity activity, Fragment fragment, CustomizedSoundModel item) {
        this.soundItem = item;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view) {
        Log.i("CustomizedClick", this.soundItem.toString());
        Intent it = PersonalizeListenSoundActivity.newIntent(this.activity, this.soundItem, false);
        this.fragment.startActivityForResult(it, 1002);
    }
}
