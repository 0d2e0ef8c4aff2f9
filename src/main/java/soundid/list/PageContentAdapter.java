/*
 * Feeds six PageContentFragment pages to a ViewPager2, giving each new page its index, the context
 * and this adapter's states array.
 */
package soundid.list;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PageContentAdapter extends FragmentStateAdapter {
    private final PageContentFragment.OnItemChangedListener listener;
    /**
     * Nine slots, all starting at -1, which matches no button in the fragment's
     * updateButtonStates.
     */
    private int[] states = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    private Context context;
    private PageContentFragment currentFragment;
    public PageContentAdapter(Context context, FragmentManager fragmentManager, Lifecycle lifecycle, PageContentFragment.OnItemChangedListener listener) {
        super(fragmentManager, lifecycle);
        this.listener = listener;
        this.context = context;
    }

    /**
     * There is no range check, so position must be 0 to 8.
     */
    public void setState(int position, int state) {
        states[position] = state;
    }

    @Override
    public Fragment createFragment(int position) {
        // Every page receives the same array instance. The fragment replaces it with the view
        // model's array in onCreateView.
        currentFragment = PageContentFragment.newInstance(context, position, states);
        return currentFragment;
    }

    @Override
    public int getItemCount() {
        // A fixed count of six, even though the states arrays have nine slots.
        return 6;
    }
}
