/*
 * Shows a two-button prompt that cannot be cancelled, over a window with no title and immersive,
 * hidden-navigation system UI. The negative button just finishes. The positive button starts
 * VoiceprintManageActivity by explicit component name in a new task and then finishes. Either way
 * this activity does not stay behind.
 */
package com.miui.torrera.voiceprintrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.miui.torrera.R;

import miuix.appcompat.app.AlertDialog;

public class VoiceprintDialogActivity extends Activity {
    private void onNegativeClicked(DialogInterface dialog, int which) {
        this.finish();
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // The target is named by package and class strings, not by a class literal.
        intent.setComponent(new ComponentName("com.miui.torrera", "com.miui.torrera.voiceprintrecording.VoiceprintManageActivity"));
        // The manage screen opens in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        this.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VPR_VoiceprintDialog", "onCreate: ");
        // This has to happen before any content is added to the window, and it does here because
        // the dialog is only shown afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this, R.style.Theme_DayNight_Dialog_NoTitle);
        // Because the dialog cannot be cancelled, back does not dismiss it, so one of the two
        // buttons is what ends this activity.
        dlgBuilder.setTitle(R.string.voice_print_dialog_title)
                .setMessage(R.string.voice_print_dialog_message)
                .setCancelable(false)
                .setNegativeButton(R.string.voice_print_dialog_negative, (dialogInterface, which) -> onNegativeClicked(dialogInterface, which))
                .setPositiveButton(R.string.voice_print_dialog_positive, (dialogInterface, which) -> onPositiveClicked(dialogInterface, which));
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
}
