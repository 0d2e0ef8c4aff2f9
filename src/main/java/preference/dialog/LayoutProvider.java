/*
 * Single-method contract that returns a layout resource identifier as an int.
 */
package preference.dialog;

public interface LayoutProvider {

    int getLayoutResId();

}
