package app.style;

/**
 * The light and the dark StyleLayer of one glass look.
 */
public class GlassPair {
    public final StyleLayer light;
    public final StyleLayer dark;

    public GlassPair(StyleLayer light, StyleLayer dark) {
        this.light = light;
        this.dark = dark;
    }
}
