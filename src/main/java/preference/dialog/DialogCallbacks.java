/*
 * Hooks a preference dialog fragment gives the shared delegate: view creation, binding, miuix
 * builder setup and keyboard need.
 */
package preference.dialog;

import android.content.Context;
import android.view.View;

import miuix.appcompat.app.AlertDialog;

interface DialogCallbacks {
    View createDialogView(Context context);

    void bindDialogView(View view);

    void prepareMiuixBuilder(AlertDialog.Builder builder);

    boolean needsSoftInput();
}
