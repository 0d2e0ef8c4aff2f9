/*
 * Measures a LinearLayout no wider than a dimension resource and at least as tall as it is wide.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

class CalendarSingleDateContainer extends LinearLayout {
    private int maxWidth;

    public CalendarSingleDateContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readDimensions(context);
    }

    private void readDimensions(Context context) {
        this.maxWidth = context.getResources().getDimensionPixelSize(R.dimen.calendar_single_date_max_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // The width mode is ignored: a 1200 px width with a 900 px limit and a 400 px measured
        // height yields 900 by 900. Children keep the measurement super made with the original
        // spec.
        int clampedWidth = widthSize > this.maxWidth ? this.maxWidth : widthSize;
        int maxHeight = measuredHeight > clampedWidth ? measuredHeight : clampedWidth;
        setMeasuredDimension(clampedWidth, maxHeight);
    }
}
