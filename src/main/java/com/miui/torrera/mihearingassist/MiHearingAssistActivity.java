/*
 * Runs the hearing-assist screen: it gets microphone and Bluetooth permissions, starts and binds
 * HearingAssistService, and shows start/stop buttons, a spectrum view and a volume slider that
 * follow the headset state. Binder callbacks, Bluetooth checks and lifecycle events all go through
 * ActivityHandler by way of sendDelayedMessage, which keeps one pending message per id, so UI
 * updates and service calls run on the main thread. refreshUI rereads the global hearing-assist
 * flag and the headset profile state on every call instead of trusting cached fields. Setup beyond
 * the views continues only once checkPermissions or onRequestPermissionsResult finds every
 * permission granted.
 */
package com.miui.torrera.mihearingassist;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miui.torrera.ITransmitAidlInterface;
import com.miui.torrera.R;
import com.miui.torrera.mihearingassist.view.HearingSeekBarPreference;
import com.miui.torrera.mihearingassist.view.HearingTextPreference;
import com.miui.torrera.mihearingassist.view.MiSpectrumView;

import headset.ITransmissionCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.AlertDialog;

import util.ServiceChecker;

public class MiHearingAssistActivity extends AppCompatActivity implements View.OnClickListener, ServiceConnection {
    
    /**
     * Message ids for ActivityHandler; each id is also the key sendDelayedMessage uses to drop an
     * earlier pending message of the same kind.
     */
    private static final int BLUETOOTH_STATE_CHANGED = 2;
    private static final int BLUETOOTH_STATE_CONNECTED = 0;
    private static final int BLUETOOTH_STATE_DISCONNECTED = 1;
    /**
     * Broadcast action sent on pause and on resume, carrying the current activityPaused value in
     * the status_bar_enabled extra.
     */
    private static final String MI_HEARING_ASSIST_REFRESH = "miui.torrera.HEARING_ASSIST_STATUS_BAR_REFRESH";
    private static final String MOTOR_MODE_PREFERENCES_NAME = "mi_hearing_assist_loopback_mode";
    /**
     * Bundle key under which deviceName survives recreation of the activity.
     */
    private static final String KEY_MIHEARING_DEVICE = "mDeviceName";
    private static final int EXIT_LISTENER_ID = 3;
    private static final int BT_START_LISTENER_ID = 4;
    private static final int BT_STOP_LISTENER_ID = 5;
    private static final int WAIT_SETTINGS_UPADATE_ID = 6;
    private final static int REQUEST_PERMISSIONS_REQUEST_CODE = 1001;
    private final static String TAG = "MiHearingAssistActivity";
    Intent serviceIntent;
    /**
     * Cached result of isBluetoothConnected, refreshed by refreshUI and checkPermissions and read
     * by scheduleDeviceStateUpdate to choose which state message to post.
     */
    boolean isHeadsetConnected;

    ActivityHandler handler;

    ITransmissionCallback serviceCallback;
    BluetoothAdapter bluetoothAdapter;

    MiSpectrumView spectrumView;
    Button startButton;
    Button stopButton;
    String deviceName;
    SharedPreferences sharedPrefs;
    /**
     * Amplification level, restored from preferences with a default of 60 and written back by
     * saveVolume on every slider change and in onDestroy.
     */
    int volume;
    /**
     * Mirrors the global system_settings_hearing_assist_enable flag after each refreshUI and is
     * also set directly by the buttons; onDestroy stops the service only while it is false.
     */
    boolean hearingAssistEnabled;
    /**
     * Sent as the status_bar_enabled extra: true after onPause, false after onResume.
     */
    volatile boolean activityPaused;
    ITransmitAidlInterface remoteService;
    /**
     * Set only when onServiceConnected gets a non-null interface and cleared only on the stop
     * path, so remoteService can still be null while this is true, after onServiceDisconnected.
     */
    boolean isServiceBound;

    private Button selectDeviceButton;

