package com.miui.misound.database;

/**
 * Column names of the assistant table created in TorreRaOpenHelper.
 */
public class AssistantColumn {
    private AssistantColumn() {
    }

    public static String PACKAGE_NAME = "_package_name";
    public static String ID = "_id";
    public static String VOLUME = "_volume";
    public static String DEVICE = "_device";
}
