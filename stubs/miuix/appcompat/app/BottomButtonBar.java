// Stand-in for the vendor's miuix UI library: the bottom button bar that an activity
// (AppCompatActivity.setBottomButtonBar) or a preference fragment shows at the bottom of its
// content. Built with builder().addButton(...)...build(); each button sits at its index, is a
// miuix Button and calls its click listener; buttons can be enabled/disabled and shown/hidden.
package miuix.appcompat.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.TreeMap;

import miuix.appcompat.widget.Button;

public class BottomButtonBar {
    private static final class Item {
        String text;
        View.OnClickListener listener;
        Drawable icon;
        boolean enabled = true;
        boolean visible = true;
        Button button;
    }

    private final Map<Integer, Item> items = new TreeMap<>();
    private int orientation = LinearLayout.HORIZONTAL;
    private LinearLayout view;

    public static BottomButtonBar builder() {
        return new BottomButtonBar();
    }

    /** LinearLayout.HORIZONTAL (the default) or VERTICAL. */
    public BottomButtonBar setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public BottomButtonBar addButton(int index, String text, View.OnClickListener listener) {
        return addButton(index, text, listener, null, true, true);
    }

    public BottomButtonBar addButton(int index, String text, View.OnClickListener listener,
            Drawable icon, boolean enabled, boolean visible) {
        Item item = new Item();
        item.text = text;
        item.listener = listener;
        item.icon = icon;
        item.enabled = enabled;
        item.visible = visible;
        items.put(index, item);
        return this;
    }

    public BottomButtonBar build() {
        return this;
    }

    public void setButtonEnabled(int index, boolean enabled) {
        Item item = items.get(index);
        if (item != null) {
            item.enabled = enabled;
            if (item.button != null) {
                item.button.setEnabled(enabled);
            }
        }
    }

    public void setButtonVisible(int index, boolean visible) {
        Item item = items.get(index);
        if (item != null) {
            item.visible = visible;
            if (item.button != null) {
                item.button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** The button at index once the bar has a view, else null. */
    public Button getButton(int index) {
        Item item = items.get(index);
        return item != null ? item.button : null;
    }

    /** The bar's view for a host to place; made on the first call. */
    public View getView(Context context) {
        if (view != null) {
            return view;
        }
        view = new LinearLayout(context);
        view.setOrientation(orientation);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        // Opaque, as the bar lies over the bottom of the content.
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
                && background.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            view.setBackgroundColor(background.data);
        }
        for (Item item : items.values()) {
            Button button = new Button(context);
            button.setText(item.text);
            button.setOnClickListener(item.listener);
            button.setEnabled(item.enabled);
            button.setVisibility(item.visible ? View.VISIBLE : View.GONE);
            if (item.icon != null) {
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
            }
            item.button = button;
            LinearLayout.LayoutParams lp = orientation == LinearLayout.HORIZONTAL
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            view.addView(button, lp);
        }
        return view;
    }
}
