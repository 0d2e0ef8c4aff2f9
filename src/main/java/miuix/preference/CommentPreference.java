/*
 * Shows a fixed text in a row whose top and bottom margins are chosen at bind time. The
 * constructor reads the text and gravityMode from the CommentPreference styleable. It also
 * overrides the base's clickable, selection and divider flags, with defaults of false.
 * onBindViewHolder then reads themeVersion, asks computeMargins for a [top, bottom] pair, and sets
 * the row's vertical gravity from whether the two values differ.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import device.SdkLevel;

import com.miui.torrera.R;

/**
 * <code>CommentPreference</code> 显示一段注释文字。
 * <p>
 * 上下边距由 gravityMode 和当前主题版本决定。
 */
public class CommentPreference extends BasePreference {
    private CharSequence text;
    private int topMargin;
    private int bottomMargin;
    /**
     * computeMargins treats only -1 and 1 specially; any other value falls to its last branch.
     */
    private int gravityMode = -1;

    public CommentPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Preference_Comment);
    }

    public CommentPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.commentPreferenceStyle);
    }

    /**
     * The shorter constructors supply commentPreferenceStyle and R.style.Preference_Comment
     * as defaults.
     */
    public CommentPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Replaced just below, and TypedArray.getText returns null when commentText is absent, so
        // text can end up null.
        this.text = "";
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.CommentPreference, defStyleAttr, defStyleRes);
        gravityMode = attributes.getInt(R.styleable.CommentPreference_commentGravity, -1);
        // A resource reference is resolved with getString, while a literal string in the xml gives
        // 0 here and is read by getText instead.
        int textResId = attributes.getResourceId(R.styleable.CommentPreference_commentText, 0);
        if (textResId != 0) {
            this.text = context.getString(textResId);
        } else {
            this.text = attributes.getText(R.styleable.CommentPreference_commentText);
        }

        // Runs after BasePreference's initAttributes, so these values replace the ones it read,
        // and each defaults to false rather than true.
        setClickable(attributes.getBoolean(R.styleable.CommentPreference_clickable, false));
        setAllowSelection(attributes.getBoolean(R.styleable.CommentPreference_allowSelection, false));
        setDividerVisible(attributes.getBoolean(R.styleable.CommentPreference_dividerVisible, false));

        topMargin = context.getResources().getDimensionPixelSize(R.dimen.comment_preference_top_margin);
        bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.comment_preference_bottom_margin);
        attributes.recycle();
    }

    // gravityMode 为 -1 时上下边距相同并随主题选择，为 1 时上下边距不同
    private int[] computeMargins(boolean isBottomMargin) {
        int topMargin;
        int bottomMargin;
        // Only gravityMode 1 can give unequal values. With topMargin 8 and bottomMargin 16,
        // gravityMode -1 gives [16, 16] when isBottomMargin is true and [8, 8] otherwise.
        // gravityMode 1 gives [16, 8], and any other mode gives [8, 8].
        if (gravityMode == -1) {
            if (isBottomMargin) {
                topMargin = this.bottomMargin;
                bottomMargin = this.bottomMargin;
            } else {
                topMargin = this.topMargin;
                bottomMargin = this.topMargin;
            }
        } else if (gravityMode == 1) {
            topMargin = this.bottomMargin;
            bottomMargin = this.topMargin;
        } else {
            topMargin = this.topMargin;
            bottomMargin = this.topMargin;
        }
        return new int[]{topMargin, bottomMargin};
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        TextView comment = itemView.findViewById(R.id.commentPreferenceText);
        LinearLayout layout = itemView instanceof LinearLayout ? (LinearLayout) itemView : null;
        if (comment != null) {
            // The cast requires the text view to sit inside a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) comment.getLayoutParams();
            int themeVersion = 1;
            // try-with-resources closes the TypedArray, which relies on TypedArray being
            // AutoCloseable from API level 31.
            try (TypedArray theme = this.getContext().obtainStyledAttributes(new int[]{R.attr.themeVersion})) {
                themeVersion = theme.getInt(0, 1);
            }
            // Same theme rule as the base's selection default, evaluated again at each bind.
            boolean isBottomMargin = (themeVersion == 2 || SdkLevel.getLevel() > 1 && themeVersion == 1);
            int[] margins = computeMargins(isBottomMargin);
            // Unequal margins align the content to the top, and equal ones centre it. If itemView
            // is not a LinearLayout, the gravity is left alone but the margins are still set.
            if (layout != null && margins[0] != margins[1])
                layout.setGravity(Gravity.TOP);
            else if (layout != null)
                layout.setGravity(Gravity.CENTER_VERTICAL);
            lp.setMargins(0, margins[0], 0, margins[1]);
            comment.setText(text);
        }
    }
}
