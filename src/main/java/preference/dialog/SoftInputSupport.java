/*
 * Single-method contract reporting whether the soft keyboard is required, the same query
 * DialogCallbacks declares.
 */
package preference.dialog;

public interface SoftInputSupport {

    boolean needsSoftInput();

}
