// Stand-in for androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata (AndroidX App Functions, not served by any registry here):
// a type given by the name of an entry in AppFunctionComponentsMetadata.
package androidx.appfunctions.metadata;

public class AppFunctionReferenceTypeMetadata extends AppFunctionDataTypeMetadata {
    private final String referenceDataType;

    public AppFunctionReferenceTypeMetadata(String referenceDataType, boolean isNullable,
            String description) {
        super(isNullable, description);
        this.referenceDataType = referenceDataType;
    }
}
