/*
 * Shows an exit confirmation over an invisible activity window. Choosing stop broadcasts the
 * hearing-assist exit action to all users through reflection and then finishes; choosing continue,
 * or any other dismissal of the dialog, just finishes. The dialog and the activity end together:
 * dismissing finishes the activity, and destroying the activity dismisses the dialog.
 */
package com.miui.torrera.mihearingassist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.miui.torrera.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.AlertDialog;

public class TransmissionExitConfirmActivity extends AppCompatActivity {
    private AlertDialog exitDialog;
    
    private void onExitConfirmClick(DialogInterface dialog, int which) {
        Log.d("TransmissionExitConfirmActivity", "onClick: ");
        // The positive-button check leaves this handler doing nothing for any other button, even
        // though only the stop button uses it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Broadcast the exit request to all users through reflection
            Object[] args = new Object[2];
            Class[] paramsType;
            Intent intent = new Intent("miui.torrera.HEARING_ASSIST_EXIT");
            args[0] = intent;
            Class cls = null;
            try {
                // UserHandle is loaded by name and its public ALL field is read, so the broadcast
                // targets every user; each reflection failure is rethrown as an unchecked
                // exception.
                cls = Class.forName("android.os.UserHandle");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            Method sendBroadcastAsUserMethod = null;
            try {
                paramsType = new Class[2];
                paramsType[0] = Intent.class;
                paramsType[1] = cls;
                sendBroadcastAsUserMethod = Context.class.getMethod("sendBroadcastAsUser", paramsType);
            } catch (NoSuchMethodException e2) {
                throw new RuntimeException(e2);
            }
            Field allField = null;
            try {
                allField = cls.getField("ALL");
            } catch (NoSuchFieldException e3) {
                throw new RuntimeException(e3);
            }
            try {
                args[1] = allField.get(null);
            } catch (IllegalAccessException e4) {
                throw new RuntimeException(e4);
            }
            try {
                sendBroadcastAsUserMethod.invoke(this, args);
            } catch (IllegalAccessException e5) {
                throw new RuntimeException(e5);
            } catch (InvocationTargetException e6) {
                throw new RuntimeException(e6);
            }
            // finish runs before the dialog's own dismissal, so onExitDismiss then sees
            // isFinishing and does not call finish a second time.
            finish();
        }
    }
    
    private DialogInterface.OnClickListener stopListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnClickListener continueListener;
    
    private void onExitDismiss(DialogInterface dialog) {
        // Covers back presses and any other dismissal; the isFinishing check skips a second finish
        // after a button has already closed the activity.
        if (!isFinishing()) {
            finish();
        }
    }
    
    private void onContinueClick(DialogInterface dialog, int which) {
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_DayNight_Dialog_Alert);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The decor view is made fully transparent so that only the dialog shows.
        getWindow().getDecorView().setAlpha(0.0f);
        this.stopListener = (dialog, which) -> {
            onExitConfirmClick(dialog, which);
        };
        this.dismissListener = dialog -> {
            onExitDismiss(dialog);
        };
        this.continueListener = (dialog, which) -> {
            onContinueClick(dialog, which);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.hearing_assist_exit_tips_title)).setMessage(getString(R.string.hearing_assist_exit_tips_summary)).setPositiveButton(getString(R.string.hearing_assist_exit_btn_stop), this.stopListener).setNegativeButton(getString(R.string.hearing_assist_exit_btn_continue), this.continueListener).setOnDismissListener(this.dismissListener);
        AlertDialog alertDialog = builder.create();
        this.exitDialog = alertDialog;
        alertDialog.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlertDialog dialog = this.exitDialog;
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
