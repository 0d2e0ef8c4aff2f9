// Stand-in for the vendor's miuix animation library: ready-made ease curves.
package miuix.animation;

import miuix.animation.utils.EaseManager;

public class FolmeEase {

    /** A linear ease lasting the given number of milliseconds. */
    public static EaseManager.EaseStyle linear(int duration) {
        return EaseManager.getStyle(EaseManager.LINEAR, duration);
    }
}
