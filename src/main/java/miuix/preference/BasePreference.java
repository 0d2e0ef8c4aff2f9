/*
 * Reads custom xml attributes for ordinary preferences into five private fields at construction.
 * It reports them through the dialog, soft-input and layout interfaces, and applies the clickable
 * flag each time a row is bound. Subclasses change three of the fields through the public setters
 * after the super constructor has run, so a setter call overrides whatever initAttributes read.
 * There is no single-argument constructor, so subclasses must pass an AttributeSet, which may
 * still be null.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import device.SdkLevel;

import preference.dialog.ExtendedDialogCallbacks;
import preference.dialog.LayoutProvider;
import preference.dialog.SoftInputSupport;

import util.AttrUtils;

import com.miui.torrera.R;

/**
 * Preference 类别的公共父类，从 xml 中读取自定义属性。
 */
public class BasePreference extends Preference implements ExtendedDialogCallbacks, SoftInputSupport, LayoutProvider {
    private boolean allowSelection;
    private boolean clickable;
    private boolean dividerVisible;
    private boolean showDivider;
    private int layoutMode;

    public BasePreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * 读取 XML 的对应的自定义属性。
     */
    private void initAttributes(AttributeSet attrs) {
        boolean allowSelectionDefValue = false;
        // Same rule as the checkbox base: version 2 always enables selection by default, and
        // version 1 does only when SdkLevel.getLevel() exceeds 1.
        int theme = AttrUtils.resolveInt(getContext(), R.attr.themeVersion, 1);
        if (theme == 2 ||
                SdkLevel.getLevel() > 1 && theme == 1) {
            allowSelectionDefValue = true;
        }
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
            clickable = a.getBoolean(R.styleable.BasePreference_clickable, true);
            dividerVisible = a.getBoolean(R.styleable.BasePreference_dividerVisible, true);
            allowSelection = a.getBoolean(R.styleable.BasePreference_allowSelection, allowSelectionDefValue);
            showDivider = a.getBoolean(R.styleable.BasePreference_showDivider, true);
            layoutMode = a.getInteger(R.styleable.BasePreference_layoutMode, 0);
            a.recycle();
        } else {
            // These match the defaults passed to getBoolean and getInteger above, so a null
            // AttributeSet and an xml tag without these attributes end in the same state.
            clickable = true;
            dividerVisible = true;
            allowSelection = allowSelectionDefValue;
            showDivider = true;
            layoutMode = 0;
        }
    }

    @Override
    public boolean isDividerVisible() {
        return dividerVisible;
    }

    @Override
    public int getLayoutResId() {
        // Returns the raw layoutMode integer, which is 0 unless the xml sets it.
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

    public void setAllowSelection(boolean allowSelection) {
        this.allowSelection = allowSelection;
    }

    public void setClickable(boolean clickable) {
        // Takes effect at the next onBindViewHolder, so a row that is already bound keeps its old
        // clickable state until it is bound again.
        this.clickable = clickable;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(clickable);
    }
}
