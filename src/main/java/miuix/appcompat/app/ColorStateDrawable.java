/*
 * Draws a filled rounded rectangle whose fill color follows the drawable state of its host.
 * Colors, corner radius, intrinsic size and insets live in a ColorStateConstantState; inflate
 * fills it from XML attributes, and applyColors then copies the colors into a ColorStateEffect.
 * State changes go to the effect, which calls onColorChanged with the color to show. That color is
 * scaled by the drawable's own alpha, set on the paint, and the drawable is invalidated. The
 * effect animates unless AnimationSupport reports animation disabled, which is read once when the
 * class loads.
 */
package miuix.appcompat.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import com.miui.torrera.R;

import miuix.animation.styles.ColorStateEffect;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.AnimationSupport;

public class ColorStateDrawable extends Drawable implements ColorStateEffect.ColorObserver {
    /**
     * Static final, so it is fixed when the class loads; a later change to the animation setting
     * reaches neither existing nor new drawables.
     */
    private static final boolean animEnabled = !AnimationSupport.isAnimationDisabled();
    /**
     * The rectangle that draw paints: the layout bounds shrunk by the state's four insets, set in
     * onBoundsChange.
     */
    protected final RectF bounds = new RectF();
    /**
     * Eight values, an x and a y radius for each corner. inflate fills them from state.radius,
     * while draw reads state.radius directly.
     */
    protected float[] radii;
    /**
     * The drawable's own alpha, 0..255. withAlpha multiplies it into the color's alpha byte.
     */
    private int alpha;
    private final Paint paint;
    private final ColorStateEffect effect;
    private final ColorStateConstantState state;

    /**
     * Used by newDrawable. The state is copied and its colors are pushed into the effect at once,
     * because no inflate follows.
     */
    ColorStateDrawable(ColorStateConstantState colorStateConstantState, Resources resources) {
        this.radii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.alpha = 255;
        this.paint = new Paint();
        this.effect = new ColorStateEffect(this);
        this.effect.setEnableAnim(animEnabled);
        this.state = new ColorStateConstantState(colorStateConstantState);
        this.applyColors();
    }

    /**
     * Starts with an empty state, so every color is 0 until inflate fills the state and calls
     * applyColors.
     */
    public ColorStateDrawable() {
        this.radii = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.alpha = 255;
        this.paint = new Paint();
        this.effect = new ColorStateEffect(this);
        this.effect.setEnableAnim(animEnabled);
        this.state = new ColorStateConstantState();
    }

    /**
     * Starts the paint at normalColor and hands every state color to the effect. initStates runs
     * only after every color field is assigned.
     */
    private void applyColors() {
        this.paint.setColor(this.state.normalColor);
        this.effect.normalColor = this.state.normalColor;
        this.effect.pressedColor = this.state.pressedColor;
        this.effect.hoveredColor = this.state.hoveredColor;
        this.effect.focusedColor = this.state.focusedColor;
        this.effect.checkedColor = this.state.checkedColor;
        this.effect.activatedColor = this.state.activatedColor;
        this.effect.hoveredCheckedColor = this.state.hoveredCheckedColor;
        this.effect.disabledColor = this.state.disabledColor;

        this.effect.initStates();
    }

    // Scales the alpha channel of the color by alpha (0-255), keeping the RGB part.
    private int withAlpha(int color, int alpha) {
        // The unsigned shift keeps the alpha byte in 0..255 even when the sign bit is set. For
        // example, 0x80FF0000 with alpha 128 gives 128*128/255 = 64, so the result is 0x40FF0000.
        return (color >>> 24) * alpha / 255 << 24 | (color & 16777215);
    }

    public void draw(Canvas canvas) {
        // The effect draws first. The rectangle is painted over it only while visible, with one
        // radius used for both x and y.
        this.effect.draw(canvas);
        if (this.isVisible()) {
            canvas.drawRoundRect(this.bounds, this.state.radius, this.state.radius, this.paint);
        }
    }

    public ConstantState getConstantState() {
        return this.state;
    }

    public int getIntrinsicHeight() {
        return this.state.intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return this.state.intrinsicWidth;
    }

    public int getOpacity() {
        // Callers cannot assume the drawable is opaque or transparent.
        return PixelFormat.UNKNOWN;
    }

