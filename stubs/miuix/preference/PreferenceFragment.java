// Stand-in for the vendor's miuix UI library: a fragment showing a preference screen, on androidx
// PreferenceFragmentCompat, with hooks for the list's side padding and style, a switch for list
// scrolling and a bottom button bar whose height is reported as the content inset.
package miuix.preference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {

    private boolean listScrollable = true;
    private BottomButtonBar bottomButtonBar;
    private int bottomInset;
    private final View.OnLayoutChangeListener barLayoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> updateBottomInset(
                    v.getVisibility() == View.VISIBLE && v.getParent() != null ? v.getHeight() : 0);

    /** The context of the host activity, or null while detached. */
    public Context getHostContext() {
        return getContext();
    }

    /** Lets the list scroll by itself (true, the default) or leaves scrolling to its parents. */
    public void setListScrollable(boolean scrollable) {
        listScrollable = scrollable;
        RecyclerView list = getListView();
        if (list != null) {
            list.setNestedScrollingEnabled(scrollable);
            list.setOverScrollMode(scrollable ? View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    : View.OVER_SCROLL_NEVER);
        }
    }

    /** Padding at the start side of the list, in pixels. */
    protected int getListPaddingStart() {
        return 0;
    }

    /** Padding at the end side of the list, in pixels. */
    protected int getListPaddingEnd() {
        return 0;
    }

    /**
     * True when the screen's rows bring their own look: the default dividers between rows are
     * then not drawn.
     */
    protected boolean isCustomStyle() {
        return false;
    }

    /**
     * Shows bar at the bottom of the host activity's content (through the miuix activity when it
     * is one); null removes it. Its height is then reported to onContentInsetChanged.
     */
    public void setBottomButtonBar(BottomButtonBar bar) {
        Activity activity = getActivity();
        if (bottomButtonBar != null && activity != null) {
            View old = bottomButtonBar.getView(activity);
            old.removeOnLayoutChangeListener(barLayoutListener);
            if (!(activity instanceof AppCompatActivity) && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }
        bottomButtonBar = bar;
        if (activity == null) {
            return;
        }
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setBottomButtonBar(bar);
        } else if (bar != null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.addView(bar.getView(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            }
        }
        if (bar != null) {
            bar.getView(activity).addOnLayoutChangeListener(barLayoutListener);
        } else {
            updateBottomInset(0);
        }
    }

    /** Called when the bottom content inset (the bottom button bar's height) changes. */
    public void onContentInsetChanged(Rect insets) {
    }

    @Override
    public RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(requireContext()) {
            @Override
            public boolean canScrollVertically() {
                return listScrollable && super.canScrollVertically();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = getListView();
        if (list != null) {
            list.setPaddingRelative(getListPaddingStart(), list.getPaddingTop(),
                    getListPaddingEnd(), list.getPaddingBottom());
            list.setNestedScrollingEnabled(listScrollable);
        }
        if (isCustomStyle()) {
            setDivider(null);
        }
    }

    @Override
    public void onDestroy() {
        if (bottomButtonBar != null) {
            setBottomButtonBar(null);
        }
        super.onDestroy();
    }

    private void updateBottomInset(int bottom) {
        if (bottomInset != bottom) {
            bottomInset = bottom;
            onContentInsetChanged(new Rect(0, 0, 0, bottom));
        }
    }
}
