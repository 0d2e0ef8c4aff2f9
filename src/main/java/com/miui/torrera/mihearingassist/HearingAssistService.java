/*
 * Runs a foreground, bound service that switches between two live audio modes, hearing assist and
 * transmission. Each mode starts the shared controller's record-and-play path only while a
 * Bluetooth headset or A2DP device is connected. Start and stop requests come through the binder's
 * startOrStopTransmission and are queued on the main handler with delays. startTransmission and
 * stopTransmission then flip the active flags, global settings, audio parameters, focus and status
 * bar state, and dispatchRecordState reports the controller's running state to registered
 * callbacks. Bluetooth broadcasts, audio focus loss and the start of matching call activities all
 * stop whichever modes are active.
 */
package com.miui.torrera.mihearingassist;

import android.app.IActivityController;
import android.app.MiuiStatusBarManager;
import android.app.MiuiStatusBarState;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.miui.torrera.R;
import com.miui.torrera.transaudioient.WirelessTransmissionActivity;

import headset.ITransmissionCallback;
import com.miui.torrera.ITransmitAidlInterface;

import app.audio.AesCipher;
import app.audio.MqsReporter;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active flags, callbacks map, handler and controller are read by the broadcast receiver, the
 * handler, binder calls and the activity controller callback. Only startTransmission and
 * refreshStatusBar synchronize on lock.
 */
public class HearingAssistService extends Service {

    /**
     * These values are both mode types and handler message codes. For either mode, TRANSMISSION -
     * type gives the other one (1 - 0 = 1, 1 - 1 = 0).
     */
    private static final int HEARING_ASSIST = 0;
    private static final int TRANSMISSION = 1;

    /**
     * These handler codes must stay different from the two mode values, because
     * sendStateChangeMessage clears pending messages by code.
     */
    private static final int CHECK_RESUME = 2;
    private static final int BT_STATE_CHANGE = 3;
    private static final int BT_A2DP_STATE_CHANGE = 4;
    private static final int CHECK_RECORD_FORCE_USE = 5;
    /**
     * Used as the handler delay, in milliseconds, after Bluetooth SCO audio connects before the
     * record force-use check runs.
     */
    private static final int SCO_AUDIO_STATE_DELAY_MS = 1000;

    private static final String TAG = "HearingAssistService";

    /**
     * Global settings written as 1 or 0, set to 1 while the matching mode runs. They are reset to
     * 0 on create, on shutdown and on each stop.
     */
    private static final String WIRECHANNEL_ENABLE = "system_settings_wireless_transmission_enable";
    private static final String HACHANNEL_ENABLE = "system_settings_hearing_assist_enable";

    /**
     * Names of shared preference files and keys that hold the per-mode volume, and reverb for
     * transmission, read at each start.
     */
    private static final String MI_HEARING_ASSIST_LOOPBACK_MODE = "mi_hearing_assist_loopback_mode";
    private static final String MI_HEARING_ASSIST_VOLUME = "mi_hearing_assist_volume";

    private static final String SOUND_TRANSMIT_LOOPBACK_MODE = "sound_transmit_loopback_mode";
    private static final String SOUND_TRANSMIT_REVERB = "sound_transmit_Reverb";
    private static final String SOUND_TRANSMIT_VOLUME = "sound_transmit_volume";

    /**
     * A single receiver class serves two registrations: one for system Bluetooth and shutdown
     * broadcasts, one for the app's own exit and status bar refresh actions. Most events only post
     * handler messages, so the real work runs on the main handler.
     */
    class StateReceiver extends BroadcastReceiver {
        StateReceiver() {
        }

