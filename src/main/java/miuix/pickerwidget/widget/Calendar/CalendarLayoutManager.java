/*
 * Provides a LinearLayoutManager whose programmatic smooth scrolls run at a fixed pace, by
 * creating a LinearSmoothScroller for each smoothScrollToPosition call.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

abstract class CalendarLayoutManager extends LinearLayoutManager {

    public CalendarLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The speed is milliseconds per pixel: 100 divided by densityDpi is 100 ms per
                // inch, so at 480 dpi each pixel takes about 0.21 ms.
                return 100f / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
