/*
 * Exercises the store from getInstance under Robolectric: how new names are numbered, the order
 * and ids of stored rows, update by id, deletion by a list of ids with nulls in it, and one open
 * database shared by sounds and voice prints.
 */
package torrera.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audio.model.CustomizedSoundModel;

@RunWith(RobolectricTestRunner.class)
public class CustomizedSoundDbMasterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both tests use this same getInstance object, and the first one expects an empty table when
     * it starts.
     */
    private final CustomizedSoundDbMaster db = CustomizedSoundDbMaster.getInstance();

    /**
     * Stores a row under the given name with fixed ear data and returns the model, which later
     * update and delete calls use.
     */
    private CustomizedSoundModel insert(String name) {
        CustomizedSoundModel model = new CustomizedSoundModel();
        model.setName(name);
        model.setLeftEaresData("-42");
        model.setRightEaresData("-42");
        // The test relies on this call leaving each new row id in the model's getErrorCode, since
        // deletion reads the ids from there.
        db.insertCustomizedSound(context, model);
        return model;
    }

    /**
     * Renders each row as "id name" with the id from getErrorCode, so assertions check order, ids
     * and names together.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (CustomizedSoundModel model : db.queryCustomizedSounds(context)) {
            rows.add(model.getErrorCode() + " " + model.getName());
        }
        return rows;
    }

    @Test
    public void namesFollowTheHighestIdAndRowsAreUpdatedAndDeletedById() {
        // With no rows yet, numbering starts at 1.
        assertEquals("My sound 1", db.getNewCustomizedSoundName(context));
        CustomizedSoundModel a = insert("a");
        CustomizedSoundModel b = insert("b");
        CustomizedSoundModel c = insert("c");
        assertEquals(List.of("1 a", "2 b", "3 c"), rows());

        b.setName("bee");
        db.updateCustomizedSound(context, b);
        // null ids are skipped; the highest id stays, so the next name is still 4
        db.deleteCustomizedSounds(context, Arrays.asList(a.getErrorCode(), null, b.getErrorCode()));
        assertEquals(List.of("3 c"), rows());
        assertEquals("My sound 4", db.getNewCustomizedSoundName(context));

        // A list holding only null deletes nothing and does not throw.
        db.deleteCustomizedSounds(context, Arrays.asList((Long) null));
        assertEquals(List.of("3 c"), rows());
    }

    @Test
    public void soundsAndVoicePrintsShareOneOpenConnection() {
        SQLiteDatabase first = db.openDatabase(context);
        // The name query in between must not replace the connection opened first, and the
        // voice-print open must return that same object.
        db.getNewCustomizedSoundName(context);
        assertSame(first, db.openVoicePrintDatabase(context));
    }
}
