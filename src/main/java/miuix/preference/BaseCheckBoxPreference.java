/*
 * Gives checkbox preferences the same custom xml attributes as the plain preference base. Each
 * constructor calls initAttributes once, which fills five private fields. The interface methods
 * then report those fields, and onBindViewHolder applies the clickable flag to each bound row.
 * There are no setters here, so after construction the fields keep the values from the xml or the
 * defaults.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import device.SdkLevel;

import preference.dialog.ExtendedDialogCallbacks;
import preference.dialog.LayoutProvider;
import preference.dialog.SoftInputSupport;

import util.AttrUtils;

import com.miui.torrera.R;

/**
 * CheckBoxPreference 类别的公共父类，从 xml 中读取自定义属性。
 */
public class BaseCheckBoxPreference extends androidx.preference.CheckBoxPreference implements ExtendedDialogCallbacks, SoftInputSupport, LayoutProvider {
    /**
     * Defaults to a value that depends on the theme version and SDK level, unless the xml sets it.
     */
    private boolean allowSelection;
    private boolean clickable;
    private boolean dividerVisible;
    private boolean showDivider;
    private int layoutMode;

    public BaseCheckBoxPreference(Context context) {
        super(context);
        // With no AttributeSet, the else branch of initAttributes supplies every default.
        initAttributes(null);
    }

    public BaseCheckBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public BaseCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public BaseCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * 读取 xml 布局中的配置信息
     */
    private void initAttributes(AttributeSet attrs) {
        boolean allowSelectionDefValue = false;
        // 1 is passed as the fallback when the theme gives no themeVersion.
        int theme = AttrUtils.resolveInt(getContext(), R.attr.themeVersion, 1);
        // && binds tighter than ||, so this reads as theme == 2, or level above 1 and theme == 1.
        // Theme 1 on level 2 gives true, theme 1 on level 1 gives false, and any other version
        // such as 3 gives false.
        if (theme == 2 || SdkLevel.getLevel() > 1 && theme == 1) {
            allowSelectionDefValue = true;
        }
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
            clickable = a.getBoolean(R.styleable.BasePreference_clickable, true);
            dividerVisible = a.getBoolean(R.styleable.BasePreference_dividerVisible, true);
            allowSelection = a.getBoolean(R.styleable.BasePreference_allowSelection, allowSelectionDefValue);
            showDivider = a.getBoolean(R.styleable.BasePreference_showDivider, true);
            layoutMode = a.getInteger(R.styleable.BasePreference_layoutMode, 0);
            // Recycled only after all five reads, because the TypedArray must not be used
            // afterwards.
            a.recycle();
        } else {
            clickable = true;
            dividerVisible = true;
            allowSelection = allowSelectionDefValue;
            showDivider = true;
            layoutMode = 0;
        }
    }

    // 为 dividerVisible 提供 getter
    @Override
    public boolean isDividerVisible() {
        return dividerVisible;
    }

    // 为 layoutMode 提供 getter
    @Override
    public int getLayoutResId() {
        return layoutMode;
    }

    @Override
    public boolean needsSoftInput() {
        return showDivider;
    }

    @Override
    public boolean isDialogEnabled() {
        return allowSelection;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on each bind, because a recycled row view may still carry the flag of the preference
        // that used it before.
        holder.itemView.setClickable(clickable);
    }
}
