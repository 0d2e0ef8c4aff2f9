// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.AppDialogHelper, of which the
// tree uses only the callback type handed to dialog panel transitions.
package miuix.appcompat.app;

public class AppDialogHelper {
    public interface TransitionCallback {
    }
}
