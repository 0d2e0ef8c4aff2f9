// Stand-in for androidx.appfunctions.metadata.AppFunctionResponseMetadata (AndroidX App Functions, not served by any registry here):
// what an app function returns.
package androidx.appfunctions.metadata;

public class AppFunctionResponseMetadata {
    private final AppFunctionDataTypeMetadata valueType;
    private final String description;

    public AppFunctionResponseMetadata(AppFunctionDataTypeMetadata valueType, String description) {
        this.valueType = valueType;
        this.description = description;
    }
}
