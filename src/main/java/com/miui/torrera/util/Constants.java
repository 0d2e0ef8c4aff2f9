/*
 * Integer volume constants: a step of 3 and a starting level of -42, in dB as the names say.
 */
package com.miui.torrera.util;

public class Constants {
    public final static int VOLUME_DIV_DB = 3;
    public final static int INIT_VOLUME_DB = -42;
}
