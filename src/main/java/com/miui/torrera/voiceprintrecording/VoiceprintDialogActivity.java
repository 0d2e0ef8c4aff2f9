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

import miuix.appcompat.app.o_2;

/**
 * Activity that shows only a dialog, offering to open voiceprint management.
 */
public class VoiceprintDialogActivity extends Activity {
    private void onNegativeClicked(DialogInterface arg1, int arg2) {
        this.finish();
    }

    private void onPositiveClicked(DialogInterface arg3, int arg4) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.miui.torrera", "com.miui.torrera.voiceprintrecording.VoiceprintManageActivity"));
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000), so the manage screen opens in
        // its own task.
        i.setFlags(268435456);
        this.startActivity(i);
        this.finish();
    }
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Log.d("VPR_VoiceprintDialog", "onCreate: ");
        // Must be called before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        o_2.a_2 dlgBuilder = new o_2.a_2(this, R.style.Theme_DayNight_Dialog_NoTitle);
        dlgBuilder.G(R.string.voice_print_dialog_title)
                .n(R.string.voice_print_dialog_message)
                .e(false)
                .s(R.string.voice_print_dialog_negative, (dialogInterface, which) -> onNegativeClicked(dialogInterface, which))
                .A(R.string.voice_print_dialog_positive, (dialogInterface, which) -> onPositiveClicked(dialogInterface, which));
        o_2 dialog = dlgBuilder.a();
        dialog.show();
    }
}
