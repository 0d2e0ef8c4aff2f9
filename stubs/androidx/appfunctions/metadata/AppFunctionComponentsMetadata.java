// Stand-in for androidx.appfunctions.metadata.AppFunctionComponentsMetadata (AndroidX App Functions, not served by any registry here):
// the data types that the functions' metadata refer to by name.
package androidx.appfunctions.metadata;

import java.util.Map;

public class AppFunctionComponentsMetadata {
    private final Map<String, AppFunctionDataTypeMetadata> dataTypes;

    public AppFunctionComponentsMetadata(Map<String, AppFunctionDataTypeMetadata> dataTypes) {
        this.dataTypes = dataTypes;
    }
}
