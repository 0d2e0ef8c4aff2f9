/*
 * Draws a smoothed rounded outline and the corner area outside it onto a Canvas. The setters store
 * the stroke width, color and alpha, and either a per-corner radii array or one radius.
 * updateBounds turns these and a view rect into two cached paths: strokePath, the smooth shape
 * built by SmoothPathProvider, and clipPath, the rectangle minus that shape. drawStroke and
 * drawClip only draw these cached paths, so updateBounds must run after settings change and before
 * drawing. createPath builds a separate shape for callers without touching the cached paths.
 */
package drarifen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import miuix.smooth.SmoothPathProvider;

public class DrariFenDrawer {
    private int strokeWidth = 0;
    private int strokeColor = 0;

    private Paint clipPaint;
    private Paint strokePaint;
    private Path strokePath;
    private Path clipPath;
    private RectF bounds;

    private float[] cornerRadii;
    private float cornerRadius;

    private SmoothPathProvider smoother;

    public DrariFenDrawer() {
        clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePath = new Path();
        clipPath = new Path();
        smoother = new SmoothPathProvider();
        bounds = new RectF();
    }

    /**
     * A non-null cornerRadii array takes precedence over the single cornerRadius. The result is
     * whatever Path getSmoothPath returns for the given Path and data.
     */
    private Path buildSmoothPath(Path path, RectF bounds, float[] cornerRadii, float cornerRadius, float offsetX, float offsetY) {
        SmoothPathProvider.SmoothData borderData;
        if (cornerRadii == null) {
            borderData = smoother.buildSmoothData(bounds, cornerRadius, offsetX, offsetY);
        } else {
            borderData = smoother.buildSmoothData(bounds, cornerRadii, offsetX, offsetY);
        }
        return smoother.getSmoothPath(path, borderData);
    }

    public void drawClip(Canvas canvas, Xfermode xfermode) {
        // The transfer mode lives on the paint only for this one draw and is reset to null
        // afterwards, so later uses of clipPaint are not affected.
        clipPaint.setXfermode(xfermode);
        canvas.drawPath(clipPath, clipPaint);
        clipPaint.setXfermode(null);
    }

    public void drawStroke(Canvas canvas) {
        // The stroke is skipped when the width, the paint alpha or the color alpha is zero.
        // createPath and updateBounds use the same test to choose the offset they pass to the
        // smoother.
        if (strokeWidth == 0 || strokePaint.getAlpha() == 0 || Color.alpha(strokeColor) == 0) {
            return;
        }
        canvas.save();
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        canvas.drawPath(strokePath, strokePaint);
        canvas.restore();
    }

    public Path createPath(Rect bounds) {
        float strokeOffset;
        if (strokeWidth == 0 || strokePaint.getAlpha() == 0 || Color.alpha(strokeColor) == 0) {
            // With no visible stroke the offset is 0.5. With a visible stroke of width 4 it is 4 /
            // 2 + 0.5 = 2.5.
            strokeOffset = 0.5f;
        } else {
            strokeOffset = strokeWidth / 2.0f + 0.5f;
        }
        // Uses the raw Rect without the half-pixel widening that updateBounds applies, and a new
        // Path, so the cached strokePath and clipPath stay as they are.
        return buildSmoothPath(new Path(), new RectF(bounds), cornerRadii, cornerRadius, strokeOffset, strokeOffset);
    }

    public void updateBounds(Rect bounds) {
        // Widens the rect by half a pixel on every side. For example, Rect(0, 0, 100, 50) becomes
        // (-0.5, -0.5, 100.5, 50.5).
        this.bounds.set(bounds.left - 0.5f, bounds.top - 0.5f, bounds.right + 0.5f, bounds.bottom + 0.5f);

        float strokeOffset;
        if (strokeWidth == 0 || strokePaint.getAlpha() == 0 || Color.alpha(strokeColor) == 0) {
            strokeOffset = 0.5f;
        } else {
            strokeOffset = strokeWidth / 2.0f + 0.5f;
        }
        // Reuses the existing strokePath object as input and keeps the Path that is returned.
        strokePath = buildSmoothPath(strokePath, this.bounds, cornerRadii, cornerRadius, strokeOffset, strokeOffset);

        if (clipPath != null) {
            clipPath.reset();
        } else {
            clipPath = new Path();
        }

        // Area outside the smooth shape, used to clip corners
        clipPath.addRect(this.bounds, Path.Direction.CW);
        // Leaves only the corner regions between the widened rectangle and the smooth shape, which
        // drawClip paints.
        clipPath.op(strokePath, Path.Op.DIFFERENCE);
    }

    public void setStrokeAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
    }

    public void setCornerRadii(float[] cornerRadii) {
        this.cornerRadii = cornerRadii;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Width, color and alpha are read again by drawStroke at draw time. The offset used for the
     * path, however, is only recomputed in updateBounds.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
