package scroll;

import android.content.Context;
import android.view.View;

import app.audio.AudioUtils;

/**
 * Keeps scrolling content clear of the window's bottom inset (navigation bar, bottom button bar).
 */
public abstract class ScrollUtils {

    /**
     * The bottom padding becomes the inset; the other paddings stay. Content scrolls under the
     * inset area instead of being cut at it.
     */
    public static void applyBottomInset(View view, int bottomInset) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
        if (view instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) view).setClipToPadding(false);
        }
    }

    /**
     * Lays child out at the given bounds inside parent; in a right-to-left parent the bounds are
     * mirrored across the parent's width.
     */
    public static void layoutChildView(android.view.ViewGroup parent, View child, int left, int top, int right, int bottom) {
        if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int width = parent.getWidth();
            child.layout(width - right, top, width - left, bottom);
        } else {
            child.layout(left, top, right, bottom);
        }
    }

    /**
     * True when the context's configuration is in night mode, as AudioUtils reads it.
     */
    public static boolean isNightMode(Context context) {
        return AudioUtils.isNightMode(context);
    }
}
