/*
 * Answers an app-function request on four sound settings by reading, changing or opening them.
 * torreraSettings checks action and target, initialises the shared EffectManager singleton, then
 * routes to queryStatus, applySetting or navigate. Each of these lowercases the target, matches it
 * against the companion keys and rejects unknown ones through fail. Bose effects go through one
 * BoseAppFunctionUtil, other effects through EffectManager, and the headset key mode through
 * HeadsetKeyMode. Values come in and go out as the shown names in the companion maps, so a value
 * must equal a map key exactly, including case.
 */
package com.miui.torrera.miclaw.functions

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appfunctions.AppFunctionContext
import app.audio.AudioUtils
import bose.audio.BoseAppFunctionUtil
import com.miui.torrera.miclaw.data.TorreRaResult
import effect.EffectManager
import headset.HeadsetKeyMode

/**
 * 音质音效设置的 App Function：查询(get_status)、修改(set)或跳转到(navigate)一个设置项。
 *
 * Targets are the keys named in TorreRaResult: immersive_sound, effect_selection,
 * bose_super_effect_radio_button and headset_mode. Values are the names shown to the user.
 */
class TorreRaAppFunctions {
    /**
     * One helper per instance, shared by the Bose reads in queryStatus and the Bose writes in
     * applySetting.
     */
    private val boseUtil = BoseAppFunctionUtil()

    /**
     * Action and target match case-insensitively; any exception becomes a failed result instead
     * of propagating, as in TorreRaToolService.torreraSettings.
     */
    fun torreraSettings(
        appFunctionContext: AppFunctionContext,
        action: String,
        target: String,
        value: String?,
    ): TorreRaResult {
        val context = appFunctionContext.context
        return try {
            Log.i(TAG, "torreraSettings: action=$action, target=$target, value=$value")
            // The parameters are non-null by type, so only empty strings need catching here.
            if (action.isEmpty() || target.isEmpty()) {
                return fail("缺少 action 或 target")
            }
            val effectManager = EffectManager.getInstance()
            // Runs on every request before any branch, navigate included, so every path reads an
            // initialised manager.
            effectManager.init(context)
            when {
                // Action names match in any case, so "GET_STATUS" is also a query.
                action.equals("get_status", ignoreCase = true) -> queryStatus(context, effectManager, target)
                action.equals("set", ignoreCase = true) -> applySetting(context, effectManager, target, value)
                action.equals("navigate", ignoreCase = true) -> navigate(context, target)
                else -> fail("不支持的 action：$action")
            }
        } catch (e: Exception) {
            // Any Exception thrown in a branch, for example by startActivity or an effect call,
            // ends here instead of reaching the caller.
            Log.e(TAG, "torreraSettings", e)
            // A null exception message shows as "执行失败：null".
            fail("执行失败：${e.message}")
        }
    }

    private fun queryStatus(context: Context, effectManager: EffectManager, target: String): TorreRaResult =
        when (target.lowercase()) {
            KEY_IMMERSIVE_SOUND -> {
                val enabled = isImmersiveSoundEnabled(effectManager)
                TorreRaResult(true, immersiveMessage(enabled), KEY_IMMERSIVE_SOUND, enabled.toString())
            }
            KEY_EFFECT_SELECTION -> {
                // Under Bose the helper names the effect, given which of Dolby and Torrera the
                // device supports.
                val name = if (AudioUtils.isBoseEffectEnabled()) {
                    boseUtil.getSelectedEffect(
                        context,
                        effectManager,
                        effectManager.isSupported(EffectManager.DOLBY_EFFECT),
                        effectManager.isSupported(EffectManager.TORRERA_EFFECT),
                    )
                } else {
                    // EFFECTS keeps its insertion order, so if Dolby and Torrera were both active,
                    // Dolby's name would win; with nothing active the fallback is 原声.
                    EFFECTS.entries.firstOrNull { effectManager.isActive(it.value) }?.key ?: EFFECT_NONE_NAME
                }
                TorreRaResult(true, "当前音效为$name", KEY_EFFECT_SELECTION, name)
            }
            KEY_BOSE_SUPER_EFFECT -> {
                val name = boseUtil.getSpatialEffectName(
                    context,
                    effectManager,
                    effectManager.isSupported(EffectManager.SPATIAL_EFFECT),
                )
                TorreRaResult(true, "当前超级音效为$name", KEY_BOSE_SUPER_EFFECT, name)
            }
            KEY_HEADSET_MODE -> {
                // Any mode other than "volume" reads as music, as on the settings screen.
                val mode = if (HeadsetKeyMode.getMode() == "volume") "volume" else "music"
                // first cannot throw, because mode is "volume" or "music" and both are values in
                // HEADSET_MODES.
                val name = HEADSET_MODES.entries.first { it.value == mode }.key
                TorreRaResult(true, "当前线控功能为$name", KEY_HEADSET_MODE, name)
            }
            else -> fail("不支持的查询目标：$target")
        }

