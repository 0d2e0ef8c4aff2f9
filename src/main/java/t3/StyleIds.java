/*
 * Holds one int constant, named resId, for use elsewhere.
 */
package t3;

public abstract class StyleIds {
   public static final int resId = 2131952613;
}
