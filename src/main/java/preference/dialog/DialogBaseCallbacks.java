package preference.dialog;

/**
 * Optional hooks a preference row gives its hosting list; each has a default, so a row overrides
 * only what it changes.
 */
public interface DialogBaseCallbacks {

    /**
     * Whether the row plays the press (touch) animation; rows hosting their own clickable content
     * turn it off.
     */
    default boolean isTouchAnimationEnabled() {
        return true;
    }

    /**
     * Whether the list draws a divider below the row.
     */
    default boolean isDividerVisible() {
        return true;
    }
}
