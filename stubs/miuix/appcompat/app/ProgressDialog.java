// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.ProgressDialog, a dialog with a
// message and a spinner or a horizontal bar (max, progress, style as set). The framework's
// ProgressDialog does the work.
package miuix.appcompat.app;

import android.content.Context;

@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
