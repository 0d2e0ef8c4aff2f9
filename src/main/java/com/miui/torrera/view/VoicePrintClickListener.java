/*
 * When its preference item is clicked, logs the voiceprint model and opens VoiceCompleteActivity
 * with that model under the "VOICE_MODEL" extra. The fragment starts it with request code 1002,
 * the same code SoundItemClickListener uses, so the result reaches that fragment under that code.
 */
package com.miui.torrera.view;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miui.torrera.voiceprintrecording.VoiceCompleteActivity;

import audio.model.VoicePrintModel;

public class VoicePrintClickListener
        implements RadioButtonCanClickPreference.ClickCallback {
    private Activity activity;
    private Fragment fragment;
    private VoicePrintModel item;

    public VoicePrintClickListener(Activity activity, Fragment fragment, VoicePrintModel item) {
        this.item = item;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view) {
        Log.i("VoicePrintItemClick", this.item.toString());
        Intent it = new Intent(this.activity, VoiceCompleteActivity.class);
        it.putExtra("VOICE_MODEL", this.item);
        this.fragment.startActivityForResult(it, 1002);
    }
}
