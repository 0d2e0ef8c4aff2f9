/*
 * Tests the comment and gallery preferences inside a real preference screen. Each test adds rows
 * to an empty screen hosted in a visible activity and reads the views the list binds. The comment
 * test checks the text margins and the vertical gravity for the plain mode and for gravity mode 1.
 * The gallery test checks the page count, the page texts and the accessibility description. It
 * also checks paging backward and forward through accessibility scroll actions, including at the
 * first page.
 */
package miuix.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.torrera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pager.PagerView;

/** Comment and gallery rows as a settings screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class CommentAndGalleryPreferenceTest {
    /**
     * The screen starts empty, so each test decides which rows exist and in what order.
     */
    public static class Host extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }
    }

    private Host host;

    @Before
    public void showSettingsScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        host = new Host();
        // commitNow creates the fragment and its list before any test adds a row.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
    }

    private View row(Preference preference, int index) {
        // The row is added, the main looper is run so the list binds it, and then the view at the
        // given index is returned; the index is the order of adding.
        host.getPreferenceScreen().addPreference(preference);
        shadowOf(Looper.getMainLooper()).idle();
        return host.getListView().getChildAt(index);
    }

    @Test
    public void commentMarginsFollowItsGravityMode() {
        CommentPreference plain = new CommentPreference(host.requireContext(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.commentText, "Plain").build());
        CommentPreference top = new CommentPreference(host.requireContext(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.commentGravity, "1").build());
        LinearLayout plainRow = (LinearLayout) row(plain, 0);
        LinearLayout topRow = (LinearLayout) row(top, 1);
        int top8 = host.getResources().getDimensionPixelSize(R.dimen.comment_preference_top_margin);
        int bottom16 = host.getResources().getDimensionPixelSize(R.dimen.comment_preference_bottom_margin);

        TextView plainText = plainRow.findViewById(R.id.commentPreferenceText);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) plainText.getLayoutParams();
        assertEquals("Plain", plainText.getText().toString());
        // In the plain mode both margins take the bottom-margin size.
        assertEquals(bottom16 + "," + bottom16, lp.topMargin + "," + lp.bottomMargin);
        assertEquals(Gravity.CENTER_VERTICAL, plainRow.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        // A comment row neither opens a dialog nor shows a divider.
        assertEquals("false false", plain.isDialogEnabled() + " " + plain.isDividerVisible());

        lp = (ViewGroup.MarginLayoutParams) topRow.findViewById(R.id.commentPreferenceText).getLayoutParams();
        // In mode 1 the top margin stays the bottom-margin size and the bottom margin shrinks to
        // the top-margin size, with the row aligned to its top.
        assertEquals(bottom16 + "," + top8, lp.topMargin + "," + lp.bottomMargin);
        assertEquals(Gravity.TOP, topRow.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void galleryPagesCarryTheirTitlesAndSpeakTheSelectedPage() {
        // The page titles and subtitles come from two string arrays of the app.
        GalleryPreference gallery = new GalleryPreference(host.requireContext(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.pageTitles, "@array/scenario_selector_titles")
                        .addAttribute(R.attr.pageSubtitles, "@array/scenario_selector_values").build());
        // No array of page layouts exists in the app's resources, so the ids are given directly.
        ReflectionHelpers.setField(gallery, "pageLayoutIds",
                new int[]{R.layout.preference_divider, R.layout.preference_divider, R.layout.preference_divider});
        gallery.setTitle("Scenes");
        ViewGroup container = (ViewGroup) row(gallery, 0);
        // The gallery row holds the pager as its first child.
        PagerView pager = (PagerView) container.getChildAt(0);
        String[] titles = host.getResources().getStringArray(R.array.scenario_selector_titles);

        // Three pages are expected, one for each title.
        assertEquals(3, pager.getAdapter().getItemCount());
        View page = pager; // the first page shown holds the first title and subtitle views
        assertEquals(titles[0], ((TextView) page.findViewById(R.id.galleryPageTitle)).getText().toString());
        // The first page's subtitle reads "0", and the spoken description joins the title and the
        // subtitle with one space.
        assertEquals("0", ((TextView) page.findViewById(R.id.galleryPageSummary)).getText().toString());
        assertEquals(titles[0] + " 0", spoken(container)); // the pager selects its first page on layout

        // Paging without animation changes the description at once to that of page 2.
        pager.setCurrentItem(2, false);
        assertEquals(titles[2] + " 2", spoken(container));
        // Scrolling backward steps back a page; at the first page it goes no further but is handled.
        assertEquals(true, container.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        assertEquals(titles[1] + " 1", spoken(container));
        pager.setCurrentItem(0, false);
        // At page 0 the backward action still reports success, but the page does not change.
        assertEquals(true, container.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        assertEquals(0, pager.getCurrentItem());
        // A forward scroll from page 0 moves to page 1.
        assertEquals(true, container.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        assertEquals(1, pager.getCurrentItem());
    }

    private static String spoken(View container) {
        // String.valueOf turns a missing description into the text "null", so the comparison fails
        // instead of throwing.
        return String.valueOf(container.createAccessibilityNodeInfo().getContentDescription());
    }
}
