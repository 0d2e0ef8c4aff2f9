/*
 * Tests the dropdown rows that IconTextAdapter builds from parallel arrays of titles, summaries
 * and icons. The title array alone sets the row count. A row whose index is past the end of the
 * summary or icon array hides that view. The tests also check that a recycled row loses text left
 * from an earlier position, and that in icon-description mode the title moves to the icon's spoken
 * label.
 */
package dropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconTextAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A text view that is not visible reads as "-", so a hidden view is told apart from a visible
     * one that holds text.
     */
    private static String shown(View row, int id) {
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-";
    }

    @Test
    public void rowsFollowTitlesAndRecycledRowsDropOldText() {
        // The adapter is made through an empty anonymous subclass with a resource argument of 0.
        IconTextAdapter adapter = new IconTextAdapter(context, 0) { };
        adapter.setTitles(new CharSequence[]{"Music", "Movie"});
        // The summary and icon arrays hold one entry for two titles, so only row 0 has them.
        adapter.summaries = new CharSequence[]{"Loud"};
        adapter.setIcons(new ColorDrawable[]{new ColorDrawable()});
        FrameLayout parent = new FrameLayout(context);

        // The count follows the two titles, not the one summary or the one icon.
        assertEquals(2, adapter.getCount());
        // Position 2 is past the last title, and getItem gives null rather than throwing.
        assertNull(adapter.getItem(2));
        // A bare View passed as the old row still comes back as a row that has title and summary
        // views.
        View row = adapter.getDropDownView(0, new View(context), parent);
        assertEquals("Music Loud", shown(row, android.R.id.title) + " " + shown(row, android.R.id.summary));
        // A real row passed back is reused as it is, not rebuilt.
        assertSame(row, adapter.getDropDownView(1, row, parent));
        assertEquals("Movie -", shown(row, android.R.id.title) + " " + shown(row, android.R.id.summary));
        // The hidden summary is also emptied, so "Loud" from row 0 does not linger in the reused
        // view.
        assertEquals("", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        // Row 1 has no icon entry, so the icon view is gone.
        assertEquals(View.GONE, row.findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void iconDescriptionModeSpeaksTheTitleThroughTheIcon() {
        IconTextAdapter adapter = new IconTextAdapter(context, 0) { };
        adapter.iconDescriptionMode = true;
        adapter.setTitles(new CharSequence[]{"Music"});
        adapter.setIconResources(new int[]{android.R.drawable.ic_media_play});
        View row = adapter.getDropDownView(0, null, new FrameLayout(context));
        ImageView icon = row.findViewById(android.R.id.icon);
        // In this mode neither text view is shown.
        assertEquals("- -", shown(row, android.R.id.title) + " " + shown(row, android.R.id.summary));
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The title becomes the icon's content description, so the row is still spoken.
        assertEquals("Music", icon.getContentDescription());
    }
}
