// Stand-in for the vendor's miuix UI library: a preference row showing a text on its right,
// in the widget area of the androidx preference layout.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * On each bind, puts the text in a single-line TextView added once, by tag, to the widget frame;
 * null or empty text hides it, and setText rebinds only on a real change.
 */
public class TextPreference extends Preference {

    private static final String TEXT_TAG = "miuix.preference.TextPreference.text";

    private String text;

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPreference(Context context) {
        super(context);
    }

    public void setText(String text) {
        if (text == null ? this.text != null : !text.equals(this.text)) {
            this.text = text;
            notifyChanged();
        }
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    public String getText() {
        return text;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        TextView textView = widgetFrame.findViewWithTag(TEXT_TAG);
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setTag(TEXT_TAG);
            textView.setSingleLine(true);
            widgetFrame.addView(textView);
        }
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        if (text != null && !text.isEmpty()) {
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }
}