    private AudioManager audioManager;
    private TextView tipsTextView;
    private MiHearingAssistSettings settingsFragment;
    HearingTextPreference switchDevicePref;
    private MiHearingAssistSettings.SwitchDeviceListener settingsListener;
    private HearingSeekBarPreference.VolumeListener volumeListener;

    /**
     * Main-thread dispatcher for all delayed work. It holds the activity weakly and drops messages
     * once the activity has been collected, so pending delays do not keep a finished screen alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(MiHearingAssistActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MiHearingAssistActivity activity = (MiHearingAssistActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case BLUETOOTH_STATE_CONNECTED:
                    // Checked again when the message is handled, 300 ms after posting, so a
                    // headset that dropped in between does not lead to a proxy request.
                    if (activity.isHeadsetConnected) {
                        Log.d(TAG, "handleMessage: BLUETOOTH_STATE_CONNECTED");
                        activity.requestHeadsetProxy();
                        return;
                    }
                    return;
                // The headset profile is not connected. If any of the profiles checked in
                // isHeadsetProfileConnected is connected, a device is present but unusable, so
                // "not supported" is shown instead of "disconnected".
                case BLUETOOTH_STATE_DISCONNECTED:
                    if (activity.isHeadsetProfileConnected()) {
                        activity.deviceName = activity.getString(R.string.hearing_assist_bluetooth_headset_not_supported);
                    } else {
                        activity.deviceName = activity.getString(R.string.hearing_assist_bluetooth_headset_disconnected);
                    }
                    HearingTextPreference hearingTextPreference = activity.switchDevicePref;
                    if (hearingTextPreference != null) {
                        hearingTextPreference.setText(activity.deviceName);
                        return;
                    }
                    return;
                case BLUETOOTH_STATE_CHANGED:
                    Log.d(TAG, "handleMessage: BLUETOOTH_STATE_CHANGED");
                    // With no headset connected, checkPermissions runs again; if every permission
                    // is granted it rebinds the listeners, rechecks the headset and starts and
                    // binds the service again, and only then is the UI refreshed and the device
                    // text rescheduled.
                    if (!activity.isHeadsetConnected) {
                        activity.checkPermissions();
                    }
                    activity.refreshUI();
                    activity.scheduleDeviceStateUpdate();
                    return;
                case EXIT_LISTENER_ID:
                    Log.i(TAG, "ACTIVITY_STATE_CHANGED");
                    // Broadcast the paused state to the current user through reflection
                    Object[] args = new Object[2];
                    Object currentObj;
                    Intent intent = new Intent(MI_HEARING_ASSIST_REFRESH);
                    args[0] = intent;
                    intent.putExtra("status_bar_enabled", activity.activityPaused);
                    Field currentField = null;
                    try {
                        // Each reflection step rethrows its checked exception as an unchecked one
                        // on the main thread instead of logging it and skipping the broadcast.
                        currentField = UserHandle.class.getDeclaredField("CURRENT");
                    } catch (NoSuchFieldException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        currentObj = currentField.get(null);
                    } catch (IllegalAccessException e2) {
                        throw new RuntimeException(e2);
                    }
                    args[1] = currentObj;
                    Method sendBroadcastAsUserMethod = null;
                    try {
                        Class[] paramsType = {Intent.class, UserHandle.class};
                        sendBroadcastAsUserMethod = Context.class.getMethod("sendBroadcastAsUser", paramsType);
                    } catch (NoSuchMethodException e4) {
                        throw new RuntimeException(e4);
                    }
                    try {
                        sendBroadcastAsUserMethod.invoke(activity, args);
                        return;
                    } catch (InvocationTargetException e5) {
                        throw new RuntimeException(e5);
                    } catch (IllegalAccessException e6) {
                        throw new RuntimeException(e6);
                    }
                case BT_START_LISTENER_ID:
                    Log.d(TAG, "handleMessage: start");
                    try {
                        // Failures of the service call are caught on their own, including a null
                        // remoteService before binding completes, so the buttons still swap and
                        // the spectrum still starts recording.
                        activity.remoteService.startOrStopTransmission(false, 0);
                    } catch (RemoteException | NullPointerException e7) {
                        e7.printStackTrace();
                    }
                    activity.startButton.setVisibility(View.GONE);
                    activity.stopButton.setVisibility(View.VISIBLE);
                    activity.spectrumView.startRecord();
                    return;
                case BT_STOP_LISTENER_ID:
                    try {
                        // Stop path: after telling the service, it unregisters the callback and
                        // unbinds, clears isServiceBound so onDestroy does not unbind a second
                        // time, then stops the service and closes the screen.
                        activity.remoteService.startOrStopTransmission(true, 0);
                    } catch (RemoteException | NullPointerException e8) {
                        e8.printStackTrace();
                    }
                    activity.spectrumView.stopRecord();
                    if (activity.isServiceBound) {
                        try {
                            activity.remoteService.unregisterCallBack(activity.serviceCallback);
                        } catch (RemoteException | NullPointerException e9) {
                            e9.printStackTrace();
                        }
                        activity.unbindHearingService();
                        activity.isServiceBound = false;
                    }
                    activity.stopService(activity.serviceIntent);
                    activity.finish();
                    return;
                case WAIT_SETTINGS_UPADATE_ID:
                    activity.refreshUI();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called on binder threads. The state callbacks only post messages (WAIT_SETTINGS_UPADATE_ID
     * after 50 ms, BLUETOOTH_STATE_CHANGED after 200 ms) so that bursts of events collapse into
     * one UI refresh.
     */
    private static class SpectrumCallback extends ITransmissionCallback.StateCallBackStub {
        private final WeakReference activityRef;

