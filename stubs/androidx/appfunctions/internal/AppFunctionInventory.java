// Stand-in for androidx.appfunctions.internal.AppFunctionInventory (AndroidX App Functions, not
// served by any registry here): the metadata of an app's functions, by function id, and of the
// data types they share.
package androidx.appfunctions.internal;

import androidx.appfunctions.metadata.AppFunctionComponentsMetadata;
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata;

import java.util.Map;

public interface AppFunctionInventory {
    AppFunctionComponentsMetadata getComponentsMetadata();

    Map<String, CompileTimeAppFunctionMetadata> getFunctionIdToMetadataMap();
}
