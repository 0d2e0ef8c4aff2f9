/*
 * Reads the lunar calendar texts and two festival tables from the app's resources once, into a
 * single instance that getInstance creates on first use and then hands out for the life of the
 * process. Each getter returns the stored object itself, so all callers share the same arrays and
 * sparse arrays.
 */
package lunar;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.miui.torrera.R;

/**
 * The texts of the lunar calendar (day and month names, digits, suffixes) and the festival
 * names, keyed by month * 100 + day (month 1-based), read once from the app's resources.
 */
public class CalendarStrings {
    /**
     * Stays null until the first getInstance call and is never replaced afterwards; the
     * synchronized getInstance is the only place that assigns it.
     */
    private static CalendarStrings instance;

    private final SparseArray<String> solarFestivals;
    private final SparseArray<String> lunarFestivals;
    private final String[] lunarDays;
    private final String[] lunarMonths;
    private final String[] digits;
    private final String yearSuffix;
    private final String monthSuffix;
    private final String extraText;

    /**
     * Every resource is read eagerly, so a missing resource throws Resources.NotFoundException
     * here, on the first getInstance call, rather than later from a getter.
     */
    private CalendarStrings(Resources res) {
        solarFestivals = festivals(res, R.array.calendar_solar_festival_days, R.array.calendar_solar_festival_names);
        lunarFestivals = festivals(res, R.array.calendar_lunar_festival_days, R.array.calendar_lunar_festival_names);
        lunarDays = res.getStringArray(R.array.calendar_lunar_days);
        lunarMonths = res.getStringArray(R.array.calendar_lunar_months);
        digits = res.getStringArray(R.array.calendar_lunar_digits);
        yearSuffix = res.getString(R.string.calendar_lunar_year_suffix);
        monthSuffix = res.getString(R.string.calendar_lunar_month_suffix);
        extraText = res.getString(R.string.calendar_lunar_leap);
    }

    public static synchronized CalendarStrings getInstance(Context context) {
        if (instance == null) {
            // Only the Resources of the application context are kept, so a short-lived context
            // passed in by a caller is not held by the singleton.
            instance = new CalendarStrings(context.getApplicationContext().getResources());
        }
        return instance;
    }

    /**
     * Pairs days[i] with names[i] by position. Entries past the end of the shorter array are
     * dropped, and a repeated day key keeps the later name, since put replaces. Example: days
     * {101, 501} with names {A, B, C} gives 101→A and 501→B, and C is dropped.
     */
    private static SparseArray<String> festivals(Resources res, int daysRes, int namesRes) {
        int[] days = res.getIntArray(daysRes);
        String[] names = res.getStringArray(namesRes);
        SparseArray<String> festivals = new SparseArray<>();
        for (int i = 0; i < Math.min(days.length, names.length); i++) {
            festivals.put(days[i], names[i]);
        }
        return festivals;
    }

    public SparseArray<String> getSolarFestivals() {
        return solarFestivals;
    }

    public SparseArray<String> getLunarFestivals() {
        return lunarFestivals;
    }

    public String[] getLunarDays() {
        return lunarDays;
    }

    public String[] getLunarMonths() {
        return lunarMonths;
    }

    public String[] getDigits() {
        return digits;
    }

    public String getYearSuffix() {
        return yearSuffix;
    }

    public String getMonthSuffix() {
        return monthSuffix;
    }

    public String getExtraText() {
        return extraText;
    }
}
