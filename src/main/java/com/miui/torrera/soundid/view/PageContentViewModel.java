/*
 * Holds state shared by every PageContentFragment of one activity for that activity's lifetime:
 * the item change listener, a nine-entry choice array and a current index. Fragments read the
 * listener and array in initViewModel.
 */
package com.miui.torrera.soundid.view;

import android.util.Log;

import androidx.lifecycle.ViewModel;

public class PageContentViewModel extends ViewModel {
    private static final String TAG = "PageContentViewModel";
    PageContentFragment.ItemChangedListener mItemChangedListener;
    /**
     * -1 marks a page with no choice, which clickButton ignores; the getter returns this array
     * itself, so writes through it are seen by every holder.
     */
    int[] itemList = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Starts at 1, matching the 1-based page numbers that pages compute.
     */
    int mCurIndex = 1;

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    public PageContentFragment.ItemChangedListener getmItemChangedListener() {
        Log.d(TAG, "getmItemChangedListener: " + this.mItemChangedListener);
        return this.mItemChangedListener;
    }

    public void setmItemChangedListener(PageContentFragment.ItemChangedListener mItemChangedListener) {
        Log.d(TAG, "setmItemChangedListener: " + mItemChangedListener);
        this.mItemChangedListener = mItemChangedListener;
    }

    public int[] getItemList() {
        return this.itemList;
    }

    public void setItemList(int[] itemList) {
        this.itemList = itemList;
    }

    public int getmCurIndex() {
        return this.mCurIndex;
    }

    public void setmCurIndex(int mCurIndex) {
        this.mCurIndex = mCurIndex;
    }

    public static String getTAG() {
        return TAG;
    }
}
