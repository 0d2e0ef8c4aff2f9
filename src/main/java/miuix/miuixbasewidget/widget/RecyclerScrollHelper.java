/*
 * Adapts a RecyclerView to ScrollHandler. It reports the vertical scroll offset and scrollable
 * range to one callback whenever content scrolls and when a drag or fling starts. It scrolls to an
 * absolute offset by scrolling by the difference from the current offset. The scroll listener
 * exists from construction, so setListener may come later; until then scroll events are dropped.
 */
package miuix.miuixbasewidget.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 滚动监听器实现类
 */
public class RecyclerScrollHelper implements ScrollHandler {
    
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Single callback, replaced by each setListener call. While it is null, scroll events are
     * ignored.
     */
    private ScrollCallback listener;

    public RecyclerScrollHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        setupScrollListener();
    }

    private void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (listener != null) {
                    int scrollY = getScrollOffset();
                    listener.onScroll(scrollY, getScrollRange());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Also reports the position when dragging or settling begins, before content may
                // have moved. Transitions to idle are not reported.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (listener != null) {
                        int scrollY = getScrollOffset();
                        listener.onScroll(scrollY, getScrollRange());
                    }
                }
            }
        };
        // Registered at construction. onDetach removes it and onAttach registers it again.
        this.recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onAttach() {
        // Removing first keeps repeated attach calls from registering the listener twice.
        // RecyclerView keeps its scroll listeners in a list and would otherwise call a duplicate
        // once per entry.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * 设置滑动监听器
     *
     * @param listener ScrollCallback
     */
    @Override
    public void setListener(ScrollCallback listener) {
        this.listener = listener;
    }

    /**
     * 获取当前可滚动范围
     */
    @Override
    public int getScrollRange() {

        // Total content height minus the visible height. For example, 3000 px of content in a 1000
        // px viewport gives a range of 2000.
        return recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
    }

    /**
     * 滚动到指定位置
     *
     * @param position 目标滚动位置
     */
    @Override
    public void scrollTo(int position) {
        // Converts the absolute target into a relative scroll. For example, at offset 500 a target
        // of 200 gives a delta of -300, which scrolls back up.
        int delta = position - getScrollOffset();

        recyclerView.scrollBy(0, delta);
    }

    /**
     * 获取当前滚动位置
     */
    @Override
    public int getScrollOffset() {

        return recyclerView.computeVerticalScrollOffset();
    }

    @Override
    public void onDetach() {
        recyclerView.removeOnScrollListener(scrollListener);
    }
}
