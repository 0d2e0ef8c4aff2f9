/*
 * Moves a view's glass, background and elevation styling between two tinted looks, either at once
 * or through a 350 ms animation. applyState and applyStateWithTransition compare the requested
 * TintState with the one stored in a view tag and do nothing on a match; otherwise they take an
 * immediate path (applyLightState or resetBackground) or an animated one (animateIn or
 * animateOut). The running animator and its detach listener are also kept in view tags, so
 * cancelAnimation can stop it and a view leaving its window stops its own animation. Glass styling
 * is used only when canAnimate passes and the theme provider yields a config; otherwise a
 * RoundStateDrawable background is used instead.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.resources.ResourceIdTable;
import app.style.ColorTokens;
import app.style.GlassColor;
import app.style.GlassPair;
import app.style.ShadowStyle;
import app.style.StyleLayer;
import theme.DeviceCheck;
import theme.ElevationHelper;
import theme.GlassConfig;
import theme.ShadowHelper;
import theme.ThemeProvider;
import theme.ViewHelper;

import java.util.Arrays;

import miuix.appcompat.internal.graphics.drawable.RoundStateDrawable;

public abstract class GlassEffects {

    /**
     * Light and dark variants differ only in the builder's third argument and their light or dark
     * color constants; themeHelper later selects one of them by a boolean flag.
     */
    private static final StyleLayer lightStyle = new StyleLayer.Builder(10, "internal-pured-thin-glass", "light")
            .layers(GlassColor.THIN_GLASS_LIGHT)
            .clipBottomLeft(20)
            .matrix(ColorTokens.THIN_GLASS_LIGHT)
            .shadow(ShadowStyle.MEDIUM)
            .build();

    private static final StyleLayer darkStyle = new StyleLayer.Builder(10, "internal-pured-thin-glass", "dark")
            .layers(GlassColor.THIN_GLASS_DARK)
            .clipBottomLeft(20)
            .matrix(ColorTokens.THIN_GLASS_DARK)
            .shadow(ShadowStyle.MEDIUM)
            .build();

    private static final GlassPair glassPair = new GlassPair(lightStyle, darkStyle);
    private static final ThemeProvider themeHelper = ThemeProvider.of(glassPair);

    /**
     * Null clears the recorded state, so the next applyState call cannot match it and always
     * restyles the view.
     */
    private static void setStateTag(View view, TintState state) {
        view.setTag(ResourceIdTable.tintStateTag, state);
    }

    public static void applyState(View view, boolean isDark, boolean useSystemBg, boolean glassApplied, int color) {
        if (view == null) {
            return;
        }

        TintState state = new TintState(isDark, useSystemBg, glassApplied, color);
        // A match means this exact combination was already applied, so the call does nothing; a
        // changed color alone is enough to re-apply.
        if (state.equals(getStateTag(view))) {
            return;
        }

        // Stops any running transition first so its per-frame updates cannot overwrite the styling
        // applied below.
        cancelAnimation(view);

        // Arguments shift position here: useSystemBg becomes applyLightState's isDark and
        // glassApplied its useSystemBg, which is what canAnimate receives.
        if (isDark) {
            applyLightState(view, useSystemBg, glassApplied, color);
        } else {
            resetBackground(view, useSystemBg, glassApplied);
        }

        setStateTag(view, state);
    }

    /**
     * Both candidate colors have zero alpha, so the background starts transparent; isDark picks
     * the RGB and the dark mode, opaque blending is turned off, and an existing RoundStateDrawable
     * is updated in place.
     */
    private static void setDarkBackground(View view, boolean isDark) {
        int bgColor = isDark ? 0x000000 : 0xFFFFFF;
        Drawable bg = view.getBackground();

        if (bg instanceof RoundStateDrawable) {
            RoundStateDrawable drawable = (RoundStateDrawable) bg;
            drawable.setColor(bgColor);
            drawable.setDarkMode(isDark);
            drawable.setOpaqueBlend(false);
        } else {
            RoundStateDrawable drawable = new RoundStateDrawable(bgColor, isDark);
            view.setBackground(drawable);
        }
    }

    /**
     * Animates only when the dark flag flips; a change limited to the other three fields is
     * applied immediately, as in applyState.
     */
    public static void applyStateWithTransition(View view, boolean isDark, boolean useSystemBg, boolean glassApplied, int color) {
        if (view == null) {
            return;
        }

        TintState state = new TintState(isDark, useSystemBg, glassApplied, color);
        TintState previousState = getStateTag(view);

        if (state.equals(previousState)) {
            return;
        }

        // A missing tag counts as a flip, so the first call on a view always animates. Example:
        // previous dark false and new dark true runs animateIn; previous dark true and new dark
        // false runs animateOut.
        boolean switchedToDark = previousState == null || previousState.dark != isDark;

        if (switchedToDark) {
            if (isDark) {
                animateIn(view, useSystemBg, glassApplied, color);
            } else {
                animateOut(view, useSystemBg, glassApplied, color);
            }
        } else {
            if (isDark) {
                applyLightState(view, useSystemBg, glassApplied, color);
            } else {
                resetBackground(view, useSystemBg, glassApplied);
            }
        }

        // Stored as soon as the animation starts; if that animation is later cancelled,
        // cancelAnimation clears this tag again.
        setStateTag(view, state);
    }

    /**
     * Animates a float linearly from startValue to endValue; each frame drives elevation, and
     * optionally glass colors and the background color, through the listener built by
     * createUpdateListener.
     */
    private static void runColorAnimation(
            View target,
            float startValue,
            float endValue,
            long duration,
            boolean isDark,
            boolean useLiquid,
            int[] startColors,
            int[] endColors,
            int[] borderColors,
            AnimationParams animParams,
            Runnable onEnd
    ) {
        if (target == null) {
            return;
        }

        // Keeps one animator per view: the previous one is cancelled and its detach listener
        // removed before the new ones are registered.
        cancelAnimation(target);

        ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());

        ValueAnimator.AnimatorUpdateListener updateListener = createUpdateListener(
                target, startValue, endValue, useLiquid, startColors, endColors, borderColors, animParams
        );
        animator.addUpdateListener(updateListener);

        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel as well, so this flag is
            // what keeps onEnd from running after a cancelled transition.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The detach listener is removed on every end, while the animator tag stays set
                // until the next cancelAnimation.
                detachCancelListener(target);
                if (!cancelled && onEnd != null) {
                    onEnd.run();
                }
            }
        });

        // Registered before start, so a view detached mid-animation cancels it through
        // cancelAnimation.
        attachCancelListener(target, animator);
        animator.start();
    }

    private static void applyStyle(View view, GlassConfig config) {
        applyStyleInternal(view, config, false);
    }

    /**
     * skipColors leaves glass colors unset so animateIn can fade them in from transparent itself.
     * A solid config takes precedence: with both present, glass is disabled and the solid fill
     * applied; with neither, the surface is left untouched while the shadow still applies.
     */
    private static void applyStyleInternal(View view, GlassConfig config, boolean skipColors) {
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        GlassConfig.ConfigColors glassConfig = config.colors();
        GlassConfig.ConfigSolid fillConfig = config.solid();

        if (glassConfig != null && fillConfig == null) {
            ViewHelper.setGlassEnabled(view, true);
            ViewHelper.setCacheMode(view, 1);
            if (!skipColors) {
                ViewHelper.setColors(view, glassConfig.colors, glassConfig.borders);
            }
        } else if (fillConfig != null) {
            ViewHelper.setGlassEnabled(view, false);
            ViewHelper.setSolid(view, metrics.density, fillConfig);
        }

        GlassConfig.ConfigShadow shadowConfig = config.shadow();
        if (shadowConfig != null) {
            ShadowHelper.apply(view, shadowConfig);
        }
    }

    /**
     * With ElevationHelper support the MEDIUM shadow is drawn with the elevation raised to at
     * least 2, so 0 becomes 2; otherwise the argument is ignored and a fixed 8 dp elevation is
     * set, 22 px at density 2.75.
     */
    private static void applyElevation(View view, int elevation) {
        if (ElevationHelper.supported) {
            ShadowStyle shadow = ShadowStyle.MEDIUM;
            ElevationHelper.applyShadow(view, shadow.color, shadow.offsetX, shadow.offsetY, Math.max(elevation, 2.0F));
        } else {
            view.setElevation(8 * view.getContext().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * The color passed to setColor is one of two fixed opaque ARGB values chosen by opaque; opaque
     * blending is on only when roundedCorners is false, with borderColor as its background.
     */
    private static void applyBackground(View view, boolean opaque, boolean isDark, int borderColor, boolean roundedCorners) {
        int cornerRadius = opaque ? 0xFFFFFFFF : 0xFF2C2C2C;
        boolean useGradient = !roundedCorners;
        Drawable bg = view.getBackground();

        if (bg instanceof RoundStateDrawable) {
            RoundStateDrawable drawable = (RoundStateDrawable) bg;
            drawable.setColor(cornerRadius);
            drawable.setDarkMode(isDark);
            drawable.setOpaqueBlend(useGradient);
            drawable.setOpaqueBlendBgColor(borderColor);
        } else {
            RoundStateDrawable drawable = new RoundStateDrawable(cornerRadius, isDark);
            drawable.setOpaqueBlend(useGradient);
            drawable.setOpaqueBlendBgColor(borderColor);
            view.setBackground(drawable);
        }
    }

    /**
     * Stopping a running animation also clears the state tag, because the view was left partway
     * between two looks and the next call must restyle it; the detach listener is removed even
     * when no animator was stored.
     */
    private static void cancelAnimation(View target) {
        Object animInfoObj = target.getTag(ResourceIdTable.animatorTag);

        if (animInfoObj instanceof ValueAnimator) {
            ValueAnimator existingAnim = (ValueAnimator) animInfoObj;
            existingAnim.cancel();
            target.setTag(ResourceIdTable.animatorTag, null);
            setStateTag(target, null);
        }

        detachCancelListener(target);
    }

    /**
     * Returns the view to an unstyled state: animation stopped, surface and shadows cleared,
     * elevation zero and no recorded state.
     */
    public static void clear(View view) {
        if (view == null) {
            return;
        }

        cancelAnimation(view);
        resetSurface(view);
        ElevationHelper.reset(view);
        view.setElevation(0);
        setStateTag(view, null);
    }

    private static void resetSurface(View view) {
        ViewHelper.setSolid(view, 0.0f, null);
        ShadowHelper.clear(view);
    }

    /**
     * Inputs for animating the RoundStateDrawable: color is the target, opaque sets dark mode,
     * bgColor feeds the opaque-blend background, and a true animateColor turns opaque blending
     * off.
     */
    private static class AnimationParams {
        final int color;
        final boolean opaque;
        final int bgColor;
        final boolean animateColor;

        AnimationParams(int color, boolean opaque, int bgColor, boolean animateColor) {
            this.color = color;
            this.opaque = opaque;
            this.bgColor = bgColor;
            this.animateColor = animateColor;
        }
    }

    /**
     * Precomputes everything a frame needs so the returned listener only interpolates. Example of
     * the elevation branch without liquid support: start 0, end 20 and animated value 10 at
     * density 3 give 10 / 20 × 24 = 12 px.
     */
    private static ValueAnimator.AnimatorUpdateListener createUpdateListener(
            View target,
            float startElevation,
            float endElevation,
            boolean useLiquid,
            int[] startColors,
            int[] endColors,
            int[] borderColors,
            AnimationParams animParams
    ) {
        ArgbEvaluator evaluator = new ArgbEvaluator();
        float maxElevation = 8 * target.getContext().getResources().getDisplayMetrics().density;

        // Glass colors animate only when all three arrays exist and the start array is non-empty;
        // the count is the shortest length, so 3 start, 3 end and 4 border colors give 3, and the
        // border array is trimmed to match.
        final boolean useGlassColor = startColors != null && endColors != null && borderColors != null && startColors.length > 0;
        int colorCount = useGlassColor ? Math.min(startColors.length, Math.min(endColors.length, borderColors.length)) : 0;
        // One buffer is reused on every frame and handed to ViewHelper.setColors.
        final int[] glassColor = useGlassColor ? new int[colorCount] : null;
        final int[] finalBorderColors = (useGlassColor && borderColors.length != colorCount)
                ? Arrays.copyOf(borderColors, colorCount)
                : borderColors;

        int surfaceColor;
        final RoundStateDrawable roundDrawable;

        if (animParams != null) {
            // prepareDrawable runs once here, and the drawable's color at this moment is the fixed
            // starting point of the surface fade.
            roundDrawable = prepareDrawable(target, animParams.opaque, animParams.bgColor, animParams.animateColor);
            surfaceColor = roundDrawable.getColor();
        } else {
            roundDrawable = null;
            surfaceColor = 0;
        }

        int targetColor = animParams != null ? animParams.color : 0;
        // When the drawable already holds the target color, the surface fade is skipped entirely.
        boolean useSurfaceColorAnimation = animParams != null && surfaceColor != targetColor;

        return animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            float fraction = animation.getAnimatedFraction();

            if (useLiquid) {
                ShadowStyle shadow = ShadowStyle.MEDIUM;
                ElevationHelper.applyShadow(target, shadow.color, shadow.offsetX, shadow.offsetY, Math.max(animatedValue, 2.0F));
            } else {
                float maxValue = Math.max(startElevation, endElevation);
                // Guards against dividing by zero when both ends are 0.
                float ratio = maxValue > 0 ? (animatedValue / maxValue) : 0;
                target.setElevation(ratio * maxElevation);
            }

            if (useGlassColor) {
                for (int index = 0; index < colorCount; index++) {
                    glassColor[index] = (Integer) evaluator.evaluate(fraction, startColors[index], endColors[index]);
                }
                ViewHelper.setColors(target, glassColor, finalBorderColors);
            }

            if (useSurfaceColorAnimation) {
                roundDrawable.setColor((Integer) evaluator.evaluate(fraction, Integer.valueOf(surfaceColor), Integer.valueOf(targetColor)));
            }
        };
    }

    /**
     * Reuses or installs a RoundStateDrawable and normalizes it before a fade. A color with zero
     * alpha is reset to zero-alpha black or white chosen by opaque, so the fade starts from a
     * known color: a current 0x00FF0000 with opaque true becomes 0x00000000, while 0x80FFFFFF is
     * kept because its alpha is 0x80.
     */
    private static RoundStateDrawable prepareDrawable(View view, boolean opaque, int bgColor, boolean animateColor) {
        RoundStateDrawable drawable;
        Drawable existing = view.getBackground();

        if (existing instanceof RoundStateDrawable) {
            drawable = (RoundStateDrawable) existing;
        } else {
            int initialColor = opaque ? 0x000000 : 0xFFFFFF;
            drawable = new RoundStateDrawable(initialColor, opaque);
            view.setBackground(drawable);
        }

        drawable.setDarkMode(opaque);
        drawable.setOpaqueBlend(!animateColor);
        drawable.setOpaqueBlendBgColor(bgColor);

        int current = drawable.getColor();
        int alpha = current >>> 24;

        if (alpha == 0) {
            int target = opaque ? 0x000000 : 0xFFFFFF;
            if (current != target) {
                drawable.setColor(target);
            }
        }

        return drawable;
    }

    private static TintState getStateTag(View view) {
        Object tag = view.getTag(ResourceIdTable.tintStateTag);
        if (tag instanceof TintState) {
            return (TintState) tag;
        }
        return null;
    }

    /**
     * Elevation an animation targets or leaves: the MEDIUM shadow radius when opaque, otherwise a
     * fixed value.
     */
    private static int getElevationFor(boolean opaque) {
        return opaque ? ShadowStyle.MEDIUM.radius : 0x14;
    }

    /**
     * Fades a view out of its look over 350 ms, with elevation going from
     * getElevationFor(useSystemBg) to 0; cleanup in onEnd runs only if the animation is not
     * cancelled.
     */
    private static void animateOut(View view, boolean useSystemBg, boolean glassApplied, int color) {
        int start = getElevationFor(useSystemBg);
        int end = 0;
        boolean forceOpaque = !useSystemBg;
        final int startElevation = start;
        final int endElevation = end;
        final boolean opaque = forceOpaque;
        boolean useLiquid = ElevationHelper.supported;

        // Without glass support only the background fades, toward zero-alpha black or white chosen
        // by !useSystemBg; afterwards only ElevationHelper is reset, and the background drawable
        // stays installed.
        if (!canAnimate(view, glassApplied)) {
            int targetBgColor = opaque ? 0x000000 : 0xFFFFFF;
            runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid, null, null, null,
                    new AnimationParams(targetBgColor, forceOpaque, color, useLiquid), () -> ElevationHelper.reset(view));
            return;
        }

        GlassConfig targetConfig = themeHelper.select(useSystemBg);
        GlassConfig.ConfigColors targetGlassConfig = targetConfig != null ? targetConfig.colors() : null;

        // A config without glass colors still runs the elevation animation so the shadow fades,
        // then clears the surface.
        if (targetGlassConfig == null) {
            runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid, null, null, null, null, () -> {
                resetSurface(view);
                ElevationHelper.reset(view);
            });
            return;
        }

        // Glass colors fade from their configured values to the same RGB with zero alpha, so they
        // vanish without shifting hue; borders stay fixed throughout.
        int[] startGlassColors = targetGlassConfig.colors;
        int[] zeroGlassColors = stripAlpha(startGlassColors);

        runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid,
                startGlassColors, zeroGlassColors, targetGlassConfig.borders, null, () -> {
                    resetSurface(view);
                    ElevationHelper.reset(view);
                });
    }

    /**
     * Counterpart of animateOut: elevation rises from 0, and glass styling is installed first with
     * its colors unset so the animation fades them in from transparent.
     */
    private static void animateIn(View view, boolean useSystemBg, boolean glassApplied, int color) {
        int end = getElevationFor(useSystemBg);
        int start = 0;
        boolean forceOpaque = !useSystemBg;
        final int startElevation = start;
        final int endElevation = end;
        boolean useLiquid = ElevationHelper.supported;

        // Without glass support the surface is cleared and the background fades to one of two
        // opaque ARGB colors chosen by useSystemBg; the null-config case below does the same, and
        // neither needs cleanup at the end.
        if (!canAnimate(view, glassApplied)) {
            resetSurface(view);
            int targetBgColor = useSystemBg ? 0xFFFFFFFF : 0xFF2C2C2C;
            runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid, null, null, null,
                    new AnimationParams(targetBgColor, forceOpaque, color, useLiquid), null);
            return;
        }

        GlassConfig targetConfig = themeHelper.select(useSystemBg);
        if (targetConfig == null) {
            resetSurface(view);
            int targetBgColor = useSystemBg ? 0xFFFFFFFF : 0xFF2C2C2C;
            runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid, null, null, null,
                    new AnimationParams(targetBgColor, forceOpaque, color, useLiquid), null);
            return;
        }

        // The transparent background and the style must be in place before the first frame,
        // because the listener only updates colors and elevation.
        setDarkBackground(view, forceOpaque);
        applyStyleInternal(view, targetConfig, true);
        GlassConfig.ConfigColors targetGlassConfig = targetConfig.colors();

        if (targetGlassConfig == null) {
            runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid, null, null, null, null, null);
            return;
        }

        int[] zeroGlassColors = stripAlpha(targetGlassConfig.colors);
        runColorAnimation(view, startElevation, endElevation, 350, useSystemBg, useLiquid,
                zeroGlassColors, targetGlassConfig.colors, targetGlassConfig.borders, null, null);
    }

    /**
     * Clears glass, shadow and elevation at once, then installs a transparent RoundStateDrawable
     * whose dark mode is the inverse of opaque.
     */
    private static void resetBackground(View view, boolean opaque, boolean glassApplied) {
        resetSurface(view);
        ElevationHelper.reset(view);
        view.setElevation(0);
        setDarkBackground(view, !opaque);
    }

    /**
     * Applies the tinted look without animation: the full glass style with colors when canAnimate
     * passes and a config exists, otherwise a RoundStateDrawable fill; every path applies the
     * shadow with getElevationFor(isDark).
     */
    private static void applyLightState(View view, boolean isDark, boolean useSystemBg, int borderColor) {
        int elevation = getElevationFor(isDark);
        boolean opaque = !isDark;
        boolean roundedCorners = ElevationHelper.supported;

        if (!canAnimate(view, useSystemBg)) {
            resetSurface(view);
            applyBackground(view, isDark, opaque, borderColor, roundedCorners);
            applyElevation(view, elevation);
            return;
        }

        GlassConfig config = themeHelper.select(isDark);
        if (config == null) {
            resetSurface(view);
            applyBackground(view, isDark, opaque, borderColor, roundedCorners);
            applyElevation(view, elevation);
            return;
        }

        setDarkBackground(view, opaque);
        applyStyle(view, config);
        applyElevation(view, elevation);
    }

    /**
     * All three must hold: the caller's glassApplied flag and both DeviceCheck tests.
     */
    private static boolean canAnimate(View view, boolean glassApplied) {
        return glassApplied && DeviceCheck.isSupportedVersion() && DeviceCheck.isSupportedDevice(view.getContext());
    }

    /**
     * Returns a new array keeping RGB and zeroing alpha, so 0xCC336699 becomes 0x00336699, which
     * gives fully transparent endpoints for the glass fades.
     */
    private static int[] stripAlpha(int[] colors) {
        int[] result = new int[colors.length];
        for (int index = 0; index < colors.length; index++) {
            result[index] = colors[index] & 0xFFFFFF;
        }
        return result;
    }

    /**
     * Both the listener and the animator are stored as tags, so cancelAnimation and
     * detachCancelListener can find them later without other state.
     */
    private static void attachCancelListener(View target, ValueAnimator anim) {
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                cancelAnimation(view);
            }
        };

        target.addOnAttachStateChangeListener(listener);
        target.setTag(ResourceIdTable.attachListenerTag, listener);
        target.setTag(ResourceIdTable.animatorTag, anim);
    }

    /**
     * Removes the listener registered by attachCancelListener, if any; a second call finds no tag
     * and does nothing.
     */
    private static void detachCancelListener(View target) {
        Object listenerObj = target.getTag(ResourceIdTable.attachListenerTag);

        if (listenerObj instanceof View.OnAttachStateChangeListener) {
            target.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) listenerObj);
            target.setTag(ResourceIdTable.attachListenerTag, null);
        }
    }
}
