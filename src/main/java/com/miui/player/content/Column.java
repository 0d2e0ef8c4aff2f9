package com.miui.player.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a column name constant of the music provider contract: the SQL type of its values,
 * the unit of a time value, and whether the column is exported to other apps.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum Type {
        TEXT, INT, LONG, DOUBLE
    }

    enum TimeUnit {
        /** The value is not a time. */
        NONE,
        SEC
    }

    Type type();

    TimeUnit timeUnit() default TimeUnit.NONE;

    boolean export() default true;
}
