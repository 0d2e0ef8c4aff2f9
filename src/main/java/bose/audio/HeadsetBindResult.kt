package bose.audio

/**
 * 耳机绑定结果。
 */
data class HeadsetBindResult(
    val deviceId: String,
    val earScanVisible: Boolean,
)
