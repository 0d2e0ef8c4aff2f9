/*
 * Supplies six ViewPager2 pages, each a PageContentFragment built for its position and handed this
 * adapter's choice array.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PersonalizePagerAdapter extends FragmentStateAdapter {
    private Context context;

    private PageContentFragment fragment;
    /**
     * Nine slots although only six pages exist; every created fragment is handed this same array
     * reference.
     */
    private int[] itemList = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    private final PageContentFragment.ItemChangedListener mListener;

    public PersonalizePagerAdapter(Context context, FragmentManager fragmentManager, Lifecycle lifecycle, PageContentFragment.ItemChangedListener listener) {
        super(fragmentManager, lifecycle);
        this.mListener = listener;
        this.context = context;
    }

    /**
     * Stores a choice for one page; an index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    public void setItemList(int index, int option) {
        this.itemList[index] = option;
    }

    @Override
    public Fragment createFragment(int position) {
        // Only the most recently created fragment is kept in the field.
        this.fragment = PageContentFragment.newInstance(this.context, position, this.itemList);
        return this.fragment;
    }

    @Override
    public int getItemCount() {
        return 6;
    }
}