    private fun applySetting(
        context: Context,
        effectManager: EffectManager,
        target: String,
        value: String?,
    ): TorreRaResult {
        // This runs before the target is checked, so an unknown target without a value reports 缺少
        // value.
        if (value.isNullOrEmpty()) {
            return fail("缺少 value")
        }
        return when (target.lowercase()) {
            KEY_IMMERSIVE_SOUND -> {
                // Only true or false in any case pass; toBoolean then reads "TRUE" as true.
                if (!value.equals("true", ignoreCase = true) && !value.equals("false", ignoreCase = true)) {
                    return fail("value 必须为 true 或 false")
                }
                val enabled = value.toBoolean()
                // The current state reads false whenever the spatial effect is unsupported; the
                // effect is written only when that state differs from the request.
                if (isImmersiveSoundEnabled(effectManager) != enabled) {
                    effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, enabled)
                }
                // The message follows the request, even when nothing had to change.
                success(immersiveMessage(enabled))
            }
            KEY_EFFECT_SELECTION -> {
                if (AudioUtils.isBoseEffectEnabled()) {
                    // Only names in BOSE_EFFECTS pass; for example, 均衡 passes position 1 to
                    // setBoseEffect.
                    val position = BOSE_EFFECTS[value] ?: return fail("不支持的音效：$value")
                    boseUtil.setBoseEffect(context, effectManager, position)
                } else {
                    val effect = EFFECTS[value] ?: return fail("不支持的音效：$value")
                    // Choosing 原声 enables NONE_EFFECT rather than disabling the others here.
                    effectManager.setEnabled(effect, true)
                }
                success("音效已设置成$value")
            }
            KEY_BOSE_SUPER_EFFECT -> {
                // The positions are 0, 2, 3 and 4; no name maps to 1.
                val position = BOSE_SUPER_EFFECTS[value] ?: return fail("不支持的超级音效：$value")
                boseUtil.handleSpEffectStatus(context, effectManager, position)
                success("超级音效已设置成$value")
            }
            KEY_HEADSET_MODE -> {
                // For example, 控制音量增加减少 stores "volume" through HeadsetKeyMode.setMode.
                val mode = HEADSET_MODES[value] ?: return fail("不支持的线控功能：$value")
                HeadsetKeyMode.setMode(mode, context)
                success("线控功能已设置成$value")
            }
            else -> fail("不支持的设置目标：$target")
        }
    }

    /**
     * Every target is a row of the headset settings screen, so each one opens that screen.
     */
    private fun navigate(context: Context, target: String): TorreRaResult {
        // The target only decides whether the request is accepted; every accepted target opens the
        // same screen.
        if (target.lowercase() !in TARGETS) {
            return fail("不支持的跳转目标：$target")
        }
        val intent = Intent("miui.intent.action.HEADSET_SETTINGS")
        // The explicit component selects this one activity for the action.
        intent.component = ComponentName("com.miui.torrera", "com.miui.torrera.HeadsetSettingsActivity")
        // Needed because the activity is started from an app function, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return success("已跳转到音质音效设置页面")
    }

    /**
     * && short-circuits, so isEnabled is never asked about an unsupported spatial effect.
     */
    private fun isImmersiveSoundEnabled(effectManager: EffectManager): Boolean =
        effectManager.isSupported(EffectManager.SPATIAL_EFFECT) &&
            effectManager.isEnabled(EffectManager.SPATIAL_EFFECT)

    /**
     * For example, true gives 沉浸声已开启.
     */
    private fun immersiveMessage(enabled: Boolean) = "沉浸声已" + if (enabled) "开启" else "关闭"

    /**
     * Key and value are filled only for a query; other results leave them empty.
     */
    private fun success(message: String) = TorreRaResult(true, message, "", "")

    /**
     * Failures also leave key and value empty, so callers read only the flag and the message.
     */
    private fun fail(message: String) = TorreRaResult(false, message, "", "")

    companion object {
        private const val TAG = "TorreRaAppFunctions"
        private const val KEY_IMMERSIVE_SOUND = "immersive_sound"
        private const val KEY_EFFECT_SELECTION = "effect_selection"
        private const val KEY_BOSE_SUPER_EFFECT = "bose_super_effect_radio_button"
        private const val KEY_HEADSET_MODE = "headset_mode"
        // Only navigate reads this set; the other branches match each key in their when.
        private val TARGETS = setOf(KEY_IMMERSIVE_SOUND, KEY_EFFECT_SELECTION, KEY_BOSE_SUPER_EFFECT, KEY_HEADSET_MODE)

        // Also the fallback name queryStatus reports when no listed effect is active.
        private const val EFFECT_NONE_NAME = "原声"

        /** Effect names of the effect_selection list and the effects they switch on. */
        private val EFFECTS = linkedMapOf(
            "杜比全景声" to EffectManager.DOLBY_EFFECT,
            "小米音效" to EffectManager.TORRERA_EFFECT,
            EFFECT_NONE_NAME to EffectManager.NONE_EFFECT,
        )

        /** Bose effect names, as BoseAppFunctionUtil.getSelectedEffect reports them, and their ids. */
        private val BOSE_EFFECTS = mapOf("经典" to 0, "均衡" to 1)

        /** Super effect names, as BoseAppFunctionUtil.getSpatialEffectName reports them, and their positions. */
        private val BOSE_SUPER_EFFECTS = mapOf(
            "默认原声" to 0,
            "3D环绕" to 2,
            "清澈人声" to 3,
            "更多(即均衡器调节)" to 4,
        )

        /** Headset key mode names and the modes HeadsetKeyMode keeps. */
        private val HEADSET_MODES = mapOf(
            "控制音量增加减少" to "volume",
            "控制上一曲下一曲" to "music",
        )
    }
}
