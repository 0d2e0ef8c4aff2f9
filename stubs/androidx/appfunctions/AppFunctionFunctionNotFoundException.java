// Stand-in for androidx.appfunctions.AppFunctionFunctionNotFoundException (AndroidX App Functions,
// not served by any registry here): thrown when an invoker has no function with the given id.
package androidx.appfunctions;

public class AppFunctionFunctionNotFoundException extends Exception {
    public AppFunctionFunctionNotFoundException(String message) {
        super(message);
    }
}