        /**
         * A null action is ignored. Actions that neither registration lists fall through the
         * switch with no effect.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(HearingAssistService.TAG, "onReceive: " + action);
                switch (action) {
                    case "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED":
                        // Defaults to -1 when the extra is missing, which matches neither branch,
                        // so such an intent does nothing.
                        int extraState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                        if (extraState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                            Log.d(HearingAssistService.TAG, "onReceive: STATE_AUDIO_CONNECTED");
                            // Defers the record force-use check by one second after SCO audio
                            // comes up, instead of running it inside the broadcast.
                            sendStateChangeMessage(CHECK_RECORD_FORCE_USE, SCO_AUDIO_STATE_DELAY_MS);
                            return;
                        } else if (extraState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                            Log.d(HearingAssistService.TAG, "onReceive: STATE_AUDIO_DISCONNECTED");
                            // Each active mode is stopped only if SCO is reported off, so a
                            // disconnect event while SCO is still on leaves running modes alone.
                            if (hearingAssistActive && !audioManager.isBluetoothScoOn()) {
                                stopTransmission(HEARING_ASSIST);
                            }
                            if (transmissionActive && !audioManager.isBluetoothScoOn()) {
                                stopTransmission(TRANSMISSION);
                                break;
                            }
                        }
                        break;
                    // Posted as BT_A2DP_STATE_CHANGE, which handles the change with
                    // activeDeviceChanged true. Any active mode is then stopped even while a
                    // device is still connected.
                    case "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED":
                        sendStateChangeMessage(BT_A2DP_STATE_CHANGE, 0);
                        return;
                    // All four events lead to the same check. It stops active modes only if no
                    // headset or A2DP profile is connected anymore.
                    case "android.bluetooth.adapter.action.STATE_CHANGED":
                    case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED":
                    case "android.bluetooth.device.action.ACL_CONNECTED":
                    case "android.bluetooth.device.action.ACL_DISCONNECTED":
                        sendStateChangeMessage(BT_STATE_CHANGE, 0);
                        return;
                    // Clears both enable flags so the global settings do not read as active after
                    // a reboot.
                    case "android.intent.action.ACTION_SHUTDOWN":
                        setGlobalSetting(HearingAssistService.HACHANNEL_ENABLE, false);
                        setGlobalSetting(HearingAssistService.WIRECHANNEL_ENABLE, false);
                        Log.d(HearingAssistService.TAG, "reset transGlobalSettings false for ACTION_SHUTDOWN");
                        return;
                    // Only acts when hearing assist is active. It then releases the transmission
                    // focus, stops the mode, drops the foreground notification and stops the
                    // service. The exit intent is ignored while only transmission runs.
                    case "miui.torrera.HEARING_ASSIST_EXIT":
                        if (hearingAssistActive) {
                            if (transmissionFocusRequest != null) {
                                audioManager.abandonAudioFocusRequest(transmissionFocusRequest);
                            }
                            stopTransmission(HEARING_ASSIST);
                            stopForeground(true);
                            stopSelf();
                            break;
                        }
                        break;
                    case "miui.torrera.HEARING_ASSIST_STATUS_BAR_REFRESH":
                        // Missing extras count as true. The flag is stored before the refresh,
                        // which reads it under the lock.
                        mShowHAStatusBar = intent.getBooleanExtra("status_bar_enabled", true);
                        refreshStatusBar("HearingAssist");
                        return;
                    case "miui.torrera.TRANSMISSION_STATUS_BAR_REFRESH":
                        mShowWTStatusBar = intent.getBooleanExtra("status_bar_enabled", true);
                        refreshStatusBar("Transmission");
                        return;
                }
            }
        }
    }

    /**
     * Registered with the activity manager so every activity start passes through
     * activityStarting. Holding the service weakly means a live registration does not keep the
     * service object alive.
     */
    public static class ActivityMonitor extends IActivityController.Stub {
        private String mCurActivity;

        private final WeakReference<HearingAssistService> mHearingAssistService;

        public ActivityMonitor(HearingAssistService context) {
            mHearingAssistService = new WeakReference<>(context);
        }

        /**
         * Returns true only when the class name differs from the last one seen, so repeated starts
         * of the same activity trigger at most one stop. TextUtils.equals treats two nulls as
         * equal.
         */
        private boolean updateCurrentActivity(String curActivity) {
            if (TextUtils.equals(curActivity, this.mCurActivity)) {
                return false;
            }
            this.mCurActivity = curActivity;
            return true;
        }

        /**
         * Matches the pair of activity class and package against three fixed pairs built from
         * AesCipher.decrypt results. A pair matches only when both the activity and the package
         * are equal.
         */
        private boolean isCallActivity(String curActivity, String packageName) {
            String str = AesCipher.decrypt("") + ".plugin.voip.ui.VideoActivity";
            String str2 = AesCipher.decrypt("");
            if (TextUtils.equals(curActivity, str) && TextUtils.equals(packageName, str2)) {
                return true;
            }
            String str3 = AesCipher.decrypt("") + ".plugin.multitalk.ui.MultiTalkMainUI";
            String str4 = AesCipher.decrypt("");
            if (TextUtils.equals(curActivity, str3) && TextUtils.equals(packageName, str4)) {
                return true;
            }
            String str5 = AesCipher.decrypt("");
            String str6 = AesCipher.decrypt("");
            return TextUtils.equals(curActivity, str5) && TextUtils.equals(packageName, str6);
        }

        /**
         * Returning true lets the resume proceed; this monitor never blocks activities.
         */
        public boolean activityResuming(String pkg) {
            return true;
        }

