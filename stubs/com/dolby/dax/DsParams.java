// Stand-in for the Dolby DAX SDK's com.dolby.dax.DsParams: the DAP parameters the app sets, each
// with the int id that DolbyAudioEffect.setDapParameter takes.
package com.dolby.dax;

public enum DsParams {
    GraphicEqualizerBandGains(0x67657167);

    private final int id;

    DsParams(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }
}
