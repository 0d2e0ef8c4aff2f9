// Stand-in for androidx.appfunctions.metadata.AppFunctionSchemaMetadata (AndroidX App Functions, not served by any registry here):
// the predefined schema an app function implements. The app's functions implement none (the
// generated code passes null), so only the type is needed.
package androidx.appfunctions.metadata;

public class AppFunctionSchemaMetadata {
}
