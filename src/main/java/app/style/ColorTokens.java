package app.style;

/**
 * Colour matrices for StyleLayer.Builder.matrix: a 4x5 colour matrix (rows R, G, B, A) followed
 * by one more value, 21 floats in all. Light keeps the colours, dark dims red, green and blue.
 */
public abstract class ColorTokens {
    public static final float[] LIGHT = {
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
            1.0f};
    public static final float[] DARK = {
            0.6f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.6f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.6f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
            1.0f};

    /** The same matrices under the names the search view and the thin glass read. */
    public static final float[] LIGHT_MATRIX = LIGHT;
    public static final float[] DARK_MATRIX = DARK;
    public static final float[] THIN_GLASS_LIGHT = LIGHT;
    public static final float[] THIN_GLASS_DARK = DARK;
}
