/*
 * Preference that shows an optional text value in a right-hand widget. setText stores the value
 * and requests a rebind only when the value differs. Each bind shows the text, or hides the view
 * when the text is null or empty.
 */
package com.miui.torrera.mihearingassist.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

public class HearingTextPreference extends Preference {

    private CharSequence text;

    public HearingTextPreference(@NonNull Context context) {
        this(context, null);
    }

    public HearingTextPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Both shorter constructors lead to the three-argument one with textPreferenceStyle as the
        // default style, so the widget layout is set in every case.
        this(context, attrs, R.attr.textPreferenceStyle);
    }

    public HearingTextPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();

    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.hearing_assist_text_preference);
    }

    public CharSequence getText() {
        getHolder();
        return this.text;
    }

    public final TextHolder getHolder() {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textRight = (TextView) holder.findViewById(R.id.ha_text_right);
        CharSequence text = getText();
        // TextUtils.isEmpty treats null and "" alike, so both hide the view with GONE and it takes
        // no space.
        if (!TextUtils.isEmpty(text)) {
            textRight.setText(text);
            textRight.setVisibility(View.VISIBLE);
        } else {
            textRight.setVisibility(View.GONE);
        }

    }

    public void setText(String newText) {
        getHolder();
        // TextUtils.equals compares content and accepts null, so setting the same text again, or
        // null twice, causes no notifyChanged.
        if (!TextUtils.equals(newText, this.text)) {
            this.text = newText;
            notifyChanged();
        }
    }

    public interface TextHolder {
    }


}