        /**
         * Always returns true, so starts are never vetoed; the method only watches for call
         * screens.
         */
        public boolean activityStarting(Intent intent, String pkg) {
            String curActivity = null;
            HearingAssistService assistService = this.mHearingAssistService.get();
            if (assistService == null) {
                return true;
            }

            if (intent != null && intent.getComponent() != null) {
                curActivity = intent.getComponent().getClassName();
            }
            // The current activity is updated before the call check, so a non-call start still
            // resets the last-seen name. Returning to a call screen later then counts as a change.
            if (!updateCurrentActivity(curActivity) || !isCallActivity(curActivity, pkg)) {
                return true;
            }

            Log.d(HearingAssistService.TAG, "ActivityController->activityStarting: curActivity " + curActivity);
            // Stops active modes only if the last dispatch reported the controller as running.
            assistService.restoreAfterFocusLoss();
            return true;
        }

        /**
         * These callbacks return fixed values and never touch the service.
         */
        public boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, long timeMillis, String stackTrace) {
            return true;
        }

        public int appEarlyNotResponding(String processName, int pid, String annotation) {
            return 0;
        }

        public int appNotResponding(String processName, int pid, String processStats) {
            return 0;
        }

        public int systemNotResponding(String msg) {
            return 0;
        }
    }

