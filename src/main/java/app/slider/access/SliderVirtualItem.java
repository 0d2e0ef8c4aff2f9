/*
 * Holder for one accessible slider region: its bounds, text, value and virtual id. getBounds
 * creates an empty Rect on first use, so it never returns null. It returns the stored instance, so
 * editing that Rect moves the region.
 */
package app.slider.access;

import android.graphics.Rect;

public class SliderVirtualItem {
    private Rect bounds;
    private String text;
    private int value;
    private int virtualId;

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public Rect getBounds() {
        if (bounds == null) {
            bounds = new Rect();
        }
        return bounds;
    }

    public int getVirtualId() {
        return virtualId;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setVirtualId(int virtualId) {
        this.virtualId = virtualId;
    }
}
