/*
 * Turns a glass look on and off for the visible children of a container. Enabling applies blur,
 * blend colors, shadow and elevation from the light or dark style resolved for the current night
 * mode, then fades each child background to transparent. Disabling fades the backgrounds back to
 * opaque and only then removes those effects. Background alphas are driven by Folme through
 * BackgroundAlphaTarget objects cached per drawable, so repeated toggles animate from the alpha
 * last set.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import effect.DeviceCheck;
import effect.ElevationHelper;
import effect.GlassConfig;
import effect.ShadowHelper;
import effect.ThemeProvider;
import effect.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;

import util.ScrollUtils;

import app.style.ColorTokens;
import app.style.GlassColor;
import app.style.GlassPair;
import app.style.ShadowStyle;
import app.style.StyleLayer;

/**
 * 搜索区域毛玻璃效果管理器
 *
 * <p>通过Folme动画引擎实现背景透明度变化，营造毛玻璃视觉效果</p>
 * <p>使用主题配置系统管理所有视觉样式，支持亮色/暗色模式自适应</p>
 */
public class SearchViewMaterialImpl {
    public static final StyleLayer lightStyle = new StyleLayer.Builder(30, "search-view-glass", "light")
            .layers(GlassColor.LIGHT)
            .clipBottomLeft(20)
            .matrix(ColorTokens.LIGHT_MATRIX)
            .shadow(ShadowStyle.MEDIUM)
            .build();

    public static final StyleLayer darkStyle = new StyleLayer.Builder(30, "search-view-glass", "dark")
            .layers(GlassColor.DARK)
            .clipBottomLeft(20)
            .matrix(ColorTokens.DARK_MATRIX)
            .shadow(ShadowStyle.MEDIUM)
            .build();

    /**
     * The light and dark variants that ThemeProvider chooses between in applyStyleTo.
     */
    public static final GlassPair glassStyles = new GlassPair(lightStyle, darkStyle);
    private ViewGroup targetParent;
    /**
     * Animation targets keyed by background drawable instance. Each collect trims them to the
     * backgrounds of visible children, and restoreChildren empties them.
     */
    private final Map<Drawable, BackgroundAlphaTarget> backgroundTargets = new HashMap<>();
    private boolean enabled;

    /**
     * 创建SearchViewMaterialImpl实例
     *
     * @param targetParent 目标父容器，通常是SearchView的父布局
     */
    public SearchViewMaterialImpl(ViewGroup targetParent) {
        this.targetParent = targetParent;
        // Clipping is turned off on the container so its children may draw outside their own
        // bounds and its padding.
        this.targetParent.setClipToPadding(false);
        this.targetParent.setClipChildren(false);
    }

