/*
 * Drives the slide-in and slide-out of a volume dialog view and builds its collapsed and expanded
 * layout states. The constructor reads the radius and elevation resources and creates the show,
 * dismiss, expand and collapse animators. setupStates turns orientation, split-screen mode, the
 * notch flag and display rotation into two ViewStateGroups, and updateStates applies the one
 * selected by mExpanded. Show and dismiss are ObjectAnimators on the dialog's translationX whose
 * frames also fade the content view. Events go out through Callback; mCallback is used without a
 * null check, so setCallback must run before any show or dismiss.
 */
package com.miui.torrera.playervolume;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.miui.torrera.R;
import com.miui.torrera.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.view.animation.QuadraticEaseOutInterpolator;

public class MiuiVolumeDialogMotion {
    /**
     * Duration passed with the blur request in startDismiss; createAnimator sets the same 300 ms
     * on the show and dismiss animators.
     */
    private static final int DURATION_DIALOG_ANIMATION = 300;
    /**
     * True only when the system property ro.miui.notch reads 1; setupStates combines it with
     * landscape and 270° rotation to shift the expanded end margin.
     */
    public static final boolean IS_NOTCH;
    static final String TAG;
    private static final Interpolator QUART_EASE_OUT;
    Callback mCallback;
    /**
     * Views whose GradientDrawable corner radius follows setExpandFraction; setupAnimationInfo
     * adds only the content view.
     */
    private List<View> mCornerBgViews;
    private Animator mCollapseAnimator;
    private ViewStateGroup mCollapsedStates;
    private Context mContext;
    private float mCornerRadiusCollapsed;
    private float mCornerRadiusExpanded;
    private ObjectAnimator mDismissAnimator;
    protected View mDialogView;
    private Display mDisplay;
    /**
     * Elevation at expand fraction 0; restored when the show animation ends and scaled toward 0 as
     * the dialog expands.
     */
    float mElevationCollapsed;
    private Animator mExpandAnimator;
    private ViewStateGroup mExpandedStates;
    /**
     * Chooses which state group updateStates applies and whether startDismiss asks for a blur
     * fade; changed only through startExpandH.
     */
    private boolean mExpanded;
    private ObjectAnimator mShowAnimator;
    private View mDialogContentView;
    private ViewGroup mVolumeMusicMoreLayout;

    public interface Callback {
        void onAnimatingChanged(boolean animating);

        void onDismiss();

        void onShow();

        void onStartBlurAnimation(float start, float end, int duration);
    }

    static {
        TAG = MiuiVolumeDialogMotion.class.getSimpleName();
        QUART_EASE_OUT = new QuadraticEaseOutInterpolator();
        IS_NOTCH = SystemProperties.getInt("ro.miui.notch", 0) == 1;
    }

