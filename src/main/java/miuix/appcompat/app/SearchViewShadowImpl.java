/*
 * Turns a shadow look on and off for the visible children of a container. Each child gains or
 * loses an elevation shadow at once, while its background is tinted toward white through a color
 * filter that Folme animates over 350 ms. BackgroundBlendTarget objects are cached per view and
 * rebuilt when the view's background changes. The enabled flag is updated after the animations
 * start.
 */
package miuix.appcompat.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;

import app.style.ShadowStyle;

import effect.ElevationHelper;

/**
 * 搜索区域的阴影效果管理器
 * 通过对background施加颜色滤镜实现shadow-blend过渡动画
 */
public class SearchViewShadowImpl {
    private ViewGroup targetParent;
    /**
     * One blend target per view, holding the mutated background that it tints.
     */
    private final Map<View, BackgroundBlendTarget> blendTargets = new HashMap<>();
    private boolean enabled;

    /**
     * 创建SearchViewShadowImpl实例
     *
     * @param targetParent 目标父容器，通常是SearchView的父布局
     */
    public SearchViewShadowImpl(ViewGroup targetParent) {
        this.targetParent = targetParent;
        this.targetParent.setClipToPadding(false);
        this.targetParent.setClipChildren(false);
    }

    private void animateBlend(List<BackgroundBlendTarget> targets, boolean toShadow) {
        if (targets.isEmpty()) return;
        AnimConfig config = new AnimConfig().setEase(FolmeEase.linear(350));
        float targetBlend = toShadow ? 1f : 0f;
        for (BackgroundBlendTarget target : targets) {
            Folme.useValue(target).setFlags(1L).to("blend", Float.valueOf(targetBlend), config);
        }
    }

    /**
     * 获取或创建BackgroundBlendTarget
     */
    private BackgroundBlendTarget getBlendTarget(View view) {
        Drawable background = view.getBackground();
        if (background == null) {
            blendTargets.remove(view);
            return null;
        }

        BackgroundBlendTarget target = blendTargets.get(view);
        // A cached target is reused only while the view still has the same drawable, so the blend
        // level carries over between toggles.
        if (target != null && target.mDrawable == background) {
            return target;
        }

        // mutate gives the drawable its own state, so the color filter does not reach other
        // drawables that share that state. A new instance must be set back on the view to be
        // drawn.
        Drawable mutatedBackground = background.mutate();
        if (mutatedBackground != background) {
            view.setBackground(mutatedBackground);
        }
        target = new BackgroundBlendTarget(mutatedBackground);
        blendTargets.put(view, target);
        return target;
    }

    private void applyShadow(View v, boolean show) {
        if (show) {
            ShadowStyle s = ShadowStyle.MEDIUM;
            ElevationHelper.applyShadow(v, s.color, s.offsetX, s.offsetY, s.radius);
        } else {
            ElevationHelper.clear(v);
        }
    }

    /**
     * 获取当前是否启用阴影
     *
     * @return 如果启用阴影返回true，否则返回false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置是否启用搜索区域的阴影效果
     * <p>启用时在View上应用ShadowStyle，禁用时移除阴影</p>
     * <p>平台不支持时不做处理</p>
     *
     * @param enabled 是否启用阴影
     */
    public void setEnabled(boolean enabled) {
        // Does nothing when the platform lacks support or the state would not change.
        if (!ElevationHelper.SUPPORTED || this.enabled == enabled) {
            return;
        }

        List<BackgroundBlendTarget> targets = new ArrayList<>();
        for (int i = 0; i < targetParent.getChildCount(); i++) {
            View child = targetParent.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                // The shadow is set or cleared immediately, without animation; only the background
                // tint is animated.
                applyShadow(child, enabled);
                BackgroundBlendTarget target = getBlendTarget(child);
                if (target != null) {
                    targets.add(target);
                }
            }
        }
        animateBlend(targets, enabled);
        this.enabled = enabled;
    }

    @Keep
    public static class BackgroundBlendTarget {
        private final Drawable mDrawable;
        private float mBlend;

        BackgroundBlendTarget(Drawable drawable) {
            mDrawable = drawable;
            // New targets start at blend 0, the starting point of an enable animation.
            mBlend = 0f;
        }

        @Keep
        public float getBlend() {
            return mBlend;
        }

        @Keep
        public void setBlend(float blend) {
            mBlend = blend;
            // A blend of 0 or below removes the filter instead of applying a transparent one.
            if (blend <= 0f) {
                mDrawable.setColorFilter(null);
            } else {
                // Blend is capped at 1 and scaled to 0..255 with rounding. For example, 0.4 gives
                // 102 + 0.5, truncated to 102. SRC_ATOP paints the white only over the drawable's
                // non-transparent pixels.
                int alpha = (int) (Math.min(blend, 1f) * 255 + 0.5f);
                int shadowColor = Color.argb(alpha, 0xFF, 0xFF, 0xFF);
                mDrawable.setColorFilter(new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP));
            }
        }
    }
}
