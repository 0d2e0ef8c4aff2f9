// Stand-in for the vendor's miuix UI library: a row of page dots; the current dot follows the
// pager's position and offset, and a tap on a dot asks for that page.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class PageIndicator extends View {

    private static final int DOT_COLOR = 0x4D000000;
    private static final int CURRENT_COLOR = Color.BLACK;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private int count;
    private int position;
    private float positionOffset;
    private OnPageChangeListener listener;

    public PageIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotSpacing = 12 * density;
    }

    public void setIndicatorCount(int count) {
        this.count = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentPosition(int position) {
        this.position = position;
        invalidate();
    }

    public void setCurrentPositionOffset(float offset) {
        this.positionOffset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(count * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(dotSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        float startX = dotX(0);
        float y = getHeight() / 2f;
        paint.setColor(DOT_COLOR);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * dotSpacing, y, dotRadius, paint);
        }
        paint.setColor(CURRENT_COLOR);
        canvas.drawCircle(startX + (position + positionOffset) * dotSpacing, y, dotRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count == 0 || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int page = Math.round((event.getX() - dotX(0)) / dotSpacing);
            page = Math.max(0, Math.min(count - 1, page));
            if (listener != null) {
                listener.onPageSelected(page);
            }
        }
        return true;
    }

    private float dotX(int index) {
        float rowWidth = (count - 1) * dotSpacing;
        return (getWidth() - rowWidth) / 2f + index * dotSpacing;
    }

    public interface OnPageChangeListener {
        void onPageSelected(int page);
    }
}