        public SpectrumCallback(MiHearingAssistActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override // headset.ITransmissionCallback
        public void setVolumeLevel(int amplitude) {
            if (activityRef.get() == null || ((MiHearingAssistActivity) activityRef.get()).spectrumView == null) {
                return;
            }
            ((MiHearingAssistActivity) activityRef.get()).spectrumView.setCurVolumeAmplitude(amplitude);
        }

        @Override // headset.ITransmissionCallback
        public String getCurrentMode() {
            // Fixed mode string, the same value this activity puts in the service intent's fromApp
            // extra.
            return "miui.torrera.hearing.assist";
        }

        @Override // headset.ITransmissionCallback
        public void setTransmissionEnabled(boolean z) {
            if (activityRef.get() == null) {
                return;
            }
            ((MiHearingAssistActivity) activityRef.get()).sendDelayedMessage(WAIT_SETTINGS_UPADATE_ID, 50);
        }

        @Override // headset.ITransmissionCallback
        public void setSoundEnabled(boolean enabled) {
            if (activityRef.get() == null) {
                return;
            }
            ((MiHearingAssistActivity) activityRef.get()).sendDelayedMessage(BLUETOOTH_STATE_CHANGED, 200);
        }
    }

    /**
     * Receives the headset proxy asked for by requestHeadsetProxy and fills deviceName from it.
     * Every path closes the proxy again, either right away when the activity is gone or the proxy
     * is not a headset, or in the finally block.
     */
    private static class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        private final WeakReference activityRef;

