/*
 * A LinearLayout that keeps corner radius, stroke colour, stroke width and stroke shape, and
 * pushes each change into its own background drawable. Only two background types are handled; with
 * any other background, or none, the values are only stored. The background is taken once, at
 * construction, so later setBackground calls are not tracked.
 */
package miuix.visual.check;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import miuix.smooth.SmoothContainerDrawable2;

public class BorderLayout extends LinearLayout {

  /**
   * Mutated copy of the XML background, so border changes do not reach other views sharing the
   * same drawable state.
   */
  private Drawable backgroundDrawable;
  private float cornerRadius;
  private int strokeColor;
  private float strokeWidth;
  private int strokeShape;

  @Keep private DrawableTarget mDrawableTarget;

  public float getCornerRadius() {
    return cornerRadius;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public int getStrokeShape() {
    return strokeShape;
  }

  public float getStrokeWidth() {
    return strokeWidth;
  }

  /**
   * The radius is stored first, then forwarded only when the background is one of the two
   * supported types.
   */
  public void setCornerRadius(float cornerRadius) {
    this.cornerRadius = cornerRadius;
    if (backgroundDrawable != null) {
      if (backgroundDrawable instanceof SmoothContainerDrawable2) {
        ((SmoothContainerDrawable2) backgroundDrawable).setCornerRadius(cornerRadius);
      } else if (backgroundDrawable instanceof GradientDrawable) {
        ((GradientDrawable) backgroundDrawable).setCornerRadius(cornerRadius);
      }
    }
  }

  /**
   * GradientDrawable sets stroke width and colour together, so the stored width is reused here,
   * truncated to int.
   */
  public void setStrokeColor(int strokeColor) {
    this.strokeColor = strokeColor;
    if (backgroundDrawable != null) {
      if (backgroundDrawable instanceof SmoothContainerDrawable2) {
        ((SmoothContainerDrawable2) backgroundDrawable).setStrokeColor(strokeColor);
      } else if (backgroundDrawable instanceof GradientDrawable) {
        ((GradientDrawable) backgroundDrawable).setStroke((int) strokeWidth, strokeColor);
      }
    }
  }

  /**
   * Only shapes 0 and 3 are accepted; any other value is ignored and the previous shape stays.
   * Going back to 0 leaves the radius unchanged.
   */
  public void setStrokeShape(int strokeShape) {
    if (strokeShape == 0 || strokeShape == 3) {
      this.strokeShape = strokeShape;
      if (strokeShape == 3) {
        // Shape 3 uses the largest possible radius, giving fully rounded ends
        setCornerRadius(Integer.MAX_VALUE);
      }
    }
  }

  /**
   * Stored as a float for the getter, but pushed to the drawable as the given int.
   */
  public void setStrokeWidth(int strokeWidth) {
    this.strokeWidth = strokeWidth;
    if (backgroundDrawable != null) {
      if (backgroundDrawable instanceof SmoothContainerDrawable2) {
        ((SmoothContainerDrawable2) backgroundDrawable).setStrokeWidth(strokeWidth);
      } else if (backgroundDrawable instanceof GradientDrawable) {
        ((GradientDrawable) backgroundDrawable).setStroke(strokeWidth, strokeColor);
      }
    }
  }

  public BorderLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The background from XML is the drawable the border settings go to.
    backgroundDrawable = getBackground() != null ? getBackground().mutate() : null;
  }

  /**
   * Exposes an alpha property between 0 and 1 that drives a drawable's 0 to 255 alpha. For
   * example, 0.5 gives (int) 127.5 = 127. getAlpha returns the last value set, starting at 1.0
   * whatever the drawable's own alpha is.
   */
  @Keep
  public static class DrawableTarget {
    private float alpha = 1.0F;
    private Drawable mImg;

    DrawableTarget(Drawable img) {
      this.mImg = img;
    }

    public float getAlpha() {
      return this.alpha;
    }

    public void setAlpha(float alpha) {
      this.alpha = alpha;
      this.mImg.setAlpha((int) (255.0f * alpha));
    }
  }
}
