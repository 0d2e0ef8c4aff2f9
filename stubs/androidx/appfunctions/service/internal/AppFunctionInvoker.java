// Stand-in for androidx.appfunctions.service.internal.AppFunctionInvoker (AndroidX App Functions,
// not served by any registry here): runs an app function by id. unsafeInvoke is a Kotlin suspend
// function, written in its JVM form (the Continuation last).
package androidx.appfunctions.service.internal;

import androidx.appfunctions.AppFunctionContext;

import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;

public interface AppFunctionInvoker {
    Set<String> getSupportedFunctionIds();

    Object unsafeInvoke(AppFunctionContext context, String functionIdentifier,
            Map<String, Object> parameters, Continuation<Object> continuation);
}
