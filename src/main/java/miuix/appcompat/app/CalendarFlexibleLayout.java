/*
 * Lays out three children: a header, a body and a side view. When their measured widths plus one
 * horizontal gap fit between the paddings, all three share one row. Otherwise the header sits
 * above a row holding the body and side. onMeasure picks the mode and caches each child's measured
 * size, and onLayout reuses that cache, so placement follows the last measure pass. The children
 * are found by id in onFinishInflate, so the XML must contain all three.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIdTable;

import com.miui.torrera.R;

import scroll.ScrollUtils;

class CalendarFlexibleLayout extends ViewGroup {
    private int horizontalGap;
    private int verticalGap;
    private View headerView;
    private View bodyView;
    private View sideView;
    private int headerWidth;
    private int headerHeight;
    private int bodyWidth;
    private int bodyHeight;
    private int sideWidth;
    private int sideHeight;
    /**
     * Holds LayoutMode.SAME_ROW or LayoutMode.STACKED, set in onMeasure and read by both height
     * computation and onLayout.
     */
    private int layoutMode;
    /**
     * Spec size from the last measure, used as this view's width in every mode.
     */
    private int measuredWidth;

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    private void measureChildrenSizes() {
        this.headerWidth = this.headerView.getMeasuredWidth();
        this.headerHeight = this.headerView.getMeasuredHeight();
        this.bodyWidth = this.bodyView.getMeasuredWidth();
        this.bodyHeight = this.bodyView.getMeasuredHeight();
        this.sideWidth = this.sideView.getMeasuredWidth();
        this.sideHeight = this.sideView.getMeasuredHeight();
    }

    /**
     * Children are measured with this view's own specs, without subtracting padding, before the
     * width test. Example: header 100, body 200, side 80 and gap 16 sum to 396; with width 420 and
     * paddings 10 and 10 the room is 400, so SAME_ROW is chosen.
     */
    private int determineLayoutMode(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        measureChildrenSizes();
        // Taken whatever the spec mode is, so an UNSPECIFIED spec contributes its size field as
        // is.
        this.measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int bodyWidth = this.bodyView.getMeasuredWidth();
        int sideWidth = this.sideView.getMeasuredWidth();
        int widthLessLeftPadding = this.measuredWidth - getPaddingLeft();
        int paddingRight = getPaddingRight();
        int headerWidth = this.headerWidth;
        int horizontalGap = this.horizontalGap;
        if (((bodyWidth + headerWidth) + sideWidth) + horizontalGap <= widthLessLeftPadding - paddingRight) {
            return LayoutMode.SAME_ROW;
        }
        return LayoutMode.STACKED;
    }

    /**
     * Row mode uses the tallest child. Stacked mode adds the header, the vertical gap and the
     * taller of body and side. Example: 40 + 8 + max(120, 90) plus paddings 8 and 8 gives 184.
     */
    private int computeMeasuredHeight() {
        int contentHeight;
        if (this.layoutMode == LayoutMode.SAME_ROW) {
            contentHeight = Math.max(this.headerHeight, Math.max(this.bodyHeight, this.sideHeight));
        } else {
            contentHeight = this.headerHeight + this.verticalGap + Math.max(this.bodyHeight, this.sideHeight);
        }
        return contentHeight + getPaddingTop() + getPaddingBottom();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.headerView = findViewById(ResourceIdTable.flexibleHeader);
        this.bodyView = findViewById(ResourceIdTable.flexibleBody);
        this.sideView = findViewById(ResourceIdTable.flexibleSide);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed in this view's own coordinates, which start at 0, 0.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int contentRight = right - left - getPaddingRight();
        int contentBottom = bottom - top - getPaddingBottom();
        if (this.layoutMode == LayoutMode.SAME_ROW) {
            int headerHeight = this.headerHeight;
            // Centres the header vertically in the content area, with >>1 halving. Example:
            // paddingTop 0, content bottom 200 and header height 40 give a top of 80.
            int headerTop = (((contentBottom - paddingTop) - headerHeight) >> 1) + paddingTop;
            ScrollUtils.layoutChildView(this, this.headerView, paddingLeft, headerTop, paddingLeft + this.headerWidth, headerTop + headerHeight);
            // The side view is right-aligned and the body sits one gap to its left, both
            // top-aligned. Any spare width falls between the header and the body.
            int sideLeft = contentRight - this.sideWidth;
            ScrollUtils.layoutChildView(this, this.sideView, sideLeft, paddingTop, contentRight, paddingTop + this.sideHeight);
            int bodyRight = (contentRight - this.sideWidth) - this.horizontalGap;
            ScrollUtils.layoutChildView(this, this.bodyView, bodyRight - this.bodyWidth, paddingTop, bodyRight, paddingTop + this.bodyHeight);
            return;
        }
        int headerRight = paddingLeft + this.headerWidth;
        ScrollUtils.layoutChildView(this, this.headerView, paddingLeft, paddingTop, headerRight, paddingTop + this.headerHeight);
        // Stacked mode puts the body and side in one row below the header and the gap,
        // left-aligned from paddingLeft and one gap apart.
        int rowTop = paddingTop + this.headerHeight + this.verticalGap;
        ScrollUtils.layoutChildView(this, this.bodyView, paddingLeft, rowTop, paddingLeft + this.bodyWidth, rowTop + this.bodyHeight);
        int sideLeft = paddingLeft + this.bodyWidth + this.horizontalGap;
        ScrollUtils.layoutChildView(this, this.sideView, sideLeft, rowTop, sideLeft + this.sideWidth, rowTop + this.sideHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.layoutMode = determineLayoutMode(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(this.measuredWidth, computeMeasuredHeight());
    }

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public CalendarFlexibleLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        // Both gaps are read in pixels once, at construction.
        this.horizontalGap = context.getResources().getDimensionPixelSize(R.dimen.calendar_flexible_horizontal_gap);
        this.verticalGap = context.getResources().getDimensionPixelSize(R.dimen.calendar_flexible_vertical_gap);
    }

    /**
     * SAME_ROW is 0 by default initialisation and STACKED is 1. They are compared with == against
     * layoutMode.
     */
    abstract static class LayoutMode {
        static int SAME_ROW;
        static int STACKED = 1;
    }
}
