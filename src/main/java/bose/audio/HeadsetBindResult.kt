package bose.audio

/**
 * 耳机绑定结果。
 *
 * headsetName is "NO HEADSET" when no headset id was found.
 */
internal data class HeadsetBindResult(
    val headsetName: String,
    val isEarScan: Boolean,
)