    /**
     * Runs mode starts and Bluetooth checks. A weak reference lets queued messages outlive the
     * service without holding it. If the service was collected, the message is dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<HearingAssistService> service;

        public MainHandler(HearingAssistService service) {
            super();
            this.service = new WeakReference<>(service);
        }

        /**
         * Start messages call startTransmission and then refresh that mode's status bar state, so
         * the refresh sees the new active flag.
         */
        @Override
        public void handleMessage(Message msg) {
            HearingAssistService hearingAssistService = this.service.get();
            if (hearingAssistService != null) {
                switch (msg.what) {
                    case HearingAssistService.HEARING_ASSIST:
                        hearingAssistService.startTransmission(HearingAssistService.HEARING_ASSIST);
                        hearingAssistService.refreshStatusBar("HearingAssist");
                        return;
                    case HearingAssistService.TRANSMISSION:
                        hearingAssistService.startTransmission(HearingAssistService.TRANSMISSION);
                        hearingAssistService.refreshStatusBar("Transmission");
                        return;
                    // Runs before the delayed start message. If SCO is off, it requests transient
                    // focus with the hearing assist request and starts Bluetooth SCO. If SCO is
                    // already on, it does nothing.
                    case HearingAssistService.CHECK_RESUME:
                        AudioManager audioManager = hearingAssistService.audioManager;
                        if (audioManager != null && !audioManager.isBluetoothScoOn()) {
                            hearingAssistService.audioManager.requestAudioFocus(hearingAssistService.hearingAssistFocusRequest);
                            hearingAssistService.audioManager.startBluetoothSco();
                            return;
                        }
                        return;
                    // The false argument means active modes stop only when no Bluetooth audio
                    // profile is connected.
                    case HearingAssistService.BT_STATE_CHANGE:
                        Log.d(HearingAssistService.TAG, "handleMessage: BT_STATE_CHANGE");
                        hearingAssistService.handleBluetoothStateChange(false);
                        return ;
                    // The true argument stops active modes regardless of connection state.
                    case HearingAssistService.BT_A2DP_STATE_CHANGE:
                        hearingAssistService.handleBluetoothStateChange(true);
                        return ;
                    // Resets record force use to none, but only while the controller is running
                    // and a force-use value is set.
                    case HearingAssistService.CHECK_RECORD_FORCE_USE:
                        Log.d(HearingAssistService.TAG, "handleMessage: CHECK_RECORD_FORCE_USE");
                        HearingAssistImpl hearingAssistImpl = hearingAssistService.controller;
                        if (hearingAssistImpl != null && hearingAssistImpl.isRunning() && AudioSystem.getForceUse(AudioSystem.FOR_RECORD) != AudioSystem.FORCE_NONE) {
                            AudioSystem.setForceUse(AudioSystem.FOR_RECORD, AudioSystem.FORCE_NONE);
                            return ;
                        } else {
                            return ;
                        }
                }
            }

        }
    }

    /**
     * Created in onCreate and set to null in onDestroy. Both start paths share this one
     * controller, and either stop path stops it.
     */
    private HearingAssistImpl controller;
    /**
     * Keyed by the callback's getCurrentMode name. Registering the same name again replaces the
     * earlier callback. The map is set to null in onDestroy, so each reader checks for null.
     */
    private Map<String, ITransmissionCallback> callbacks;

    /**
     * At most one of these flags changes per call to startTransmission or stopTransmission. They
     * drive the status bar state and the stop checks.
     */
    boolean hearingAssistActive;
    boolean transmissionActive;
    /**
     * Status bar visibility wishes from the app. Hearing assist starts shown and transmission
     * starts hidden until a refresh broadcast says otherwise.
     */
    volatile boolean mShowHAStatusBar = true;
    volatile boolean mShowWTStatusBar;
    /**
     * Copy of controller.isRunning() taken at the last dispatch. restoreAfterFocusLoss acts only
     * when it is true.
     */
    private volatile boolean audioReady;
    AudioManager audioManager;
    private SharedPreferences hearingAssistPrefs;
    private SharedPreferences transmissionPrefs;
    private int hearingAssistVolume;
    private int transmissionVolume;
    private int transmissionReverb;
    /**
     * Set to false while a start is queued by playOrStopTransmission, so stops in that window do
     * not dispatch. startTransmission sets it back to true.
     */
    boolean stateChangeEnabled = true;
    /**
     * Starts as true so startTransmission refuses work until onCreate finishes. It is set to true
     * again first thing in onDestroy.
     */
    volatile boolean destroyed = true;

    /**
     * Guards startTransmission against refreshStatusBar, so a status bar refresh never sees a
     * half-started mode.
     */
    private final Object lock = new Object();
    private MainHandler handler;
    private ActivityMonitor monitor;
    private StateReceiver stateReceiver;
    private StateReceiver appStateReceiver;
    private HearingAssistBinder binder;

    /**
     * True only with an enabled default adapter and the headset or A2DP profile in the connected
     * state. A device without Bluetooth gives false.
     */
    private boolean isBluetoothAudioConnected() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null && defaultAdapter.isEnabled()
                && (defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || defaultAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Type 0 accepts two callback names and type 1 accepts one. Any other type or name is
     * rejected, so dispatchRecordState reaches only these callbacks.
     */
    private boolean isWhiteList(int type, String callbackName) {
        if (type == 0) {
            return TextUtils.equals(callbackName, "miui.systemui.plugin") || TextUtils.equals(callbackName, "miui.torrera.hearing.assist");
        }
        return type == 1 && TextUtils.equals(callbackName, "miui.torrera.transmission");
    }

    /**
     * Called from the controller's amplitude listener. Forwards each level to every callback whose
     * key contains "torrera". A RemoteException from one entry is logged and the loop goes on to
     * the next.
     */
    private void notifyCallbacks(int amplitude) {
        if (callbacks != null) {
            for (Map.Entry<String,ITransmissionCallback> entry : callbacks.entrySet()) {
                if (entry.getKey().contains("torrera")) {
                    try {
                        entry.getValue().setVolumeLevel(amplitude);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The AIDL entry point returned from onBind. Calls arrive on binder threads and forward to the
     * service through a weak reference.
     */
    private static class HearingAssistBinder extends ITransmitAidlInterface.Stub {

        private WeakReference<HearingAssistService> service;

        public HearingAssistBinder(HearingAssistService hearingAssistService) {
            super();
            this.service = new WeakReference<>(hearingAssistService);
        }

        @Override
        public boolean getWirelessMicrophoneStatus() {
            Log.i(HearingAssistService.TAG, "getWirelessMicrophoneStatus");
            return this.service.get().isTransmissionActive();
        }

        /**
         * Forwards to playOrStopTransmission, which posts the start through the handler, so the
         * actual start happens later on the main thread.
         */
        @Override
        public void startOrStopTransmission(boolean stop, int type) {
            if (this.service.get() == null) {
                return;
            }
            Log.i(HearingAssistService.TAG, "startOrStopTransmission");
            this.service.get().playOrStopTransmission(stop, type);
        }

        /**
         * The name comes from a remote call to the callback itself. A null name means nothing is
         * stored.
         */
        @Override
        public void registerCallBack(ITransmissionCallback iTransmissionCallback) throws RemoteException {
            if (this.service.get() != null) {
                String name = iTransmissionCallback.getCurrentMode();
                if (name != null) {
                    Log.d(HearingAssistService.TAG, "registerCallBack: " + name);
                    this.service.get().callbacks.put(name, iTransmissionCallback);
                }
            }
        }

        /**
         * Removes by the name the callback reports now, not by object identity.
         */
        @Override
        public void unregisterCallBack(ITransmissionCallback iTransmissionCallback) throws RemoteException {
            if (this.service.get() != null) {
                String name = iTransmissionCallback.getCurrentMode();
                if (name != null) {
                    Log.d(HearingAssistService.TAG, "unregisterCallBack: " + name);
                    this.service.get().removeCallback(name);
                }
            }
        }
    }

    /**
     * Listener for the hearing assist request. It only logs and never stops a mode.
     */
    private final AudioManager.OnAudioFocusChangeListener focusLogListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        // android.media.AudioManager.OnAudioFocusChangeListener
        public void onAudioFocusChange(int focusChange) {
            Log.i(HearingAssistService.TAG, "onAudioFocusChange: ");
        }
    };

    /**
     * Transient, media-usage focus that accepts delayed gain, requested in CHECK_RESUME before SCO
     * is started.
     */
    final AudioFocusRequest hearingAssistFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this.focusLogListener).build();

    /**
     * Both permanent and transient loss stop active modes. Other changes, such as a loss where
     * ducking is allowed, are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focusLossListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        // android.media.AudioManager.OnAudioFocusChangeListener
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                restoreAfterFocusLoss();
            }
        }
    };
    /**
     * Full, media-usage focus requested by both start paths. It is abandoned on exit and in
     * onDestroy.
     */
    final AudioFocusRequest transmissionFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(focusLossListener).build();


    /**
     * Gets the activity manager service by reflection and installs the monitor with
     * setActivityController(monitor, false). Any reflection failure is rethrown as a
     * RuntimeException out of onCreate.
     */
    private void registerActivityController() {
        try {
            Object invoke = Class.forName("android.app.ActivityManager").getDeclaredMethod("getService", new Class[0]).invoke(null, new Object[0]);
            invoke.getClass().getMethod("setActivityController", new Class[]{IActivityController.class, Boolean.TYPE}).invoke(invoke, monitor, false);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e2) {
            throw new RuntimeException(e2);
        } catch (IllegalAccessException e3) {
            throw new RuntimeException(e3);
        } catch (ClassNotFoundException e4) {
            throw new RuntimeException(e4);
        }
    }

    /**
     * Same reflective call with a null controller, which clears the registration.
     */
    private void unregisterActivityController() {
        try {
            Object invoke = Class.forName("android.app.ActivityManager").getDeclaredMethod("getService", new Class[0]).invoke(null, new Object[0]);
            invoke.getClass().getMethod("setActivityController", new Class[]{IActivityController.class, Boolean.TYPE}).invoke(invoke, null, false);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e2) {
            throw new RuntimeException(e2);
        } catch (IllegalAccessException e3) {
            throw new RuntimeException(e3);
        } catch (ClassNotFoundException e4) {
            throw new RuntimeException(e4);
        }
    }

    /**
     * Removes the status bar state registered under the given tag, which is either "HearingAssist"
     * or "Transmission".
     */
    public void destroyStatusBarPrompt(String tag) {
        Log.d(TAG, "destroyStatusBarPrompt: ");
        MiuiStatusBarManager.clearState(this, tag);
    }

    public boolean isTransmissionActive() {
        return transmissionActive;
    }


    /**
     * Sends the controller's running state, not the mode flag, to whitelisted callbacks for the
     * given type. So after a failed start, clients are told false.
     */
    public void dispatchRecordState(int type) {
        audioReady = controller.isRunning();
        Map<String, ITransmissionCallback> map = callbacks;
        if (map != null) {
            try {
                for (Map.Entry<String, ITransmissionCallback> entry : map.entrySet()) {
                    if (isWhiteList(type, entry.getKey())) {
                        entry.getValue().setTransmissionEnabled(audioReady);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops both modes when audio was last reported running. It is used for focus loss and for
     * call activity starts.
     */
    void restoreAfterFocusLoss() {
        if (audioReady) {
            if (transmissionActive) {
                stopTransmission(TRANSMISSION);
            }
            if (hearingAssistActive) {
                stopTransmission(HEARING_ASSIST);
            }
        }
    }

    /**
     * Stops at most one mode, hearing assist if active, otherwise transmission. After that, every
     * registered callback is told setSoundEnabled(false) on any Bluetooth event, whether or not a
     * mode was active.
     */
    void handleBluetoothStateChange(boolean activeDeviceChanged) {
        if ((hearingAssistActive || transmissionActive) && ((activeDeviceChanged || !isBluetoothAudioConnected()))) {
            AudioManager audioManager = this.audioManager;
            if (audioManager != null && audioManager.isBluetoothScoOn()) {
                this.audioManager.stopBluetoothSco();
                Log.d(TAG, "stop sco in bt change");
                AudioSystem.setForceUse(AudioSystem.FOR_RECORD, AudioSystem.FORCE_BT_SCO);
            }
            // Example: with only transmission active, hearingAssistActive is false, so this stops
            // TRANSMISSION.
            stopTransmission(!this.hearingAssistActive ? TRANSMISSION : HEARING_ASSIST);
        }
        Map<String, ITransmissionCallback> map = this.callbacks;
        if (map != null) {
            try {
                for (Map.Entry<String, ITransmissionCallback> entry : map.entrySet()) {
                    ITransmissionCallback iTransmissionCallback = entry.getValue();
                    Log.d(TAG, "handleMessage: onBTStateChange");
                    iTransmissionCallback.setSoundEnabled(false);
                }
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types other than 0 and 1 are ignored. A stop cancels any pending start of that type before
     * stopping.
     */
    public void playOrStopTransmission(boolean stop, int type) {
        Log.i(TAG, "playOrStopTransmission started " + stop + " mode " + type);
        if (type == HEARING_ASSIST || type == TRANSMISSION) {
            int delay = 0;
            if (stop) {
                handler.removeMessages(type);
                stopTransmission(type);
                return;
            }
            // Switching modes stops the other mode first and pushes everything back 600 ms.
            // Example: a hearing assist start while transmission runs posts CHECK_RESUME at 600 ms
            // and the start at 1400 ms. Without a conflict, it posts them at 0 and 800 ms.
            if ((type == HEARING_ASSIST && transmissionActive)
                    || (type == TRANSMISSION && hearingAssistActive)) {
                stopTransmission(TRANSMISSION - type);
                delay = 600;
            }
            // Set after the other mode is stopped, so that stop still dispatches, while later
            // stops before the start do not.
            stateChangeEnabled = false;
            sendStateChangeMessage(CHECK_RESUME, delay);
            sendStateChangeMessage(type, delay + 800);
        }
    }

    /**
     * Shows the state for a tag only if its wish flag and its active flag are both true; otherwise
     * it clears it.
     */
    void refreshStatusBar(String tag) {
        // lock 和 startTransmission()的lock是同一个
        synchronized (this.lock) {
            Log.i(TAG, String.format("refreshStatusBar: %s mIsShowHAStatusBar %s mIsShowWTStatusBar %s mHearingAssistEnabled %s mWirelessTransmissionEnabled %s", tag, Boolean.valueOf(this.mShowHAStatusBar), Boolean.valueOf(this.mShowWTStatusBar), Boolean.valueOf(this.hearingAssistActive), Boolean.valueOf(this.transmissionActive)));
            // The hash values are paired with an equals check on the tag. Any tag other than the
            // two exact names ends with show false and is cleared.
            int hashCode = tag.hashCode();
            boolean show;
            if (hashCode != -2110373219) {
                show = hashCode == 54728196 && tag.equals("Transmission") && mShowWTStatusBar && transmissionActive;
            } else {
                show = tag.equals("HearingAssist") && mShowHAStatusBar && hearingAssistActive;
            }
            if (show) {
                updateStatusBarPrompt(tag);
            } else {
                destroyStatusBarPrompt(tag);
            }
        }
    }

    /**
     * Used by unregisterCallBack and onUnbind. It does nothing once onDestroy has set the map to
     * null.
     */
    void removeCallback(String name) {
        Map<String, ITransmissionCallback> map = this.callbacks;
        // The concurrent map takes no null key, and an unbind without "fromApp" has none.
        if (map != null && name != null) {
            map.remove(name);
        }
    }

    /**
     * Only the newest message per code stays queued. A mode start also cancels a pending start of
     * the other mode, so only the last requested mode starts. This does nothing after onDestroy
     * has cleared the handler.
     */
    void sendStateChangeMessage(int what, int delayMs) {
        Log.i(TAG, "sendStateChangeMessage " + what);
        Handler handler = this.handler;
        if (handler != null) {
            if (what == HEARING_ASSIST || what == TRANSMISSION) {
                handler.removeMessages(TRANSMISSION - what);
            }
            this.handler.removeMessages(what);
            Message message = this.handler.obtainMessage(what);
            this.handler.sendMessageDelayed(message, delayMs);
        }
    }

    /**
     * Written as 1 for true and 0 for false.
     */
    void setGlobalSetting(String key, boolean enabled) {
        Settings.Global.putInt(getContentResolver(), key, enabled ? 1 : 0);
    }

    @Override
    // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Registers receivers, loads preferences, builds the controller, handler, binder and monitor,
     * and clears both global flags. It marks the service live only at the end.
     */
    @Override
    // android.app.Service
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        this.stateReceiver = new StateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
        intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        // System Bluetooth and shutdown broadcasts need an exported registration. The app's own
        // actions use a separate, non-exported one.
        registerReceiver(this.stateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        this.appStateReceiver = new StateReceiver();
        IntentFilter appIntentFilter = new IntentFilter();
        appIntentFilter.addAction("miui.torrera.HEARING_ASSIST_EXIT");
        appIntentFilter.addAction("miui.torrera.HEARING_ASSIST_STATUS_BAR_REFRESH");
        appIntentFilter.addAction("miui.torrera.TRANSMISSION_STATUS_BAR_REFRESH");
        registerReceiver(this.appStateReceiver, appIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        this.hearingAssistPrefs = getSharedPreferences(MI_HEARING_ASSIST_LOOPBACK_MODE, MODE_PRIVATE);
        this.transmissionPrefs = getSharedPreferences(SOUND_TRANSMIT_LOOPBACK_MODE, MODE_PRIVATE);
        final HearingAssistService service = this;
        this.controller = new HearingAssistImpl(getApplicationContext());

        // Amplitude values from the controller go to notifyCallbacks.
        this.controller.setAmplitudeListener(integer -> service.notifyCallbacks(integer));
        this.audioManager = (AudioManager) getApplication().getSystemService(AUDIO_SERVICE);

        // Resets both flags on each creation, since no mode runs yet.
        setGlobalSetting(HACHANNEL_ENABLE, false);
        setGlobalSetting(WIRECHANNEL_ENABLE, false);
        this.callbacks = new ConcurrentHashMap<>();
        this.handler = new MainHandler(this);
        this.binder = new HearingAssistBinder(this);
        this.monitor = new ActivityMonitor(this);
        // If reflection fails here, the RuntimeException ends onCreate before destroyed is
        // cleared.
        registerActivityController();
        this.destroyed = false;
    }

    /**
     * destroyed is set first, so any start message still queued returns at once. Modes are stopped
     * while the handler and callbacks still exist, because stopTransmission uses the handler and
     * dispatchRecordState reads the map.
     */
    @Override
    // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
        Log.d(TAG, "onDestroy: ");
        AudioFocusRequest audioFocusRequest = this.transmissionFocusRequest;
        if (audioFocusRequest != null) {
            this.audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        unregisterReceiver(this.stateReceiver);
        unregisterReceiver(this.appStateReceiver);
        unregisterActivityController();
        // These stops run after the focus request is abandoned and the receivers and the activity
        // controller are removed.
        if (this.hearingAssistActive) {
            stopTransmission(HEARING_ASSIST);
        }
        if (this.transmissionActive) {
            stopTransmission(TRANSMISSION);
        }
        // Clearing and dropping the map means later dispatches and binder registrations find null.
        Map<String, ITransmissionCallback> map = this.callbacks;
        if (map != null) {
            map.clear();
            this.callbacks = null;
        }
        HearingAssistImpl hearingAssistImpl = this.controller;
        if (hearingAssistImpl != null) {
            hearingAssistImpl.stop();
            this.controller = null;
        }
        // Writes sound_transmit_enable=0 and stops SCO, even if no mode was active.
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            audioManager.setParameters("sound_transmit_enable=0");
            if (this.audioManager.isBluetoothScoOn()) {
                Log.d(TAG, "onDestroy: stop sco");
                this.audioManager.stopBluetoothSco();
            }
        }
        // Handler users check for null, so posts after this point are dropped.
        this.handler = null;
        this.monitor = null;
    }

    /**
     * Each start command recreates the channel and calls startForeground with the fixed id 997, so
     * the notification is posted once rather than stacked.
     */
    @Override
    // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        NotificationChannel notificationChannel = new NotificationChannel("torrera_assist", getString(R.string.sound_assist_title), NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) getSystemService(NotificationManager.class)).createNotificationChannel(notificationChannel);
        startForeground(997, new Notification.Builder(this, "torrera_assist").setSmallIcon(R.drawable.ic_miui_volume_media_hide).setGroup("torrera_service_notification").setWhen(System.currentTimeMillis()).setOngoing(true).build());
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Clients pass their callback name in the "fromApp" extra, so unbinding also drops that
     * callback.
     */
    @Override
    // android.app.Service
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: " + intent.getStringExtra("fromApp"));
        removeCallback(intent.getStringExtra("fromApp"));
        return super.onUnbind(intent);
    }

    /**
     * Runs on the main handler. A mode starts only if it is not yet active and a Bluetooth audio
     * profile is connected. Otherwise nothing changes, but state is still dispatched and the
     * force-use check is still queued.
     */
    void startTransmission(int type) {
        Log.d(TAG, "startTransmission: ");
        synchronized (this.lock) {
            if (this.destroyed) {
                return;
            }
            if (type == HEARING_ASSIST && !this.hearingAssistActive && isBluetoothAudioConnected()) {
                setGlobalSetting(HACHANNEL_ENABLE, true);
                this.audioManager.setParameters("sound_transmit_enable=6");
                // Volume defaults to 60 and reverb defaults to 0 when the preferences hold no
                // value. Both are read fresh at each start.
                this.hearingAssistVolume = this.hearingAssistPrefs.getInt(MI_HEARING_ASSIST_VOLUME, 60);
                this.audioManager.setParameters("sound_transmit_volume_ha=" + this.hearingAssistVolume);
                this.audioManager.requestAudioFocus(this.transmissionFocusRequest);
                this.controller.startRecordAndPlay();
                this.hearingAssistActive = true;
                Log.d(TAG, "hearing assist ");
                MqsReporter.reportHearingAssist();
            } else if (type == TRANSMISSION && !this.transmissionActive && isBluetoothAudioConnected()) {
                setGlobalSetting(WIRECHANNEL_ENABLE, true);
                this.audioManager.setParameters("sound_transmit_enable=1");
                this.transmissionVolume = this.transmissionPrefs.getInt(SOUND_TRANSMIT_VOLUME, 60);
                this.transmissionReverb = this.transmissionPrefs.getInt(SOUND_TRANSMIT_REVERB, 0);
                this.audioManager.setParameters("sound_transmit_Reverb=" + this.transmissionReverb);
                this.audioManager.setParameters("sound_transmit_volume=" + this.transmissionVolume);
                this.audioManager.requestAudioFocus(this.transmissionFocusRequest);
                this.controller.startRecordAndPlay();
                this.transmissionActive = true;
                Log.d(TAG, "wireless microphone ");
            }
            // Both calls run on every path, including a refused start, so clients learn the
            // controller state either way.
            dispatchRecordState(type);
            sendStateChangeMessage(CHECK_RECORD_FORCE_USE, 1000);
        }
        // Set outside the lock, after the start completes, so stops dispatch again from this point
        // on.
        this.stateChangeEnabled = true;
    }

    /**
     * SCO is stopped and turned off on every call, even for an inactive mode. The controller is
     * stopped only when the requested mode was active.
     */
    void stopTransmission(int type){
        Log.d(TAG, "stopTransmission: ");
        this.audioManager.stopBluetoothSco();
        this.audioManager.setBluetoothScoOn(false);
        if (type == HEARING_ASSIST && this.hearingAssistActive) {
            setGlobalSetting(HACHANNEL_ENABLE, false);
            this.controller.stop();
            this.audioManager.setParameters("sound_transmit_enable=0");
            this.hearingAssistActive = false;
            destroyStatusBarPrompt("HearingAssist");
        } else if (type == TRANSMISSION && this.transmissionActive) {
            setGlobalSetting(WIRECHANNEL_ENABLE, false);
            this.controller.stop();
            this.audioManager.setParameters("sound_transmit_enable=0");
            this.transmissionActive = false;
            destroyStatusBarPrompt("Transmission");
        }
        // Skips the dispatch while a start is being switched in, or while a start of this type is
        // still queued, so clients are not told false just before the start.
        if (this.stateChangeEnabled && !this.handler.hasMessages(type)) {
            dispatchRecordState(type);
        }

    }

    /**
     * Builds a mini status bar state under the tag. Hearing assist gets its icon and opens the
     * exit confirmation in a fresh task. Any other tag gets the transmission icon, a title, and
     * opens the transmission screen.
     */
    public void updateStatusBarPrompt(String tag) {
        Log.d(TAG, "updateStatusBarPrompt: " + tag);
        MiuiStatusBarState.MiniStateViewBuilder miniStateViewBuilder = new MiuiStatusBarState.MiniStateViewBuilder(this);
        Intent intent = new Intent();
        if (tag.equals("HearingAssist")) {
            miniStateViewBuilder.setAppIcon(R.drawable.ic_status_bar_hr);
            intent.setClass(this, TransmissionExitConfirmActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            miniStateViewBuilder.setAppIcon(R.drawable.ic_status_bar);
            miniStateViewBuilder.setTitle(getString(R.string.sound_transmission_processing));

            intent.setClass(this, WirelessTransmissionActivity.class);
        }
        // Uses request code 0 with FLAG_IMMUTABLE, so the intent cannot be changed by whoever
        // fires it.
        miniStateViewBuilder.setPendingIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        miniStateViewBuilder.setBackgroundColor(getColor(R.color.transmission_state_bar));
        RemoteViews build = miniStateViewBuilder.build();
        MiuiStatusBarState hAMiuiStatusBarState = new MiuiStatusBarState(tag, null, build, 1);

        // The icon width is set on the built views after the state object is created. This works
        // because the state holds the same views object that applyState then publishes.
        build.setViewLayoutWidth(android.R.id.icon, getApplicationContext().getResources().getDimension(R.dimen.view_state_bar_width), TypedValue.COMPLEX_UNIT_PX);
        MiuiStatusBarManager.applyState(this, hAMiuiStatusBarState);
    }
}
