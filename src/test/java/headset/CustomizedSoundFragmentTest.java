/*
 * Tests the customized-sound screen against the database, the preferences and the MiSound effect.
 * Before each test the effect is switched on with example 0, the stored choice is cleared and a
 * wired headset is reported. The helpers open the screen, long-press a list row and trigger
 * action-mode menu items and dialog buttons, running the screen's pending work after each step.
 * The tests follow which preset example or left-ear curve reaches the effect, and which id the
 * preferences keep, as the switch is turned off and on. They also cover renaming, deleting and the
 * fallback to the first preset.
 */
package headset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.audiofx.MiSound;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.CustomizedSoundActivity;
import com.miui.torrera.Equalisers;
import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.audio.TorreRaPreferences;
import audio.model.CustomizedSoundModel;
import miuix.appcompat.app.AlertDialog;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class CustomizedSoundFragmentTest {
    private final CustomizedSoundDbMaster db = CustomizedSoundDbMaster.getInstance();
    private final TorreRaPreferences prefs = TorreRaPreferences.getInstance(RuntimeEnvironment.getApplication());
    /**
     * The effect is read back through this separate instance, and the left-ear curve is read from
     * a static field.
     */
    private final MiSound effect = new MiSound(0, 0);

    @Before
    public void device() {
        effect.setEarsCompensationOn(1);
        effect.setEarsCompensationEQExample(0);
        // Clearing the stored choice keeps one test's selection from carrying into the next.
        prefs.clearSelectCustomizedSoundId();
        Screens.headset("wired");
    }

    private CustomizedSoundModel sound(String name, String left, String right) {
        CustomizedSoundModel model = new CustomizedSoundModel();
        model.setName(name);
        model.setLeftEaresData(left);
        model.setRightEaresData(right);
        // For an own sound, the value from getErrorCode is what the preferences later keep as the
        // selected id.
        db.insertCustomizedSound(RuntimeEnvironment.getApplication(), model);
        return model;
    }

    private static Activity start() {
        // Opens the screen from an intent built for the activity class with a null second
        // argument, then runs the screen's queued work before any check.
        Activity screen = Screens.start(Screens.intent(CustomizedSoundActivity.class.getName(), null));
        Equalisers.idle(screen);
        return screen;
    }

    /**
     * The fragment is looked up by its class name, which the activity uses as its tag.
     */
    private static CustomizedSoundFragment fragment(Activity screen) {
        return (CustomizedSoundFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(CustomizedSoundFragment.class.getName());
    }

    private static float[] left() {
        return ReflectionHelpers.getStaticField(MiSound.class, "earsCompensationEqLeft");
    }

    private static void longPress(Activity screen, String title) {
        View row = Equalisers.find(screen, title);
        // The long click must reach the list item itself, so the loop climbs from the title view
        // to the RecyclerView's direct child.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        Equalisers.idle(screen);
    }

    private static void menu(Activity screen, int id) {
        // This runs the menu item through the fragment's current action mode, as a tap on it
        // would; a long press must already have started that mode.
        fragment(screen).actionMode.getMenu().performIdentifierAction(id, 0);
        Equalisers.idle(screen);
    }

    private static void press(Activity screen, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Equalisers.idle(screen);
    }

    @Test
    public void presetsAndOwnSoundsFromTheDatabaseReachTheEffectWhileItIsOn() {
        // The left curve is six comma-separated levels. The right curve is different, so the check
        // can tell which ear was read.
        CustomizedSoundModel mine = sound("Mine", "-42,-39,-36,-33,-30,-27", "-30,-30,-30,-30,-30,-30");
        Activity screen = start();
        String shown = Screens.describe(screen);
        assertTrue(shown, shown.contains("Under 30") && shown.contains("30 to 60") && shown.contains("Over 60") && shown.contains("Mine"));

        Equalisers.tap(screen, "30 to 60");
        // The second preset is applied as example 2 and stored as id -1002. The first preset pairs
        // -1001 with example 1, as the last test shows.
        assertEquals(2, effect.getEarsCompensationEQExample());
        assertEquals(-1002, prefs.getSelectCustomizedSoundId());

        Equalisers.tap(screen, "Mine");
        // An own sound sets the example back to 0 and loads its comma string into the left curve
        // as floats: "-42,...,-27" becomes {-42, ..., -27}.
        assertEquals(0, effect.getEarsCompensationEQExample());
        assertArrayEquals(new float[]{-42, -39, -36, -33, -30, -27}, left(), 0f);
        assertEquals(mine.getErrorCode(), prefs.getSelectCustomizedSoundId());

        // off: the effect is off and a choice is no longer applied
        Equalisers.tap(screen, "Customized sound");
        assertEquals(0, effect.getEarsCompensationOn());
        // Tapping a preset while the switch is off leaves the stored own sound unchanged.
        Equalisers.tap(screen, "Over 60");
        assertEquals(mine.getErrorCode(), prefs.getSelectCustomizedSoundId());
        // on again applies the stored choice
        Equalisers.tap(screen, "Customized sound");
        assertEquals(1, effect.getEarsCompensationOn());
        // Example 0 means the stored own sound was reapplied, not a preset.
        assertEquals(0, effect.getEarsCompensationEQExample());
    }

    @Test
    public void editModeRenamesOneSoundAndDeletesTheSelectedOnes() {
        sound("First", "-42,-42,-42,-42,-42,-42", "-42,-42,-42,-42,-42,-42");
        CustomizedSoundModel second = sound("Second", "-30,-30,-30,-30,-30,-30", "-30,-30,-30,-30,-30,-30");
        // The second sound is the applied one, so deleting it later must trigger the fallback.
        prefs.setSelectCustomizedSoundId(second.getErrorCode());
        Activity screen = start();

        longPress(screen, "First");
        // The edit item opens a naming dialog whose text field is filled and confirmed below.
        menu(screen, R.id.action_edit);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name_sound_txt);
        name.setText("Renamed");
        press(screen, DialogInterface.BUTTON_POSITIVE);
        // The rename changes only that row, and the database keeps both rows in insert order.
        assertEquals(List.of("Renamed", "Second"), names());
        assertTrue(Screens.describe(screen).contains("Renamed"));

        // the long-pressed sound starts selected; select all takes the other too
        longPress(screen, "Second");
        // The select-all item has the menu id android.R.id.button2 here.
        menu(screen, android.R.id.button2);
        menu(screen, R.id.action_delete);
        // Deleting waits for the positive button of the confirmation dialog.
        press(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), names());
        assertFalse(Screens.describe(screen).contains("Second"));
        // the applied sound went: back to the first preset
        assertEquals(-1001, prefs.getSelectCustomizedSoundId());
        // The fallback applies the first preset to the effect as well as storing its id.
        assertEquals(1, effect.getEarsCompensationEQExample());
    }

    /**
     * Lists the stored names in the order the database query returns them.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (CustomizedSoundModel model : db.queryCustomizedSounds(RuntimeEnvironment.getApplication())) {
            names.add(model.getName());
        }
        return names;
    }
}
