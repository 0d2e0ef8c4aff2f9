/*
 * Column names for the customized_sound table that TorreRaOpenHelper creates and
 * CustomizedSoundDbMaster reads and writes.
 */
package com.miui.misound.database;

public final class CustomizedSoundColumn {
    public static final String ID = "_id";
    public static String NAME = "_name";
    public static String LEFT = "_left";
    public static String RIGHT = "_right";
    public static String UPDATE_TIME = "_update_time";
}
