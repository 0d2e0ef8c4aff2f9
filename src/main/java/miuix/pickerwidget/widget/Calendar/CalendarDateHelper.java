/*
 * Turns a Gregorian year, zero-based month and day into display text for a calendar cell: a lunar
 * or solar festival name, else the lunar day name, or a full lunar date string, using tables
 * loaded once from CalendarStrings. Every query repositions the single shared ChineseCalendar, so
 * results are read from it right after the set calls. The two festival flags describe only the
 * latest lookup. It also offers small view helpers for the first-weekday offset, the
 * selected-state background and a cell's bottom margin.
 */
package miuix.pickerwidget.widget.Calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridLayout;

import lunar.CalendarStrings;
import lunar.ChineseCalendar;

class CalendarDateHelper {
    private boolean hasLunarFestival;
    private boolean hasSolarFestival;
    private SparseArray lunarFestivals;
    private String[] lunarDays;
    private String[] lunarMonths;
    private ChineseCalendar lunarCalendar;
    private String[] digits;
    private String monthSuffix;
    private SparseArray solarFestivals;
    private String yearSuffix;
    private String extraText;

    CalendarDateHelper(Context context) {
        this.lunarCalendar = new ChineseCalendar();
        CalendarStrings info = CalendarStrings.getInstance(context);
        this.solarFestivals = info.getSolarFestivals();
        this.lunarFestivals = info.getLunarFestivals();
        this.lunarDays = info.getLunarDays();
        this.lunarMonths = info.getLunarMonths();
        this.digits = info.getDigits();
        this.yearSuffix = info.getYearSuffix();
        this.monthSuffix = info.getMonthSuffix();
        this.extraText = info.getExtraText();
    }

    // Festival keys combine the one-based month and the day as month * 100 + day.
    private String getSolarFestival(int month, int day) {
        // For example, month 4 and day 1 give key 501.
        int key = (month + 1) * 100 + day;
        // The flag is recorded as a side effect before returning, so hasSolarFestival reflects
        // this call until the next lookup.
        this.hasSolarFestival = !TextUtils.isEmpty((String) this.solarFestivals.get(key));
        return (String) this.solarFestivals.get(key);
    }

    int getWeekOffset(int year, int month) {
        this.lunarCalendar.set(ChineseCalendar.YEAR, year).set(ChineseCalendar.MONTH, month).set(ChineseCalendar.DAY_OF_MONTH, 1);
        // Maps the first day's DAY_OF_WEEK to a column: a value of 2 gives (2 + 5) % 7 = 0 and a
        // value of 1 gives 6.
        return (this.lunarCalendar.get(ChineseCalendar.DAY_OF_WEEK) + 5) % 7;
    }

    private String getLunarFestival(int month, int day) {
        int key = (month + 1) * 100 + day;
        this.hasLunarFestival = !TextUtils.isEmpty((String) this.lunarFestivals.get(key));
        return (String) this.lunarFestivals.get(key);
    }

    String getFestivalText(int year, int month, int day) {
        this.lunarCalendar.set(ChineseCalendar.YEAR, year).set(ChineseCalendar.MONTH, month).set(ChineseCalendar.DAY_OF_MONTH, day);
        // Precedence is lunar festival, then solar festival, then the lunar day name; the solar
        // lookup and its flag run only when no lunar festival was found.
        String festival = getLunarFestival(this.lunarCalendar.get(ChineseCalendar.LUNAR_MONTH), this.lunarCalendar.get(ChineseCalendar.LUNAR_DAY));
        if (TextUtils.isEmpty(festival)) {
            festival = getSolarFestival(month, day);
        }
        if (TextUtils.isEmpty(festival)) {
            int lunarDay = this.lunarCalendar.get(ChineseCalendar.LUNAR_DAY);
            // lunarDays is indexed from one by day, so lunar day 1 reads index 0; a day outside
            // the table returns the empty or null festival value.
            return (lunarDay <= 0 || lunarDay > this.lunarDays.length) ? festival : this.lunarDays[lunarDay - 1];
        }
        return festival;
    }

    String getLunarDateText(int year, int month, int day) {
        this.lunarCalendar.set(ChineseCalendar.YEAR, year).set(ChineseCalendar.MONTH, month).set(ChineseCalendar.DAY_OF_MONTH, day);
        // Dates the lunar calendar cannot convert yield null instead of a partial string.
        boolean isOutsideRange = this.lunarCalendar.isLunarOutOfRange();
        if (isOutsideRange) {
            return null;
        }
        int lunarYear = this.lunarCalendar.get(ChineseCalendar.LUNAR_YEAR);
        int lunarMonth = this.lunarCalendar.get(ChineseCalendar.LUNAR_MONTH);
        int lunarDay = this.lunarCalendar.get(ChineseCalendar.LUNAR_DAY);
        StringBuilder yearBuilder = new StringBuilder();
        // Year digits come out least significant first and each is inserted at the front, so lunar
        // year 2024 becomes digits[2] digits[0] digits[2] digits[4]; year 0 needs this explicit
        // digit because the loop below would not run.
        if (lunarYear == 0) {
            yearBuilder.append(this.digits[0]);
        }
        while (lunarYear > 0) {
            int digit = lunarYear % 10;
            lunarYear /= 10;
            if (digit >= 0 && digit < this.digits.length) {
                yearBuilder.insert(0, this.digits[digit]);
            }
        }
        String monthText = "";
        // Lunar months index the table from zero while lunar days below index from one; an
        // out-of-range value leaves that part empty.
        if (lunarMonth >= 0 && lunarMonth < this.lunarMonths.length) {
            monthText = this.lunarMonths[lunarMonth];
        }
        String dayText = "";
        if (lunarDay > 0 && lunarDay <= this.lunarDays.length) {
            dayText = this.lunarDays[lunarDay - 1];
        }
        return yearBuilder + this.yearSuffix + monthText + this.monthSuffix + dayText;
    }

    boolean hasLunarFestival() {
        return this.hasLunarFestival;
    }

    boolean hasSolarFestival() {
        return this.hasSolarFestival;
    }

    Drawable getSelectedBackground(View cell) {
        Drawable background = cell.getBackground();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateList = (StateListDrawable) background;
            // This changes the state of the view's own background drawable, so the returned child
            // is the one drawn for the selected state.
            stateList.setState(new int[]{android.R.attr.state_selected});
            return stateList.getCurrent();
        }
        // Backgrounds that are not state lists yield null.
        return null;
    }

    void setBottomMargin(View view, int bottomMargin) {
        // The cast requires the view to be a direct child of a GridLayout; setLayoutParams is
        // called again so the new margin triggers a relayout.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }
}
