// Stand-in for androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata (AndroidX App Functions, not served by any registry here):
// one app function's metadata as the AppFunctions compiler generates it. The generated Java calls
// the Kotlin default-arguments constructor form: after the arguments comes a bit mask of the ones
// to replace by their defaults, then a kotlin.jvm.internal.DefaultConstructorMarker (null). The
// three trailing parameters are always defaulted by the app's generated code (mask bits 5-7); their
// types are not visible from it, so they are taken as Object and default to null.
package androidx.appfunctions.metadata;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class CompileTimeAppFunctionMetadata {
    private final String id;
    private final boolean isEnabledByDefault;
    private final AppFunctionSchemaMetadata schema;
    private final List<AppFunctionParameterMetadata> parameters;
    private final AppFunctionResponseMetadata response;
    private final Object defaulted5;
    private final Object defaulted6;
    private final Object defaulted7;

    public CompileTimeAppFunctionMetadata(String id, boolean isEnabledByDefault,
            AppFunctionSchemaMetadata schema, List<AppFunctionParameterMetadata> parameters,
            AppFunctionResponseMetadata response, Object defaulted5, Object defaulted6,
            Object defaulted7, int defaultsMask, DefaultConstructorMarker marker) {
        this.id = id;
        this.isEnabledByDefault = isEnabledByDefault;
        this.schema = schema;
        this.parameters = parameters;
        this.response = response;
        this.defaulted5 = (defaultsMask & (1 << 5)) != 0 ? null : defaulted5;
        this.defaulted6 = (defaultsMask & (1 << 6)) != 0 ? null : defaulted6;
        this.defaulted7 = (defaultsMask & (1 << 7)) != 0 ? null : defaulted7;
    }
}
