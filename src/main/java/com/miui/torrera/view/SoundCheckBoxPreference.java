/*
 * A radio-button preference with its own widget and two-state background layouts that carries any
 * caller-supplied object as a payload, stored and returned unchanged.
 */
package com.miui.torrera.view;

import android.content.Context;

import com.miui.torrera.R;

import miuix.preference.RadioButtonPreference;

public class SoundCheckBoxPreference extends RadioButtonPreference {
    private Object payload;

    public SoundCheckBoxPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_checkbox_detail);
        setLayoutResource(R.layout.miuix_preference_radiobutton_two_state_background);
    }

    public Object getPayload() {
        return this.payload;
    }

    public void setPayload(Object obj) {
        this.payload = obj;
    }
}
