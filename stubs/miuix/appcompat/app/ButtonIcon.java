// Stand-in for the vendor's miuix UI library: an icon for a button, built with
// ButtonIcon.builder().setIcon(drawableRes).build() and put at the start of a button's text
// with applyTo(button).
package miuix.appcompat.app;

import android.widget.Button;

public class ButtonIcon {
    private final int iconRes;

    private ButtonIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void applyTo(Button button) {
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    public static class Builder {
        private int iconRes;

        public Builder setIcon(int drawableRes) {
            this.iconRes = drawableRes;
            return this;
        }

        public ButtonIcon build() {
            return new ButtonIcon(iconRes);
        }
    }
}
