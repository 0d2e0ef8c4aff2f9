/*
 * Manages a lazily created ShadowRenderer for a view, using one ShadowConfig that it updates in
 * place. The renderer exists only after applyShadow, applyMaterial or createRenderer has run.
 * Until then, drawing, bounds, progress, alpha and configuration calls do nothing. Dark mode is
 * read from the theme whenever a renderer is made or refreshed.
 */
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import glass.GlassConfig;
import res.ThemeAttrs;
import util.AttrUtils;

class ShadowHelper {

    private ShadowRenderer renderer;

    private final ShadowConfig config;
    /**
     * Fixed at construction. When false, drawShadow never draws and applyShadow discards any
     * renderer.
     */
    private final boolean enabled;

    ShadowHelper(ShadowConfig config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }

    /**
     * 绘制阴影
     *
     * @param canvas 画布
     */
    void drawShadow(Canvas canvas, int collapsedRadius) {
        if (enabled && renderer != null) {
            renderer.draw(canvas, collapsedRadius);
        }
    }

    void createRenderer(Context context) {
        boolean isDarkMode = AttrUtils.resolveBoolean(context, ThemeAttrs.darkMode, true);
        renderer = new ShadowRenderer(context, config, isDarkMode);
    }

    /**
     * 更新阴影动画进度
     *
     * @param view 目标 View
     * @param progress 进度
     */
    void updateShadowProgress(View view, float progress) {
        if (renderer != null) {
            renderer.updateProgress(view, progress);
        }
    }

    /**
     * 检查阴影是否可见
     *
     * @return 阴影可见返回 true
     */
    boolean isShadowVisible() {
        return renderer != null && renderer.visible;
    }

    void onConfigurationChanged(View view, Configuration newConfig) {
        if (view == null || renderer == null) return;
        boolean isDarkNow = AttrUtils.resolveBoolean(view.getContext(), ThemeAttrs.darkMode, true);
        renderer.onConfigurationChanged(view, newConfig, isDarkNow);
    }

    /**
     * 更新位置和尺寸
     *
     * @param view 目标 View
     */
    void updateBounds(View view, int left, int top, int right, int bottom) {
        if (renderer != null) {
            renderer.updateBounds(left, top, right, bottom);
            // New bounds are followed by apply with this helper's enabled flag.
            renderer.apply(view, enabled, 2);
        }
    }

    void setShadowAlpha(int alpha) {
        if (renderer != null) {
            // Converts the 0–255 alpha to the renderer's float scale. For example, 255 becomes 1.0
            // and 51 becomes 0.2.
            float normalizedAlpha = alpha / 255.0f;
            renderer.setAlpha(normalizedAlpha);
        }
    }

    private static int toShadowColor(int originColor) {
        // Example: an origin of red 200, green 20, blue 50 gives argb(102, 200, 0, 50). Green is
        // reduced by 30 and clamped at 0.
        return Color.argb(102, Color.red(originColor), Math.max(0, Color.green(originColor) - 30), Color.blue(originColor));
    }

    void applyShadow(View view, int originColor, boolean hasCustomColor, int customColor) {
        if (view == null) return;

        // 检查阴影是否启用
        if (!enabled) {
            if (renderer != null) {
                // The existing renderer is switched off on the view before it is dropped. Later
                // calls then find it null and do nothing.
                renderer.apply(view, false, 2);
            }
            renderer = null;
            return;
        }

        // The start color is written to the shared config before the renderer is created or
        // refreshed.
        config.colorStart = hasCustomColor ? customColor : toShadowColor(originColor);

        // The first call creates the renderer. Later calls re-resolve dark mode and pass the
        // current resources configuration to the existing renderer.
        if (renderer == null) {
            createRenderer(view.getContext());
        } else {
            boolean isDarkMode = AttrUtils.resolveBoolean(view.getContext(), ThemeAttrs.darkMode, true);
            Configuration configuration = view.getResources().getConfiguration();
            renderer.onConfigurationChanged(view, configuration, isDarkMode);
        }
    }

    void applyMaterial(View view, GlassConfig material, boolean isDarkMode) {
        if (view == null || material == null) return;
        GlassConfig.ShadowParams shadowParams = material.getShadowParams();
        // Without shadow parameters, an existing renderer is switched off but kept. applyShadow,
        // by contrast, discards it when disabled.
        if (shadowParams == null) {
            if (renderer != null) {
                renderer.apply(view, false, 2);
            }
            return;
        }
        if (renderer == null) {
            // The parameters are copied into the config only when the renderer is first created.
            // After that they go to the renderer through setParams, and the config keeps its
            // earlier values.
            config.colorEnd = config.colorStart = shadowParams.color;
            config.offsetX = shadowParams.offsetX;
            config.offsetY = shadowParams.offsetY;
            config.radius = shadowParams.radius;
            config.scale = shadowParams.scale;
            renderer = new ShadowRenderer(view.getContext(), config, isDarkMode);
        } else {
            renderer.setParams(shadowParams);
            renderer.refresh(view, 2);
        }
    }
}
