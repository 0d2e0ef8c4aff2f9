package app.style;

import androidx.annotation.ColorInt;

/**
 * A {@link ShadowStyle} represents drop shadow settings.
 * <pre>
 *     {@code
 *     ShadowStyle myStyle = new ShadowStyle.Builder().set(0xff000000, 2, 64).build();
 *     }
 * </pre>
 *
 */
public class ShadowStyle
{

    /**
     * The fields are public and mutable. Because the presets below are shared static instances,
     * changing a field on one of them changes it for every user.
     */
    public int radius;
    public int offsetX;
    public int offsetY;
    /**
     * The default 0.5f is kept by set(), which never touches opacity.
     */
    public float opacity = 0.5f;
    @ColorInt
    public int color;

    /**
     * Factory to create a shadow style.
     *
     */
    public static class Builder
    {
        /**
         * build() hands back this same object each time, so further set() calls change styles that
         * were already built.
         */
        private final ShadowStyle style;

        public Builder()
        {
            style = new ShadowStyle();
        }

        /**
         * Finishes the {@link ShadowStyle}
         * @return the result.
         */
        public ShadowStyle build()
        {
            return style;
        }

        /**
         * Sets the shadow style
         * @param aRGB the shadow colour.
         * @param aSize the depth of the shadow.
         * @param aRadius the spread of the shadow.
         * @return the builder.
         */
        public Builder set(@ColorInt final int aRGB,
                           final int aSize,
                           final int aRadius)
        {
            // offsetX is always reset to 0, and the size value goes to offsetY only.
            style.color = aRGB;
            style.offsetX = 0;
            style.offsetY = aSize;
            style.radius = aRadius;
            return this;
        }
    }

    /**
     * Small shadow style.
     */
    public static ShadowStyle SMALL = new ShadowStyle.Builder().set(0x59000000, 0, 44).build();
    /**
     * Medium shadow style.
     */
    public static ShadowStyle MEDIUM = new ShadowStyle.Builder().set(0x59000000, 2, 64).build();
    /**
     * Large shadow style.
     */
    public static ShadowStyle LARGE = new ShadowStyle.Builder().set(0x59000000, 4, 80).build();
    /**
     * Extra large shadow style.
     */
    public static ShadowStyle XLARGE = new ShadowStyle.Builder().set(0x59000000, 6, 96).build();
    /**
     * Default shadow style.
     */
    public static ShadowStyle DEFAULT = new ShadowStyle.Builder().set(0x59000000, 0, 44).build();

}
