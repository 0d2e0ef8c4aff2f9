/*
 * Tests the lunar-mode calendar picker through the first month page it lays out. The test sets a
 * date, runs the main looper so the list builds its page, and reads every visible cell's day and
 * lunar label in grid order. It checks the leading and trailing blanks, some lunar and festival
 * labels, and the initially selected cell. It then clicks another day and checks the reported date
 * and the moved selection.
 */
package miuix.pickerwidget.widget.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarDatePickerTest {
    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void pageShowsTheMonthsDaysAndAClickPicksOne() {
        // A real visible activity is needed so the picker's list measures and lays out its pages.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        CalendarDatePicker picker = new CalendarDatePicker(activity, null);
        activity.setContentView(picker);
        List<String> heard = new ArrayList<>();
        // Every reported date change is recorded as "year-month-day lunar".
        picker.setOnDateChangedListener((view, year, month, day, lunar) -> heard.add(year + "-" + month + "-" + day + " " + lunar));
        picker.setLunarMode(true);
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.FEBRUARY, 10);
        // February 10, 2024 is the date the page opens on and the cell that starts out selected.
        picker.updateDate(date.getTimeInMillis(), false);
        // The list builds its pages only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The picker's first child is the list, and that list's first child is the page for the
        // set month.
        CalendarGridLayout page = (CalendarGridLayout) ((RecyclerView) picker.getChildAt(0)).getChildAt(0);
        List<String> days = new ArrayList<>();
        View selected = null;
        View fifteenth = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            View cell = page.getChildAt(i);
            if (cell.getVisibility() == View.VISIBLE) {
                String day = text(cell, R.id.calendarDayText);
                // Blank cells have empty day text and are kept as "", so indexes stay grid
                // positions.
                days.add(day.isEmpty() ? "" : day + " " + text(cell, R.id.calendarLunarText));
                selected = cell.isSelected() ? cell : selected;
                fifteenth = day.equals("15") ? cell : fifteenth;
            }
        }
        // February 2024 starts on a Thursday (weeks start on Monday) and fills five rows.
        assertEquals(35, days.size());
        // Three blanks (Monday to Wednesday) come before day 1, so day d sits at index d + 2: day
        // 9 is at 11, day 14 at 16 and day 29 at 31.
        assertEquals(List.of("", "", "", "1 廿二"), days.subList(0, 4));
        // On these days a festival label replaces the lunar day, as for day 10.
        assertEquals(List.of("9 除夕", "10 春节", "11 初二"), days.subList(11, 14));
        // Index 32 is the first trailing blank after day 29.
        assertEquals(List.of("14 情人节", "24 元宵节", "29 二十", ""), List.of(days.get(16), days.get(26), days.get(31), days.get(32)));
        assertEquals("10", text(selected, R.id.calendarDayText));

        fifteenth.performClick();
        // The reported month is 1 for February, the zero-based Calendar numbering, and the lunar
        // text is the full lunar date.
        assertEquals(List.of("2024-1-15 二〇二四年正月初六"), heard);
        // The click moves the selection: day 15 is selected and day 10 no longer is.
        assertEquals(List.of(true, false), List.of(fifteenth.isSelected(), selected.isSelected()));
    }
}
