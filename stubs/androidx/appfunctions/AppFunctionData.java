// Stand-in for androidx.appfunctions.AppFunctionData (AndroidX App Functions, not served by any
// registry here): the values of one serializable class, kept in an android.os.Bundle under the
// class's qualified name.
package androidx.appfunctions;

import android.os.Bundle;

public class AppFunctionData {
    private final String qualifiedName;
    private final Bundle values;

    private AppFunctionData(String qualifiedName, Bundle values) {
        this.qualifiedName = qualifiedName;
        this.values = values;
    }

    /** The same data, checked to be of the class named; another class throws. */
    public AppFunctionData getAppFunctionDataWithSpec(String className) {
        if (!qualifiedName.equals(className)) {
            throw new IllegalArgumentException(
                    "Data of " + qualifiedName + " read as " + className);
        }
        return this;
    }

    public Boolean getBooleanOrNull(String key) {
        return values.containsKey(key) ? values.getBoolean(key) : null;
    }

    public String getStringOrNull(String key) {
        return values.getString(key);
    }

    public static class Builder {
        private final String qualifiedName;
        private final Bundle values = new Bundle();

        public Builder(String qualifiedName) {
            this.qualifiedName = qualifiedName;
        }

        public Builder setBoolean(String key, boolean value) {
            values.putBoolean(key, value);
            return this;
        }

        public Builder setString(String key, String value) {
            values.putString(key, value);
            return this;
        }

        public AppFunctionData build() {
            return new AppFunctionData(qualifiedName, new Bundle(values));
        }
    }
}
