// Stand-in for androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata (AndroidX App Functions, not served by any registry here):
// a boolean type.
package androidx.appfunctions.metadata;

public class AppFunctionBooleanTypeMetadata extends AppFunctionDataTypeMetadata {
    public AppFunctionBooleanTypeMetadata(boolean isNullable, String description) {
        super(isNullable, description);
    }
}
