package lunar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A Gregorian date together with its Chinese lunar date. The field numbers are the ones the
 * calendar views use: 1 year, 2 lunar year, 5 month (0-based), 6 lunar month (0-based), 9 day of
 * month, 10 lunar day, 14 day of week (1 is Sunday). The lunar fields are read only; they follow
 * the Gregorian date.
 */
public class ChineseCalendar {
    public static final int YEAR = 1;
    public static final int LUNAR_YEAR = 2;
    public static final int MONTH = 5;
    public static final int LUNAR_MONTH = 6;
    public static final int DAY_OF_MONTH = 9;
    public static final int LUNAR_DAY = 10;
    public static final int DAY_OF_WEEK = 14;

    /** Gregorian years whose lunar dates are offered. */
    public static final int MIN_YEAR = 1901;
    public static final int MAX_YEAR = 2099;

    // The lunar calendar counts its extended years from 2637 BC, so 2024 is year 4661.
    private static final int LUNAR_EPOCH_OFFSET = 2637;

    private final Calendar solar = new GregorianCalendar();
    private final android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar();

    public ChineseCalendar set(int field, int value) {
        solar.set(toSolarField(field), value);
        return this;
    }

    public int get(int field) {
        switch (field) {
            case LUNAR_YEAR:
                return syncLunar().get(android.icu.util.Calendar.EXTENDED_YEAR) - LUNAR_EPOCH_OFFSET;
            case LUNAR_MONTH:
                return syncLunar().get(android.icu.util.Calendar.MONTH);
            case LUNAR_DAY:
                return syncLunar().get(android.icu.util.Calendar.DAY_OF_MONTH);
            default:
                return solar.get(toSolarField(field));
        }
    }

    /** The largest value the field takes in the current month (solar or lunar). */
    public int getActualMaximum(int field) {
        if (field == LUNAR_DAY) {
            return syncLunar().getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH);
        }
        return solar.getActualMaximum(toSolarField(field));
    }

    /** Days of the Gregorian month; month is 0-based. */
    public int getDaysInMonth(int year, int month) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public long getTimeInMillis() {
        return solar.getTimeInMillis();
    }

    public ChineseCalendar setTimeInMillis(long millis) {
        solar.setTimeInMillis(millis);
        return this;
    }

    /** True when the date lies outside the years whose lunar dates are offered. */
    public boolean isLunarOutOfRange() {
        int year = solar.get(Calendar.YEAR);
        return year < MIN_YEAR || year > MAX_YEAR;
    }

    private android.icu.util.ChineseCalendar syncLunar() {
        lunar.setTimeInMillis(solar.getTimeInMillis());
        return lunar;
    }

    private static int toSolarField(int field) {
        switch (field) {
            case YEAR:
                return Calendar.YEAR;
            case MONTH:
                return Calendar.MONTH;
            case DAY_OF_MONTH:
                return Calendar.DAY_OF_MONTH;
            case DAY_OF_WEEK:
                return Calendar.DAY_OF_WEEK;
            default:
                throw new IllegalArgumentException("Unknown field " + field);
        }
    }
}
