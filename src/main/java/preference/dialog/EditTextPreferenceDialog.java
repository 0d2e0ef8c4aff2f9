/*
 * Edit-text preference dialog fragment whose dialog PreferenceDialogDelegate builds on a miuix
 * builder instead of the AppCompat one. The anonymous callbacks send the delegate's hooks back
 * into this fragment's view creation, binding and builder setup, and ask for the soft keyboard.
 * newInstance stores the key under ARG_KEY, where the base fragment later looks up its preference.
 */
package preference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

public class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {

    private DialogCallbacks callbacks = new DialogCallbacks() {
        @Override
        public View createDialogView(Context context) {
            return EditTextPreferenceDialog.this.onCreateDialogView(context);
        }

        @Override
        public void bindDialogView(View view) {
            EditTextPreferenceDialog.this.onBindDialogView(view);
        }

        @Override
        public void prepareMiuixBuilder(miuix.appcompat.app.AlertDialog.Builder builder) {
            EditTextPreferenceDialog.this.onPrepareMiuixDialog(builder);
        }

        @Override
        public boolean needsSoftInput() {
            return true;
        }
    };
    /**
     * Must stay below callbacks: fields initialize in declaration order, so moving this up would
     * hand the delegate a null callbacks.
     */
    private PreferenceDialogDelegate delegate = new PreferenceDialogDelegate(callbacks, this);

    public static EditTextPreferenceDialog newInstance(String key) {
        final EditTextPreferenceDialog fragment = new EditTextPreferenceDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    protected void onPrepareMiuixDialog(miuix.appcompat.app.AlertDialog.Builder builder) {
        // Runs the base edit-text setup against an adapter, so its builder calls land on the miuix
        // builder.
        super.onPrepareDialogBuilder(new MiuixDialogBuilder(getContext(), builder));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return delegate.createDialog(savedInstanceState);
    }

    @Override
    protected final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Final and throwing, so the AppCompat builder path can't be reached by overriding it.
        throw new UnsupportedOperationException("using miuix builder instead");
    }
}
