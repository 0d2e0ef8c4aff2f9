/*
 * Supplies one CalendarGridLayout page per month, from January of the start year through December
 * of the end year, at position (year - startYear) * 12 + month. Binding passes the page's year and
 * month plus the shared day, lunar flag and color to the grid's setDate. Every setter that changes
 * a value calls notifyDataSetChanged, so all visible pages rebind. Clicks on any cell are
 * forwarded with the grid and the adapter to the OnDateClickListener.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import lunar.ChineseCalendar;

import com.miui.torrera.R;

class CalendarPagerAdapter extends RecyclerView.Adapter {
    private int color;
    private boolean showLunar;
    private int day;
    private ChineseCalendar calendar;
    private long startMillis;
    private long endMillis;
    private int startYear;
    private int endYear;
    /**
     * Reused by getYearMonth; its contents are overwritten on each call.
     */
    private int[] positionBuffer;
    private OnDateClickListener listener;
    private final LayoutInflater inflater;

    public CalendarPagerAdapter(Context context, long startMillis, long endMillis, OnDateClickListener listener) {
        this.color = 0;
        this.showLunar = false;
        this.calendar = new ChineseCalendar();
        this.inflater = LayoutInflater.from(context);
        this.positionBuffer = new int[2];
        // The initial day is whatever DAY_OF_MONTH the new calendar reports, until setDay changes
        // it.
        this.day = this.calendar.get(ChineseCalendar.DAY_OF_MONTH);
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.startYear = this.calendar.setTimeInMillis(startMillis).get(ChineseCalendar.YEAR);
        this.endYear = this.calendar.setTimeInMillis(endMillis).get(ChineseCalendar.YEAR);
        this.listener = listener;
    }

    int getPosition(int year, int month) {
        // For startYear 2020, year 2025 and month 3 give 63.
        return ((year - this.startYear) * 12) + month;
    }

    int[] getYearMonth(int position) {
        this.positionBuffer[0] = this.startYear + (position / 12);
        // Inverse of getPosition: 63 with startYear 2020 gives 2025 and month 3. The same array is
        // returned each time, so callers must copy the values before calling again.
        this.positionBuffer[1] = position % 12;
        return this.positionBuffer;
    }

    boolean isShowLunar() {
        return this.showLunar;
    }

    void setDay(int day) {
        if (this.day != day) {
            this.day = day;
            notifyDataSetChanged();
        }
    }

    void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            notifyDataSetChanged();
        }
    }

    void setShowLunar(boolean showLunar) {
        if (this.showLunar != showLunar) {
            this.showLunar = showLunar;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Only the years of the start and end times matter, so the range always covers whole
        // years: 2020 to 2021 gives 24 pages.
        return (this.endYear - this.startYear + 1) * 12;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    void setEndMillis(long endMillis) {
        if (this.endMillis != endMillis) {
            // The year is recomputed before notifying so getItemCount sees the new range.
            this.endYear = this.calendar.setTimeInMillis(endMillis).get(ChineseCalendar.YEAR);
            this.endMillis = endMillis;
            notifyDataSetChanged();
        }
    }

    void setStartMillis(long startMillis) {
        if (this.startMillis != startMillis) {
            this.startYear = this.calendar.setTimeInMillis(startMillis).get(ChineseCalendar.YEAR);
            this.startMillis = startMillis;
            notifyDataSetChanged();
        }
    }

    public void bindPage(PageViewHolder holder, int position) {
        int[] yearAndMonth = getYearMonth(position);
        // The day is shared by all pages; setDate clamps it to each month's length.
        holder.grid.setDate(yearAndMonth[0], yearAndMonth[1], this.day, this.showLunar, this.color);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View gridLayout = this.inflater.inflate(R.layout.calendar_grid, parent, false);
        return new PageViewHolder(gridLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PageViewHolder) holder, position);
    }

    interface OnDateClickListener {
        void onDateClick(CalendarGridLayout layout, View date, CalendarPagerAdapter adapter);
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        final CalendarGridLayout grid;

        public PageViewHolder(View view) {
            super(view);
            this.grid = (CalendarGridLayout) view;
            // Every cell of the grid gets a listener once, when the holder is created, and the
            // grid reference lets the listener find the cell's page.
            for (int i = 0; i < this.grid.getChildCount(); i++) {
                this.grid.getChildAt(i).setOnClickListener(date -> {
                    if (CalendarPagerAdapter.this.listener != null) {
                        CalendarPagerAdapter.this.listener.onDateClick(PageViewHolder.this.grid, date, CalendarPagerAdapter.this);
                    }
                });
            }
        }
    }
}
