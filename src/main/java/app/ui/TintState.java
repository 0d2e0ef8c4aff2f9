/*
 * Immutable value holding the four arguments of a GlassEffects state call; it is kept as a view
 * tag and compared by equals to detect a repeated request.
 */
package app.ui;

final class TintState {

    final boolean dark;
    final boolean opaqueBlend;
    final boolean animate;
    final int bgColor;

    TintState(boolean dark, boolean opaqueBlend, boolean animate, int bgColor) {
        this.dark = dark;
        this.opaqueBlend = opaqueBlend;
        this.animate = animate;
        this.bgColor = bgColor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof TintState)) {
            return false;
        } else {
            TintState other = (TintState) object;
            return this.dark == other.dark
                    && this.opaqueBlend == other.opaqueBlend
                    && this.animate == other.animate
                    && this.bgColor == other.bgColor;
        }
    }

    /**
     * Combines the fields with the usual multiplier of 31, consistent with equals: dark alone with
     * bgColor 0 gives 1 × 31³ = 29791.
     */
    @Override
    public int hashCode() {
        int result = this.dark ? 1 : 0;
        result = 31 * result + (this.opaqueBlend ? 1 : 0);
        result = 31 * result + (this.animate ? 1 : 0);
        result = 31 * result + this.bgColor;
        return result;
    }
}
