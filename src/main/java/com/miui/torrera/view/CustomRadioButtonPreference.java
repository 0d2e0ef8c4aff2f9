/*
 * A radio-button preference that swaps in its own row layout when it is attached to a preference
 * hierarchy. The layout is therefore applied at attach time, not by any constructor, and replaces
 * whatever layout the superclass constructors chose.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miui.torrera.R;

import miuix.preference.RadioButtonPreference;

/**
 * 自定义 RadioButtonPreference。
 * 继承自 miuix.preference.RadioButtonPreference，用于自定义单选按钮首选项的样式。
 */
public class CustomRadioButtonPreference extends RadioButtonPreference {
    public CustomRadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomRadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioButtonPreference(Context context) {
        super(context);
    }

    /**
     * 当 Preference 被添加到界面时调用。设置自定义的布局资源。
     */
    @Override
    public void onAttached() {
        super.onAttached();
        setLayoutResource(R.layout.bose_preference_radiobutton);
    }
}
