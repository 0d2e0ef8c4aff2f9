/*
 * A preference whose row view is itself a NumberPickerPanel: the constructor reads title, unit,
 * label, range and default from styled attributes, and each bind pushes them into the panel. The
 * picked value and the expanded state live in fields that the panel's listeners update, so a later
 * bind restores them instead of the defaults. Caller listeners are reached through wrappers
 * installed at bind time that read the fields when they fire, so they may be set before or after
 * binding.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import miuix.appcompat.app.NumberPickerPanel;

public class NumberPickerPanelPreference extends BasePreference {
    private int minValue = 1;
    private int maxValue = 10;
    private int defaultValue = 1;
    private NumberPickerPanel.ValueConfirmedListener onValueConfirmedListener;
    private NumberPickerPanel.ValueChangedListener onValueChangedListener;
    private String titleText;
    private String unitText;
    private String pickerLabel;
    private boolean expanded = false;
    /**
     * -1 marks "nothing picked yet"; onBindViewHolder treats any negative value as unset and uses
     * defaultValue, so a negative picked value would also give way to the default on the next
     * bind.
     */
    private int value = -1;
    private NumberPickerPanel pickerPanel;

    public NumberPickerPanelPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerPanelPreferenceStyle);
    }

    public NumberPickerPanelPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPanelPreference, defStyle, 0);
        titleText = a.getString(R.styleable.NumberPickerPanelPreference_title);
        unitText = a.getString(R.styleable.NumberPickerPanelPreference_unit);
        pickerLabel = a.getString(R.styleable.NumberPickerPanelPreference_pickerLabel);
        minValue = a.getInt(R.styleable.NumberPickerPanelPreference_minValue, 1);
        maxValue = a.getInt(R.styleable.NumberPickerPanelPreference_maxValue, 10);
        // With no defaultValue attribute the default follows the resolved minValue, so with no
        // attributes at all it is 1.
        defaultValue = a.getInt(R.styleable.NumberPickerPanelPreference_defaultValue, minValue);
        a.recycle();
    }

    public void setOnValueChangedListener(NumberPickerPanel.ValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void setOnValueConfirmedListener(NumberPickerPanel.ValueConfirmedListener listener) {
        onValueConfirmedListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row layout must have a NumberPickerPanel as its root view, or this cast throws
        // ClassCastException.
        pickerPanel = (NumberPickerPanel) holder.itemView;
        // Collapsing first means that expandIf() at the end sets the expansion from the stored
        // flag alone.
        pickerPanel.collapse();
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
        pickerPanel.expandIf(expanded);
        pickerPanel.setOnValueChangedListener((NumberPickerPanel numberPickerPanel, int newValue) -> {
            // Only the change listener records the value; a confirm does not change what the next
            // bind restores.
            value = newValue;
            if (onValueChangedListener != null) {
                onValueChangedListener.onValueChanged(numberPickerPanel, newValue);
            }
        });
        pickerPanel.setOnValueConfirmedListener((NumberPickerPanel numberPickerPanel, int newValue) -> {
            if (onValueConfirmedListener != null) {
                onValueConfirmedListener.onValueConfirmed(numberPickerPanel, newValue);
            }
        });
        // The lambda parameter shadows the field, hence this.expanded. The stored state is passed
        // to expandIf() on the next bind.
        pickerPanel.setOnExpandStateChangedListener(expanded -> {
            this.expanded = expanded;
        });
    }
}
