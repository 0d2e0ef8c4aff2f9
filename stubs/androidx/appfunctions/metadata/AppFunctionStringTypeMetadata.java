// Stand-in for androidx.appfunctions.metadata.AppFunctionStringTypeMetadata (AndroidX App Functions, not served by any registry here):
// a String type, optionally limited to a set of values.
package androidx.appfunctions.metadata;

import java.util.Set;

public class AppFunctionStringTypeMetadata extends AppFunctionDataTypeMetadata {
    private final Set<String> enumValues;

    public AppFunctionStringTypeMetadata(boolean isNullable, String description,
            Set<String> enumValues) {
        super(isNullable, description);
        this.enumValues = enumValues;
    }
}
