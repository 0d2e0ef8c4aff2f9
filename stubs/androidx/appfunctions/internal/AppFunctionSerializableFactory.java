// Stand-in for androidx.appfunctions.internal.AppFunctionSerializableFactory (AndroidX App
// Functions, not served by any registry here): converts a serializable class to and from
// AppFunctionData.
package androidx.appfunctions.internal;

import androidx.appfunctions.AppFunctionData;

public interface AppFunctionSerializableFactory<T> {
    T fromAppFunctionData(AppFunctionData appFunctionData);

    AppFunctionData toAppFunctionData(T appFunctionSerializable);

    default AppFunctionData.Builder getAppFunctionDataBuilder(String qualifiedName) {
        return new AppFunctionData.Builder(qualifiedName);
    }
}
