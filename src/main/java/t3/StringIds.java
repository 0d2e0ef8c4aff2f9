/*
 * Holds two int constants whose values differ by one.
 */
package t3;

public abstract class StringIds {
   public static final int firstResId = 2131886107;
   public static final int secondResId = 2131886108;
}
