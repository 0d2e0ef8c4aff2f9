/*
 * A radio button preference with a detail-arrow widget. Taps on the arrow go to ClickCallback
 * through onClick, and long presses on the row go to LongClickCallback. An arbitrary payload can
 * be attached for callers. The row and widget layouts are set in every constructor.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import miuix.preference.RadioButtonPreference;

public class RadioButtonCanClickPreference extends RadioButtonPreference implements View.OnClickListener, View.OnLongClickListener {

    private ClickCallback clickCallback;

    LongClickCallback longClickCallback;
    /**
     * Opaque to this class; it is only stored and returned.
     */
    private Object payload;

    public interface ClickCallback {
        void onItemClick(View v);
    }

	public interface LongClickCallback {
		void onItemLongClick(RadioButtonCanClickPreference preference);
	}

    public Object getPayload() {
        return payload;
    }

    public RadioButtonCanClickPreference(Context context) {
        // The delegated constructor already sets both layouts; setting them again here has the
        // same result.
        this(context, null);
        setLayoutResource(R.layout.miuix_preference_radiobutton_two_state_background);
        setWidgetLayoutResource(R.layout.preference_widget_detail);
    }

    public RadioButtonCanClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.miuix_preference_radiobutton_two_state_background);
        setWidgetLayoutResource(R.layout.preference_widget_detail);
    }

    public RadioButtonCanClickPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.miuix_preference_radiobutton_two_state_background);
        setWidgetLayoutResource(R.layout.preference_widget_detail);
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

	public void setLongClickCallback(LongClickCallback longClickCallback) {
		this.longClickCallback = longClickCallback;
	}

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        setLayoutResource(R.layout.miuix_preference_radiobutton_two_state_background);
		View itemView = holder.itemView;
		// The long-click listener is installed only if a callback is set at bind time, so a
		// callback set later needs another bind. The inner check covers a callback that is cleared
		// after binding.
		if (longClickCallback != null) {
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (longClickCallback != null) {
						longClickCallback.onItemLongClick(RadioButtonCanClickPreference.this);
						return true;
					}
					return false;
				}
			});
		}

        // The checkbox is hidden from accessibility, while the arrow becomes a focusable target
        // announced as "see details".
        View checkbox = itemView.findViewById(android.R.id.checkbox);
        View arrow = itemView.findViewById(R.id.detail_arrow);
        if (checkbox != null) {
            checkbox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (arrow != null) {
            // Mirrors the arrow horizontally in right-to-left layouts.
            float scaleX = getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1f : 1f;
            arrow.setScaleX(scaleX);
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            arrow.setFocusable(true);
            arrow.setContentDescription(getContext().getResources().getString(R.string.see_details));
            // The preference itself handles arrow taps, so onClick receives the arrow view.
            arrow.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickCallback != null) {
            clickCallback.onItemClick(v);
        }
    }

	@Override
	public boolean onLongClick(View v) {
		if (longClickCallback != null) {
			longClickCallback.onItemLongClick(this);
			return true;
		}
		return false;
	}

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }
}
