/*
 * Drives the scene preview screen: tapping the third style label moves the pager to index 2, and
 * Confirm writes that index as the scene id to a global setting and finishes the screen.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioVisualPreviewActivityTest {
    @Test
    public void choosingASceneAndConfirmingWritesItsId() {
        Activity screen = Screens.start(Screens.intent(AudioVisualPreviewActivity.class.getName(), null));
        // Runs posted work and lays the screen out, so the style labels exist as views before the
        // first tap looks for them.
        Equalisers.idle(screen);

        Equalisers.tap(screen, "Style 3");
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        Equalisers.tap(screen, "Confirm");
        assertEquals(2, Settings.Global.getInt(screen.getContentResolver(), "settings_system_audiovisual_scene_id", -1));
        assertTrue(screen.isFinishing());
    }
}
