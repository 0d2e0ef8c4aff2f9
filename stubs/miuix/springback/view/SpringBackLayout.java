// Stand-in for the vendor's miuix UI library: miuix.springback.view.SpringBackLayout, a frame
// around a scrolling child that lets it overscroll and spring back. The stand-in lays the child
// out as a FrameLayout and keeps the spring-back switch as set (the child scrolls normally).
package miuix.springback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpringBackLayout extends FrameLayout {
    private boolean springBackEnabled = true;

    public SpringBackLayout(Context context) {
        super(context);
    }

    public SpringBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpringBackEnable(boolean enable) {
        springBackEnabled = enable;
    }
}
