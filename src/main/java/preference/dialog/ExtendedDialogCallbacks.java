/*
 * Adds to DialogBaseCallbacks a query reporting whether the dialog is enabled.
 */
package preference.dialog;

public interface ExtendedDialogCallbacks extends DialogBaseCallbacks {

    boolean isDialogEnabled();

}
