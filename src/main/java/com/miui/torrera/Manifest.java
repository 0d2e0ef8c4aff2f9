/*
 * Holds a permission name as a string constant in a nested permission class.
 */
package com.miui.torrera;

public final class Manifest {
    public static final class permission {
        public static final String AUDOO_ROUTE_CHOOSER = "com.xiaomi.permission.AUDOO_ROUTE_CHOOSER";
    }
}
