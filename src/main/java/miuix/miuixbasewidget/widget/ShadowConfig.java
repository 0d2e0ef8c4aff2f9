/*
 * Holds mutable shadow parameters: start and end colors, offsets, blur radius, scale, blur style
 * and an enabled flag. The fields are package-private, and callers write them directly after
 * construction. The Builder either makes defaults for a corner radius or copies the glass
 * material's shadow parameters.
 */
package miuix.miuixbasewidget.widget;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;

import glass.GlassConfig;

class ShadowConfig {

    int colorStart;
    int colorEnd;
    float offsetX;
    float offsetY;
    float radius;
    float scale;
    BlurMaskFilter.Blur blurStyle;
    boolean enabled;

    ShadowConfig(float cornerRadius) {
        this(cornerRadius, BlurMaskFilter.Blur.NORMAL);
    }

    ShadowConfig(float cornerRadius, BlurMaskFilter.Blur blurStyle) {
        // Defaults are fixed colors, zero offsets, scale 1, enabled, and the given corner radius
        // used as the blur radius.
        this(Color.parseColor("#0D000000"),Color.parseColor("#0DFFFFFF"), 0, 0, cornerRadius, 1f, true, blurStyle);
    }

    ShadowConfig(int colorStart, int colorEnd, float offsetX, float offsetY, float radius, float scale, boolean visible, BlurMaskFilter.Blur blurStyle) {
        this.colorStart = colorStart;
        this.colorEnd = colorEnd;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.radius = radius;
        this.scale = scale;
        this.blurStyle = blurStyle;
        // The visible argument is stored as the enabled flag.
        enabled = visible;
    }

    public static class Builder {

        private final ShadowConfig config;

        public Builder(float radius) {
            config = new ShadowConfig(radius);
        }

        public Builder(GlassConfig.ShadowParams shadowParams) {
            if (shadowParams == null) {
                // Null parameters fall back to the default config with radius 0, which is enabled.
                config = new ShadowConfig(0f);
            } else {
                // Material parameters use one color for both start and end, and the config starts
                // disabled.
                config = new ShadowConfig(
                        shadowParams.color,
                        shadowParams.color,
                        shadowParams.offsetX,
                        shadowParams.offsetY,
                        shadowParams.radius,
                        shadowParams.scale,
                        false,
                        BlurMaskFilter.Blur.NORMAL);
            }
        }

        public ShadowConfig build() {
            // Every call returns the same instance, so configs built from one Builder share and
            // mutate the same fields.
            return config;
        }
    }
}
