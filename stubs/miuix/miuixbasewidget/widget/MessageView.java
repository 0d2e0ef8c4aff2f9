// Stand-in for the vendor's miuix UI library: a view showing a tip message, on TextView.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MessageView extends TextView {

    public MessageView(Context context) {
        super(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMessage(CharSequence message) {
        setText(message);
    }
}
