/*
 * Checks the two buttons of the voiceprint prompt. "Set up" must launch the manager screen with
 * only the new-task flag and close the prompt. "Not now" must close the prompt and launch nothing.
 */
package com.miui.torrera.voiceprintrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceprintDialogActivityTest {
    /**
     * Starts the prompt from an intent built for its class name with an empty second argument, as
     * the other voiceprint tests do.
     */
    private static Activity open() {
        return Screens.start(Screens.intent(VoiceprintDialogActivity.class.getName(), ""));
    }

    @Test
    public void setUpOpensTheManagerInItsOwnTask() {
        Activity dialog = open();
        Screens.click(dialog, "Set up");
        Intent next = shadowOf(dialog).getNextStartedActivity();
        assertEquals(VoiceprintManageActivity.class.getName(), next.getComponent().getClassName());
        // This compares the whole flag set, so any added flag also fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(dialog.isFinishing());
        // Starting the captured intent checks that the manager screen can open from exactly what
        // the prompt sent.
        Screens.start(next);
    }

    @Test
    public void notNowOnlyCloses() {
        Activity dialog = open();
        Screens.click(dialog, "Not now");
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }
}