    /**
     * Loads dimensions and creates animators but builds no layout states; those wait for
     * setDisplay or updateStates, and until then startExpandH is ignored.
     */
    public MiuiVolumeDialogMotion(View dialogView, ViewGroup stickHeaderLayout, ViewGroup musicMoreLayout) {
        mCornerBgViews = new ArrayList<>();
        mShowAnimator = null;
        mDismissAnimator = null;
        mExpanded = false;
        mContext = dialogView.getContext();
        mDialogView = dialogView;
        mDialogContentView = stickHeaderLayout;
        mVolumeMusicMoreLayout = musicMoreLayout;
        mCornerRadiusExpanded = mContext.getResources().getDimensionPixelSize(R.dimen.miui_volume_bg_radius_expanded);
        mCornerRadiusCollapsed = mContext.getResources().getDimensionPixelSize(R.dimen.miui_volume_bg_radius);
        mElevationCollapsed = mContext.getResources().getDimension(R.dimen.miui_volume_elevation_collapsed);
        mExpanded = false;
        setupAnimationInfo();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Both groups are rebuilt from current resources on each call, so orientation or split-screen
     * changes take effect; the dialog view must be a ViewGroup for apply.
     */
    public void updateStates() {
        setupStates();
        if (mExpanded) {
            mExpandedStates.apply((ViewGroup) mDialogView);
        } else {
            mCollapsedStates.apply((ViewGroup) mDialogView);
        }
    }

    private void setupStates() {
        boolean landscape;
        int startStatusBarGether;
        Resources resources = mContext.getResources();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }
        int marginEnd = resources.getDimensionPixelSize(R.dimen.miui_volume_offset_end);
        int textSize = resources.getDimensionPixelSize(R.dimen.miui_volume_button_size);
        int btnSize = resources.getDimensionPixelSize(R.dimen.collapse_button_view_size);
        int paddingEnd = resources.getDimensionPixelSize(R.dimen.volume_music_more_layout_padding_end);
        float offsetTop;
        if (landscape) {
            // Landscape quadruples the end margin, e.g. 12 px becomes 48 px.
            marginEnd *= 4;
            offsetTop = resources.getDimension(R.dimen.miui_volume_offset_top_collapsed_land);
        } else {
            offsetTop = resources.getDimension(R.dimen.miui_volume_offset_top_collapsed);
        }
        int marginTop = (int) offsetTop;
        // In split-screen the top margin drops by the status bar height and the end margin by half
        // of button size minus text size minus padding; e.g. 100, 60 and 10 give (100 - 60 - 10) /
        // 2 = 15 px less.
        if (Util.isInSplitScreenWindowingMode()) {
            marginTop -= ScreenUtils.getStatusBarHeight(this.mContext);
            marginEnd -= (btnSize - textSize - paddingEnd) / 2;
        }
        // The music-more layout gets btnSize for both dimensions only in split-screen mode;
        // otherwise both take -2.
        mCollapsedStates = new ViewStateGroup.Builder(mContext)
                .addStateWithIntRes(mDialogView.getId(), 1, R.integer.miui_volume_dialog_gravity_collapsed_land)
                .addState(mDialogView.getId(), 11, 1)
                .addState(mDialogView.getId(), 6, marginTop)
                .addState(mDialogView.getId(), 5, marginEnd)
                .addState(mDialogView.getId(), 7, 0)
                .addState(mDialogView.getId(), 12, 8388611)
                .addState(mDialogContentView.getId(), 10, 8)
                .addState(mVolumeMusicMoreLayout.getId(), 2, Util.isInSplitScreenWindowingMode() ? btnSize : -2)
                .addState(mVolumeMusicMoreLayout.getId(), 3, !Util.isInSplitScreenWindowingMode() ? -2 : btnSize)
                .addState(mVolumeMusicMoreLayout.getId(), 10, 0)
                .build();
        // Expanded vertical offset: landscape uses a fixed resource, while portrait centres the
        // expanded content, ringer row and footer margin within the real display height.
        int startMarginEnd;
        if (landscape) {
            startStatusBarGether = (int) resources.getDimension(R.dimen.dialog_margin_top_expanded);
            startMarginEnd = -(int) resources.getDimension(R.dimen.miui_volume_more_icon_layout_margin_left) * 3;
        } else {
            DisplayMetrics metric = new DisplayMetrics();
            ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metric);
            // The cast truncates the float difference before integer halving; e.g. height 2400,
            // content 1000, ringer 200 and footer 198.5 give 1001.5, cast to 1001, halved to 500.
            startStatusBarGether = (int) (metric.heightPixels - resources.getDimension(
                    R.dimen.miui_volume_content_height_expanded)
                    - resources.getDimension(R.dimen.miui_volume_ringer_btn_layout_height)
                    - resources.getDimension(R.dimen.miui_volume_footer_margin_top_expanded)) / 2;
            startMarginEnd = -(int) resources.getDimension(R.dimen.miui_volume_more_icon_layout_margin_left);
        }
        // mDisplay is null when updateStates runs before setDisplay, and the notch shift is then
        // skipped; otherwise, in landscape on a notch device at 270° rotation, the start margin
        // moves further negative by the status bar height.
        if (landscape && IS_NOTCH && mDisplay != null
                && mDisplay.getRotation() == Surface.ROTATION_270) {
            startMarginEnd -= resources.getDimensionPixelSize(R.dimen.miui_volume_status_bar_height);
        }
        if (Util.isInSplitScreenWindowingMode()) {
            startStatusBarGether -= ScreenUtils.getStatusBarHeight(this.mContext);
        }
        mExpandedStates = new ViewStateGroup.Builder(mContext)
                .addStateWithIntRes(mDialogView.getId(), 1, R.integer.miui_volume_dialog_gravity_expanded)
                .addState(mDialogView.getId(), 6, startStatusBarGether)
                .addState(mDialogView.getId(), 5, startMarginEnd)
                .addState(mDialogView.getId(), 12, 1)
                .addState(mDialogView.getId(), 2, -2)
                .addState(mDialogView.getId(), 3, -2)
                .addState(mVolumeMusicMoreLayout.getId(), 10, 8)
                .addState(mDialogContentView.getId(), 10, 0)
                .addStateWithIntDimen(mDialogContentView.getId(), 2, R.dimen.miui_volume_content_width_expanded)
                .addStateWithIntDimen(mDialogContentView.getId(), 3, R.dimen.miui_volume_content_height_expanded)
                .build();
    }

    /**
     * Each animator is created only while still null, so the show listener is attached once.
     */
    private void setupAnimationInfo() {
        mCornerBgViews.add(mDialogContentView);
        if (mExpandAnimator == null) {
            mExpandAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.miui_volume_bg_expand);
        }
        if (mCollapseAnimator == null) {
            mCollapseAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.miui_volume_bg_collapse);
        }
        if (mShowAnimator == null) {
            mShowAnimator = createAnimator(true);
            // Reports animating true and false to mCallback, and at the end resets the content
            // elevation to the collapsed value.
            mShowAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator finishImmediately) {
                    mCallback.onAnimatingChanged(true);
                }

                public void onAnimationEnd(Animator finishImmediately) {
                    Log.d(TAG, "startShowAnimation end!");
                    mCallback.onAnimatingChanged(false);
                    setViewsElevation(mElevationCollapsed);
                }
            });
        }
        if (mDismissAnimator == null) {
            mDismissAnimator = createAnimator(false);
        }
    }

    /**
     * One factory for show and dismiss; the single start value is overwritten by setFloatValues
     * before each start.
     */
    private ObjectAnimator createAnimator(boolean open) {
        ObjectAnimator animator =
            ObjectAnimator.ofFloat(mDialogView, "translationX", new float[]{0.0f});
        animator.setDuration(300L).setInterpolator(open ? new DecelerateInterpolator(2.0f)
                : new AccelerateDecelerateInterpolator());
        // Alpha follows elapsed fraction, not position: rising from 0 to 1 on show, falling from 1
        // to 0 on dismiss.
        animator.addUpdateListener(valueAnimator ->
                setViewsAlpha(open ? valueAnimator.getAnimatedFraction()
                : 1.0f - valueAnimator.getAnimatedFraction()));
        return animator;
    }

    /**
     * States are built only for a non-null display, since setupStates reads the display rotation.
     */
    public void setDisplay(Display display) {
        mDisplay = display;
        if (mDisplay != null) {
            updateStates();
        }
    }

    /**
     * Ignored until states exist; it records the flag only and runs no animation.
     */
    public void startExpandH(boolean expand) {
        if (mCollapsedStates == null) {
            return;
        }
        mExpanded = expand;
    }

    /**
     * Linear blend: with collapsed radius 20, expanded 40 and fraction 0.25 the radius is 25, and
     * a collapsed elevation of 8 becomes 6.
     */
    public void setExpandFraction(float fractionExpanded) {
        float cornerRadius = mCornerRadiusCollapsed
                + (mCornerRadiusExpanded - mCornerRadiusCollapsed) * fractionExpanded;
        for (View view : mCornerBgViews) {
            applyCornerRadius(view, cornerRadius);
        }
        setViewsElevation(mElevationCollapsed * (1.0f - fractionExpanded));
    }

    /**
     * The argument is an elevation in pixels, set on the content view only.
     */
    protected void setViewsElevation(float fractionExpanded) {
        mDialogContentView.setElevation(fractionExpanded);
    }

    private void setViewsAlpha(float alpha) {
        mDialogContentView.setAlpha(alpha);
    }

    /**
     * Only GradientDrawable backgrounds change; null or other drawables are left as they are.
     */
    private void applyCornerRadius(View view, float radiusPx) {
        Drawable bg = view.getBackground();
        if (bg == null) {
            return;
        }
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setCornerRadius(radiusPx);
        }
    }

    /**
     * Both animators exist from construction, so no null checks are needed.
     */
    public boolean isAnimating() {
        return mShowAnimator.isRunning() || mDismissAnimator.isRunning();
    }

    /**
     * Ignored while showing. Interrupting a dismiss goes straight into the show animation without
     * onShow or a layout wait; otherwise onShow runs first and the animation waits for the next
     * global layout so the dialog has a measured width.
     */
    public void startShow() {
        Log.d(TAG, "startShow mShowing:" + mShowAnimator.isRunning()
                + " mDismissing:" + mDismissAnimator.isRunning());
        if (mShowAnimator.isRunning()) {
            return;
        }
        if (mDismissAnimator.isRunning()) {
            // Animator.cancel also delivers onAnimationEnd, so the dismiss listener still calls
            // onDismiss and the finish runnable before the show starts.
            mDismissAnimator.cancel();
            startShowAnimation();
        } else {
            mCallback.onShow();
            mDialogView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // One-shot: the listener removes itself so later layouts do not
                            // restart the show.
                            mDialogView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                            mDialogView.setTranslationX(mDialogView.getMeasuredWidth());
                            mDialogView.requestLayout();
                            startShowAnimation();
                        }
                    });
        }
    }

    void startShowAnimation() {
        Log.d(TAG, "startShowAnimation");
        Resources resources = mContext.getResources();
        // Slides in from its own width past the start edge to the more-icon margin truncated to
        // int; e.g. width 300 and margin 12.6 animate from -300 to 12.
        mShowAnimator.setFloatValues(-mDialogView.getWidth(), (int) resources
            .getDimension(R.dimen.miui_volume_more_icon_layout_margin_left));
        mShowAnimator.start();
    }

    protected void startDismissAnimation(Runnable finishRunnable) {
        // Ending at minus the right coordinate places the view's right edge on its parent's left
        // edge.
        mDismissAnimator.setFloatValues(0, -mDialogView.getRight());
        // A fresh listener is added for each dismiss and removes itself at the end, so listeners
        // do not pile up; onDismiss runs before the finish runnable.
        mDismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
                public void onAnimationStart(Animator animation) {
                    mCallback.onAnimatingChanged(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "startDismissAnimation end!");
                    mCallback.onAnimatingChanged(false);
                    mCallback.onDismiss();
                    finishRunnable.run();
                    animation.removeListener(this);
                }
            });
        mDismissAnimator.start();
    }

    /**
     * Ignored while already dismissing. Cancelling a running show fires its end listener, which
     * reports animating false and resets the elevation. The blur fade from 1 to 0 is requested
     * only when expanded. If the view is not shown, no animation starts and finishRunnable is not
     * run.
     */
    public void startDismiss(Runnable finishRunnable) {
        Log.d(TAG, "startDismiss mDismissing:" + mDismissAnimator.isRunning()
                + " mShowing:" + mShowAnimator.isRunning()
                + " isShown:" + mDialogView.isShown());
        if (mDismissAnimator.isRunning()) {
            return;
        }
        if (mShowAnimator.isRunning()) {
            mShowAnimator.cancel();
        }
        if (mExpanded) {
            mCallback.onStartBlurAnimation(1.0f, 0.0f, DURATION_DIALOG_ANIMATION);
        }
        if (mDialogView.isShown()) {
            startDismissAnimation(finishRunnable);
        }
    }
}