    public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        super.inflate(res, parser, attrs, theme);
        // With a theme, attributes that refer to theme values can resolve; without one, only plain
        // resource values are read.
        TypedArray typedArray = theme != null ? theme.obtainStyledAttributes(attrs, R.styleable.ColorStateDrawable, 0, 0) : res.obtainAttributes(attrs, R.styleable.ColorStateDrawable);
        this.state.radius = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_cornerRadius, 0);
        // -1 means no intrinsic size when the width or height attribute is absent.
        this.state.intrinsicWidth = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_android_width, -1);
        this.state.intrinsicHeight = typedArray.getDimensionPixelSize(R.styleable.ColorStateDrawable_android_height, -1);
        this.state.normalColor = typedArray.getColor(R.styleable.ColorStateDrawable_normalColor, 0);
        // Unset colors fall back to normalColor. focusedColor is the exception and falls back to
        // hoveredColor, so XML that sets only normal and hovered shows the hovered color on focus
        // too.
        this.state.pressedColor = typedArray.getColor(R.styleable.ColorStateDrawable_pressedColor, this.state.normalColor);
        this.state.hoveredColor = typedArray.getColor(R.styleable.ColorStateDrawable_hoveredColor, this.state.normalColor);
        this.state.focusedColor = typedArray.getColor(R.styleable.ColorStateDrawable_focusedColor, this.state.hoveredColor);
        this.state.activatedColor = typedArray.getColor(R.styleable.ColorStateDrawable_activatedColor, this.state.normalColor);
        this.state.checkedColor = typedArray.getColor(R.styleable.ColorStateDrawable_checkedColor, this.state.normalColor);
        this.state.hoveredCheckedColor = typedArray.getColor(R.styleable.ColorStateDrawable_hoveredCheckedColor, this.state.normalColor);
        this.state.disabledColor = typedArray.getColor(R.styleable.ColorStateDrawable_disabledColor, this.state.normalColor);
        typedArray.recycle();

        // The same radius goes into all eight corner values.
        int radius = this.state.radius;
        this.radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        this.applyColors();
    }

    /**
     * Always true, so the framework hands every state change to onStateChange and the effect.
     */
    public boolean isStateful() {
        return true;
    }

    public void jumpToCurrentState() {
        this.effect.jumpToCurrentState();
    }

    /**
     * For example, bounds 0,0,100,50 with every inset 4 give a drawing rectangle of 4,4,96,46.
     */
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
        this.bounds.left += this.state.insetLeft;
        this.bounds.top += this.state.insetTop;
        this.bounds.right -= this.state.insetRight;
        this.bounds.bottom -= this.state.insetBottom;
    }

    public void onColorChanged(int color) {
        // The effect supplies the full state color, and the current alpha is layered on before
        // painting.
        this.paint.setColor(this.withAlpha(color, this.alpha));
        this.invalidateSelf();
    }

    protected boolean onStateChange(int[] state) {
        return this.effect.onStateChange(state);
    }

    public void setAlpha(int alpha) {
        // Clamps the input: 300 becomes 255 and -5 becomes 0. An unchanged value skips the recolor
        // and redraw. The new color comes from effect.getStateColor, so the current state's color
        // is kept.
        int clampedAlpha = Math.max(0, Math.min(alpha, 255));
        if (this.alpha != clampedAlpha) {
            this.alpha = clampedAlpha;
            this.paint.setColor(this.withAlpha(this.effect.getStateColor(), this.alpha));
            this.invalidateSelf();
        }

    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Holds everything a drawable needs to be rebuilt. Each drawable owns its own copy, and
     * inflate writes into it.
     */
    static final class ColorStateConstantState extends ConstantState {
        int radius;
        int intrinsicWidth;
        int intrinsicHeight;
        int insetLeft;
        int insetTop;
        int insetRight;
        int insetBottom;
        int normalColor;
        int pressedColor;
        int hoveredColor;
        int focusedColor;
        int activatedColor;
        int checkedColor;
        int hoveredCheckedColor;
        int disabledColor;

        ColorStateConstantState() {
        }

        ColorStateConstantState(ColorStateConstantState colorStateConstantState) {
            this.radius = colorStateConstantState.radius;
            this.intrinsicWidth = colorStateConstantState.intrinsicWidth;
            this.intrinsicHeight = colorStateConstantState.intrinsicHeight;
            this.insetLeft = colorStateConstantState.insetLeft;
            this.insetTop = colorStateConstantState.insetTop;
            this.insetRight = colorStateConstantState.insetRight;
            this.insetBottom = colorStateConstantState.insetBottom;
            this.normalColor = colorStateConstantState.normalColor;
            this.pressedColor = colorStateConstantState.pressedColor;
            this.hoveredColor = colorStateConstantState.hoveredColor;
            this.focusedColor = colorStateConstantState.focusedColor;
            this.activatedColor = colorStateConstantState.activatedColor;
            this.checkedColor = colorStateConstantState.checkedColor;
            this.hoveredCheckedColor = colorStateConstantState.hoveredCheckedColor;
            this.disabledColor = colorStateConstantState.disabledColor;
        }

        /**
         * Returns 0, so the state reports no configuration changes that it depends on.
         */
        public int getChangingConfigurations() {
            return 0;
        }

        public Drawable newDrawable() {
            // The copy made here is copied again by the constructor.
            return new ColorStateDrawable(new ColorStateConstantState(this), null);
        }

        public Drawable newDrawable(Resources resources) {
            return new ColorStateDrawable(new ColorStateConstantState(this), resources);
        }
    }
}
