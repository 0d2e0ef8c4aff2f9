// Stand-in for androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata (AndroidX App Functions, not served by any registry here):
// a serializable class, by its properties' types and the names of the required ones.
package androidx.appfunctions.metadata;

import java.util.List;
import java.util.Map;

public class AppFunctionObjectTypeMetadata extends AppFunctionDataTypeMetadata {
    private final Map<String, AppFunctionDataTypeMetadata> properties;
    private final List<String> required;
    private final String qualifiedName;

    public AppFunctionObjectTypeMetadata(Map<String, AppFunctionDataTypeMetadata> properties,
            List<String> required, String qualifiedName, boolean isNullable, String description) {
        super(isNullable, description);
        this.properties = properties;
        this.required = required;
        this.qualifiedName = qualifiedName;
    }
}
