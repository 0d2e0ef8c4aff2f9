/*
 * Measures the rendered width, in dp, of the text in the first TextView found inside a view.
 * findTextView walks the hierarchy depth-first. Both public methods measure that TextView's text
 * with its own Paint and convert the pixel result through DensityUtils.pxToDp. A result of zero
 * means no TextView was found or its text was empty.
 */
package layout;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import headset.DensityUtils;

import miuix.appcompat.internal.view.menu.action.ActionMenuItemView;

public class TextWidthMeasurer {
    private final Context context;
    private final Paint paint;

    public TextWidthMeasurer(Context context) {
        this.context = context;
        this.paint = new TextPaint();
        this.paint.setAntiAlias(true);
    }

    /**
     * Only descendants are searched; the passed view itself is never returned, even when it is a
     * TextView. Children are checked in index order, and each ViewGroup child is fully searched
     * before moving to its next sibling.
     */
    private TextView findTextView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                if (childAt instanceof TextView) {
                    return (TextView) childAt;
                }
                if (childAt instanceof ViewGroup) {
                    TextView findTextView = findTextView(childAt);
                    if (findTextView != null) {
                        return findTextView;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Uses the found TextView's own Paint, so its text size and typeface apply. Its behaviour
     * matches measureViewWidth but takes the narrower parameter type.
     */
    public float measureActionItemWidth(ActionMenuItemView textView) {
        TextView findTextView = findTextView(textView);
        if (findTextView == null) {
            return 0.0f;
        }
        CharSequence text = findTextView.getText();
        if (text == null || text.length() == 0) {
            return 0.0f;
        }
        return DensityUtils.pxToDp(this.context, findTextView.getPaint().measureText(text.toString()));
    }

    /**
     * Returns 0 both for a view without a TextView descendant and for empty text, so callers
     * cannot tell the two cases apart.
     */
    public float measureViewWidth(View textView) {
        TextView findTextView = findTextView(textView);
        if (findTextView == null) {
            return 0.0f;
        }
        CharSequence text = findTextView.getText();
        if (text == null || text.length() == 0) {
            return 0.0f;
        }
        return DensityUtils.pxToDp(this.context, findTextView.getPaint().measureText(text.toString()));
    }
}
