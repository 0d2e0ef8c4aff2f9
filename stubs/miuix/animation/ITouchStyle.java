// Stand-in for the vendor's miuix animation library: the pressed look of a view.
package miuix.animation;

import android.view.View;

public interface ITouchStyle {

    /** Colour laid over the view while it is pressed, as alpha, red, green, blue. */
    ITouchStyle setTint(float a, float r, float g, float b);

    /** Alpha of the view while it is pressed. */
    ITouchStyle setAlpha(float alpha, TouchType... types);

    ITouchStyle clearTintColor();

    /** Shows the pressed look while view is touched; touches still reach its click listener. */
    void handleTouchOf(View view);

    enum TouchType {
        DOWN
    }
}
