/*
 * Robolectric tests that drive DotService with intents carrying a report type, then read back what
 * it logged under two log tags, one per report channel. They check that the feature-on report goes
 * out once even across service restarts, and that daily reports go out once per day. report()
 * creates one service instance from the first intent and feeds the rest of its types to that same
 * instance. sent() collects the logged messages for one tag. The daily test rewrites the stored
 * date in "dot_operation_pref" to make the next start count as a new day.
 */
package com.miui.torrera.playervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DotServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts a fresh service with each report type in turn, as its senders would. */
    private void report(int... types) {
        // Stays null until the first intent, which creates the instance. Callers pass at least one
        // type, so onDestroy always has a service to call.
        DotService service = null;
        for (int type : types) {
            Intent intent = new Intent(app, DotService.class).putExtra(DotService.KEY_TYPE, type);
            if (service == null) {
                service = Screens.service(intent);
            } else {
                service.onStartCommand(intent, 0, 2);
            }
            // Lets each report's pending work finish before the next intent arrives, so reports
            // are seen in the order they were sent.
            Screens.settle();
        }
        service.onDestroy();
    }

    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void featureOnIsReportedOnlyOnceEvenAcrossRestarts() {
        report(DotService.TYPE_FEATURE_ON, DotService.TYPE_FEATURE_ON);
        report(DotService.TYPE_FEATURE_ON);
        // The second report() call builds a new instance, which acts as a restart. A count of one
        // shows that the once-only state outlives the service object.
        assertEquals(1, sent("MQSEventManager").size());
        assertTrue(sent("MQSEventManager").get(0).contains("\"player_volume\":feature_on"));
    }

    @Test
    public void dailyUseIsReportedOnceADay() {
        report(DotService.TYPE_DAILY_USE, DotService.TYPE_DAILY_USE, DotService.TYPE_WIRELESS_TRAN_DAILY);
        report(DotService.TYPE_DAILY_USE, DotService.TYPE_WIRELESS_TRAN_DAILY);
        // Three daily-use starts over two runs give one event. The two wireless daily starts
        // likewise give the single line checked below.
        assertEquals(1, sent("MQSEventManager").size());
        assertTrue(sent("MQSEventManager").get(0).contains("\"player_volume\":daily_use"));
        assertEquals(List.of("YOUR_ONETRACK_APP_ID track wireless_transmission {wireless_tran_daily_use=1}"), sent("OneTrack"));

        // Puts yesterday's date into the preference the service compares against. Calendar.MONTH
        // counts January as 0, so one is added to store a 1-based month.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        app.getSharedPreferences("dot_operation_pref", 0).edit().putInt("day", yesterday.get(Calendar.DAY_OF_MONTH))
                .putInt("month", yesterday.get(Calendar.MONTH) + 1).putInt("year", yesterday.get(Calendar.YEAR)).commit();
        report(DotService.TYPE_DAILY_USE);
        // With the stored date now a day old, one more daily-use start sends again, which makes
        // two events.
        assertEquals(2, sent("MQSEventManager").size());
    }
}
