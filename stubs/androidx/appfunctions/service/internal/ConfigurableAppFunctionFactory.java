// Stand-in for androidx.appfunctions.service.internal.ConfigurableAppFunctionFactory (AndroidX App
// Functions, not served by any registry here): makes the object whose method an app function
// calls, with the creator the invoker gives.
package androidx.appfunctions.service.internal;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public class ConfigurableAppFunctionFactory {
    private final Context context;
    private final Function0<?> creator;

    public ConfigurableAppFunctionFactory(Context context, Function0<?> creator) {
        this.context = context;
        this.creator = creator;
    }

    public <T> T createEnclosingClass(Class<T> enclosingClass) {
        return enclosingClass.cast(creator.invoke());
    }
}
