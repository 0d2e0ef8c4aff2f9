/*
 * Adds an icon to a preference row's widget area, decoding it from a stored drawable resource id,
 * and hides the layout's right-hand text. The id may be set before or after binding, and either
 * way the icon appears once a row is bound.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

public class AudioVisualPreference extends Preference {

    private TextView rightTextView;
    private ImageView iconView;

    private int iconResId;

    public AudioVisualPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    public AudioVisualPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public AudioVisualPreference(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setWidgetLayoutResource(R.layout.audio_visual_preference);
    }

    /**
     * The id is kept for later binds. When a row is already bound, it is also decoded and shown at
     * once. Before the first bind, iconView is null, so only the stored id matters.
     */
    public void setIconResId(int resId) {
        iconResId = resId;
        if (iconView != null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), iconResId);
            iconView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View itemView = holder.itemView;

        // The right text view is optional in the layout and is hidden only when present. The icon
        // view below is used without a null check, so the widget layout must contain it.
        rightTextView = itemView.findViewById(R.id.text_right);
        if (rightTextView != null) {
            rightTextView.setVisibility(View.GONE);
        }
        iconView = itemView.findViewById(R.id.audio_visual_style_icon);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), iconResId);
        iconView.setImageBitmap(bitmap);
    }
}
