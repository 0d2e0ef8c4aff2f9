/*
 * Rounds and clips RecyclerView item views. applyOutline either updates the view's outline right
 * away or posts the update on the view after a delay. updateOutline leaves a view alone while
 * Folme reports it as being dragged. Corner types 1, 2 and 4 get a RoundOutlineProvider with
 * clipping turned on. Any other type clears both the provider and the clipping. The provider
 * builds a rounded-rectangle path over the view's full size on each getOutline call.
 */
package decoration;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;

import miuix.animation.Folme;

public abstract class OutlineHelper {

    public static RoundOutlineProvider createProvider(int cornerType, float cornerRadius) {
        return new RoundOutlineProvider(cornerType, cornerRadius);
    }

    public static void applyOutline(RecyclerView.ViewHolder holder, int cornerType, float cornerRadius, boolean usePendingToFixForLevel3, long pendingTime) {
        final View view = holder.itemView;
        if (usePendingToFixForLevel3) {
            // A non-positive pendingTime falls back to 100 ms, so 0 or -5 both delay by 100 ms,
            // while 250 delays by 250 ms.
            view.postDelayed(() -> updateOutline(view, cornerType, cornerRadius), pendingTime <= 0 ? 100 : pendingTime);
        } else {
            updateOutline(view, cornerType, cornerRadius);
        }
    }

    private static void updateOutline(View view, int cornerType, float cornerRadius) {
        // 拖拽时不更新OutlineProvider
        if (Folme.isInDraggingState(view)) {
            return;
        }

        // These are the only types RoundOutlineProvider builds radii for; with any other type
        // getOutline would leave the outline empty.
        if (cornerType == 2 ||
                cornerType == 4 ||
                cornerType == 1) {
            view.setOutlineProvider(createProvider(cornerType, cornerRadius));
            view.setClipToOutline(true);
        } else {
            view.setOutlineProvider(null);
            view.setClipToOutline(false);
        }
    }

    public static class RoundOutlineProvider extends ViewOutlineProvider {
        int cornerType;
        float radius;

        public RoundOutlineProvider(int cornerType, float radius) {
            this.cornerType = cornerType;
            this.radius = radius;
        }


        @Override
        public void getOutline(View view, Outline outline) {
            Path path = new Path();
            RectF rectF = new RectF(0, 0, view.getWidth(), view.getHeight());

            // 2: top corners rounded, 4: bottom corners rounded, 1: all corners rounded
            float[] radii = null;
            if (cornerType == 2) {
                radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
            } else if (cornerType == 4) {
                radii = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
            } else if (cornerType == 1) {
                radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            }

            // For any other corner type the outline is left untouched.
            if (radii != null) {
                path.addRoundRect(rectF, radii, Path.Direction.CW);
                outline.setAlpha(0.0f);
                // A rounded rectangle is always convex, which setConvexPath requires.
                outline.setConvexPath(path);
            }
        }
    }
}
