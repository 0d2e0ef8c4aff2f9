package miuix.miuixbasewidget.widget;

/**
 * 滚动监听器接口
 */
public interface ScrollHandler {

    /**
     * 设置滚动监听器
     *
     * @param listener   ScrollCallback
     */
    void setListener(ScrollCallback listener);

    /**
     * 获取当前可滚动范围
     * @return 可滚动范围
     */
    int getScrollRange();

    /**
     * 滚动到指定位置
     *
     * @param position 目标滚动位置
     */
    void scrollTo(int position);

    /**
     * 获取当前滚动位置
     */
    int getScrollOffset();

    interface ScrollCallback {
        /**
         * Receives the current offset and the maximum scrollable offset.
         */
        void onScroll(int scroll, int range);
    }

    void onAttach();

    void onDetach();
}
