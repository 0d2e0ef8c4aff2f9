package scroll;

import android.view.View;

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
}
