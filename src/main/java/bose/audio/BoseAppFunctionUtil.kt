/*
 * Drives sound-effect selection on top of EffectManager, TorreRaPreferences and the global
 * "super_effect_type" setting. getSelectedEffect and getSpatialEffectName read which effects are
 * active, store an id and return a display name. handleSpEffectStatus maps a profile position to
 * ten graphic-EQ gains. It pushes them band by band into a lazily created DolbyAudioEffect when
 * one exists, then into the DSP controller, and records the position and effect type.
 * setBoseEffect stores an effect id and enables the matching effect. The Dolby instance and the
 * geqValues/geqBuffer arrays are per-instance state shared across these calls.
 */
package bose.audio

import android.content.Context
import android.provider.Settings
import android.util.Log
import app.audio.AudioUtils
import app.audio.DolbyEffectController
import app.audio.GraphicEqualizerMath
import app.audio.TorreRaPreferences
import app.sound2.SoundIdUtil
import com.miui.torrera.R
import com.dolby.dax.DolbyAudioEffect
import effect.EffectManager

class BoseAppFunctionUtil {
    /**
     * Set by initDolbyIfNeed; it stays null if construction threw, and then setDolbyBand does
     * nothing.
     */
    private var dolbyEffect: DolbyAudioEffect? = null
    /**
     * Evaluated once per instance, on the first isDolbySupported call.
     */
    private val dolbySupported by lazy { AudioUtils.isEqFeatureMaskEnabled() }
    /**
     * Current gain of each of the ten bands; setDolbyBand updates one slot at a time.
     */
    private var geqValues = FloatArray(10)
    /**
     * Sized 20 for the ten bands; fillEqualizerBands decides its layout.
     */
    private val geqBuffer = IntArray(20)

    companion object {
        private const val TAG = "BoseAppFunctionUtil"
    }

    /**
     * An index outside the preset array logs a warning and yields ten zeros, so callers get ten
     * values either way.
     */
    private fun loadGeqPreset(context: Context, index: Int): FloatArray {
        val presets = context.resources.getStringArray(R.array.dax_geq_preset_values)
        return if (index in presets.indices) {
            parseGeq(presets[index])
        } else {
            Log.w(TAG, "getGeqPreset: index $index out of range [0, ${presets.size})")
            FloatArray(10)
        }
    }