        public ProfileServiceListener(MiHearingAssistActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            MiHearingAssistActivity activity = (MiHearingAssistActivity) activityRef.get();
            if (activity == null || !(proxy instanceof BluetoothHeadset)) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                return;
            }
            BluetoothHeadset headset = (BluetoothHeadset) proxy;
            try {
                Class headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
                // getActiveDevice is called through reflection. The active device's name wins;
                // otherwise the first connected device's name is used. An empty list makes get(0)
                // throw, the catch below logs it, and deviceName keeps its previous value.
                BluetoothDevice device = (BluetoothDevice) headsetClass.getMethod("getActiveDevice", new Class[0]).invoke(headset, new Object[0]);
                if (device != null && device.getName() != null) {
                    activity.deviceName = device.getName();
                    Log.d(MiHearingAssistActivity.TAG, "getActiveBluetoothName: " + device.getName());
                } else {
                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                    if (devices != null) {
                        BluetoothDevice device2 = devices.get(0);
                        if (device2 != null && device2.getName() != null) {
                            activity.deviceName = device2.getName();
                            Log.d(MiHearingAssistActivity.TAG, "getConnectedBluetoothName: " + activity.deviceName);
                        }
                    }
                }
                HearingTextPreference hearingTextPreference = activity.switchDevicePref;
                if (hearingTextPreference != null) {
                    hearingTextPreference.setText(activity.deviceName);
                } else {
                    Log.d(MiHearingAssistActivity.TAG, "mSwitchDevicePref: is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                activity.bluetoothAdapter.closeProfileProxy(profile, proxy);
            }

        }

        @Override // android.bluetooth.BluetoothProfile.ServiceListener
        public void onServiceDisconnected(int profile) {

        }
    }

    /**
     * All four permissions are requested together if any one is missing. The
     * remaining setup then continues in onRequestPermissionsResult.
     */
    void checkPermissions() {
        String[] permissionArr = {"android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT", "android.permission.FOREGROUND_SERVICE_MICROPHONE"};
        // Used as a flag: it starts at 1, drops to 0 at the first missing permission and stays 0,
        // so a single missing permission sends all four into the request.
        int i = 1;
        for (int i2 = 0; i2 < 4; i2++) {
            if (ContextCompat.checkSelfPermission(this, permissionArr[i2]) != PackageManager.PERMISSION_GRANTED) {
                i = 0;
            }
        }
        if (i == 0) {
            ActivityCompat.requestPermissions(this, permissionArr, REQUEST_PERMISSIONS_REQUEST_CODE);
            return;
        }
        bindListeners();
        this.isHeadsetConnected = isBluetoothConnected();
        startAndBindService();
    }

