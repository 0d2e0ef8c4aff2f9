/*
 * Defines integer haptic feedback codes. Each public effect constant sets the single marker bit
 * FLAG_MIUI_HAPTIC and stores a distinct effect id, 0 through 12, in the low bits, so one code
 * carries both its family and its effect. A mask, three strength ids and a version number complete
 * the set.
 */
package miui.view;

public class MiuiHapticFeedbackConstants {
    /**
     * Equals 0x10000000, bit 28 alone. It sits far above every id here, so ORing it with an id
     * never overlaps the id's bits.
     */
    public static final int FLAG_MIUI_HAPTIC = 268435456;
    private static final int FLAG_MIUI_HAPTIC_FLICK_ID = 2;
    public static final int FLAG_MIUI_HAPTIC_FLICK = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_FLICK_ID);
    private static final int FLAG_MIUI_HAPTIC_LONG_PRESS_ID = 7;
    /**
     * For example, 0x10000000 | 7 gives 268435463. Masking that with FLAG_MIUI_HAPTIC_MASK leaves
     * 0x10000000, and the low bits still hold 7.
     */
    public static final int FLAG_MIUI_HAPTIC_LONG_PRESS = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_LONG_PRESS_ID);
    private static final int FLAG_MIUI_HAPTIC_MESH_HEAVY_ID = 4;
    public static final int FLAG_MIUI_HAPTIC_MESH_HEAVY = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_MESH_HEAVY_ID);
    private static final int FLAG_MIUI_HAPTIC_MESH_LIGHT_ID = 6;
    public static final int FLAG_MIUI_HAPTIC_MESH_LIGHT = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_MESH_LIGHT_ID);
    private static final int FLAG_MIUI_HAPTIC_MESH_NORMAL_ID = 5;
    public static final int FLAG_MIUI_HAPTIC_MESH_NORMAL = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_MESH_NORMAL_ID);
    private static final int FLAG_MIUI_HAPTIC_PICK_UP_ID = 10;
    public static final int FLAG_MIUI_HAPTIC_PICK_UP = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_PICK_UP_ID);
    private static final int FLAG_MIUI_HAPTIC_POPUP_LIGHT_ID = 9;
    public static final int FLAG_MIUI_HAPTIC_POPUP_LIGHT = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_POPUP_LIGHT_ID);
    private static final int FLAG_MIUI_HAPTIC_POPUP_NORMAL_ID = 8;
    public static final int FLAG_MIUI_HAPTIC_POPUP_NORMAL = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_POPUP_NORMAL_ID);
    private static final int FLAG_MIUI_HAPTIC_SCROLL_EDGE_ID = 11;
    public static final int FLAG_MIUI_HAPTIC_SCROLL_EDGE = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_SCROLL_EDGE_ID);
    private static final int FLAG_MIUI_HAPTIC_SWITCH_ID = 3;
    public static final int FLAG_MIUI_HAPTIC_SWITCH = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_SWITCH_ID);
    private static final int FLAG_MIUI_HAPTIC_TAP_LIGHT_ID = 1;
    public static final int FLAG_MIUI_HAPTIC_TAP_LIGHT = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_TAP_LIGHT_ID);
    private static final int FLAG_MIUI_HAPTIC_TAP_NORMAL_ID = 0;
    /**
     * With id 0 this equals FLAG_MIUI_HAPTIC itself, so tap normal cannot be told apart from the
     * bare marker bit.
     */
    public static final int FLAG_MIUI_HAPTIC_TAP_NORMAL = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_TAP_NORMAL_ID);
    private static final int FLAG_MIUI_HAPTIC_TRIGGER_DRAWER_ID = 12;
    public static final int FLAG_MIUI_HAPTIC_TRIGGER_DRAWER = (FLAG_MIUI_HAPTIC | FLAG_MIUI_HAPTIC_TRIGGER_DRAWER_ID);
    /**
     * Equals 0xF0000000, the top four bits, which include the marker bit but none of the id bits.
     */
    public static final int FLAG_MIUI_HAPTIC_MASK = -268435456;
    public static final int FLAG_MIUI_HAPTIC_STRENGTH_ID_0 = 0;
    public static final int FLAG_MIUI_HAPTIC_STRENGTH_ID_1 = 1;
    public static final int FLAG_MIUI_HAPTIC_STRENGTH_ID_2 = 2;
    public static final int FLAG_MIUI_HAPTIC_VERSION = 2;
}
