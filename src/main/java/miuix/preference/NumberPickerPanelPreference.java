package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import preference.dialog.PreferenceAttrs;
import preference.dialog.ThemeAttrs;

import miuix.appcompat.app.NumberPickerPanel;

/**
 * Preference whose item view is a NumberPickerPanel. It keeps the picked value and expanded state
 * in fields so every rebind restores them.
 */
public class NumberPickerPanelPreference extends BasePreference {
    private int minValue = 1;
    private int maxValue = 10;
    private int defaultValue = 1;
    private NumberPickerPanel.c onValueConfirmedListener;
    private NumberPickerPanel.b_2 onValueChangedListener;
    private String titleText;
    private String unitText;
    private String pickerLabel;
    private boolean expanded = false;
    /**
     * -1 means nothing picked yet. Any negative value makes a bind fall back to defaultValue.
     */
    private int value = -1;
    private NumberPickerPanel pickerPanel;

    public NumberPickerPanelPreference(Context context, AttributeSet attrs) {
        this(context, attrs, ThemeAttrs.numberPickerPanelPreferenceStyle);
    }

    public NumberPickerPanelPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, PreferenceAttrs.NumberPickerPanelPreference, defStyle, 0);
        titleText = a.getString(PreferenceAttrs.NumberPickerPanelPreference_title);
        unitText = a.getString(PreferenceAttrs.NumberPickerPanelPreference_unit);
        pickerLabel = a.getString(PreferenceAttrs.NumberPickerPanelPreference_pickerLabel);
        minValue = a.getInt(PreferenceAttrs.NumberPickerPanelPreference_minValue, 1);
        maxValue = a.getInt(PreferenceAttrs.NumberPickerPanelPreference_maxValue, 10);
        // Reads after minValue on purpose: with no defaultValue attribute, the default is the
        // minimum as just read from the attributes.
        defaultValue = a.getInt(PreferenceAttrs.NumberPickerPanelPreference_defaultValue, minValue);
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The preference layout must inflate a NumberPickerPanel as the item view, or this cast
        // throws.
        pickerPanel = (NumberPickerPanel) holder.itemView;
        pickerPanel.j();
        pickerPanel.setTitleText(titleText);
        pickerPanel.setUnitText(unitText);
        pickerPanel.setPickerLabel(pickerLabel);
        pickerPanel.setMinValue(minValue);
        pickerPanel.setMaxValue(maxValue);
        // A value picked earlier wins over the default from the attributes
        if (value >= 0) {
            pickerPanel.setValue(value);
        } else {
            pickerPanel.setValue(defaultValue);
        }
        pickerPanel.k(expanded);
        // Listeners are replaced on every bind. Only value changes are stored here, so a rebind
        // shows the last value scrolled to, not the last one confirmed.
        pickerPanel.setOnValueChangedListener((NumberPickerPanel numberPickerPanel, int newValue) -> {
            value = newValue;
            if (onValueChangedListener != null) {
                onValueChangedListener.a(numberPickerPanel, newValue);
            }
        });
        pickerPanel.setOnValueConfirmedListener((NumberPickerPanel numberPickerPanel, int newValue) -> {
            if (onValueConfirmedListener != null) {
                onValueConfirmedListener.a(numberPickerPanel, newValue);
            }
        });
        // The lambda parameter shadows the field, hence this.expanded. The stored state is passed
        // to k() on the next bind.
        pickerPanel.setOnExpandStateChangedListener(expanded -> {
            this.expanded = expanded;
        });
    }
}
