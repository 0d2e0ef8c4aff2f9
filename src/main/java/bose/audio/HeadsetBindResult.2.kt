package bose.audio

/**
 * headsetName is "NO HEADSET" when no headset id was found.
 */
internal data class HeadsetBindResult(val headsetName: String, val isEarScan: Boolean)
