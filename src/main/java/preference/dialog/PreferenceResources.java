/*
 * Two fixed integer resource identifiers, exposed as public constants on an abstract holder.
 */
package preference.dialog;

public abstract class PreferenceResources {

    public static final int firstResId = 2131100530;

    public static final int secondResId = 2131100544;

}
