/*
 * A radio button preference whose checkbox is hidden from accessibility, so screen readers treat
 * the row as a single item.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import miuix.preference.RadioButtonPreference;

public class HeadsetRadioButtonPreference extends RadioButtonPreference {

    public HeadsetRadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The checkbox may be absent from the inflated layout, so it is only changed when it is
        // found.
        View checkbox = holder.itemView.findViewById(android.R.id.checkbox);
        if (checkbox != null) {
            checkbox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }
}
