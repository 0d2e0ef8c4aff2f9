/*
 * Pages horizontally through every month from January of MIN_YEAR to December of MAX_YEAR, one
 * month per page, and keeps the picked year, month and day in its own fields. Two paths change the
 * picked date: a day tapped on a page, and a page settling after a swipe. Both end in
 * setPickedDate, which stores the date, passes the day to the adapter and calls the listener.
 * updateDate moves the pager and the fields without calling the listener. ChineseCalendar is used
 * both to split a time into its fields and to give month lengths.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import lunar.ChineseCalendar;

/**
 * Month calendar that picks a day: one CalendarGridLayout page per month, swiped sideways. The
 * picked day is kept when the month changes (clamped to the month's length); every change is
 * reported with the lunar date text while lunar mode is on.
 */
public class CalendarDatePicker extends FrameLayout {
    private final RecyclerView pager;
    private final CalendarPagerAdapter adapter;
    private final CalendarDateHelper dateHelper;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Scratch calendar. Only updateDate sets its time. onPageSettled uses it just for
     * getDaysInMonth, which builds its own date and ignores this time.
     */
    private final ChineseCalendar calendar = new ChineseCalendar();
    /**
     * Pixel cap that onMeasure applies while widthFixed is true.
     */
    private final int fixedWidth;
    private boolean widthFixed;
    private boolean lunarMode;
    private int year;
    private int month;
    private int day;
    private OnDateChangedListener listener;

    public CalendarDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixedWidth = context.getResources().getDimensionPixelSize(R.dimen.calendar_fixed_width);
        dateHelper = new CalendarDateHelper(context);
        // The adapter's bounds are the first and last days of the lunar range. Only the date
        // fields are set, so both times keep the current time of day.
        long start = new ChineseCalendar().set(ChineseCalendar.YEAR, ChineseCalendar.MIN_YEAR)
                .set(ChineseCalendar.MONTH, 0).set(ChineseCalendar.DAY_OF_MONTH, 1).getTimeInMillis();
        long end = new ChineseCalendar().set(ChineseCalendar.YEAR, ChineseCalendar.MAX_YEAR)
                .set(ChineseCalendar.MONTH, 11).set(ChineseCalendar.DAY_OF_MONTH, 31).getTimeInMillis();
        adapter = new CalendarPagerAdapter(context, start, end, this::onDateClick);
        pager = new RecyclerView(context);
        pager.setLayoutManager(new CalendarLayoutManager(context, RecyclerView.HORIZONTAL, false) {
        });
        pager.setAdapter(adapter);
        snapHelper.attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the idle state is handled, so a fling across several months reports just
                // the month it stops on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onPageSettled();
                }
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts at today. No listener can be set yet, and updateDate does not call one anyway.
        updateDate(System.currentTimeMillis(), false);
    }

    public int getYear() {
        return year;
    }

    /** Zero-based, as in java.util.Calendar. */
    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return day;
    }

    /** The lunar date of the given day as text, or null outside the lunar range. */
    public String getLunarDateText(int year, int month, int dayOfMonth) {
        return dateHelper.getLunarDateText(year, month, dayOfMonth);
    }

    public boolean isLunarMode() {
        return lunarMode;
    }

    /** Shows or hides the lunar day names under the days. */
    public void setLunarMode(boolean lunarMode) {
        this.lunarMode = lunarMode;
        // Only the adapter's labels change. The picked date is not reported again, so lunar text
        // reaches the listener from the next change onwards.
        adapter.setShowLunar(lunarMode);
    }

    /** Keeps the calendar at its fixed width instead of filling the width it is given. */
    public void setFixedWidth(boolean fixed) {
        // Does nothing when the value is unchanged, which avoids a needless layout pass.
        if (widthFixed != fixed) {
            widthFixed = fixed;
            requestLayout();
        }
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the month of the given time with its day picked; the listener is not called. */
    public void updateDate(long timeInMillis, boolean smoothScroll) {
        calendar.setTimeInMillis(timeInMillis);
        year = calendar.get(ChineseCalendar.YEAR);
        month = calendar.get(ChineseCalendar.MONTH);
        day = calendar.get(ChineseCalendar.DAY_OF_MONTH);
        adapter.setDay(day);
        int position = adapter.getPosition(year, month);
        // In both branches, if the pager later reports idle, onPageSettled finds the page's month
        // equal to the fields set above and does nothing. This is why updateDate never reaches the
        // listener.
        if (smoothScroll) {
            pager.smoothScrollToPosition(position);
        } else {
            pager.scrollToPosition(position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only narrows. A width wider than fixedWidth becomes exactly fixedWidth, and a narrower
        // one is left as it is. Example: 1200px offered with a 720px cap is measured as 720
        // EXACTLY, while 600px stays 600.
        if (widthFixed && MeasureSpec.getSize(widthMeasureSpec) > fixedWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void onDateClick(CalendarGridLayout grid, View date, CalendarPagerAdapter pagerAdapter) {
        int position = pager.getChildAdapterPosition(grid);
        TextView dayText = date.findViewById(R.id.calendarDayText);
        // Ignores a tap on a page without an adapter position, and a tap on a cell whose day text
        // is missing or empty.
        if (position == RecyclerView.NO_POSITION || dayText == null || dayText.length() == 0) {
            return;
        }
        // The year and month come from the tapped page's position, not from the stored fields.
        int[] yearMonth = pagerAdapter.getYearMonth(position);
        grid.setSelectedView(date);
        // parseInt expects the day text to hold only digits; any other text throws
        // NumberFormatException.
        setPickedDate(yearMonth[0], yearMonth[1], Integer.parseInt(dayText.getText().toString()));
    }

    private void onPageSettled() {
        // findSnapView returns null when nothing is laid out, and that case is treated like a
        // missing position.
        View page = snapHelper.findSnapView(pager.getLayoutManager());
        int position = page != null ? pager.getChildAdapterPosition(page) : RecyclerView.NO_POSITION;
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int[] yearMonth = adapter.getYearMonth(position);
        // Only a change of month counts. Settling back on the stored month keeps the picked day
        // and calls nothing.
        if (yearMonth[0] != year || yearMonth[1] != month) {
            int newYear = yearMonth[0];
            int newMonth = yearMonth[1];
            // Clamps the kept day to the new month's length. Example: 31 March swiped to April
            // gives min(31, 30) = 30 April, while a picked 15 stays 15.
            setPickedDate(newYear, newMonth, Math.min(day, calendar.getDaysInMonth(newYear, newMonth)));
        }
    }

    private void setPickedDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        adapter.setDay(day);
        if (listener != null) {
            // The lunar text is fetched only while lunar mode is on; otherwise the listener always
            // gets null.
            listener.onDateChanged(this, year, month, day, lunarMode ? getLunarDateText(year, month, day) : null);
        }
    }

    public interface OnDateChangedListener {
        /** The month is zero-based; lunarText is null unless lunar mode is on. */
        void onDateChanged(CalendarDatePicker view, int year, int month, int dayOfMonth, String lunarText);
    }
}