    /**
     * Has a side effect: it caches the default adapter. Returns false without BLUETOOTH_CONNECT,
     * with no adapter, when the adapter is off, or when the headset profile is not connected.
     */
    private boolean isBluetoothConnected() {
        if (!hasBluetoothConnectPermission()) {
            return false;
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothAdapter = defaultAdapter;
        return defaultAdapter != null && defaultAdapter.isEnabled() && this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Requires bluetoothAdapter to have been set by isBluetoothConnected. The headset proxy is
     * requested only while that profile is connected, because the listener expects a
     * BluetoothHeadset.
     */
    void requestHeadsetProxy() {
        int headsetState = this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        ProfileServiceListener profileListener = new ProfileServiceListener(this);
        if (headsetState == BluetoothProfile.STATE_CONNECTED) {
            this.bluetoothAdapter.getProfileProxy(getApplicationContext(), profileListener, BluetoothProfile.HEADSET);
        }
    }

    public boolean hasBluetoothConnectPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if Bluetooth is on and any of the listed profiles is connected. It does not say whether
     * the headset profile is connected.
     */
    boolean isHeadsetProfileConnected() {
        if (!hasBluetoothConnectPermission()) {
            return false;
        }
        // Unlike isBluetoothConnected, this fetches the default adapter only when none is cached
        // yet.
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothAdapter bluetoothAdapter = this.bluetoothAdapter;
        if (bluetoothAdapter == null) {
            return false;
        }
        boolean enabled = bluetoothAdapter.isEnabled();
        int[] supportedHeadsetsProfiles = {2, 13, 3, 21};
        boolean isSupportedHeadsetsProfileConnected = false;
        // Stops at the first connected profile; Bluetooth being off makes the result false
        // whatever the loop found.
        for (int i = 0; i < 4; i++) {
            if (this.bluetoothAdapter.getProfileConnectionState(supportedHeadsetsProfiles[i]) == BluetoothProfile.STATE_CONNECTED) {
                isSupportedHeadsetsProfileConnected = true;
                break;
            }
        }
        return enabled && isSupportedHeadsetsProfileConnected;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // hearingAssistEnabled changes at once, before the delayed message runs, so onDestroy
        // already sees the new value if the screen closes in between. The start message waits 200
        // ms; the stop message is posted with no delay.
        int id = v.getId();
        if (id == R.id.bt_start_hearing_assist) {
            Log.d(TAG, "onClick: start");
            this.hearingAssistEnabled = true;
            startHearingAssist();
        } else if (id == R.id.bt_stop_hearing_assist) {
            this.hearingAssistEnabled = false;
            stopHearingAssist();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Settings_Miuix);

        Log.d(TAG, "onCreate: ");
        if (savedInstanceState != null) {
            this.deviceName = savedInstanceState.getString(KEY_MIHEARING_DEVICE);
            Log.d(TAG, "savedInstanceState device name" + this.deviceName);
        }
        this.serviceIntent = new Intent(this, HearingAssistService.class);
        this.serviceIntent.putExtra("fromApp", "miui.torrera.hearing.assist");
        this.serviceIntent.setType("activity");
        this.handler = new ActivityHandler(this);
        this.serviceCallback = new SpectrumCallback(this);
        this.audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        // If the service is not running, the global hearing-assist flag is reset to 0, so
        // refreshUI, which reads that flag, does not treat assist as running.
        if (!ServiceChecker.isServiceRunning(getApplicationContext(), "com.miui.torrera.mihearingassist.HearingAssistService")) {
            Settings.Global.putInt(getContentResolver(), "system_settings_hearing_assist_enable", 0);
        }
        SharedPreferences sharedPreferences = getSharedPreferences(MOTOR_MODE_PREFERENCES_NAME, MODE_PRIVATE);
        this.sharedPrefs = sharedPreferences;
        this.volume = sharedPreferences.getInt("mi_hearing_assist_volume", 60);
        // initViews has to run before checkPermissions, because bindListeners and the
        // permission-denied path use the buttons and the settings fragment it looks up.
        initViews();
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveVolume();
        Log.d(TAG, "activity onDestroy: ");

        // unbindService is wrapped so that an exception there does not skip the service stop
        // below.
        try {
            if (this.isServiceBound) {
                unbindHearingService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service is stopped only when hearing assist is off; while it is on, the service
        // keeps running after the screen closes. The audio parameter and Bluetooth SCO are reset
        // only when system_settings_wireless_transmission_enable is 0.
        if (!this.hearingAssistEnabled) {
            stopService(this.serviceIntent);
            if (this.audioManager != null && Settings.Global.getInt(getContentResolver(), "system_settings_wireless_transmission_enable", 0) == 0) {
                this.audioManager.setParameters("sound_transmit_enable=0");
                if (this.audioManager.isBluetoothScoOn()) {
                    this.audioManager.stopBluetoothSco();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        this.activityPaused = true;
        // Posted with no delay; removeMessages in sendDelayedMessage drops one still pending from
        // onResume, so only the latest paused state goes out.
        sendDelayedMessage(EXIT_LISTENER_ID, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            Log.d(TAG, "onRequestPermissionsResult: permissions " + Arrays.toString(permissions) + " grantResults " + Arrays.toString(grantResults));
            // Any single denial disables the start button and shows the settings dialog. An empty
            // result array skips the check and continues as if everything were granted.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        this.startButton.setEnabled(false);
                        showPermissionDialog();
                        return;
                    }
                }
            }
            bindListeners();
            // Unlike checkPermissions, this path asks for the headset proxy right away;
            // isBluetoothConnected also caches the adapter that requestHeadsetProxy needs.
            if (isBluetoothConnected()) {
                requestHeadsetProxy();
            }
            startAndBindService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (this.switchDevicePref != null) {
            switchDevicePref.setText(deviceName);
        }

        // The callback is registered again on every resume. remoteService may be null after
        // onServiceDisconnected while isServiceBound is still true, which the NullPointerException
        // catch covers.
        if (this.isServiceBound) {
            try {
                this.remoteService.registerCallBack(this.serviceCallback);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        this.activityPaused = false;
        refreshUI();
        scheduleDeviceStateUpdate();
        // The broadcast reads activityPaused only when it is handled, so clearing the flag first
        // makes it carry false; a second refreshUI follows 100 ms later.
        sendDelayedMessage(EXIT_LISTENER_ID, 0);
        sendDelayedMessage(WAIT_SETTINGS_UPADATE_ID, 100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MIHEARING_DEVICE, this.deviceName);
        // Drops the fragment state saved under the support library key so it is not restored on
        // recreation; initViews then finds the fragment inflated from the layout.
        outState.remove("android:support:fragments");
    }

    public void onSelectClick(View view) {
        openBluetoothSettings();
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.remoteService = ITransmitAidlInterface.Stub.asInterface(iBinder);
        // With a null interface, isServiceBound stays false and no callback is registered.
        if (this.remoteService == null) {
            Log.d(TAG, "onServiceConnected: null");
            return;
        }
        this.isServiceBound = true;
        try {
            if (this.serviceCallback != null) {
                Log.d(TAG, "onServiceConnected: " + this.serviceCallback);
                this.remoteService.registerCallBack(this.serviceCallback);
            } else {
                Log.d(TAG, "onServiceConnected: callback is null");
            }
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected: ");
        this.remoteService = null;
    }

    /**
     * Delayed 300 ms and coalesced by id. BLUETOOTH_STATE_CONNECTED requests the headset proxy and
     * BLUETOOTH_STATE_DISCONNECTED shows the disconnected text.
     */
    void scheduleDeviceStateUpdate() {
        if (this.isHeadsetConnected) {
            sendDelayedMessage(BLUETOOTH_STATE_CONNECTED, 300);
        } else {
            sendDelayedMessage(BLUETOOTH_STATE_DISCONNECTED, 300);
        }
    }

    protected void refreshUI() {
        // Both flags are reread here, so refreshUI also updates the fields other methods rely on.
        // Three layouts result: no headset shows only the select-device button; a headset with
        // assist on shows stop and a recording spectrum; a headset with assist off shows start
        // with the spectrum stopped.
        this.hearingAssistEnabled = Settings.Global.getInt(getContentResolver(), "system_settings_hearing_assist_enable", 0) == 1;
        this.isHeadsetConnected = isBluetoothConnected();
        Log.d(TAG, "refreshUI: mHearingAssistEnabled = " + this.hearingAssistEnabled + " mIsConnected = " + this.isHeadsetConnected);
        try {
            if (this.isHeadsetConnected) {
                if (this.hearingAssistEnabled) {
                    this.spectrumView.startRecord();
                    this.startButton.setVisibility(View.GONE);
                    this.stopButton.setVisibility(View.VISIBLE);
                } else {
                    this.spectrumView.stopRecord();
                    this.startButton.setVisibility(View.VISIBLE);
                    this.stopButton.setVisibility(View.GONE);
                }
                this.spectrumView.setVisibility(View.VISIBLE);
                this.selectDeviceButton.setVisibility(View.GONE);
            } else {
                this.spectrumView.setVisibility(View.GONE);
                this.selectDeviceButton.setVisibility(View.VISIBLE);
                this.startButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.GONE);
            }
            // The volume slider is enabled only while a headset is connected. The catch also
            // covers settingsFragment or its volume preference being null.
            HearingSeekBarPreference hearingSeekBarPreference = settingsFragment.getVolumePref();
            hearingSeekBarPreference.setSeekBarEnabled(this.isHeadsetConnected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveVolume() {
        SharedPreferences sharedPreferences = this.sharedPrefs;
        // Before onCreate assigns sharedPrefs this does nothing; apply writes the value
        // asynchronously.
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("mi_hearing_assist_volume", this.volume);
        editor.apply();
    }

    void sendDelayedMessage(int messageType, int delay) {
        // Removing first keeps at most one pending message per id. For example, three
        // setSoundEnabled callbacks 100 ms apart each post BLUETOOTH_STATE_CHANGED with a 200 ms
        // delay, but only the last one survives and it is handled 400 ms after the first.
        this.handler.removeMessages(messageType);
        Message message = this.handler.obtainMessage(messageType);
        this.handler.sendMessageDelayed(message, delay);
    }

    public void startAndBindService() {
        startService(this.serviceIntent);
        // startService is called first so that the service outlives the binding.
        bindService(this.serviceIntent, this, BIND_AUTO_CREATE);
    }

    /**
     * Can run more than once, after each fully granted checkPermissions, and each run replaces the
     * earlier listeners.
     */
    private void bindListeners() {
        this.startButton.setOnClickListener(this);
        this.stopButton.setOnClickListener(this);
        // The switch-device listener does nothing, so tapping that preference has no effect on
        // this screen.
        this.settingsListener = () -> {
        };
        this.volumeListener = volume -> {
            applyVolume(volume);
        };
        this.settingsFragment.setSwitchDeviceListener(this.settingsListener);
        this.settingsFragment.getVolumePref().setVolumeListener(this.volumeListener);
    }

    private void initViews() {
        setContentView(R.layout.hearing_assist_layout);

        settingsFragment = (MiHearingAssistSettings) getSupportFragmentManager().findFragmentById(R.id.mi_hearing_assist_fragment);
        switchDevicePref = settingsFragment.getSwitchDevicePref();
        // deviceName is null on a fresh start and holds the restored name after recreation.
        switchDevicePref.setText(deviceName);
        this.startButton = findViewById(R.id.bt_start_hearing_assist);
        this.stopButton = findViewById(R.id.bt_stop_hearing_assist);
        this.spectrumView = findViewById(R.id.spectrum_view);
        this.selectDeviceButton = findViewById(R.id.hearing_assist_select_device_btn);
        this.settingsFragment.getVolumePref().setSeekBarProgress(this.volume);
        this.tipsTextView = findViewById(R.id.tips_text_view);
        // Each tip string is formatted with its own number, 1 and 2, and the two are joined with
        // the platform line separator.
        String text1 = String.format(getString(R.string.hearing_assist_tips_message_one), 1);
        String text2 = String.format(getString(R.string.hearing_assist_tips_message_two), 2);
        String text = text1 + System.getProperty("line.separator") + text2;
        this.tipsTextView.setText(text);
    }

    private void applyVolume(int volume) {
        this.volume = volume;
        // The value is passed straight through. For example, 45 sends
        // "sound_transmit_volume_ha=45". It is saved at once, because the service reads the saved
        // volume when it starts.
        this.audioManager.setParameters("sound_transmit_volume_ha=" + volume);
        saveVolume();
    }

    private void onPermissionDialogCancel(DialogInterface dialog, int which) {
        finish();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        Intent appSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        // resolveActivity is checked first so that startActivity does not throw when nothing
        // handles the intent; in that case nothing opens.
        if (appSettingsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(appSettingsIntent);
        }
    }

    private void openBluetoothSettings() {
        Intent bluetoothSettingsIntent = new Intent();
        bluetoothSettingsIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
        bluetoothSettingsIntent.putExtra("from", "Wireless transmission");
        startActivityForResult(bluetoothSettingsIntent, 0);
    }

    private void showPermissionDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.permission_requesr_title).setMessage(R.string.permission_requesr_content).setNegativeButton(R.string.eq_cancel, (dialog2, i) -> {
            onPermissionDialogCancel(dialog2, i);
        }).setPositiveButton(R.string.permission_go_to_settings, (dialog3, i2) -> {
            openAppSettings(dialog3, i2);
        }).create();
        // Back presses and outside taps cannot dismiss the dialog, so the user has to pick: cancel
        // finishes the activity, the other button opens the app's settings.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startHearingAssist() {
        sendDelayedMessage(BT_START_LISTENER_ID, 200);
    }

    private void stopHearingAssist() {
        sendDelayedMessage(BT_STOP_LISTENER_ID, 0);
    }

    public void unbindHearingService() {
        unbindService(this);
    }

}
