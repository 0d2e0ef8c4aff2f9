/*
 * Holds one int constant, named resId, for use elsewhere.
 */
package t3;

public abstract class ColorIds {
   public static final int resId = 2131100437;
}
