// Stand-in for androidx.appfunctions.metadata.AppFunctionDataTypeMetadata (AndroidX App Functions, not served by any registry here):
// the common base of the metadata that describes a parameter, response or property type.
package androidx.appfunctions.metadata;

public abstract class AppFunctionDataTypeMetadata {
    private final boolean isNullable;
    private final String description;

    AppFunctionDataTypeMetadata(boolean isNullable, String description) {
        this.isNullable = isNullable;
        this.description = description;
    }
}
