/*
 * Starts AudioRouterChooserActivity with and without a route extra. With route 0, the chooser
 * dialog shows with the first item checked; tapping the second item sends a broadcast to the
 * Bluetooth package carrying route 1 and finishes the screen. Without the extra, the screen
 * finishes and no dialog appears. find walks the dialog's view tree to reach its ListView.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioRouterChooserActivityTest {
    private static Activity start(String extras) {
        return Screens.start(Screens.intent(AudioRouterChooserActivity.class.getName(), extras));
    }

    @Test
    public void choosingBluetoothBroadcastsTheRouteToBluetooth() {
        Activity screen = start("route=0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Screens.describe(screen) is the failure message, shown if the dialog is not showing.
        assertTrue(Screens.describe(screen), dialog.isShowing());
        ListView list = find(dialog);
        assertEquals(0, list.getCheckedItemPosition());

        // Clicks row 1 with id 1; get(0) then takes the first broadcast the application sent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.bluetooth.notification", sent.getAction());
        assertEquals("com.android.bluetooth", sent.getPackage());
        assertEquals(1, sent.getIntExtra("route", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutARouteItClosesWithoutADialog() {
        Activity screen = start(null);
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static ListView find(Dialog dialog) {
        // Breadth-first from the decor view, so the shallowest ListView is returned. If the tree
        // holds none, the method throws AssertionError.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof ListView) {
                return (ListView) v;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no list");
    }
}
