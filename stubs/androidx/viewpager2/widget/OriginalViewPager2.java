// Stand-in for a pager class the code names androidx.viewpager2.widget.OriginalViewPager2 (not a
// class of AndroidX): a FrameLayout wrapping an androidx ViewPager2, which does the paging.
package androidx.viewpager2.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class OriginalViewPager2 extends FrameLayout {

    private final ViewPager2 pager;

    public OriginalViewPager2(Context context) {
        super(context);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("rawtypes")
    public void setAdapter(RecyclerView.Adapter adapter) {
        pager.setAdapter(adapter);
    }

    @SuppressWarnings("rawtypes")
    public RecyclerView.Adapter getAdapter() {
        return pager.getAdapter();
    }

    public void setOrientation(int orientation) {
        pager.setOrientation(orientation);
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        pager.registerOnPageChangeCallback(callback);
    }

    public void unregisterOnPageChangeCallback(OnPageChangeCallback callback) {
        pager.unregisterOnPageChangeCallback(callback);
    }

    /** Page callbacks: onPageScrolled, onPageSelected, onPageScrollStateChanged. */
    public abstract static class OnPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    }
}
