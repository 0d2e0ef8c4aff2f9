/*
 * Holds the nine-slot states array, a page number and the item-changed listener for one activity.
 * Every PageContentFragment gets these through ViewModelProvider(getActivity()), so all pages
 * share a single instance that lasts across configuration changes.
 */
package soundid.list;

import android.util.Log;

import androidx.lifecycle.ViewModel;

public class PageContentViewModel extends ViewModel {
    /**
     * Uses -1 for no selection. getStates hands out this same array, not a copy, so all pages
     * share its contents.
     */
    int[] states = {-1, -1, -1, -1, -1, -1, -1, -1, -1,};
    int page = 1;
    PageContentFragment.OnItemChangedListener listener;

    public int[] getStates() {
        return states;
    }

    public int getPage() {
        return page;
    }

    public PageContentFragment.OnItemChangedListener getListener() {
        Log.d("PageContentViewModel", "getmItemChangedListener: " + listener);
        return listener;
    }

    public void setStates(int[] states) {
        this.states = states;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Fragments read the listener once, in onCreateView, so it should be set before the pages
     * build their views.
     */
    public void setListener(PageContentFragment.OnItemChangedListener listener) {
        Log.d("PageContentViewModel", "setmItemChangedListener: " + listener);
        this.listener = listener;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
