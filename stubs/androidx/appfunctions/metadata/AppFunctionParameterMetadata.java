// Stand-in for androidx.appfunctions.metadata.AppFunctionParameterMetadata (AndroidX App Functions, not served by any registry here):
// one parameter of an app function.
package androidx.appfunctions.metadata;

public class AppFunctionParameterMetadata {
    private final String name;
    private final boolean isRequired;
    private final AppFunctionDataTypeMetadata dataType;
    private final String description;

    public AppFunctionParameterMetadata(String name, boolean isRequired,
            AppFunctionDataTypeMetadata dataType, String description) {
        this.name = name;
        this.isRequired = isRequired;
        this.dataType = dataType;
        this.description = description;
    }
}
