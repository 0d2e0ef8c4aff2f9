/*
 * Runs the wireless audio transmission screen on top of a bound hearing-assist service. It shows a
 * connected or a disconnected layout, depending on whether the Bluetooth headset or A2DP profile
 * is connected. Buttons, lifecycle events, the Bluetooth-off broadcast and two of the service
 * callbacks post coded messages to a main-thread handler. The handler starts or stops transmission
 * over the AIDL interface, switches button visibility and the spectrum view, and broadcasts the
 * paused flag. Volume and reverb are loaded from shared preferences, pushed to the audio system as
 * parameter strings and saved on each change. onCreate must start and bind the service and build
 * the views before checkPermissions and refreshUI, because both use the inflated buttons.
 */
package com.miui.torrera.transaudioient;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miui.torrera.ITransmitAidlInterface;
import com.miui.torrera.R;
import com.miui.torrera.mihearingassist.HearingAssistService;
import com.miui.torrera.mihearingassist.view.MiSpectrumView;
import com.miui.torrera.transaudioient.view.MiuiSeekBarPreference;

import headset.ITransmissionCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.preference.TextPreference;

import util.MiuiXlogReporter;
import util.ServiceChecker;

/**
 * 无线音频传输
 */
public class WirelessTransmissionActivity extends AppCompatActivity implements View.OnClickListener, ServiceConnection {

    /**
     * Message codes handled by MessageHandler; sendDelayedMessage keeps at most one pending
     * message per code, so these values also act as coalescing keys.
     */
    private static final int ACTIVITY_CONNECT_STATE_CHANGED = 0;
    private static final int TRANSMISSION_STATUS_BAR_ENABLED_CHANGED = 1;
    private static final int ACTIVITY_STATE_CHANGED = 2;
    private static final int TRANSMISSION_ENABLE_CHANGED = 5;
    private static final int BEGIN_RECORD = 6;
    private static final int VOLUME_CHANGED = 7;
    private static final int SHOW_BLUETOOTH_DISABLED_DIALOG = 8;
    private static final String TAG = "WirelessTransmissionAct";
    /**
     * Broadcast action sent by the ACTIVITY_STATE_CHANGED case, carrying isPaused under
     * EXTRA_STATUS_BAR_ENABLED each time the activity pauses or resumes.
     */
    private static final String ACTION_TORRERA_TRANSMISSION_STATUS_BAR_REFRESH = "miui.torrera.TRANSMISSION_STATUS_BAR_REFRESH";
    private static final String EXTRA_STATUS_BAR_ENABLED = "status_bar_enabled";
    /**
     * Returned to the service by VolumeCallback.getCurrentMode; the same string is put as the
     * fromApp extra on serviceIntent in onCreate.
     */
    private static final String ACTION_TRANSMISSION_INTENT = "miui.torrera.transmission";
    /**
     * Bundle key under which onSaveInstanceState stores the shown device name and onCreate reads
     * it back after recreation.
     */
    private static final String DEVICE_NAME_KEY = "mDeviceName";
    /**
     * Latest recorder amplitude, written by WirelessTransmissionImpl and drawn by SpectrumView.
     */
    public static int AMPLITUDE;
    /**
     * Built with no looper argument while the activity is constructed on the main thread, so every
     * posted message, including those from service callbacks, runs on the UI thread.
     */
    MessageHandler handler = new MessageHandler();
    /**
     * Two layouts that refreshUI swaps in with setContentView; the buttons and spectrum view are
     * looked up only in connectedView, so they exist even while the disconnected layout is
     * showing.
     */
    View connectedView;
    View disconnectedView;
    Button startButton;
    Button pauseButton;
    Button continueButton;
    Button stopButton;
    /**
     * Obtained by id in initViews; reports scene choices through settingsListener and exposes the
     * device row, scene drop-down and volume preference for restoring saved values.
     */
    WirelessTransmissionSettings settingsFragment;
    WirelessTransmissionSettings.SettingsListener settingsListener;
    /**
     * Points at HearingAssistService with a fromApp extra; the same intent is used to start, bind
     * and stop, so every call addresses one service.
     */
    Intent serviceIntent;
    /**
     * The Bluetooth-off prompt; null means none is showing. showBluetoothDisabledDialog checks it
     * so that only one is created, and the dialog buttons and refreshUI reset it.
     */
    Dialog dialog;
    BluetoothAdapter bluetoothAdapter;
    /**
     * 通知栏状态
     */
    volatile boolean isPaused;
    SharedPreferences preferences;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the handler cases check
     * it before each remote call.
     */
    ITransmitAidlInterface hearingAssistService;
    ITransmissionCallback serviceCallback;
    /**
     * Set from bindService's return value and set again once the interface arrives; it gates
     * unbinding in stopAndFinish and onDestroy.
     */
    boolean isServiceBound;
    AudioManager audioManager;
    MiSpectrumView spectrumView;
    /**
     * Current volume and reverb, mirrored into audio parameters and the preference file by the two
     * listeners built in initViews.
     */
    int volume;
    int reverb;
    String deviceName;
    TextPreference switchDevicePref;
    /**
     * True when the global transmission setting reads 1; it is reread by initViews and refreshUI,
     * so it reflects the most recent refresh.
     */
    boolean isTransmissionEnabled;
    /** 是否点击了开始传输无线音效 */
    boolean isStarted;
    /** 是否手动关闭了无线音效传输 */
    boolean isStopRequested;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    final StateReceiver stateReceiver = new StateReceiver();
    /**
     * Both buttons clear the dialog field so that a later Bluetooth-off event can show a fresh
     * prompt; the positive button also opens Bluetooth settings.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(TAG, "onClick: cancel");
                    WirelessTransmissionActivity.this.dialog = null;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    openBluetoothSettings();
                    WirelessTransmissionActivity.this.dialog = null;
                    break;
            }
        }
    };

    /**
     * Posts a stop-transmission message if transmission is on, then unbinds. It clears
     * isServiceBound so onDestroy does not unbind a second time, then stops the service and closes
     * the screen.
     */
    private void stopAndFinish() {
        if (isServiceBound) {
            if (isTransmissionEnabled) {
                sendDelayedMessage(TRANSMISSION_ENABLE_CHANGED, 0);
            }
            unbindHearingAssistService();
            isServiceBound = false;
        }
        stopService(serviceIntent);
        finish();
    }

