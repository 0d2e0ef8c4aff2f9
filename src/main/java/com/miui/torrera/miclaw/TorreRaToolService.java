/*
 * Handles immersive-sound requests through one public entry, torreraSettings, which rejects an
 * empty action or target, then lazily sets up the shared EffectManager before dispatching by
 * action. The actions "get_status", "set" and "navigate" are matched case-insensitively and each
 * goes to its own private handler. Only the target "immersive_sound" is supported; it maps to
 * EffectManager.SPATIAL_EFFECT for reads and writes, and to a headset settings activity for
 * navigation. Each outcome comes back as a ToolResult success or error message instead of an
 * exception.
 */
package com.miui.torrera.miclaw;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import effect.EffectManager;
import tool.BaseToolService;
import tool.ToolResult;

public class TorreRaToolService extends BaseToolService {

    /**
     * Stays null until ensureInitialized runs; queryStatus, applySetting and
     * isImmersiveSoundEnabled dereference it, so they depend on torreraSettings calling
     * ensureInitialized first.
     */
    private EffectManager soundManager;

    /**
     * Produces JSON such as {"key":"immersive_sound","value":true}; an unsupported effect reads as
     * false, not as an error.
     */
    private ToolResult queryStatus(String target) {
        if ("immersive_sound".equalsIgnoreCase(target)) {
            try {
                JSONObject json = new JSONObject();
                json.put("key", "immersive_sound");
                json.put("value", isImmersiveSoundEnabled());
                return ToolResult.success(json.toString());
            } catch (Exception e) {
                return ToolResult.error("构建结果失败：" + e.getMessage());
            }
        }
        return ToolResult.error("不支持的查询目标：" + target);
    }

    private ToolResult navigate(String target) {
        try {
            if ("immersive_sound".equalsIgnoreCase(target)) {
                Intent intent = new Intent("miui.intent.action.HEADSET_SETTINGS");
                intent.setComponent(new ComponentName("com.miui.torrera", "com.miui.torrera.HeadsetSettingsActivity"));
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return ToolResult.success("已跳转到音质音效设置页面");
            }
            return ToolResult.error("不支持的跳转目标：" + target);
        } catch (Exception e) {
            Log.e("TorreRaToolService", "doNavigate", e);
            return ToolResult.error("跳转失败：" + e.getMessage());
        }
    }

    private ToolResult applySetting(String target, String value) {
        if (TextUtils.isEmpty(value)) {
            return ToolResult.error("缺少 value");
        }
        if ("immersive_sound".equalsIgnoreCase(target)) {
            // Only "true" or "false", in any case, pass this check; "1" or "yes" are rejected here
            // because Boolean.parseBoolean would otherwise read them as false.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                return ToolResult.error("value 必须为 true 或 false");
            }
            boolean enabled = Boolean.parseBoolean(value);
            // Writes only when the state differs, and reports success either way. An unsupported
            // effect reads as false, so a request for true still calls setEnabled.
            if (isImmersiveSoundEnabled() != enabled) {
                soundManager.setEnabled(EffectManager.SPATIAL_EFFECT, enabled);
            }
            return ToolResult.success("沉浸声已" + (enabled ? "开启" : "关闭"));
        }
        return ToolResult.error("不支持的设置目标：" + target);
    }

    /**
     * Calls getInstance and init only while soundManager is null, so later calls reuse the same
     * manager.
     */
    private void ensureInitialized() {
        if (soundManager == null) {
            soundManager = EffectManager.getInstance();
            soundManager.init(getApplicationContext());
        }
    }

    /**
     * The && short-circuit means isEnabled is consulted only when the effect is supported.
     */
    private boolean isImmersiveSoundEnabled() {
        return soundManager.isSupported(EffectManager.SPATIAL_EFFECT)
                && soundManager.isEnabled(EffectManager.SPATIAL_EFFECT);
    }

    public ToolResult torreraSettings(String action, String target, String value) {
        try {
            Log.i("TorreRaToolService", "torreraSettings: action=" + action + ", target=" + target + ", value=" + value);
            // Runs before initialization, so a malformed call never sets up the manager; value is
            // checked later, only for "set".
            if (TextUtils.isEmpty(action) || TextUtils.isEmpty(target)) {
                return ToolResult.error("缺少 action 或 target");
            }
            ensureInitialized();
            if (action.equalsIgnoreCase("get_status")) {
                return queryStatus(target);
            }
            if (action.equalsIgnoreCase("set")) {
                return applySetting(target, value);
            }
            if (action.equalsIgnoreCase("navigate")) {
                return navigate(target);
            }
            return ToolResult.error("不支持的 action：" + action);
        } catch (Exception e) {
            Log.e("TorreRaToolService", "torreraSettings", e);
            return ToolResult.error("执行失败：" + e.getMessage());
        }
    }
}
