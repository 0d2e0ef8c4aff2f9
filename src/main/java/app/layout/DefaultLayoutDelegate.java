/*
 * Supplies the layout behaviour for the default layout mode, where activity content is used
 * directly with no split or slide handling. attachContent records the content view.
 * updateBackground later repaints that same view: black in night mode, otherwise the window
 * background captured at construction. The lifecycle, callback and model-state hooks do nothing,
 * and every screen-mode query reports false.
 */
package app.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import scroll.ScrollUtils;
import ui.slide.SlideCallback;
import util.AttrUtils;

public class DefaultLayoutDelegate extends LayoutDelegate {
    /**
     * Resolved once in the constructor from the theme's window background, so it reflects the
     * theme of the context passed in at that time.
     */
    private Drawable bg;
    /**
     * Null until attachContent runs. Until then, updateBackground is a no-op and
     * getContentLayoutParams cannot be used.
     */
    private View contentView;

    @Override // app.layout.LayoutDelegate
    public boolean isSplitMode() {
        return false;
    }

    public DefaultLayoutDelegate(Context context) {
        this.bg = AttrUtils.resolveDrawable(context, android.R.attr.windowBackground);
    }

    @Override // app.layout.LayoutDelegate
    public void onAttach() {
    }

    @Override // app.layout.LayoutDelegate
    public void onDetach() {
    }

    @Override // app.layout.LayoutDelegate
    public void updateBackground(View windowBackground, boolean slideEffectEnabled) {
        View view = this.contentView;
        if (view != null) {
            if (ScrollUtils.isNightMode(view.getContext())) {
                this.contentView.setBackground(new ColorDrawable(Color.BLACK));
            } else {
                this.contentView.setBackground(this.bg);
            }
        }
    }

    @Override // app.layout.LayoutDelegate
    public boolean isLargeScreen() {
        return false;
    }

    @Override // app.layout.LayoutDelegate
    public void onResume() {
    }

    @Override // app.layout.LayoutDelegate
    public void onPause() {
    }

    @Override // app.layout.LayoutDelegate
    public void setHideNavigation(boolean hide) {
    }

    @Override // app.layout.LayoutDelegate
    public void setSplitEnabled(boolean splitEnabled) {
    }

    @Override // app.layout.LayoutDelegate
    public void setCallback(SlideCallback callback) {
    }

    @Override // ui.slide.ModelStateListener
    public void onModelLoaded() {
    }

    @Override // ui.slide.ModelStateListener
    public void onModelError() {
    }

    @Override // ui.slide.ModelStateListener
    public void onModelReleased() {
    }

    @Override // app.layout.LayoutDelegate
    public View getContentView() {
        return this.contentView;
    }

    @Override // app.layout.LayoutDelegate
    public ViewGroup.LayoutParams getContentLayoutParams() {
        // Depends on attachContent having been called first, because contentView is dereferenced
        // without a check.
        return this.contentView.getLayoutParams();
    }

    @Override // app.layout.LayoutDelegate
    public ViewGroup attachContent(View content, boolean slideEnabled) {
        // The same view is stored and returned unchanged, so the content must itself be a
        // ViewGroup or the cast throws ClassCastException.
        this.contentView = content;
        return (ViewGroup) content;
    }

    @Override // app.layout.LayoutDelegate
    public boolean isFolded() {
        return false;
    }
}
