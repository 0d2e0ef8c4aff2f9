// Stand-in for androidx.appfunctions.AppFunctionSerializable (AndroidX App Functions, not served by
// any registry here): marks a class that app functions take or return.
package androidx.appfunctions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface AppFunctionSerializable {
    boolean isDescribedByKDoc() default false;
}
