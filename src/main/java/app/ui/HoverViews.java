/*
 * Builds glass-style views and a hidden up-button container. The three glass factories construct
 * their view and call init() before returning it. createHoverView wraps an indicator image in a
 * FrameLayout that reports itself to accessibility as a Button, starts GONE, and defers padding,
 * icon and hover setup to posted callbacks.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import glass.GlassBackground;
import glass.GlassInit;
import glass.GlassView;
import app.resources.Dimens;
import app.resources.ResourceIdTable;
import app.resources.Strings;
import theme.DensityUtils;
import util.AttrUtils;
import util.ScrollUtils;

import miuix.animation.Folme;
import miuix.animation.IHoverStyle;
import miuix.appcompat.internal.graphics.drawable.RoundStateDrawable;

public abstract class HoverViews {

    public static GlassView createGlassView(Context context, int inset, int inset2) {
        GlassView glassView = new GlassView(context, inset, inset2);
        glassView.init();
        return glassView;
    }

    public static GlassInit createGlassBlur(Context context) {
        GlassInit glassInit = new GlassInit(context);
        glassInit.init();
        return glassInit;
    }

    public static GlassBackground createGlassPanel(Context context, int inset, int inset2) {
        GlassBackground glassBackground = new GlassBackground(context, inset, inset2);
        glassBackground.init();
        return glassBackground;
    }

    public static View createHoverView(Context context, ViewGroup parent) {
        int pad = context.getResources().getDimensionPixelOffset(Dimens.upButtonPadding);

        FrameLayout container = new FrameLayout(context);
        // Deferred because layout direction comes from the parent, which the container does not
        // have yet; the padding goes on the end side, left in RTL and right otherwise.
        container.post(() -> {
            if (ScrollUtils.isRtl(container)) {
                container.setPadding(pad, 0, 0, 0);
            } else {
                container.setPadding(0, 0, pad, 0);
            }
        });

        // Configure container
        container.setId(ResourceIdTable.upButton);
        container.setVisibility(View.GONE);
        container.setContentDescription(context.getResources().getString(Strings.upButtonDescription));
        // Reports the FrameLayout as a Button, so its content description is announced as a
        // button.
        ViewCompat.setAccessibilityDelegate(container, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        // Lets children and their effects draw outside the container's bounds and padding.
        container.setClipChildren(false);
        container.setClipToPadding(false);

        // Configure inner image view
        AppCompatImageView indicator = new AppCompatImageView(context);
        // The indicator takes the container's pressed and focused states, so its
        // RoundStateDrawable reacts to touches anywhere on the container.
        indicator.setDuplicateParentStateEnabled(true);
        boolean dark = DensityUtils.isDark(context);

        // Create background drawable
        int color = dark ? 0xFFFFFF : 0x000000;
        // Zero-alpha white on dark themes and black otherwise; the second argument is true only on
        // light themes.
        RoundStateDrawable drawable = new RoundStateDrawable(color, !dark);
        indicator.setBackground(drawable);
        indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Calculate dimensions
        int size = context.getResources().getDimensionPixelSize(Dimens.upIndicatorWidth);
        int indicatorRadius = context.getResources().getDimensionPixelSize(Dimens.upIndicatorHeight);

        // Set indicator properties
        indicator.post(() -> {
            // Runs after addView below, so getParent is the container and hovering over the whole
            // container drives the indicator's floated effect.
            Drawable d = AttrUtils.getDrawable(context, android.R.attr.homeAsUpIndicator);
            indicator.setImageDrawable(d);
            Folme.useAt(indicator).hover().setFeedbackRadius((float) 60);
            Folme.useAt(indicator).hover()
                    .setEffect(IHoverStyle.HoverEffect.FLOATED_WRAPPED)
                    .handleHoverOf((View) indicator.getParent());
        });

        // Width comes from upIndicatorWidth and height from upIndicatorHeight.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, indicatorRadius);
        container.addView(indicator, params);

        // With a null parent the caller must attach the returned container itself.
        if (parent != null) {
            parent.addView(container);
        }

        return container;
    }
}
