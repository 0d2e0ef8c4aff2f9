/*
 * Two fixed integer resource identifiers, exposed as public constants on an abstract holder.
 */
package preference.dialog;

public abstract class DialogResources {

    public static final int firstResId = 2131886430;

    public static final int secondResId = 2131886431;

}