    private void applyStyles() {
        for (int i = 0; i < targetParent.getChildCount(); i++) {
            View child = targetParent.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                applyStyleTo(child);
            }
        }
    }

    private void applyStyleTo(View child) {
        Context context = targetParent.getContext();
        boolean isLight = !ScrollUtils.isNightMode(context);

        ThemeProvider provider = ThemeProvider.from(glassStyles);
        // When no provider or config resolves, the child is left unchanged.
        GlassConfig config = provider != null ? provider.resolve(isLight) : null;

        if (config != null) {
            float density = context.getResources().getDisplayMetrics().density;

            if (config.blur() != null) {
                int radiusDp = config.blur().radius;
                if (radiusDp > 0) {
                    // The blur radius is given in dp and rounded to pixels. For example, 20 dp at
                    // density 2.75 gives 55.5, truncated to 55.
                    int radiusPx = (int) (radiusDp * density + 0.5f);
                    ViewHelper.setBlurRadius(child, radiusPx);
                }
            }

            // Effect mode 1 is set whenever a config exists, even without a blur; resetView sets
            // it back to 0.
            ViewHelper.setEffectMode(child, 1);

            if (config.blend() != null) {
                ViewHelper.setBlendColors(child, config.blend().colors, config.blend().modes);
            }

            if (config.shadow() != null) {
                ShadowHelper.apply(child, config.shadow());
            }

            if (config.elevation() != null) {
                ElevationHelper.apply(child, config.elevation());
            }
        }
    }

    private void restoreChildren() {
        for (int i = 0; i < targetParent.getChildCount(); i++) {
            View child = targetParent.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                resetView(child);
            }
        }
        // Cached targets are dropped so that a later enable reads each background's alpha afresh.
        backgroundTargets.clear();
    }

    private void resetView(View view) {
        ViewHelper.resetBlur(view);
        ViewHelper.setEffectMode(view, 0);
        ViewHelper.resetBlend(view);
        ShadowHelper.clear(view);
        ElevationHelper.clear(view);
    }

    private List<BackgroundAlphaTarget> collectBackgroundTargets() {
        List<BackgroundAlphaTarget> targets = new ArrayList<>();
        Set<Drawable> visited = new HashSet<>();
        for (int i = 0; i < targetParent.getChildCount(); i++) {
            View child = targetParent.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            Drawable background = child.getBackground();
            if (background == null) {
                continue;
            }
            // Each background is recorded so that those still in use survive the retainAll below.
            // A drawable shared by two children yields the same target twice in the list.
            visited.add(background);
            BackgroundAlphaTarget target = backgroundTargets.get(background);
            if (target == null) {
                target = new BackgroundAlphaTarget(background);
                backgroundTargets.put(background, target);
            }
            targets.add(target);
        }
        // Drop targets for backgrounds no longer present on visible children.
        backgroundTargets.keySet().retainAll(visited);
        return targets;
    }

    /**
     * 获取当前是否启用动画
     *
     * @return 如果启用动画返回true，否则返回false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置是否启用搜索区域的毛玻璃动画效果
     * <p>启用时将背景视图设置为透明度0，禁用时恢复背景透明度</p>
     * <p>设备不支持时无法启用</p>
     *
     * @param enabled 是否启用动画
     */
    public void setEnabled(boolean enabled) {
        // Acts only on a change of state. Enabling also needs device support, while disabling is
        // always allowed. The flag is set before any animation runs.
        if (this.enabled != enabled && (!enabled || DeviceCheck.isMaterialSupported(targetParent.getContext()))) {
            this.enabled = enabled;
            List<BackgroundAlphaTarget> targets = collectBackgroundTargets();

            AnimConfig config = new AnimConfig().setEase(FolmeEase.linear(350));

            if (enabled) {
                // Effects are applied at once, then the backgrounds fade to alpha 0 over 350 ms at
                // a linear rate.
                applyStyles();
                if (!targets.isEmpty()) {
                    for (BackgroundAlphaTarget target : targets) {
                        Folme.useValue(target).setFlags(1L)
                                .to("alpha", Float.valueOf(0f), config);
                    }
                }
            } else {
                // With no backgrounds to fade, the effects are removed at once.
                if (targets.isEmpty()) {
                    restoreChildren();
                    return;
                }

                // All targets share one config and one listener. The flag ensures restoreChildren
                // runs only once, however many times onComplete is called.
                final boolean[] handled = {false};
                config.addListeners(new TransitionListener() {
                    private void finish() {
                        if (!handled[0]) {
                            handled[0] = true;
                            restoreChildren();
                        }
                    }

                    @Override
                    public void onComplete(Object tag) {
                        super.onComplete(tag);
                        finish();
                    }
                });

                for (BackgroundAlphaTarget target : targets) {
                    // Backgrounds fade back to alpha 1, which is fully opaque.
                    Folme.useValue(target).setFlags(1L)
                            .to("alpha", Float.valueOf(1f), config);
                }
            }
        }
    }

    /**
     * Background target for animating background alpha.
     */
    @Keep
    public static class BackgroundAlphaTarget {
        private final Drawable mDrawable;
        private float mAlpha;

        BackgroundAlphaTarget(Drawable drawable) {
            mDrawable = drawable;
            // Starts from the drawable's current alpha scaled to 0..1, e.g. 255 becomes 1.
            mAlpha = drawable.getAlpha() / 255f;
        }

        @Keep
        public float getAlpha() {
            return mAlpha;
        }

        @Keep
        public void setAlpha(float alpha) {
            mAlpha = alpha;
            // Converts back to 0..255 with rounding; e.g. 0.5 gives 127.5 + 0.5 = 128.
            mDrawable.setAlpha((int) (alpha * 255 + 0.5f));
        }
    }
}
