/*
 * Shows one month as a grid of inflated day cells, rowCount by columnCount taken from the
 * GridLayout attributes. setDate is the entry point: it compares against cached arguments,
 * recolors the selected backgrounds when the color changes, and otherwise rebuilds through
 * fillCalendar, which binds each cell via bindCell, marks the chosen day selected and hides unused
 * rows. Cell text comes from CalendarDateHelper and LunarFestivals, and the shared ChineseCalendar
 * field must sit on a cell's date before LunarFestivals or formatLunarPrefix read it. The cell
 * views are created once in init and reused for every month.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import miuix.view.TextSizeHelper;

import com.miui.torrera.R;

import headset.DensityUtils;
import lunar.ChineseCalendar;

class CalendarGridLayout extends GridLayout {

    private ChineseCalendar calendar;
    private int day;
    private CalendarDateHelper dateHelper;
    private int expandedRowSpacing;
    private int compactRowSpacing;
    /**
     * Set by each bindCell call; true when LunarFestivals named a festival for the cell just
     * bound.
     */
    private boolean hasFestival;
    /**
     * Number of leading blank columns in row 0, from CalendarDateHelper.getWeekOffset.
     */
    private int firstDayOffset;
    private int rowSpacing;
    private boolean showLunar;
    private View selectedView;
    private int textPadding;
    private int year;
    private int month;
    private int rowCount;
    private int columnCount;
    /**
     * Last bottom margin applied by updateRowVisibility; it starts at 0, so the first spacing that
     * differs from 0 is applied.
     */
    private int currentBottomMargin;
    /**
     * False until the first setDate, which forces every change flag to true so the first call
     * always binds.
     */
    private boolean initialized;
    private int cachedYear;
    private int cachedMonth;
    private int cachedDay;
    private boolean cachedShowLunar;
    private int cachedColor;

    public CalendarGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarGridLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.CalendarGridLayout);
    }

    public CalendarGridLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.currentBottomMargin = 0;
        this.initialized = false;
        this.cachedColor = 0;
        init(context, attrs, defStyle, defStyleRes);
    }

    private boolean hasExtraText() {
        // The helper flags come from its most recent getFestivalText call, so they describe the
        // last cell whose lunar text was looked up.
        return this.dateHelper.hasLunarFestival() || this.dateHelper.hasSolarFestival() || this.hasFestival;
    }

    private void updateCellPadding(int row, int column) {
        View cell = getCell(row, column);
        // Lunar mode removes the horizontal padding of the date content and shows the lunar line;
        // otherwise the lunar line is gone and textPadding is applied on both sides.
        int padding = this.showLunar ? 0 : this.textPadding;
        View lunarText = cell.findViewById(R.id.calendarLunarText);
        View dateText = cell.findViewById(R.id.calendarDateContent);
        if (lunarText != null) {
            int visibility = this.showLunar ? View.VISIBLE : View.GONE;
            lunarText.setVisibility(visibility);
        }
        if (dateText != null) {
            dateText.setPadding(padding, 0, padding, 0);
        }
    }

    private void applyCellColor(int color) {
        // Each child is one cell; the helper switches its calendarCellBackground view's background
        // to the selected state and, if that drawable is a GradientDrawable, it is filled with the
        // color.
        for (int i = 0; i < getChildCount(); i++) {
            View cellContainer = getChildAt(i).findViewById(R.id.calendarCellBackground);
            Drawable drawable = getSelectedBackground(cellContainer);
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            }
        }
    }

    /**
     * Day 0 marks a blank filler cell. It has no text, is disabled, and is hidden from
     * accessibility. Real days are enabled and marked important for accessibility.
     */
    private void bindCell(int row, int column, int month, int day) {
        Context context = getContext();
        View cell = getCell(row, column);
        TextView dayText = cell.findViewById(R.id.calendarDayText);
        TextView metaText = cell.findViewById(R.id.calendarLunarText);
        if (day == 0) {
            dayText.setText(null);
            cell.setEnabled(false);
            cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            dayText.setText(String.valueOf(day));
            cell.setEnabled(true);
            cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        int dpGroup = DensityUtils.getDensityLevel(context);
        // Density level 2 gets 20 for the day number and 12 for the second line, other levels 18
        // and 10.
        TextSizeHelper.setTextSize(dayText, dpGroup == 2 ? 20 : 18);
        // Besides giving the time for the description, this positions the shared calendar on the
        // cell's date, which LunarFestivals reads on the next line and formatLunarPrefix reads
        // later.
        long timeMillis = toMillis(this.year, month, day);
        String text = getFestival(row, column, this.firstDayOffset, this.calendar);
        this.hasFestival = !TextUtils.isEmpty(text);
        // Blank cells, which pass day 0, skip the lunar lookup and keep the empty festival text.
        if (!this.hasFestival && month >= 0 && day > 0) {
            text = getLunarText(this.year, month, day);
        }
        metaText.setText(text);
        String dateDescription = getDateDescription(timeMillis);
        if (!TextUtils.isEmpty(text) && this.showLunar) {
            // Plain lunar day text gets a lunar-month prefix, while festival text is appended as
            // is.
            String lunarPrefix = !hasExtraText() ? formatLunarPrefix(text) : text;
            dateDescription = dateDescription + lunarPrefix;
        }
        cell.setContentDescription(dateDescription);
        TextSizeHelper.setTextSize(metaText, dpGroup == 2 ? 12 : 10);
    }

    private String formatLunarPrefix(String text) {
        // The month comes from the shared calendar, so lunar month index 7 with text X gives
        // 农历8月X; the calendar must still hold the cell's date.
        return String.format("农历%d月%s", Integer.valueOf(this.calendar.get(ChineseCalendar.LUNAR_MONTH) + 1), text);
    }

    private String getDateDescription(long timeMillis) {
        return DateUtils.formatDateTime(getContext(), timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    private int getFirstWeekOffset(int year, int month) {
        return this.dateHelper.getWeekOffset(year, month);
    }

    private Drawable getSelectedBackground(View cell) {
        return this.dateHelper.getSelectedBackground(cell);
    }

    /**
     * Children are in row-major inflation order, so with 7 columns row 2 column 3 is child 17.
     */
    private View getCell(int row, int column) {
        return getChildAt((this.columnCount * row) + column);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CalendarGridLayout, defStyle, defStyleRes);
        this.showLunar = ta.getBoolean(R.styleable.CalendarGridLayout_showLunar, false);
        ta.recycle();
        // The row and column counts come from the GridLayout attributes already applied by the
        // superclass constructor, and they fix how many cells are inflated.
        this.rowCount = getRowCount();
        this.columnCount = getColumnCount();
        this.dateHelper = new CalendarDateHelper(context);
        this.calendar = new ChineseCalendar();
        this.rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.calendar_row_spacing);
        this.compactRowSpacing = context.getResources().getDimensionPixelSize(R.dimen.calendar_row_spacing_five_rows);
        this.expandedRowSpacing = context.getResources().getDimensionPixelSize(R.dimen.calendar_row_spacing_four_rows);
        this.textPadding = context.getResources().getDimensionPixelSize(R.dimen.calendar_cell_text_padding);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int row = 0; row < this.rowCount; row++) {
            for (int column = 0; column < this.columnCount; column++) {
                // Each cell is attached to this grid in row-major order, which getCell depends on.
                inflater.inflate(R.layout.calendar_cell, this, true);
            }
        }
    }

    // Shows the first rowBound rows and spaces them according to how many rows the month needs.
    private void updateRowVisibility(int rowBound) {
        int bottomMargin;
        switch (rowBound) {
            case 4:
                bottomMargin = this.expandedRowSpacing;
                break;
            case 5:
                bottomMargin = this.compactRowSpacing;
                break;
            default:
                bottomMargin = this.rowSpacing;
                break;
        }
        // Visibility and margins are reapplied only when the chosen spacing differs from the last
        // applied one, so two row counts that map to the same spacing skip the loop.
        if (this.currentBottomMargin == bottomMargin) {
            return;
        }
        for (int row = 0; row < this.rowCount; row++) {
            for (int column = 0; column < this.columnCount; column++) {
                View cell = getCell(row, column);
                if (row < rowBound) {
                    cell.setVisibility(View.VISIBLE);
                    if (column == 0) {
                        // The last visible row gets no bottom margin, so the spacing only
                        // separates rows; only column 0 carries the margin, which in a GridLayout
                        // spaces the whole row.
                        int margin = row == rowBound + (-1) ? 0 : bottomMargin;
                        setBottomMargin(cell, margin);
                    }
                } else {
                    cell.setVisibility(View.GONE);
                }
            }
        }
        this.currentBottomMargin = bottomMargin;
    }

    private String getFestival(int row, int column, int offset, ChineseCalendar calendar) {
        return LunarFestivals.getFestival(row, column, offset, calendar);
    }

    String getLunarText(int year, int month, int day) {
        return this.dateHelper.getFestivalText(year, month, day);
    }

    private void selectCell(int row, int column) {
        View view = getCell(row, column);
        setSelectedView(view);
    }

    private void setBottomMargin(View view, int bottomMargin) {
        this.dateHelper.setBottomMargin(view, bottomMargin);
    }

    void setDate(int year, int month, int day, boolean showLunar, int color) {
        // Each flag compares with the arguments of the previous call; before the first call all
        // three are true.
        boolean colorChanged = !this.initialized || this.cachedColor != color;
        boolean dateChanged = !this.initialized || this.cachedYear != year || this.cachedMonth != month || this.cachedDay != day;
        boolean lunarChanged = !this.initialized || this.cachedShowLunar != showLunar;
        if (!colorChanged && !dateChanged && !lunarChanged) {
            return;
        }
        // A color of 0 is never applied, so the cells keep their existing selected color.
        if (colorChanged && color != 0) {
            applyCellColor(color);
        }
        if (dateChanged || lunarChanged) {
            // Fields are stored before fillCalendar because bindCell and updateCellPadding read
            // showLunar and year from them.
            this.showLunar = showLunar;
            this.year = year;
            this.month = month;
            this.day = day;
            fillCalendar(year, month, day);
        }
        // The cache is updated even when only the color changed, so a later call with the same
        // date and color returns early without rebinding.
        this.initialized = true;
        this.cachedYear = year;
        this.cachedMonth = month;
        this.cachedDay = day;
        this.cachedShowLunar = showLunar;
        this.cachedColor = color;
    }

    void setSelectedDate(int year, int month, int day) {
        // Only records the date; cells are not rebound or reselected until fillCalendar runs.
        this.year = year;
        this.month = month;
        this.day = day;
    }

    void setSelectedView(View view) {
        // A null view or one already selected is ignored; otherwise the previous selection is
        // cleared, so at most one cell tracked here is selected.
        if (view != null && !view.isSelected()) {
            if (this.selectedView != null) {
                this.selectedView.setSelected(false);
            }
            view.setSelected(true);
            this.selectedView = view;
        }
    }

    private void fillCalendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.firstDayOffset = getFirstWeekOffset(year, month);
        int maxDay = this.calendar.getDaysInMonth(year, month);
        // A requested day past the month's end selects the last day, so day 31 in a 30-day month
        // selects 30.
        int dayLimit = Math.min(day, maxDay);
        this.day = dayLimit;
        int currentDay = 1;
        // Cells in the first row before the month's first weekday stay empty.
        for (int column = 0; column < this.columnCount; column++) {
            // With offset 3 and 7 columns, columns 0 to 2 are blank and row 0 holds days 1 to 4.
            if (column < this.firstDayOffset) {
                bindCell(0, column, 0, 0);
            } else {
                bindCell(0, column, month, currentDay);
                if (currentDay == dayLimit) {
                    selectCell(0, column);
                }
                currentDay++;
            }
            updateCellPadding(0, column);
        }
        int rows = 1;
        for (int row = 1; row < this.rowCount; row++) {
            boolean hasDay = false;
            for (int column = 0; column < this.columnCount; column++) {
                if (currentDay <= maxDay) {
                    bindCell(row, column, month, currentDay);
                    if (currentDay == dayLimit) {
                        selectCell(row, column);
                    }
                    currentDay++;
                    hasDay = true;
                } else {
                    bindCell(row, column, 0, 0);
                }
                updateCellPadding(row, column);
            }
            // Only rows that received at least one day are counted, so a 31-day month at offset 6
            // fills rows 0 to 5 and yields 6 when the grid has at least 6 rows.
            if (hasDay) {
                rows++;
            }
        }
        updateRowVisibility(rows);
    }

    private long toMillis(int year, int month, int day) {
        // Repositions the shared calendar as a side effect before returning its time.
        return this.calendar.set(ChineseCalendar.YEAR, year).set(ChineseCalendar.MONTH, month).set(ChineseCalendar.DAY_OF_MONTH, day).getTimeInMillis();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int cellHeight = getChildAt(0).getMeasuredHeight();
        // The height always reserves rowCount rows with the default spacing, measured from the
        // first child, so the grid keeps one height whether or not rows are hidden; it needs at
        // least one inflated cell.
        int totalHeight = (cellHeight * this.rowCount) + (this.rowSpacing * (this.rowCount - 1));
        setMeasuredDimension(width, totalHeight);
    }
}
