/*
 * Holds the string constants the app shares: settings keys, stored volume and mode keys, key=value
 * parameter strings, intent action names, client names, and notification channel and group ids.
 * The three parameter strings share the key sound_transmit_enable and differ only in value (0, 1
 * or 6), so that one key carries off, wireless transmission and hearing assist.
 */
package com.miui.misound;

/**
 * Shared keys, parameter strings, intent actions and client names used across TorreRa. It is never
 * instantiated.
 */
public class TorreRaConstant {
    private TorreRaConstant() {
    }

    //系统中无障碍控制中心 - 无线传声是否开启
    public static final String SYSTEM_SETTINGS_WIRELESS_TRANSMISSION_ENABLE = "system_settings_wireless_transmission_enable";
    //系统中无障碍控制中心 - 听力辅助是否开启
    public static final String SYSTEM_SETTINGS_HEARING_ASSIST_ENABLE = "system_settings_hearing_assist_enable";

    //无线传声音量
    public static final String KEY_TRANSMIT_VOLUME = "sound_transmit_volume";
    //听力辅助音量
    public static final String KEY_HEARING_ASSIST_VOLUME = "mi_hearing_assist_volume";
    //无线传声模式
    public static final String KEY_TRANSMIT_REVERB = "sound_transmit_Reverb";
    //无线传声搜索状态音量(固定)
    public static final String KEY_TRANSMIT_VOLUME_HA = "sound_transmit_volume_ha";
    //状态栏通知开关key
    public static final String KEY_STATUS_BAR_ENABLE = "status_bar_enabled";

    //关闭无线传声
    public static final String PARAM_CLOSE_TRANSMIT = "sound_transmit_enable=0";
    //打开无线传声
    public static final String PARAM_OPEN_TRANSMIT = "sound_transmit_enable=1";
    //打开听力辅助
    public static final String PARAM_OPEN_HEARING_ASSIST = "sound_transmit_enable=6";

    //无线传声 / 听力辅助的 loopback 模式
    public static final String SP_WT_LOOPBACK_MODE = "sound_transmit_loopback_mode";
    /**
     * Paired with SP_WT_LOOPBACK_MODE above: there is one key per mode, so wireless transmission
     * and hearing assist keep separate loopback settings.
     */
    public static final String SP_HA_LOOPBACK_MODE = "mi_hearing_assist_loopback_mode";

    //单独处理实时状态栏的通知
    public static final String ACTION_TRANSMISSION_STATUS_BAR_REFRESH = "miui.misound.TRANSMISSION_STATUS_BAR_REFRESH";
    /**
     * Each mode has its own refresh action, so a receiver can tell from the action alone which
     * status-bar notification to update.
     */
    public static final String ACTION_HEARING_ASSIST_STATUS_BAR_REFRESH = "miui.misound.HEARING_ASSIST_STATUS_BAR_REFRESH";

    public static final String ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH = "miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH";


    //client name
    public static final String KEY_TORRERA_CLIENT_NAME_WT = "miui.misound.transmission";
    /**
     * The two modes get distinct names, and the system UI plugin gets a third, so the three
     * callers can be told apart by name.
     */
    public static final String KEY_TORRERA_CLIENT_NAME_HA = "miui.misound.hearing.assist";
    public static final String KEY_SYSTEMUI_CLIENT_NAME = "miui.systemui.plugin";



    //from app
    public static final String KEY_CONSTANT_FROM_APP = "fromApp";



    /**********
     * 通知相关的属性
     **********/
    //通知的channelId
    public static final String PARAM_NOTIFICATION_CHANNEL_SOUND = "torrera_sound";
    //通知的channel
    public static final String PARAM_NOTIFICATION_CHANNEL_ASSIST = "torrera_assist";
    //通知的channel
    public static final String PARAM_NOTIFICATION_CHANNEL_PROTECT = "torrera_protect";
    //通知的GroupKey
    public static final String PARAM_NOTIFICATION_GROUP_KEY = "torrera_service_notification";
}
