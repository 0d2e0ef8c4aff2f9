/*
 * A radio button preference with a text line and a visible widget frame. When its key is
 * "more_preference", tapping the frame checks the row if needed and then opens CustomEqActivity.
 * Text passed to setText before the first bind is kept in a field and applied when the view is
 * bound.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;
import com.miui.torrera.speffect.CustomEqActivity;

import miuix.preference.RadioButtonPreference;

public class MorePreference extends RadioButtonPreference {

    private TextView textView;
    private String text;

    public MorePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MorePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The layout is set when the preference is attached, which is before its first bind.
        setLayoutResource(R.layout.more_preference_eq);
    }

    private boolean isMorePreference() {
        String key = MorePreference.this.getKey();
        return "more_preference".equals(key);
    }

    private void handleClick(View view) {
        Context context = MorePreference.this.getContext();
        if (isMorePreference()) {
            // performClick runs only when the row is unchecked, so an already-checked row is not
            // clicked again before the activity opens.
            if (!MorePreference.this.isChecked()) {
                MorePreference.this.performClick();
            }
            Intent intent = new Intent(context, CustomEqActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        // Cached so that setText can update the most recently bound view directly.
        textView = view.findViewById(R.id.text_view);
        // 等Holder上可以找到TextView了，再进行设置
        if (null != textView && null != text) {
            textView.setText(text);
        }

        LinearLayout linearLayout = view.findViewById(android.R.id.widget_frame);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);

            linearLayout.setOnClickListener(view1 -> MorePreference.this.handleClick(view1));
        }
    }

    /**
     * 设置文案并刷新View
     *
     * @param text text
     */
    public void setText(String text) {
        this.text = text;
        if (null != textView) {
            textView.setText(text);
        }
        // Triggers a rebind, so the text is shown even if no view had been bound yet.
        notifyChanged();
    }
}
