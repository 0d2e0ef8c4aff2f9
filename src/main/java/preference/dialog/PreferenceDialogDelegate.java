/*
 * Builds a miuix AlertDialog for a preference dialog fragment, filling title, icon, buttons and
 * either a custom view or a message from the fragment's DialogPreference. Steps specific to each
 * fragment come through DialogCallbacks, and the fragment itself is the click listener for both
 * buttons.
 */
package preference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import miuix.appcompat.app.AlertDialog;

class PreferenceDialogDelegate {

    private DialogCallbacks callbacks;
    private PreferenceDialogFragmentCompat fragment;

    public PreferenceDialogDelegate(DialogCallbacks callbacks, PreferenceDialogFragmentCompat fragment) {
        this.callbacks = callbacks;
        this.fragment = fragment;
    }

    private void adjustSoftInput(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public Dialog createDialog(Bundle savedInstanceState) {
        final Context context = fragment.getContext();
        final DialogPreference preference = fragment.getPreference();

        AlertDialog.Builder baseBuilder = new AlertDialog.Builder(context);
        MiuixDialogBuilder builder;
        // With no preference the dialog is still created, just bare: no title, buttons or content.
        if (preference == null) {
            Log.w("PreferenceDialogFragmentCompatDelegate" /* logging class name */,
                    "Associated preference is null. Cannot create a valid dialog.");
        } else {
            builder = new MiuixDialogBuilder(context, baseBuilder);
            builder.setTitle(preference.getDialogTitle());
            builder.setIcon(preference.getDialogIcon());
            // The fragment is the click listener, so it learns which button closed the dialog.
            builder.setPositiveButton(preference.getPositiveButtonText(), fragment);
            builder.setNegativeButton(preference.getNegativeButtonText(), fragment);

            View contentView = callbacks.createDialogView(context);
            if (contentView != null) {
                callbacks.bindDialogView(contentView);
                builder.setView(contentView);
            } else {
                builder.setMessage(preference.getDialogMessage());
            }

            // Runs after the defaults, on the same underlying builder, so anything the fragment
            // sets here overrides them.
            callbacks.prepareMiuixBuilder(baseBuilder);
        }

        AlertDialog dialog = baseBuilder.create();
        // Always-visible soft input opens the keyboard with the dialog, for editable content such
        // as the edit-text fragment.
        if (callbacks.needsSoftInput()) {
            adjustSoftInput(dialog);
        }
        return dialog;
    }

}
