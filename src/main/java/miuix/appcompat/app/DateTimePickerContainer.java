package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Keeps the first nonzero measured height and re-centers the second child within it.
 */
class DateTimePickerContainer extends LinearLayout {
    private int pickerHeight = 0;
    private boolean locked;

    public DateTimePickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!locked) {
            // Centers the second child vertically within the first measured height.
            View child = getChildAt(1);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                int childHeight = child.getMeasuredHeight();
                // centerY sits half the spare height above the local bottom. With pickerHeight 400,
                // child 100 and height 1000, centerY is 850 and the child spans 750..850.
                int centerY = (bottom - top) - ((pickerHeight - childHeight) >> 1);
                child.layout(0, centerY - childHeight, right - left, centerY);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (locked) {
            return;
        }
        // The first measured height is kept for all later measures.
        if (pickerHeight == 0) {
            // A first measure of 0 leaves the height unfixed, so later measures try again.
            pickerHeight = getMeasuredHeight();
        } else {
            // Width is the spec size in any mode. Height stays fixed even if the children grow.
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), pickerHeight);
        }
    }
}
