/*
 * Tests the number and date picker panel preferences as rows of a real preference screen. A row is
 * first bound when the preference is added. It is bound again to a new view by resetting the
 * list's adapter. Between the two bindings the test opens the panel and drives its pickers,
 * collecting what the listeners report in one list. The second binding must show the same values
 * and keep the panel open, so the state lives in the preference and not in the view.
 */
package miuix.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.DatePickerPanel;
import miuix.appcompat.app.NumberPickerPanel;
import miuix.pickerwidget.widget.DatePicker;
import miuix.pickerwidget.widget.NumberPicker;
import miuix.pickerwidget.widget.TimePicker;

/** The panel preferences as a caller uses them: a row of a settings screen, picked and rebound. */
@RunWith(RobolectricTestRunner.class)
public class PickerPanelPreferenceTest {
    public static class Host extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }
    }

    private Host host;
    /**
     * Both listeners of a test append to this one list, so its order shows the order of the calls.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void showSettingsScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
    }

    /** The row the screen shows for the preference; later calls bind it to a new view, as after a scroll. */
    private <T extends View> T row(Preference preference, Class<T> type) {
        // The first call adds the preference. Later calls set the same adapter again, which drops
        // the current rows, so the idle below binds the preference to a fresh view.
        if (preference.getParent() == null) {
            host.getPreferenceScreen().addPreference(preference);
        } else {
            RecyclerView list = host.getListView();
            list.setAdapter(list.getAdapter());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only one preference is ever added, so the row is always the list's first child.
        return type.cast(host.getListView().getChildAt(0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void numberPanelReportsThePickedValueAndKeepsItInANewRow() {
        NumberPickerPanelPreference preference = new NumberPickerPanelPreference(host.requireContext(), null);
        preference.setOnValueChangedListener((panel, value) -> heard.add("changed " + value));
        preference.setOnValueConfirmedListener((panel, value) -> heard.add("confirmed " + value));
        NumberPickerPanel panel = row(preference, NumberPickerPanel.class);
        // A new number panel starts at 1.
        assertEquals(1, panel.getValue());
        // Clicking the header opens the panel; the content stays visible after rebinding.
        panel.findViewById(R.id.panelHeader).performClick();
        // Two turns of the wheel as the framework picker reports them; one confirmation follows.
        NumberPicker picker = panel.findViewById(R.id.panelPicker);
        for (int value : new int[] {6, 7}) {
            // This calls the framework picker's setValueInternal with notify set to true, so each
            // value goes through the normal change callback.
            ReflectionHelpers.callInstanceMethod(android.widget.NumberPicker.class, picker, "setValueInternal",
                    ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        }
        // The confirmation comes only once the main looper moves 300 ms ahead, and it carries only
        // the last value, 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of("changed 6", "changed 7", "confirmed 7"), heard);
        // The header shows the picked value as text.
        assertEquals("7", text(panel, R.id.panelValue));

        NumberPickerPanel first = panel;
        panel = row(preference, NumberPickerPanel.class);
        // The rebinding gives a different view, yet that view shows 7 and the open panel.
        assertNotSame(first, panel);
        assertEquals(7, panel.getValue());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.panelContent).getVisibility());
    }

    @Test
    public void datePanelReportsThePickedDateAndTimeAndKeepsThemInANewRow() {
        DatePickerPanelPreference preference = new DatePickerPanelPreference(host.requireContext(), null);
        preference.setOnDateChangedListener((panel, year, month, day) -> heard.add(year + "-" + month + "-" + day));
        preference.setOnTimeChangedListener((panel, hour, minute) -> heard.add(hour + ":" + minute));
        DatePickerPanel panel = row(preference, DatePickerPanel.class);
        // Clicking the date text opens the picker area, which is still visible after rebinding.
        panel.findViewById(R.id.datePickerPanelDate).performClick();
        ((DatePicker) panel.findViewById(R.id.datePicker)).updateDate(2024, 1, 29);
        TimePicker time = panel.findViewById(R.id.timePicker);
        time.setHour(9);
        time.setMinute(5);
        // The hour turned first is heard with the minute the picker started at (the clock's).
        assertEquals(List.of("2024-1-29", "9:5"), List.of(heard.get(0), heard.get(heard.size() - 1)));
        // The date is shown as year/month/day with a one-based month, and the time with
        // zero-padded hour and minute.
        assertEquals("2024/02/29", text(panel, R.id.datePickerPanelDate));
        assertEquals("09:05", text(panel, R.id.datePickerPanelTime));

        panel = row(preference, DatePickerPanel.class);
        // The new view is filled from values the preference kept: month 1, the 29th, 9:05.
        assertEquals(List.of(2024, 1, 29, 9, 5),
                List.of(panel.getYear(), panel.getMonth(), panel.getDayOfMonth(), panel.getHour(), panel.getMinute()));
        assertEquals("2024/02/29", text(panel, R.id.datePickerPanelDate));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.datePickerLayout).getVisibility());
    }
}
