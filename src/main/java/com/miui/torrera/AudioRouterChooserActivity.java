/*
 * Shows a single-choice dialog for switching audio output between the phone and a Bluetooth
 * device, preselecting the route passed in the launching intent, and broadcasts the chosen index
 * to the Bluetooth package. Creating the activity or receiving a new intent rebuilds the dialog,
 * and any choice, cancel or dismissal finishes the activity.
 */
package com.miui.torrera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import miuix.appcompat.app.AlertDialog;

public class AudioRouterChooserActivity extends Activity {

    private AlertDialog dialog;

    private void initDialog() {
        int route = getIntent().getIntExtra("route", -1);
        Log.e("AudioRouterChooserActivity", "initDialog() route=" + route);
        // When no route extra is present the activity finishes, but the method keeps going; the
        // isFinishing() check before show() is what keeps the dialog from appearing.
        if (route == -1) {
            finish();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_DayNight_Dialog_NoTitle);
        builder.setTitle(R.string.switch_audio_dialog_title);
        builder.setSingleChoiceItems(new String[]{getString(R.string.switch_audio_device_phone), getString(R.string.switch_audio_device_bt)}, route, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.android.bluetooth.notification");
                intent.setPackage("com.android.bluetooth");
                // which is the tapped item index, 0 for the phone entry and 1 for Bluetooth,
                // following the order of the items array.
                intent.putExtra("route", which);
                AudioRouterChooserActivity.this.sendBroadcast(intent);
                dialog.dismiss();
                AudioRouterChooserActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.eq_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AudioRouterChooserActivity.this.finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                AudioRouterChooserActivity.this.finish();
            }
        });
        if (this.dialog != null) {
            // The old dialog's dismiss listener is cleared first, so dismissing it when a new
            // intent arrives does not finish the activity.
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        if (!isFinishing()) {
            this.dialog.show();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AudioRouterChooserActivity", "onCreate()");
        initDialog();
    }

    protected void onDestroy() {
        super.onDestroy();
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("AudioRouterChooserActivity", "onNewIntent()");
        setIntent(intent);
        initDialog();
    }
}
