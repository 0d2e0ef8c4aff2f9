// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.AlertDialog and its Builder, on
// top of androidx's AlertDialog. The Builder keeps what is set and create() applies it through the
// dialog's public setters: title, message, icon, custom view, the three buttons (which call their
// listeners), listeners, and item lists (plain, single choice, multi choice, from an array, a
// resource, an adapter or a cursor) shown in a ListView as the dialog's view.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends androidx.appcompat.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private static final int LIST_PLAIN = 0;
        private static final int LIST_SINGLE = 1;
        private static final int LIST_MULTI = 2;

        private final Context context;
        private final int themeResId;

        private CharSequence title;
        private int titleId;
        private View customTitle;
        private CharSequence message;
        private int messageId;
        private Drawable icon;
        private int iconId;
        private int iconAttrId;
        private View view;
        private int viewLayoutId;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final int[] buttonTextIds = new int[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private boolean imeAutoShow;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnKeyListener onKeyListener;
        private AdapterView.OnItemSelectedListener onItemSelectedListener;

        private int listMode = -1;
        private CharSequence[] items;
        private int itemsId;
        private ListAdapter adapter;
        private Cursor cursor;
        private String labelColumn;
        private String isCheckedColumn;
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            this.title = null;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            this.titleId = 0;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            this.customTitle = customTitleView;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            this.message = null;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            this.messageId = 0;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setIconAttribute(int attrId) {
            this.iconAttrId = attrId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            this.viewLayoutId = 0;
            return this;
        }

        public Builder setView(int layoutResId) {
            this.viewLayoutId = layoutResId;
            this.view = null;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(0, null, textId, listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, 0, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(1, null, textId, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, 0, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, null, textId, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, 0, listener);
        }

        private Builder button(int slot, CharSequence text, int textId, DialogInterface.OnClickListener listener) {
            buttonTexts[slot] = text;
            buttonTextIds[slot] = textId;
            buttonListeners[slot] = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows the soft keyboard with the dialog, for dialogs that hold a text field. */
        public Builder setEnableImeAutoShow(boolean enable) {
            this.imeAutoShow = enable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.onKeyListener = listener;
            return this;
        }

        public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            this.onItemSelectedListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return list(LIST_PLAIN, null, itemsId, null, null, listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return list(LIST_PLAIN, items, 0, null, null, listener);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            return list(LIST_PLAIN, null, 0, adapter, null, listener);
        }

        public Builder setCursor(Cursor cursor, DialogInterface.OnClickListener listener, String labelColumn) {
            this.labelColumn = labelColumn;
            return list(LIST_PLAIN, null, 0, null, cursor, listener);
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            this.checkedItem = checkedItem;
            return list(LIST_SINGLE, null, itemsId, null, null, listener);
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.checkedItem = checkedItem;
            return list(LIST_SINGLE, items, 0, null, null, listener);
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            this.checkedItem = checkedItem;
            return list(LIST_SINGLE, null, 0, adapter, null, listener);
        }

        public Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
                DialogInterface.OnClickListener listener) {
            this.checkedItem = checkedItem;
            this.labelColumn = labelColumn;
            return list(LIST_SINGLE, null, 0, null, cursor, listener);
        }

        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            this.checkedItems = checkedItems;
            this.multiChoiceListener = listener;
            return list(LIST_MULTI, null, itemsId, null, null, null);
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            this.checkedItems = checkedItems;
            this.multiChoiceListener = listener;
            return list(LIST_MULTI, items, 0, null, null, null);
        }

        public Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn,
                DialogInterface.OnMultiChoiceClickListener listener) {
            this.isCheckedColumn = isCheckedColumn;
            this.labelColumn = labelColumn;
            this.multiChoiceListener = listener;
            return list(LIST_MULTI, null, 0, null, cursor, null);
        }

        private Builder list(int mode, CharSequence[] items, int itemsId, ListAdapter adapter, Cursor cursor,
                DialogInterface.OnClickListener listener) {
            this.listMode = mode;
            this.items = items;
            this.itemsId = itemsId;
            this.adapter = adapter;
            this.cursor = cursor;
            this.itemListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, themeResId);
            Context dialogContext = dialog.getContext();
            if (titleId != 0) {
                dialog.setTitle(titleId);
            } else if (title != null) {
                dialog.setTitle(title);
            }
            if (customTitle != null) {
                dialog.setCustomTitle(customTitle);
            }
            if (messageId != 0) {
                dialog.setMessage(dialogContext.getText(messageId));
            } else if (message != null) {
                dialog.setMessage(message);
            }
            // The icon uses only the first of drawable, resource id and theme attribute that was
            // set. The platform and AppCompat builders instead apply each one that was set, in
            // that order, so a later one replaces an earlier one.
            if (icon != null) {
                dialog.setIcon(icon);
            } else if (iconId != 0) {
                dialog.setIcon(iconId);
            } else if (iconAttrId != 0) {
                dialog.setIconAttribute(iconAttrId);
            }
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                CharSequence text = buttonTextIds[i] != 0 ? dialogContext.getText(buttonTextIds[i]) : buttonTexts[i];
                if (text != null) {
                    dialog.setButton(which[i], text, buttonListeners[i]);
                }
            }
            View content = view;
            if (content == null && viewLayoutId != 0) {
                content = LayoutInflater.from(dialogContext).inflate(viewLayoutId, null);
            }
            ListView listView = listMode >= 0 ? createListView(dialog, dialogContext) : null;
            // A list together with a custom view is stacked in one vertical layout and passed to
            // setView. The platform and AppCompat dialogs put the list and the custom view in
            // separate panels of their own layout.
            if (listView != null && content != null) {
                LinearLayout both = new LinearLayout(dialogContext);
                both.setOrientation(LinearLayout.VERTICAL);
                both.addView(listView);
                both.addView(content);
                content = both;
            } else if (listView != null) {
                content = listView;
            }
            if (content != null) {
                dialog.setView(content);
            }
            // Only the cancelable flag is passed on here. When cancelable is true, the platform
            // and AppCompat builders also call setCanceledOnTouchOutside(true).
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            if (onKeyListener != null) {
                dialog.setOnKeyListener(onKeyListener);
            }
            if (imeAutoShow && dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private ListView createListView(final AlertDialog dialog, Context dialogContext) {
            CharSequence[] labels = items;
            boolean[] checked = checkedItems;
            if (labels == null && itemsId != 0) {
                labels = dialogContext.getResources().getTextArray(itemsId);
            }
            // Labels and checked states are copied out of the cursor once, when the dialog is
            // created, so later changes to the cursor don't reach the list. The platform and
            // AppCompat builders bind a cursor list through a cursor adapter instead.
            if (labels == null && cursor != null) {
                labels = new CharSequence[cursor.getCount()];
                if (listMode == LIST_MULTI && isCheckedColumn != null) {
                    checked = new boolean[labels.length];
                }
                int label = cursor.getColumnIndexOrThrow(labelColumn);
                int check = checked != null ? cursor.getColumnIndexOrThrow(isCheckedColumn) : -1;
                for (int row = 0; cursor.moveToPosition(row); row++) {
                    labels[row] = cursor.getString(label);
                    if (check >= 0) {
                        checked[row] = cursor.getInt(check) != 0;
                    }
                }
            }
            ListAdapter listAdapter = adapter;
            if (listAdapter == null) {
                int layout = listMode == LIST_SINGLE ? android.R.layout.select_dialog_singlechoice
                        : listMode == LIST_MULTI ? android.R.layout.select_dialog_multichoice
                        : android.R.layout.select_dialog_item;
                listAdapter = new ArrayAdapter<>(dialogContext, layout, android.R.id.text1,
                        labels != null ? labels : new CharSequence[0]);
            }
            final ListView listView = new ListView(dialogContext);
            listView.setAdapter(listAdapter);
            if (onItemSelectedListener != null) {
                listView.setOnItemSelectedListener(onItemSelectedListener);
            }
            if (listMode == LIST_SINGLE) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (checkedItem >= 0) {
                    listView.setItemChecked(checkedItem, true);
                    listView.setSelection(checkedItem);
                }
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                });
            } else if (listMode == LIST_MULTI) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                final boolean[] states = checked;
                if (states != null) {
                    for (int i = 0; i < states.length && i < listAdapter.getCount(); i++) {
                        listView.setItemChecked(i, states[i]);
                    }
                }
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    boolean isChecked = listView.isItemChecked(position);
                    if (states != null && position < states.length) {
                        states[position] = isChecked;
                    }
                    if (multiChoiceListener != null) {
                        multiChoiceListener.onClick(dialog, position, isChecked);
                    }
                });
            } else {
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                    dialog.dismiss();
                });
            }
            return listView;
        }
    }
}
