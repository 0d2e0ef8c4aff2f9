/*
 * Subclasses OriginalViewPager2 with only the context constructor and no added behavior.
 */
package pager;

import android.content.Context;

import androidx.viewpager2.widget.OriginalViewPager2;

public class PagerView extends OriginalViewPager2 {

    public PagerView(Context context) {
        super(context);
    }
}
