/*
 * Adapts the AppCompat AlertDialog.Builder API onto a miuix builder, so preference code that
 * configures an AppCompat builder ends up configuring the miuix one. Each override passes its
 * arguments straight to the wrapped builder and returns this adapter for chaining. No override
 * calls super, so the inherited AppCompat builder state stays at its defaults and the dialog has
 * to be created from the wrapped builder.
 */
package preference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * Forwards every AppCompat builder call to a miuix dialog builder.
 */
class MiuixDialogBuilder extends AlertDialog.Builder {

    /**
     * Wrapped miuix builder that receives every overridden call; it is set once in the
     * constructor, and a null value fails at the first forwarded call.
     */
    private miuix.appcompat.app.AlertDialog.Builder delegate;

    public MiuixDialogBuilder(Context context, miuix.appcompat.app.AlertDialog.Builder delegate) {
        // Theme id 0 lets AppCompat resolve the dialog theme from the context's attributes.
        this(context, 0, delegate);
    }

    public MiuixDialogBuilder(Context context, int themeResId, miuix.appcompat.app.AlertDialog.Builder delegate) {
        // The parent is built only to satisfy its constructor; the overrides never read its
        // fields.
        super(context, themeResId);

        this.delegate = delegate;
    }

    @Override
    public AlertDialog.Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        delegate.setAdapter(adapter, listener);
        // Returning this rather than the delegate's result keeps callers typed to the AppCompat
        // builder, as the overridden signature requires.
        return this;
    }

    @Override
    public AlertDialog.Builder setCancelable(boolean cancelable) {
        delegate.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialog.Builder setCursor(Cursor cursor, DialogInterface.OnClickListener listener, String labelColumn) {
        // labelColumn names the cursor column whose values become the item text.
        delegate.setCursor(cursor, listener, labelColumn);
        return this;
    }

    @Override
    public AlertDialog.Builder setCustomTitle(View customTitleView) {
        delegate.setCustomTitle(customTitleView);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        // Both icon overloads forward unchanged, so a null Drawable from a preference reaches the
        // miuix builder as is.
        delegate.setIcon(iconId);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        delegate.setIcon(icon);
        return this;
    }

    @Override
    public AlertDialog.Builder setIconAttribute(int attrId) {
        // attrId is a theme attribute, resolved by the wrapped builder against its own context.
        delegate.setIconAttribute(attrId);
        return this;
    }

    @Override
    public AlertDialog.Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        // Resource-array and CharSequence-array item lists both forward with the same listener,
        // which receives the tapped index.
        delegate.setItems(itemsId, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        delegate.setItems(items, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        delegate.setMessage(messageId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        delegate.setMessage(message);
        return this;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                                       DialogInterface.OnMultiChoiceClickListener listener) {
        // checkedItems gives each item's initial state by index, e.g. {true, false} checks only
        // the first of two items.
        delegate.setMultiChoiceItems(itemsId, checkedItems, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                       DialogInterface.OnMultiChoiceClickListener listener) {
        delegate.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        // Button text may be a resource id or a CharSequence; PreferenceDialogDelegate uses the
        // CharSequence forms with the fragment as listener.
        delegate.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        delegate.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        delegate.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        delegate.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // Listener setters forward too, so cancel, dismiss, key and item-selection events come
        // from the miuix dialog.
        delegate.setOnCancelListener(onCancelListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        delegate.setOnDismissListener(onDismissListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        delegate.setOnItemSelectedListener(listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        delegate.setOnKeyListener(onKeyListener);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        delegate.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        delegate.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
                                        DialogInterface.OnClickListener listener) {
        // checkedItem is the initially selected index; in the standard AlertDialog contract -1
        // selects nothing.
        delegate.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        delegate.setSingleChoiceItems(itemsId, checkedItem, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                        DialogInterface.OnClickListener listener) {
        delegate.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                        DialogInterface.OnClickListener listener) {
        delegate.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        delegate.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        delegate.setTitle(title);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        // Both setView forms forward; the delegate uses the View form for the fragment's bound
        // content view.
        delegate.setView(view);
        return this;
    }

    @Override
    public AlertDialog.Builder setView(int layoutResId) {
        delegate.setView(layoutResId);
        return this;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn,
                                       DialogInterface.OnMultiChoiceClickListener listener) {
        // Cursor-backed multi-choice: isCheckedColumn holds each row's checked state and
        // labelColumn its text.
        delegate.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
        return this;
    }
}
