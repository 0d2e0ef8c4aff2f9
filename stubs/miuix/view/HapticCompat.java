// Stand-in for the vendor's miuix UI library: miuix.view.HapticCompat. Plays a haptic effect on a
// view after the current frame; when the device does not know the library's effect it plays the
// fallback one. Both go through View.performHapticFeedback, which checks the view's setting.
package miuix.view;

import android.view.View;

public final class HapticCompat {
    private HapticCompat() {
    }

    public static void performHapticFeedbackAsync(View view, int feedback, int fallback) {
        view.post(() -> {
            if (!view.performHapticFeedback(feedback)) {
                view.performHapticFeedback(fallback);
            }
        });
    }
}
