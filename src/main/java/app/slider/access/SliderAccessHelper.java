/*
 * Exposes a list of SliderVirtualItem regions inside one host view to accessibility services
 * through ExploreByTouchHelper. The helper calls getVisibleVirtualViews for ids, getVirtualViewAt
 * for hit testing and onPopulateNodeForVirtualView to build each node. Scroll actions step an
 * item's value by 5 within −100..100 and then notify the listener. setListener must run before any
 * scroll arrives, because scrolls call the listener without a check.
 */
package app.slider.access;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class SliderAccessHelper extends ExploreByTouchHelper {

    public SliderAccessHelper(View host) {
        super(host);
    }

    protected void onPopulateNodeForVirtualView(int virtualViewId,
                                                AccessibilityNodeInfoCompat info) {
        SliderVirtualItem item = findItemById(virtualViewId);
        if (item == null) {
            return;
        }
        // 设置文本
        info.setText(item.getText());
        // 设置边界
        info.setBoundsInParent(item.getBounds());
        // 以 SeekBar 身份暴露，支持前后滚动
        info.setClassName(SeekBar.class.getName());
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_BACKWARD);
        // 点击
        info.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
    }

    /**
     * Linear scan where the first matching id wins, so with duplicate ids the later items can't be
     * found by id.
     */
    private SliderVirtualItem findItemById(int virtualViewId) {
        for (int i = 0; i < items.size(); i++) {
            SliderVirtualItem item = (SliderVirtualItem) items.get(i);
            if (item.getVirtualId() == virtualViewId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Coordinates are truncated to int, and the first item whose bounds contain the point wins
     * where bounds overlap. Rect.contains excludes the right and bottom edges.
     */
    public SliderVirtualItem findItemAt(float x, float y) {
        for (int i = 0; i < items.size(); i++) {
            SliderVirtualItem item = (SliderVirtualItem) items.get(i);
            if (item.getBounds().contains((int) x, (int) y)) {
                return item;
            }
        }
        return null;
    }

    /**
     * setItems stores the caller's list itself, so later changes to that list show through.
     */
    private List items = new ArrayList<>();
    private ValueListener listener;

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items = items;
    }

    protected int getVirtualViewAt(float x, float y) {
        SliderVirtualItem item = findItemAt(x, y);
        // INVALID_ID tells the helper that no virtual view lies under the point.
        return item == null ? ExploreByTouchHelper.INVALID_ID : item.getVirtualId();
    }

    /**
     * Every item is reported in list order, whatever its bounds.
     */
    protected void getVisibleVirtualViews(List virtualViewIds) {
        for (int i = 0; i < items.size(); i++) {
            SliderVirtualItem item = (SliderVirtualItem) items.get(i);
            virtualViewIds.add(item.getVirtualId());
        }
    }

    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        SliderVirtualItem item = findItemById(virtualViewId);
        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_CLICK:
                // A click on a known id only returns true and changes nothing.
                if (findItemById(virtualViewId) != null) {
                    return true;
                }
                break;
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
                // Worked example: a value of 98 gives min(100, 103) = 100, and backward from −97
                // gives max(−100, −102) = −100.
                item.setValue(Math.min(100, item.getValue() + 5));
                listener.onValueChanged(item);
                return true;
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                item.setValue(Math.max(-100, item.getValue() - 5));
                listener.onValueChanged(item);
                return true;
        }
        return false;
    }

    /**
     * Called after each scroll step, with the item's value already updated.
     */
    public interface ValueListener {
        void onValueChanged(SliderVirtualItem item);
    }

}