    /**
     * When an effect already exists, the early return skips re-registering it with
     * DolbyEffectController. After a failed attempt the field is null, so every later call retries
     * construction and registers the result, null included.
     */
    private fun initDolbyIfNeed() {
        try {
            if (dolbyEffect != null) return
            dolbyEffect = DolbyAudioEffect(0, 0).apply {
                // An effect without control is still kept and registered; only a warning is
                // logged.
                if (!hasControl()) {
                    Log.w(TAG, "initDolbyIfNeed: Dolby effect create but has no control")
                }
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Failed to init DolbyAudioEffect", e)
            dolbyEffect = null
        }
        DolbyEffectController.getInstance().setDolbyEffect(dolbyEffect)
    }

    private fun isDolbySupported(): Boolean = dolbySupported

    /**
     * Each call stores one gain, rebuilds the shared buffer from all ten current values and sends
     * it. Loading a full preset therefore sends ten partially updated curves, with the last one
     * complete.
     */
    private fun setDolbyBand(index: Int, value: Float) {
        if (dolbyEffect == null) return
        geqValues[index] = value
        GraphicEqualizerMath.fillEqualizerBands(index, geqBuffer, geqValues)
        DolbyEffectController.getInstance().setGraphicEqualizerBandGains(geqBuffer)
        setGeqValues(geqValues)
    }

    /**
     * The same offset is added to every band: computeWeightedGain when the EQ feature mask is
     * enabled, otherwise 0. For example, gains 2 and -1 with an offset of 3 become 5 and 2.
     */
    private fun applyGeqToSettings(context: Context, fs: FloatArray) {
        val maxGain = if (isDolbySupported()) {
            GraphicEqualizerMath.computeWeightedGain(fs).toFloat()
        } else 0f
        for (i in fs.indices) {
            SoundIdUtil.getDspController().setBandGain(context, i, fs[i] + maxGain)
        }
    }

    private fun setSuperEffectType(
        context: Context,
        audioEffectCenter: EffectManager,
        spEffectType: String?,
        spatialAudio: Boolean
    ) {
        Log.d(TAG, "setSuperEffectType spEffectType=$spEffectType, spatialAudio=$spatialAudio")
        // spEffectType is null when handleSpEffectStatus got an unknown position.
        Settings.Global.putString(context.contentResolver, "super_effect_type", spEffectType)
        audioEffectCenter.setEnabled(EffectManager.SPATIAL_EFFECT, spatialAudio)
    }

    // ==================== GEQ 解析 ====================

    private fun parseGeq(s: String): FloatArray {
        // An empty string leaves no parts after trailing empties are dropped, giving ten zeros.
        // "1.5,-2,x,4" gives 1.5 and -2, then stops at "x" and leaves the rest at zero. Tokens
        // past the tenth are ignored.
        val result = FloatArray(10)
        val parts = s.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val len = minOf(parts.size, result.size)
        for (i in 0 until len) {
            try {
                result[i] = parts[i].toFloat()
            } catch (e: NumberFormatException) {
                Log.e(TAG, "", e)
                break
            }
        }
        return result
    }

    private fun setGeqValues(values: FloatArray) {
        // Replaces the reference, so later setDolbyBand writes mutate the array passed in.
        geqValues = values
    }

    fun getSelectedEffect(
        context: Context,
        audioEffectCenter: EffectManager,
        dolbyEnabled: Boolean,
        torreraEnabled: Boolean
    ): String {
        // An effect counts as on only when the caller's flag and EffectManager both say so.
        val isDolbyOn = dolbyEnabled && audioEffectCenter.isActive(EffectManager.DOLBY_EFFECT)
        val isTorreRaOn = torreraEnabled && audioEffectCenter.isActive(EffectManager.TORRERA_EFFECT)
        Log.d(TAG, "getSelectedEffect: dolbyActive=$isDolbyOn, torreraActive=$isTorreRaOn")
        // Dolby wins when both are on, and when neither is on the result falls back to the same id
        // 0 and name as Dolby.
        val id = when {
            isDolbyOn -> 0
            isTorreRaOn -> 1
            else -> 0
        }
        TorreRaPreferences.getInstance(context)
            .setBoseEffectId(id)

        return when {
            isDolbyOn -> "\u7ecf\u5178"
            isTorreRaOn -> "\u5747\u8861"
            else -> "\u7ecf\u5178"
        }
    }

    fun getSpatialEffectName(
        context: Context,
        audioEffectCenter: EffectManager,
        spatialEnabled: Boolean
    ): String {
        val isSpatialOn = spatialEnabled && audioEffectCenter.isActive(EffectManager.SPATIAL_EFFECT)
        val spId = TorreRaPreferences.getInstance(context).selectSpeffectId
        Log.d(TAG, "doGet: spatialActive=$isSpatialOn, spEffectId=$spId")
        val spEffectType: String
        val name: String
        val id: Int
        // An active spatial effect overrides the stored id. Otherwise only stored ids 3 and 4
        // survive; any other value, including 2 with spatial off, is saved back as 0 with type
        // "Default".
        if (isSpatialOn) {
            id = 2
            spEffectType = "Surround_3d"
            name = "3D\u73af\u7ed5"
        } else {
            when (spId) {
                3 -> { id = 3; spEffectType = "Clear_Voice"; name = "\u6e05\u6f88\u4eba\u58f0" }
                4 -> { id = 4; spEffectType = "Custom"; name = "\u66f4\u591a(\u5373\u5747\u8861\u5668\u8c03\u8282)" }
                else -> { id = 0; spEffectType = "Default"; name = "\u9ed8\u8ba4\u539f\u58f0" }
            }
        }
        TorreRaPreferences.getInstance(context)
            .setSelectSpeffectId(id)
        Settings.Global.putString(context.contentResolver, "super_effect_type", spEffectType)
        return name
    }

    fun handleSpEffectStatus(context: Context, audioEffectCenter: EffectManager, position: Int) {
        var fs: FloatArray
        var spEffectType: String?
        var spatialAudio: Boolean

        // Positions 0, 2 and 3 use preset row 0 and differ only in effect type and spatial flag.
        // Position 1 or any other value gets zero gains and a null type, yet is still saved as the
        // selected id.
        when (position) {
            0 -> {
                fs = loadGeqPreset(context, 0)
                spEffectType = "Default"
                spatialAudio = false
            }
            2 -> {
                fs = loadGeqPreset(context, 0)
                spEffectType = "Surround_3d"
                spatialAudio = true
            }
            3 -> {
                fs = loadGeqPreset(context, 0)
                spEffectType = "Clear_Voice"
                spatialAudio = false
            }
            4 -> {
                // A nonzero id picks that preset row; 0 uses the custom curve stored in
                // preferences.
                val geqId = TorreRaPreferences.getInstance(context).getSelectGeqId()
                fs = if (geqId != 0) loadGeqPreset(context, geqId) else
                        TorreRaPreferences.getInstance(context).getCustomGeq()
                spEffectType = "Custom"
                spatialAudio = false
            }
            else -> {
                Log.w(TAG, "handleSPEffectStatus unknow profile position")
                fs = FloatArray(10)
                spEffectType = null
                spatialAudio = false
            }
        }

        // Must run before the check below so that dolbyEffect reflects creation; the DSP gains are
        // applied whether or not Dolby exists.
        initDolbyIfNeed()
        if (dolbyEffect != null) {
            for (i in fs.indices) setDolbyBand(i, fs[i])
        }
        applyGeqToSettings(context, fs)
        TorreRaPreferences.getInstance(context).setSelectSpeffectId(position)
        setSuperEffectType(context, audioEffectCenter, spEffectType, spatialAudio)
    }

    fun setBoseEffect(context: Context, audioEffectCenter: EffectManager, position: Int) {
        Log.d(TAG, "setBoseEffect position $position")
        // The id is written and then read back, so the enabled effect follows what preferences
        // return: 0 enables Dolby, 1 enables torrera, anything else enables NONE_EFFECT.
        TorreRaPreferences.getInstance(context).setBoseEffectId(position)
        val boseEffect = TorreRaPreferences.getInstance(context).boseEffectId
        val name = when (boseEffect) {
            0 -> "dolby"
            1 -> "torrera"
            else -> "none"
        }
        when (name) {
            "dolby" -> audioEffectCenter.setEnabled(EffectManager.DOLBY_EFFECT, true)
            "torrera" -> audioEffectCenter.setEnabled(EffectManager.TORRERA_EFFECT, true)
            "none" -> audioEffectCenter.setEnabled(EffectManager.NONE_EFFECT, true)
        }
    }
}
