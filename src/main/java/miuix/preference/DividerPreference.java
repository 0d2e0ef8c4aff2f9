/*
 * Shows a divider row that is hidden unless themeVersion is 2, or is 1 with SdkLevel.getLevel()
 * above 1. Construction reads the BasePreference attributes a second time, so clickable, selection
 * and divider default to false instead of true.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import device.SdkLevel;

import com.miui.torrera.R;

/**
 * <code>DividerPreference</code> 显示一条分割线，仅在对应的主题版本下可见。
 */
public class DividerPreference extends BasePreference {
    public DividerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Preference_Divider);
    }

    public DividerPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.dividerPreferenceStyle);
    }

    public DividerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // No default style is passed, so only values written in the xml tag itself override the
        // false defaults below.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);

        setClickable(a.getBoolean(R.styleable.BasePreference_clickable, false));
        setAllowSelection(a.getBoolean(R.styleable.BasePreference_allowSelection, false));
        setDividerVisible(a.getBoolean(R.styleable.BasePreference_dividerVisible, false));

        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View itemView = holder.itemView;

        TypedArray theme = this.getContext().obtainStyledAttributes(new int[]{R.attr.themeVersion});
        // 1 is the fallback when the theme does not define themeVersion.
        int version = theme.getInt(0, 1);
        boolean visible = (version == 2 ||
                SdkLevel.getLevel() > 1 && version == 1);
        theme.recycle();

        // Visibility changes only in the hidden case; for example, version 1 on level 1 hides the
        // row. When the rule holds, the view keeps whatever visibility it already has.
        if (!visible)
            itemView.setVisibility(View.GONE);
    }

}