    /**
     * Called only once the required permissions are granted, so until then the four buttons ignore
     * taps.
     */
    private void setClickListeners() {
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Non-cancelable prompt: OK finishes the activity, while Cancel only dismisses the dialog and
     * leaves the screen open.
     */
    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.not_support_sound_transmission_prompt).setMessage(R.string.not_support_sound_transmission_content).setPositiveButton(R.string.eq_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WirelessTransmissionActivity.this.finish();
            }
        }).setNegativeButton(R.string.eq_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns true at the first device listed with the SCO type; a null or empty array counts as
     * no SCO device.
     */
    private boolean hasBluetoothScoDevice() {
        AudioDeviceInfo[] audioDeviceInfoArr = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        if (audioDeviceInfoArr != null) {
            for (int i = 0; i < audioDeviceInfoArr.length; i++) {
                if (audioDeviceInfoArr[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs an SCO device and an audio mode outside call and communication. During a call it only
     * logs and leaves the buttons unchanged; otherwise BEGIN_RECORD starts transmission on the
     * handler and a usage log is sent.
     */
    private void startTransmission() {
        if (!hasBluetoothScoDevice()) {
            showNotSupportedDialog();
        } else {
            int mode = audioManager.getMode();
            if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                Log.d(TAG, "startTransmission: mAudioManager.getMode() " + mode);
            } else {
                sendDelayedMessage(BEGIN_RECORD, 0);
                MiuiXlogReporter.sendTransmissionLog();
            }
        }
    }

    /**
     * Pausing posts the same stop message used by stopAndFinish, but the service stays bound, so
     * continue can start transmission again.
     */
    private void pauseTransmission() {
        sendDelayedMessage(TRANSMISSION_ENABLE_CHANGED, 0);
    }

    /**
     * All three permissions must be granted up front. If any one is missing, the whole set is
     * requested with code 1001, and onRequestPermissionsResult attaches the listeners instead.
     */
    void checkPermissions() {
        String[] strings = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT
        };

        boolean hasAllPermissions = true;
        for (String permission : strings) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
            }
        }

        if (hasAllPermissions) {
            setClickListeners();
        } else {
            ActivityCompat.requestPermissions(this, strings, 1001);
        }
    }

    /**
     * Picks the headset profile when it is connected and A2DP otherwise; with neither connected,
     * resultType stays -1 and the proxy request is still made with that value.
     */
    void connectBluetoothProfiles() {
        int resultType = -1;
        int connectState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
            resultType = BluetoothProfile.HEADSET;
        } else if (connectState == BluetoothProfile.STATE_CONNECTED) {
            resultType = BluetoothProfile.A2DP;
        }
        // The proxy is used once to read the active device name and is closed inside the same
        // callback.
        bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, final BluetoothProfile proxy) {
                if (proxy instanceof BluetoothA2dp) {
                    updateBluetoothName(BluetoothA2dp.class, proxy);
                } else if (proxy instanceof BluetoothHeadset) {
                    updateBluetoothName(BluetoothHeadset.class, proxy);
                }
                bluetoothAdapter.closeProfileProxy(profile, proxy);
            }

            public void onServiceDisconnected(int profile) {
            }
        }, resultType);
    }

    /**
     * StateReceiver logs every action listed here but acts only on a Bluetooth adapter state
     * change to off.
     */
    void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Must run before checkPermissions and refreshUI, which use the buttons and spectrum view
     * found here.
     */
    void initViews() {
        connectedView = View.inflate(this, R.layout.transmission_bt_conn, null);
        disconnectedView = View.inflate(this, R.layout.transmission_bt_disconn, null);
        // A value of 1 means transmission is on; a missing setting reads as 0, which means off.
        isTransmissionEnabled = Settings.Global.getInt(getContentResolver(), "system_settings_wireless_transmission_enable", 0) == 1;
        startButton = connectedView.findViewById(R.id.bt_start_transmission);
        pauseButton = connectedView.findViewById(R.id.bt_pause_transmission);
        continueButton = connectedView.findViewById(R.id.bt_continue_transmission);
        stopButton = connectedView.findViewById(R.id.bt_stop_transmission);
        spectrumView = connectedView.findViewById(R.id.spectrum_view);
        settingsFragment = (WirelessTransmissionSettings) getSupportFragmentManager().findFragmentById(R.id.wireless_transmission_fragment);
        settingsListener = new WirelessTransmissionSettings.SettingsListener() {
            @Override
            public void onItemChange(int value) {
                Log.d(TAG, "onItemChange");
                WirelessTransmissionActivity.this.reverb = value;
                // The reverb reaches the audio system as a key=value string; for example, value 2
                // sends sound_transmit_Reverb=2 and is then saved.
                audioManager.setParameters("sound_transmit_Reverb=" + WirelessTransmissionActivity.this.reverb);
                saveVolumePreferences();
            }

            @Override
            public void onSwitchDevicePrefClick() {
                Log.d(TAG, "onSwitchDevicePrefClick");
            }
        };
        volumeListener = new MiuiSeekBarPreference.VolumeChangeListener() {
            @Override
            public void onVolumeChanged(int value) {
                WirelessTransmissionActivity.this.volume = value;
                // Same pattern for volume; for example, 70 sends sound_transmit_volume=70 and is
                // then saved.
                audioManager.setParameters("sound_transmit_volume=" + WirelessTransmissionActivity.this.volume);
                saveVolumePreferences();
            }
        };
        // Defaults are volume 50 and reverb 0 when nothing has been saved. saveVolumePreferences
        // writes both back under the same keys on every change, because the service reads them
        // when transmission starts.
        preferences = getSharedPreferences("sound_transmit_loopback_mode", 0);
        volume = preferences.getInt("sound_transmit_volume", 50);
        reverb = preferences.getInt("sound_transmit_Reverb", 0);
        // Requires the fragment's preferences to exist already, since these getters return what
        // onCreatePreferences found; the saved reverb then replaces the fragment's default scene
        // of 0.
        settingsFragment.setSettingsListener(settingsListener);
        switchDevicePref = settingsFragment.getSwitchDevicePref();
        settingsFragment.getSwitchScenesPref().setValue(String.valueOf(reverb));
        settingsFragment.getVolumePref().setVolumeListener(volumeListener);
        settingsFragment.getVolumePref().setInitialProgress(volume);
    }

    MiuiSeekBarPreference.VolumeChangeListener volumeListener;

    /**
     * Also refreshes the bluetoothAdapter field that connectBluetoothProfiles uses. Connected
     * means the adapter exists, is enabled, and has either the headset or the A2DP profile in
     * STATE_CONNECTED.
     */
    protected boolean isBluetoothConnected() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Started for a result with request code 0, which is not handled; on return, onResume checks
     * again whether Bluetooth is still off.
     */
    protected void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        intent.putExtra("from", "Wireless transmission");
        startActivityForResult(intent, 0);
    }

    /**
     * Shows at most one prompt, and only while the adapter is off; the dialog field stays set
     * until a button or refreshUI clears it.
     */
    protected void showBluetoothDisabledDialog() {
        if (dialog == null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Resources resources = getResources();
            builder.setView(R.layout.dialog_view).setPositiveButton(resources.getText(R.string.sound_transmission_confirm), dialogClickListener).setNegativeButton(resources.getText(R.string.wireless_transmission_cancel), dialogClickListener);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * When connected, it shows the connected layout, dismisses any Bluetooth prompt, schedules a
     * device-name lookup 300 ms later, and sets the buttons from the enable flag. When not
     * connected, it only swaps in the disconnected layout.
     */
    protected void refreshUI() {
        Log.d(TAG, "refreshUI");
        isTransmissionEnabled = Settings.Global.getInt(getContentResolver(), "system_settings_wireless_transmission_enable", 0) == 1;
        if (isBluetoothConnected()) {
            setContentView(connectedView);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            sendDelayedMessage(ACTIVITY_CONNECT_STATE_CHANGED, 300);
            // Transmission on: only pause is visible and the spectrum animates; the early return
            // skips the stopped-state setup below.
            if (isTransmissionEnabled) {
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                spectrumView.startRecord();
                return;
            }
            // Continue appears only after a start in this session or when the service reported an
            // active microphone; the start button keeps whatever visibility it had.
            if (isStarted) {
                continueButton.setVisibility(View.VISIBLE);
            }
            pauseButton.setVisibility(View.GONE);
            spectrumView.stopRecord();
            return;
        }
        setContentView(disconnectedView);
    }

    @Override
    public void onClick(View view) {
        // Continue and start share one path, and both mark the session as started so that later
        // refreshes show continue.
        switch (view.getId()) {
            case R.id.bt_continue_transmission:
            case R.id.bt_start_transmission:
                isStarted = true;
                startTransmission();
                break;
            case R.id.bt_pause_transmission:
                pauseTransmission();
                break;
            case R.id.bt_stop_transmission:
                stopAndFinish();
                // Setting this after stopAndFinish still works because finish only schedules
                // destruction, so onDestroy sees the flag and shuts audio down.
                isStopRequested = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "WirelessTransmissionActivity onCreate: ");
        // Restores the device name saved before recreation, so onResume can show it before a fresh
        // lookup finishes.
        if (savedInstanceState != null) {
            deviceName = savedInstanceState.getString(DEVICE_NAME_KEY);
            Log.d(TAG, "savedInstanceState device name" + deviceName);
        }
        serviceIntent = new Intent(this, HearingAssistService.class);
        serviceIntent.putExtra("fromApp", "miui.torrera.transmission");
        serviceCallback = new VolumeCallback(this);
        // If the service is not running, the global enable flag is reset to 0, so a leftover 1
        // does not make refreshUI show transmission as active.
        if (!ServiceChecker.isServiceRunning(getApplicationContext(), "com.miui.torrera.mihearingassist.HearingAssistService")) {
            Settings.Global.putInt(getContentResolver(), "system_settings_wireless_transmission_enable", 0);
        }
        bindHearingAssistService();
        // audioManager must be set before initViews, whose listeners and later refreshUI calls use
        // it.
        audioManager = (AudioManager) getApplication().getSystemService(AUDIO_SERVICE);
        initViews();
        checkPermissions();
        refreshUI();
        registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "activity onDestroy: ");
        unregisterReceiver(stateReceiver);
        saveVolumePreferences();
        if (isServiceBound) {
            unbindHearingAssistService();
        }
        // The service and SCO routing are shut down only if transmission is off or stop was
        // pressed, and only when hearing assist is not enabled. Otherwise transmission keeps
        // running after the screen closes.
        if (!isTransmissionEnabled || isStopRequested) {
            boolean hearingState = Settings.Global.getInt(getContentResolver(), "system_settings_hearing_assist_enable", 0) == 1;
            if (!hearingState) {
                stopService(serviceIntent);
            }
            if (audioManager != null && hearingState == false) {
                audioManager.setParameters("sound_transmit_enable=0");
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                }
            }
        }
        // Drops pending messages so that none touch views or the service after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sends the status-bar broadcast with the paused flag set to true.
        isPaused = true;
        sendDelayedMessage(ACTIVITY_STATE_CHANGED, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) {
            return;
        }
        Log.i(TAG, "onRequestPermissionsResult: REQUEST permission num" + grantResults.length);
        // Each result is handled on its own. A denial goes back, which closes the screen; a grant
        // attaches the listeners and looks up the device name, so with three grants this runs
        // three times.
        if (grantResults.length > 0) {
            for (int grantRes : grantResults) {
                Log.i(TAG, "onRequestPermissionsResult: grantRes " + grantRes);
                if (grantRes != 0) {
                    onBackPressed();
                } else {
                    setClickListeners();
                    connectBluetoothProfiles();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the last known device name right away; the SHOW_BLUETOOTH_DISABLED_DIALOG message
        // 100 ms later checks whether Bluetooth is off.
        if (switchDevicePref != null) {
            switchDevicePref.setText(deviceName);
        }
        isPaused = false;
        sendDelayedMessage(SHOW_BLUETOOTH_DISABLED_DIALOG, 100);
        sendDelayedMessage(ACTIVITY_STATE_CHANGED, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DEVICE_NAME_KEY, deviceName);
        // Keeps the device name across recreation, and removes the entry under the support
        // fragments key from the bundle before it is saved.
        outState.remove("android:support:fragments");
    }

    /**
     * Public click handler taking a View; opens Bluetooth settings, as the dialog's positive
     * button does.
     */
    public void onSelectClick(View view) {
        openBluetoothSettings();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Reads whether the wireless microphone is active into isStarted, registers
        // serviceCallback, and shows the running-state buttons if transmission is on and Bluetooth
        // is connected.
        hearingAssistService = ITransmitAidlInterface.Stub.asInterface(iBinder);
        if (hearingAssistService == null) {
            Log.d(TAG, "onServiceConnected: null");
            return;
        }
        isServiceBound = true;
        try {
            isStarted = hearingAssistService.getWirelessMicrophoneStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            if (serviceCallback != null) {
                Log.d(TAG, "onServiceConnected: " + serviceCallback);
                hearingAssistService.registerCallBack(serviceCallback);
            } else {
                Log.d(TAG, "onServiceConnected: callback is null");
            }
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        if (isTransmissionEnabled && isBluetoothConnected()) {
            spectrumView.startRecord();
            continueButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clears only the interface; isServiceBound keeps its value, so onDestroy can still try to
        // unbind.
        hearingAssistService = null;
    }

    /**
     * Saved asynchronously with apply; does nothing until initViews has opened the preference
     * file.
     */
    public void saveVolumePreferences() {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sound_transmit_volume", volume);
        editor.putInt("sound_transmit_Reverb", reverb);
        editor.apply();
    }

    /**
     * Coalesces requests: a pending message with the same code is dropped and the new delay
     * applies. For example, two setSoundEnabled calls 20 ms apart cause one refresh, 50 ms after
     * the second.
     */
    void sendDelayedMessage(int what, int delay) {
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Runs each coded message on the main thread; because of sendDelayedMessage, a burst of
     * identical requests reaches it as a single message.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTIVITY_CONNECT_STATE_CHANGED:
                    connectBluetoothProfiles();
                    break;
                case TRANSMISSION_STATUS_BAR_ENABLED_CHANGED:
                    // Service-reported change: redraws, then schedules a device-name lookup.
                    // refreshUI has already posted that same code, so coalescing leaves one
                    // lookup, 300 ms out.
                    refreshUI();
                    if (isBluetoothConnected()) {
                        sendDelayedMessage(ACTIVITY_CONNECT_STATE_CHANGED, 300);
                    }
                    break;
                case ACTIVITY_STATE_CHANGED:
                    Log.i(TAG, "ACTIVITY_STATE_CHANGED");
                    Intent intent = new Intent(ACTION_TORRERA_TRANSMISSION_STATUS_BAR_REFRESH);
                    // The flag is true after onPause and false after onResume.
                    intent.putExtra(EXTRA_STATUS_BAR_ENABLED, isPaused);
                    // 通过反射以当前用户身份发送广播
                    Field field = null;
                    try {
                        field = UserHandle.class.getDeclaredField("CURRENT");
                    } catch (NoSuchFieldException e) {
                        throw new RuntimeException(e);
                    }
                    field.setAccessible(true);
                    Object currentUser = null;
                    try {
                        currentUser = field.get(null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    Method method = null;
                    try {
                        method = Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle.class);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        method.invoke(WirelessTransmissionActivity.this, intent, currentUser);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case VOLUME_CHANGED:
                    refreshUI();
                    break;
                case SHOW_BLUETOOTH_DISABLED_DIALOG:
                    showBluetoothDisabledDialog();
                    break;
                case BEGIN_RECORD:
                    // Switches to the running-state buttons and asks the service to start with
                    // arguments false and 1; the buttons change even when the service is not
                    // bound.
                    startButton.setVisibility(View.GONE);
                    continueButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    try {
                        if (hearingAssistService != null) {
                            hearingAssistService.startOrStopTransmission(false, 1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    spectrumView.startRecord();
                    break;
                case TRANSMISSION_ENABLE_CHANGED:
                    // The reverse of BEGIN_RECORD: pause is hidden, continue is shown, the
                    // spectrum stops, and the service call passes true with the same second
                    // argument.
                    pauseButton.setVisibility(View.GONE);
                    continueButton.setVisibility(View.VISIBLE);
                    spectrumView.stopRecord();
                    try {
                        if (hearingAssistService != null) {
                            hearingAssistService.startOrStopTransmission(true, 1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Holds the activity weakly, so a registered callback does not keep a destroyed activity
     * alive; each method does nothing once the reference is cleared.
     */
    private static class VolumeCallback extends ITransmissionCallback.StateCallBackStub {

        private final WeakReference activityRef;

        public VolumeCallback(WirelessTransmissionActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void setSoundEnabled(boolean isEnable) {
            if (activityRef.get() == null) {
                return;
            }
            ((WirelessTransmissionActivity) activityRef.get()).sendDelayedMessage(TRANSMISSION_STATUS_BAR_ENABLED_CHANGED, 50);
        }

        @Override
        public void setVolumeLevel(int volume) {
            if (activityRef.get() == null || ((WirelessTransmissionActivity) activityRef.get()).spectrumView == null) {
            } else {
                ((WirelessTransmissionActivity) activityRef.get()).spectrumView.setCurVolumeAmplitude(volume);
            }
        }

        @Override
        public void setTransmissionEnabled(boolean state) {
            if (activityRef.get() == null) {
                return;
            }
            ((WirelessTransmissionActivity) activityRef.get()).sendDelayedMessage(VOLUME_CHANGED, 50);
        }

        @Override
        public String getCurrentMode() {
            return ACTION_TRANSMISSION_INTENT;
        }
    }

    protected class StateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            // A missing extra reads as 0, so no dialog is shown.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_OFF) {
                Log.i(TAG, "onReceive: bluetooth close");
                sendDelayedMessage(SHOW_BLUETOOTH_DISABLED_DIALOG, 50);
            }
        }
    }

    /**
     * Started before binding so the service outlives the unbind.
     */
    public void bindHearingAssistService() {
        startService(serviceIntent);
        // bindService's result sets isServiceBound now; onServiceConnected sets it again when the
        // interface arrives.
        isServiceBound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindHearingAssistService() {
        unbindService(this);
    }

    /**
     * Calls getActiveDevice reflectively on the given profile class and falls back to the first
     * connected device. If neither has an alias the previous name is kept, and any exception is
     * only printed.
     */
    protected void updateBluetoothName(Class cls, BluetoothProfile proxy) {
        try {
            BluetoothDevice bluetoothA2dp = (BluetoothDevice) cls.getMethod("getActiveDevice").invoke(cls.cast(proxy));
            if (bluetoothA2dp != null && bluetoothA2dp.getAlias() != null) {
                deviceName = bluetoothA2dp.getAlias();
                Log.d(TAG, "getActiveBluetoothName: " + deviceName);
            } else {
                List<BluetoothDevice> connectedDevices = ((BluetoothProfile) proxy).getConnectedDevices();
                if (connectedDevices != null && connectedDevices.size() > 0) {
                    BluetoothDevice connectedDevice = connectedDevices.get(0);
                    if (connectedDevice != null && connectedDevice.getAlias() != null) {
                        deviceName = connectedDevice.getAlias();
                        Log.d(TAG, "getConnectedBluetoothName: " + deviceName);
                    }
                }
            }
            // The row is updated only after initViews has set switchDevicePref; otherwise onResume
            // shows the stored name later.
            if (switchDevicePref != null) {
                switchDevicePref.setText(deviceName);
            } else {
                Log.d(TAG, "mSwitchDevicePref: is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
