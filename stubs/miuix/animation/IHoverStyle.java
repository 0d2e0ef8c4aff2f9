// Stand-in for the vendor's miuix animation library: the look of a view under a hovering pointer.
package miuix.animation;

import android.view.View;

public interface IHoverStyle {

    IHoverStyle setFeedbackRadius(float radius);

    IHoverStyle setEffect(HoverEffect effect);

    /** Shows the hover look while a pointer hovers over view. */
    void handleHoverOf(View view);

    enum HoverEffect {
        /** A rounded highlight wrapping the animated view. */
        FLOATED_WRAPPED
    }
}
