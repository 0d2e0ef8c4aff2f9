/*
 * Bridges a floating action button to the glass effect helper. It reports whether the effect is on
 * from the button and builds solid glass settings from the button's theme material. It hides the
 * button's own background drawable by zeroing its alpha, then restores the alpha it saved before
 * hiding.
 */
package miuix.miuixbasewidget.widget;

import android.graphics.drawable.Drawable;

import glass.GlassConfig;
import glass.ThemeProvider;

import miuix.view.GlassEffectHelper;

class FabBackgroundController implements GlassEffectHelper.Host {

    private final FloatingActionButton fab;

    /**
     * Alpha saved before hiding. It starts at 255, so showing the background without an earlier
     * hide sets it fully opaque.
     */
    private int alpha = 255;

    private boolean hidden;

    FabBackgroundController(FloatingActionButton fab) {
        if (fab == null) {
            throw new IllegalArgumentException("FloatingActionButton must not be null");
        }
        this.fab = fab;
    }

    @Override
    public boolean isEffectEnabled() {
        return fab.isGlassEffectEnabled();
    }

    @Override
    public void onEffectStateChanged(boolean isVisible) {
    }

    @Override
    public GlassConfig.ConfigSolid getSolidConfig(boolean isDark) {
        ThemeProvider material = fab.getMaterial();
        if (material == null) return null;
        GlassConfig.ConfigSolid solid = material.getSolid(isDark);
        GlassConfig.ConfigColors colors = material.getColors(isDark);
        // When the material has no solid config, one is built from its colors. The result is null
        // only when both are null.
        if (solid == null && colors != null) {
            solid = new GlassConfig.ConfigSolid(colors);
        }
        return solid;
    }

    @Override
    public Drawable getBackground() {
        return null;
    }

    @Override
    public void setBackgroundHidden(boolean isHidden) {
        Drawable drawable = fab.getBackground();
        if (drawable != null) {
            if (isHidden) {
                // The alpha is captured only on the first hide. A repeated hide would otherwise
                // save 0, and showing again would leave the background invisible.
                if (!hidden) alpha = drawable.getAlpha();
                drawable.setAlpha(0);
            } else {
                drawable.setAlpha(alpha);
            }
            // The flag changes only when a background drawable exists, so calls made without a
            // background leave the saved state untouched.
            hidden = isHidden;
        }
    }
}
