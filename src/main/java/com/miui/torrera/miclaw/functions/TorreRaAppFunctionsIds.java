/*
 * Supplies the function id that the inventory uses as its map key and metadata id; INSTANCE is the
 * only instance.
 */
package com.miui.torrera.miclaw.functions;

public final class TorreRaAppFunctionsIds {
    public static final TorreRaAppFunctionsIds INSTANCE = new TorreRaAppFunctionsIds();

    public static final String TORRERA_SETTINGS_ID = "com.miui.torrera.miclaw.functions.TorreRaAppFunctions#torreraSettings";

    private TorreRaAppFunctionsIds() {
    }
}
