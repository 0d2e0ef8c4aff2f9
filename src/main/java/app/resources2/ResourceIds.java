/*
 * Holds two fixed integer resource identifiers as compile-time constants for other code.
 */
package app.resources2;

public abstract class ResourceIds {
    public static final int primaryResId = 0x7f08047f;
    public static final int secondaryResId = 0x7f080480;
}
