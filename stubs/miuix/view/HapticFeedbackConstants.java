// Stand-in for the vendor's miuix UI library: haptic effect ids for HapticCompat. The library's
// own effects carry the vendor haptic flag (0x10000000 | effect id), like the constants in the
// app's miui.view.MiuiHapticFeedbackConstants; the fallback is a framework constant.
package miuix.view;

public final class HapticFeedbackConstants {
    /** The effect of switching a choice on. */
    public static final int MIUI_SWITCH = 0x10000003;
    /** Framework fallback for devices without the library's effects. */
    public static final int FALLBACK_CONTEXT_CLICK = android.view.HapticFeedbackConstants.CONTEXT_CLICK;

    private HapticFeedbackConstants() {
    }
}
