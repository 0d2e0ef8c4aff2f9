/*
 * Holds one int constant, named resId, for use elsewhere.
 */
package t3;

public abstract class AttrIds {
   public static final int resId = 2130969870;
}
