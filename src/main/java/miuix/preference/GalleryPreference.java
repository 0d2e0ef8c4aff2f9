/*
 * Shows a preference row whose body is either a horizontally swiped set of pages, one per layout
 * resource in a styled array, or a single inflated layout, with an optional title and summary. The
 * constructor reads the styled attributes into page layout ids, page titles and page subtitles.
 * The first onBindViewHolder builds every view and keeps it in fields, while the inner adapter
 * inflates one page per layout id and labels it from the title and subtitle arrays at the same
 * index. Page-change callbacks keep the indicator and a spoken page description in step with the
 * pager. onAttached and onDetached register and unregister those callbacks.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.OriginalViewPager2;

import com.miui.torrera.R;

import miuix.miuixbasewidget.widget.PageIndicator;
import pager.PagerView;
import headset.DensityUtils;

public class GalleryPreference extends BasePreference {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Layout for the single-page body; 0 means none, and it is used only when no layout-id array
     * was given.
     */
    private int pageLayoutRes;
    private boolean interactive;
    /**
     * One layout resource per pager page; null when the attribute is absent, which selects the
     * single-layout path at bind time.
     */
    private int[] pageLayoutIds;
    /**
     * Indexed by page position; either array may be null or shorter than the page list, and a page
     * without an entry hides that text.
     */
    private CharSequence[] pageTitles;
    private CharSequence[] pageSubtitles;
    private PagerView viewPager;
    /**
     * Created only at the first bind, and only when needsSoftInput() is true; it rewrites
     * pageDescription on each page change.
     */
    private OriginalViewPager2.OnPageChangeCallback pageCallback;
    private OriginalViewPager2.OnPageChangeCallback indicatorCallback;
    private LinearLayout pageContainer;
    private PageIndicator indicatorView;
    private TextView titleView;
    private TextView summaryView;
    private CharSequence summaryText;
    private CharSequence titleText;
    /**
     * Content description given to the page container's accessibility node; set from the row's
     * title and summary at bind, then replaced on each page selection.
     */
    private String pageDescription;

    public GalleryPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Falls back to the gallery preference style when no style resource is passed.
        this(context, attrs, defStyleAttr, R.style.Preference_Gallery);
    }

    public GalleryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
        inflater = LayoutInflater.from(context);

        // The title and summary are read after super has run, so the base class has already loaded
        // them; bind later puts them into the views.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GalleryPreference, defStyleAttr, defStyleRes);
        pageLayoutRes = attributes.getResourceId(R.styleable.GalleryPreference_pageLayout, 0);
        interactive = attributes.getBoolean(R.styleable.GalleryPreference_interactive, false);
        titleText = getTitle();
        summaryText = getSummary();
        int layoutIdsArrayRes = attributes.getResourceId(R.styleable.GalleryPreference_pageLayoutIds, 0);
        int pageTitleRes = attributes.getResourceId(R.styleable.GalleryPreference_pageTitles, 0);
        int pageSummaryRes = attributes.getResourceId(R.styleable.GalleryPreference_pageSubtitles, 0);
        // The typed array is recycled before the arrays are loaded; only plain resource ids are
        // carried past this point.
        attributes.recycle();

        pageLayoutIds = loadPageLayoutIds(layoutIdsArrayRes);
        pageTitles = loadStringArray(pageTitleRes);
        pageSubtitles = loadStringArray(pageSummaryRes);
    }

    @Override
    public boolean isDividerVisible() {
        return false;
    }

    @Override
    public boolean isDialogEnabled() {
        return interactive;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // View building is guarded by the cached container, so it runs only on the first bind;
        // later binds of this preference do nothing.
        if (pageContainer == null) {
            pageContainer = (LinearLayout) holder.findViewById(R.id.galleryPageContainer);
            titleView = (TextView) holder.findViewById(R.id.galleryTitle);
            summaryView = (TextView) holder.findViewById(R.id.gallerySummary);
            updateGravityOnLayout(summaryView);

            View pageView = null;
            if (pageLayoutIds != null) {
                // The pager path is taken whenever a layout-id array was loaded, even an empty
                // one, and it takes precedence over the single layout.
                viewPager = createPager();
                if (needsSoftInput()) {
                    pageCallback = new OriginalViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            // The bounds check skips an out-of-range position, and the previous
                            // description is then kept.
                            if (pageTitles != null && position >= 0 && position < pageTitles.length) {
                                pageDescription = (String) pageTitles[position];
                            }

                            if (pageSubtitles != null && position >= 0 && position < pageSubtitles.length) {
                                // The subtitle is appended to the page title with a space, so
                                // title "A" and subtitle "B" give "A B"; without titles it stands
                                // alone.
                                pageDescription = (pageTitles != null ? pageDescription + " " : "")
                                        + String.valueOf(pageSubtitles[position]);
                            }

                            // Speaks the new description only while the container holds
                            // accessibility focus, so page changes are not announced from
                            // elsewhere on screen.
                            if (pageContainer.isAccessibilityFocused()) {
                                pageContainer.announceForAccessibility(pageDescription);
                            }
                        }
                    };
                    viewPager.registerOnPageChangeCallback(pageCallback);
                }
                // Inserted at index 0 so the pager comes before the container's existing children;
                // the indicator is appended last.
                pageContainer.addView(viewPager, 0);

                indicatorView = new PageIndicator(context);
                // The count comes from the adapter, which is the length of pageLayoutIds.
                indicatorView.setIndicatorCount(viewPager.getAdapter().getItemCount());
                indicatorView.setOnPageChangeListener(new PageIndicator.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int page) {
                        // A page chosen on the indicator moves the pager, and the pager's scroll
                        // callback then moves the indicator back in step.
                        viewPager.setCurrentItem(page);
                    }
                });

                // The callback is registered once. onDetached unregisters it and onAttached
                // registers it again.
                if (indicatorCallback == null) {
                    indicatorCallback = new OriginalViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                            // The indicator follows the scroll continuously: halfway from page 1
                            // to page 2 gives position 1 with offset 0.5.
                            indicatorView.setCurrentPosition(position);
                            indicatorView.setCurrentPositionOffset(positionOffset);
                        }
                    };
                    viewPager.registerOnPageChangeCallback(indicatorCallback);
                }
                pageContainer.addView(indicatorView);
            } else if (pageLayoutRes != 0) {
                // Inflated with attachToRoot false, so the container's layout params apply, and it
                // is then added at the front by hand.
                pageView = inflater.inflate(pageLayoutRes, pageContainer, false);
                pageContainer.addView(pageView, 0);
            }

            // An empty or null title hides the view rather than leaving a blank line; the summary
            // is treated the same way below.
            if (!TextUtils.isEmpty(titleText)) {
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(summaryText)) {
                summaryView.setText(summaryText);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            // With no subtitles, title or summary, the indicator would sit right against the
            // pages, so it gets a 4dp top margin.
            if (pageSubtitles == null && TextUtils.isEmpty(titleText) && TextUtils.isEmpty(summaryText) && indicatorView != null) {
                applyTopMargin(indicatorView, 4);
            }

            // Makes the container the single accessibility node: its children are hidden from
            // accessibility services, and the combined description is read instead.
            if (needsSoftInput() && titleView.getVisibility() == View.VISIBLE) {
                pageContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                summaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Title "Theme" and summary "Pick one" give "Theme Pick one"; the page callback
                // overwrites this once a page is selected.
                pageDescription = joinTexts(titleView, summaryView);
                if (pageView != null) {
                    pageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (indicatorView != null) {
                    indicatorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                ViewCompat.setAccessibilityDelegate(pageContainer, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (indicatorView != null && indicatorView.getVisibility() == View.VISIBLE) {
                            // While the indicator is visible, the node reports the SeekBar class
                            // so services offer adjust gestures, and it sets a role description of
                            // its own.
                            info.setClassName(SeekBar.class.getName());
                            info.setRoleDescription("\u200B");
                        }
                        info.setContentDescription(pageDescription);
                        // Scroll forward, scroll backward and set progress are advertised so
                        // services can page through the gallery with adjust gestures.
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD, null));
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD, null));
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        // Actions the default delegate handles are left to it; only the paging
                        // actions are handled here.
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true;
                        }
                        // Scrolling forward moves to the next page, backward to the previous one
                        switch (action) {
                            case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                                // At the first page nothing moves, the case breaks out, and the
                                // method still returns true after the switch.
                                if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                    return true;
                                }
                                break;
                            case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
                                if (viewPager != null && viewPager.getAdapter() != null) {
                                    int itemCount = viewPager.getAdapter().getItemCount();
                                    // With 3 pages, forward works from pages 0 and 1; at page 2 it
                                    // breaks out and returns true without moving.
                                    if (itemCount > 0 && viewPager.getCurrentItem() < itemCount - 1) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                        return true;
                                    }
                                }
                                break;
                            default:
                                // Any other action, set progress included, returns false here when
                                // super did not handle it.
                                return false;
                        }
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Each callback is re-registered only if it was created, so this does nothing before the
        // first bind.
        if (viewPager != null && pageCallback != null) {
            viewPager.registerOnPageChangeCallback(pageCallback);
        }

        if (viewPager != null && indicatorCallback != null) {
            viewPager.registerOnPageChangeCallback(indicatorCallback);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Removes both callbacks while the preference is detached, so the pager stops sending them
        // page events.
        if (viewPager != null && pageCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageCallback);
        }

        if (viewPager != null && indicatorCallback != null) {
            viewPager.unregisterOnPageChangeCallback(indicatorCallback);
        }
    }

    @Override
    public void setTitle(int title) {
        // Resolves the string resource and delegates to the CharSequence overload, which both
        // stores the text and updates the view.
        setTitle(context.getString(title));
    }

    @Override
    public void setSummary(int summary) {
        setSummary(context.getString(summary));
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The text is kept for the first bind, which reads it; before binding, a detached TextView
        // takes the update, and bind later replaces it with the holder's view.
        summaryText = summary;
        if (summaryView == null) {
            summaryView = new TextView(context);
        }
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
        summaryView.setText(summary);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText = title;
        if (titleView == null) {
            titleView = new TextView(context);
        }
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);
    }

    private void applyTopMargin(View view, int topDp) {
        // The dp value is converted to pixels; views whose params are not LinearLayout params, or
        // are null, are left unchanged.
        int marginPx = DensityUtils.dpToPx(context, topDp);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).setMargins(0, marginPx, 0, 0);
            view.setLayoutParams(params);
        }
    }

    private void updateGravityOnLayout(TextView summaryView) {
        if (summaryView != null) {
            // Runs on every layout pass: a summary that wraps to more than one line is
            // start-aligned, and a single line is centred.
            summaryView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    summaryView.setGravity(summaryView.getLineCount() > 1 ?
                            Gravity.START : Gravity.CENTER));
        }
    }

    /**
     * Joins the non-empty title and summary with one space only when both are present; returns an
     * empty string when neither has text.
     */
    private String joinTexts(TextView titleView, TextView summaryView) {
        StringBuilder description = new StringBuilder();
        if (titleView != null) {
            CharSequence title = titleView.getText();
            if (!TextUtils.isEmpty(title)) {
                description.append(title);
            }
        }

        if (summaryView != null) {
            CharSequence summary = summaryView.getText();
            if (!TextUtils.isEmpty(summary)) {
                if (description.length() > 0) {
                    description.append(" ");
                }
                description.append(summary);
            }
        }

        return description.toString();
    }

    /**
     * Returns null for a missing attribute; each array entry that is not a resource becomes 0.
     */
    private int[] loadPageLayoutIds(int res) {
        if (res == 0) {
            return null;
        } else {
            TypedArray array = context.getResources().obtainTypedArray(res);
            int size = array.length();
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = array.getResourceId(i, 0);
            }
            array.recycle();
            return ids;
        }
    }

    private CharSequence[] loadStringArray(int res) {
        // Returns null when the attribute is absent, which callers read as "no texts for any
        // page".
        return res == 0 ? null : context.getResources().getStringArray(res);
    }

    private PagerView createPager() {
        PagerView pager = new PagerView(context);
        // The adapter is set before the pager is returned, because bind reads its item count right
        // afterwards.
        pager.setAdapter(new PageAdapter());
        pager.setOrientation(RecyclerView.HORIZONTAL);
        return pager;
    }

    /**
     * Each item is a gallery page wrapper holding the page's title and summary views, with the
     * inflated page layout placed in front of them.
     */
    private class PageAdapter extends RecyclerView.Adapter {
        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.gallery_page_item, parent, false);
            return new PageViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // pageLayoutIds is not null here, because the adapter is only created on the path
            // where the array exists.
            return pageLayoutIds.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((PageViewHolder) holder, position);
        }

        public void bindPage(PageViewHolder holder, int position) {
            ViewGroup itemView = (ViewGroup) holder.itemView;
            // Drop the page view left from an earlier bind
            if (itemView.getChildCount() == 3) {
                itemView.removeViewAt(0);
            }
            int pageLayoutId = pageLayoutIds[position];
            // A fresh page is inflated on every bind, including rebinds of a recycled holder, and
            // goes to index 0 ahead of the wrapper's own children.
            View page = inflater.inflate(pageLayoutId, (ViewGroup) holder.itemView, false);
            itemView.addView(page, 0);
            CharSequence title;
            if (pageTitles != null && position < pageTitles.length) {
                title = pageTitles[position];
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(title);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            if (pageSubtitles != null && position < pageSubtitles.length) {
                // The title local is reused here to hold the subtitle.
                title = pageSubtitles[position];
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(title);
            } else {
                holder.summaryView.setVisibility(View.GONE);
            }

            // Repeats the container's accessibility setup for each page bound with a visible
            // title, and replaces the container's delegate each time.
            if (needsSoftInput() && holder.titleView.getVisibility() == View.VISIBLE) {
                pageContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                holder.titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                holder.summaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                if (page != null) {
                    page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (indicatorView != null) {
                    indicatorView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                ViewCompat.setAccessibilityDelegate(pageContainer, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (indicatorView != null && indicatorView.getVisibility() == View.VISIBLE) {
                            info.setClassName(SeekBar.class.getName());
                            info.setRoleDescription("\u200B");
                        }
                        // Reads the shared pageDescription field when the node is built, so it
                        // reflects the last selected page, not the page bound here.
                        info.setContentDescription(pageDescription);
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD, null));
                        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD, null));
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SET_PROGRESS);
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        if (super.performAccessibilityAction(host, action, args)) {
                            return true;
                        }
                        // Scrolling forward moves to the next page, backward to the previous one
                        switch (action) {
                            case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                                if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                    return true;
                                }
                                break;
                            case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
                                if (viewPager != null && viewPager.getAdapter() != null) {
                                    int itemCount = viewPager.getAdapter().getItemCount();
                                    if (itemCount > 0 && viewPager.getCurrentItem() < itemCount - 1) {
                                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                                        return true;
                                    }
                                }
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Looks up the page's title and summary views once per holder; bindPage later sets their
     * visibility for each position.
     */
    private class PageViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView summaryView;

        public PageViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.galleryPageTitle);
            summaryView = itemView.findViewById(R.id.galleryPageSummary);
            updateGravityOnLayout(summaryView);
            // With neither array present, both texts start hidden; bindPage hides them again on
            // each bind.
            if (pageTitles == null && pageSubtitles == null) {
                titleView.setVisibility(View.GONE);
                summaryView.setVisibility(View.GONE);
            }
        }
    }
}
