/*
 * Abstract RecyclerView item decoration that hands each onDraw pass to the subclass's
 * drawDecoration, along with the parent's current adapter. It also offers drawClipped, which
 * paints a drawable through a path clip. The paint, clip path, insets, stroke width and outline
 * flag are public, mutable fields for subclasses to share across draws.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClippedItemDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public int rightInset = 0;
    public int leftInset = 0;
    public int strokeWidth;
    public boolean drawOutline = false;

    public void drawClipped(Canvas canvas, RectF clipBounds, Path clipPath, Drawable drawable) {
        // An alpha of 255 opens a fully opaque offscreen layer bounded by clipBounds;
        // restoreToCount composites it back, so the clip applies only inside this call.
        int requestedChildLayer = canvas.saveLayerAlpha(clipBounds, 255); // use an offscreen buffer
        canvas.clipPath(clipPath);
        // The float bounds are truncated by the int casts, so a left edge of 10.7 becomes 10.
        drawable.mutate().
                setBounds(new Rect((int) clipBounds.left, (int) clipBounds.top, (int) clipBounds.right, (int) clipBounds.bottom));
        drawable.mutate().draw(canvas);  // draw drawable clipped
        canvas.restoreToCount(requestedChildLayer);  // restore offscreen buffer to canvas
    }

    public abstract void drawDecoration(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state, RecyclerView.Adapter adapter);

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        drawDecoration(canvas, parent, state, parent.getAdapter());
    }
}
