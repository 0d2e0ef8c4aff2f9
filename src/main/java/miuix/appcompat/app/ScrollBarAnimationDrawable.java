/*
 * Draws a rounded-rectangle scroll bar thumb whose paint alpha follows the alpha set by its host.
 * That alpha is scaled by the alpha of the inflated color and by a 250 ms linear fade-in fraction.
 * setAlpha starts the fade when alpha rises and rewinds it once the thumb has faded out. Each
 * animator tick stores the new fraction and requests a redraw.
 */
package miuix.appcompat.app;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import java.io.IOException;

import com.miui.torrera.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Rounded scroll bar thumb that fades in when its alpha rises.
 */
public class ScrollBarAnimationDrawable extends Drawable {
    private float mInsetLeft;
    private float mInsetRight;
    private float mCornerRadius;
    private final RectF mBounds = new RectF();
    private final Paint mPaint = new Paint();

    private Runnable mUpdateAnimListener;
    private ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);
    private int mMaxAlpha;
    private int mLastAlpha;
    private int mIntrinsicWidth;
    /**
     * Progress of the fade-in, from 0 to 1. It multiplies the paint alpha and goes back to 0 only
     * when a falling alpha reaches a paint alpha of 0.
     */
    private float mAnimFraction;

    public ScrollBarAnimationDrawable() {
        mAnimator.setDuration(250);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mAnimFraction = animation.getAnimatedFraction();
            if (mUpdateAnimListener != null) {
                mUpdateAnimListener.run();
            }
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mBounds, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBounds.set(bounds);
        mBounds.left += mInsetLeft;
        mBounds.right -= mInsetRight;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs, theme);
        TypedArray a;
        if (theme != null) {
            a = theme.obtainStyledAttributes(attrs, R.styleable.ScrollBarAnimationDrawable, 0, 0);
        } else {
            a = r.obtainAttributes(attrs, R.styleable.ScrollBarAnimationDrawable);
        }
        mCornerRadius = a.getDimensionPixelSize(R.styleable.ScrollBarAnimationDrawable_cornerRadius, 0);
        int color = a.getColor(R.styleable.ScrollBarAnimationDrawable_android_color, 0);
        // The highest paint alpha the thumb can reach, taken from the alpha channel of the
        // configured color.
        mMaxAlpha = Color.alpha(color);
        mIntrinsicWidth = a.getDimensionPixelSize(R.styleable.ScrollBarAnimationDrawable_android_width, 0);
        float density = r.getDisplayMetrics().density;
        // Both insets are 4 dp below zero, e.g. -12 px at density 3. Because onBoundsChange adds
        // the left inset and subtracts the right one, this widens the thumb 4 dp past each side of
        // its bounds.
        mInsetLeft = mInsetRight = -4 * density;
        a.recycle();
        mPaint.setColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha > mLastAlpha && mAnimFraction < 1f) {
            mAnimator.start();
        }
        // The host alpha, as a fraction of 255, is multiplied by mMaxAlpha and the fade fraction,
        // then clamped to 0..255. For example, alpha 255, mMaxAlpha 128 and fraction 0.5 give 64.
        // Paint alpha is only recomputed here, so an animator tick changes what is drawn only
        // after the next setAlpha call.
        int paintAlpha = Math.max((int) Math.min(alpha / (float) 0xff * mMaxAlpha * mAnimFraction, 0xff), 0);
        mPaint.setAlpha(paintAlpha);
        // When a falling alpha has brought the paint alpha to 0, the fade is stopped and rewound.
        // The next rise then fades in from zero again.
        if (mLastAlpha > alpha) {
            if (paintAlpha == 0) {
                mAnimator.cancel();
                mAnimFraction = 0f;
            }
        }
        mLastAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
