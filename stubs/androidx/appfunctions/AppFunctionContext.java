// Stand-in for androidx.appfunctions.AppFunctionContext (AndroidX App Functions, not served by any
// registry here): the context an app function runs in.
package androidx.appfunctions;

import android.content.Context;

public class AppFunctionContext {
    private final Context context;

    public AppFunctionContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
