/*
 * Draws five rounded vertical bars that rise and fall independently like a level meter. onMeasure
 * derives all geometry from the measured size: a radius of width / 18, bar centres at 0, 2, 4, 6
 * and 8 ninths of the width plus the radius, staggered starting tops and a shared bottom. onDraw
 * draws each bar as a thick line capped by two circles. While attached, it then calls updateBars,
 * which moves every top 1 px, reverses direction at the limits and invalidates, so each frame
 * schedules the next.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

public class PlayView extends View {
    private Paint paint = new Paint();
    private int viewWidth;
    private int viewHeight;
    private float barX1;
    private float barX2;
    private float barX3;
    private float barX4;
    private float barX5;
    private float barY1;
    private float barY2;
    private float barY3;
    private float barY4;
    private float barY5;
    private float bottomY;
    private float radius;
    private int barDir1;
    private int barDir2;
    private int barDir3;
    private int barDir4;
    private int barDir5;
    /**
     * Gates the self-scheduling redraw loop, so the bars stop moving while the view is detached.
     */
    private boolean attached;

    public PlayView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attached = false;
        // A direction of -1 decreases y, so every bar top first moves upward.
        this.barDir1 = -1;
        this.barDir2 = -1;
        this.barDir3 = -1;
        this.barDir4 = -1;
        this.barDir5 = -1;
        paint.setColor(getResources().getColor(R.color.sound_id_blue));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    private void updateBars() {
        this.barY1 += this.barDir1;
        this.barY2 += this.barDir2;
        this.barY3 += this.barDir3;
        this.barY4 += this.barDir4;
        this.barY5 += this.barDir5;
        // Each top bounces between radius, where its cap touches the view's top edge, and bottomY,
        // where it meets the bottom cap.
        if (this.barY1 <= this.radius) this.barDir1 = 1;
        else if (this.barY1 >= this.bottomY) this.barDir1 = -1;

        if (this.barY2 <= this.radius) this.barDir2 = 1;
        else if (this.barY2 >= this.bottomY) this.barDir2 = -1;

        if (this.barY3 <= this.radius) this.barDir3 = 1;
        else if (this.barY3 >= this.bottomY) this.barDir3 = -1;

        if (this.barY4 <= this.radius) this.barDir4 = 1;
        else if (this.barY4 >= this.bottomY) this.barDir4 = -1;

        if (this.barY5 <= this.radius) this.barDir5 = 1;
        else if (this.barY5 >= this.bottomY) this.barDir5 = -1;

        // Called from onDraw, so this invalidate queues the next frame; the bars move 1 px per
        // drawn frame.
        this.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line's stroke width is 2 * radius (set in onMeasure), so it matches the cap circles
        // and the bar looks like a pill from barY down to bottomY.
        canvas.drawLine(this.barX1, this.barY1, this.barX1, this.bottomY, this.paint);
        canvas.drawCircle(this.barX1, this.barY1, this.radius, this.paint);
        canvas.drawCircle(this.barX1, this.bottomY, this.radius, this.paint);
        canvas.drawLine(this.barX2, this.barY2, this.barX2, this.bottomY, this.paint);
        canvas.drawCircle(this.barX2, this.barY2, this.radius, this.paint);
        canvas.drawCircle(this.barX2, this.bottomY, this.radius, this.paint);
        canvas.drawLine(this.barX3, this.barY3, this.barX3, this.bottomY, this.paint);
        canvas.drawCircle(this.barX3, this.barY3, this.radius, this.paint);
        canvas.drawCircle(this.barX3, this.bottomY, this.radius, this.paint);
        canvas.drawLine(this.barX4, this.barY4, this.barX4, this.bottomY, this.paint);
        canvas.drawCircle(this.barX4, this.barY4, this.radius, this.paint);
        canvas.drawCircle(this.barX4, this.bottomY, this.radius, this.paint);
        canvas.drawLine(this.barX5, this.barY5, this.barX5, this.bottomY, this.paint);
        canvas.drawCircle(this.barX5, this.barY5, this.radius, this.paint);
        canvas.drawCircle(this.barX5, this.bottomY, this.radius, this.paint);
        // Updating after drawing means the positions advance for the next frame. A new onMeasure
        // pass resets all tops to their staggered starts.
        if (this.attached) this.updateBars();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the raw spec sizes without checking the mode, so under AT_MOST the view fills the
        // largest size it is offered.
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
        // For example, at 36 x 40 px the radius is 2, the bar centres are 2, 10, 18, 26 and 34,
        // and bottomY is 38. The tops start at 18, 26, 10, 2 and 34.
        this.radius = (float) (this.viewWidth / 18.0);
        this.barX1 = (float) (this.viewWidth / 9.0 * 0.0 + this.radius);
        this.barX2 = (float) (this.viewWidth / 9.0 * 2.0 + this.radius);
        this.barX3 = (float) (this.viewWidth / 9.0 * 4.0 + this.radius);
        this.barX4 = (float) (this.viewWidth / 9.0 * 6.0 + this.radius);
        this.barX5 = (float) (this.viewWidth / 9.0 * 8.0 + this.radius);
        this.barY1 = this.viewHeight * 0.5F - this.radius;
        this.barY2 = this.viewHeight * 0.7F - this.radius;
        this.barY3 = this.viewHeight * 0.3F - this.radius;
        this.barY4 = this.viewHeight * 0.1F - this.radius;
        this.barY5 = this.viewHeight * 0.9F - this.radius;
        this.bottomY = this.viewHeight - this.radius;
        this.paint.setStrokeWidth(this.radius * 2.0F);
    }
}
