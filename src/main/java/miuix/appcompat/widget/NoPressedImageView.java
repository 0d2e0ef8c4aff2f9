/*
 * An image view that forwards every setPressed call as false, so no pressed-state drawable or tint
 * appears on touch.
 */
package miuix.appcompat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * Suppresses the lint warning about extending the platform image view.
 */
@SuppressLint({"AppCompatCustomView"})
class NoPressedImageView extends ImageView {
    public NoPressedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // The pressed state is never applied to this view.
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(false);
    }
}
