/*
 * Runs an ear-canal scan screen with three UI states: prepare, running and disconnected. It binds
 * a headset service, tracks the active Bluetooth device and the headset name, and sends scan
 * commands through that service. Pressing start checks the call state and the wear status, sends
 * start commands, starts a progress tick on the main handler and waits for a result Intent on
 * MessageBus. Once that Intent carries non-empty ear data, the next tick opens
 * EarCanalCompleteActivity with it and finishes this screen. An active-device report first looks
 * for stored scan data and may jump straight to the complete screen. Broadcast receivers live
 * between onResume and onPause, and headset changes raise disconnect or change-headset dialogs.
 */
package com.miui.torrera.soundid;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.audio.InsetViewUtil;
import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.sound2.BluetoothHelper;
import app.sound2.MessageBus;
import app.sound2.SoundIdUtil;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.soundid.view.CircleWavView;
import com.miui.torrera.util.TorreRaActionBarStrategy;

import bluetooth.EarCanalService;

import headset.HeadsetUtils;

import torrera.db.BlobColumns;
import torrera.db.CustomizedSoundDbMaster;

import java.text.NumberFormat;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;

import scroll.ScrollUtils;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

public class EarCanalScanActivity extends AppCompatActivity {

    /**
     * Last name passed to headsetNameListener. exitScan uses it as the database name to delete,
     * and the pause dialog passes it to the settings screen.
     */
    String deviceName;
    /**
     * Name held before the latest report, kept only when it is not null and not "NO HEADSET". The
     * name listener compares against it to spot a headset swap.
     */
    String preDeviceName;
    HeadsetNameChangeListener headsetNameListener;

    Context appContext;
    private View scrollView;
    public EarCanalService headsetService;
    Intent serviceIntent;
    /**
     * Scan states passed to updateScanState; scanState holds the current one.
     */
    final int STATE_PREPARE = 0;
    final int STATE_RUNNING = 1;
    final int STATE_DISCONNECTED = 2;
    /**
     * Value ProgressRunnable last read from progressBar, inside the 0..100 range that
     * resetProgress sets.
     */
    int progress = 0;
    /**
     * Guards showPauseDialog so only one pause dialog is up; updateDisconnectDialog and the dialog
     * button clear it.
     */
    boolean pauseDialogShown = false;
    /**
     * Guards showChangeHeadsetDialog; only that dialog's positive button clears it.
     */
    boolean changeDialogShown = false;
    AlertDialog pauseDialog;
    /**
     * Ear data taken from the result Intent. A non-null, non-empty array is what marks the scan as
     * finished.
     */
    public byte[] earData = null;
    /**
     * Active device from BluetoothConnectCallback. It is null until one is reported and again
     * after onPause; sendStartScanCode, sendStopScan and openCompleteOrScan skip their work while
     * it is null.
     */
    public BluetoothDevice device = null;
    BluetoothHelper bluetoothManager;
    BluetoothConnectCallback bluetoothConnectCallback;
    BtConnectionReceiver bluetoothReceiver;
    IntentFilter intentFilter;
    /**
     * Set by the MessageBus observer in startScan and read by ProgressRunnable, which does the
     * handover on its next tick.
     */
    private boolean scanFinished = false;
    /**
     * Created along with the activity on the main thread, so ProgressRunnable and CompleteRunnable
     * run on the UI thread where they change views.
     */
    private Handler handler = new Handler();
    /**
     * Holds the service proxy only while bound. onServiceDisconnected sets it back to null, and
     * callers check for null before each call.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            EarCanalScanActivity.this.headsetService = EarCanalService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EarCanalScanActivity.this.headsetService = null;
        }
    };
    /**
     * Result Intent from MessageBus. ProgressRunnable retargets it to EarCanalCompleteActivity and
     * starts it, so its extras, ear_data included, travel with it.
     */
    private Intent scanResultIntent;
    int scanState;
    /**
     * 0 normally, -1 after a pause that was not a finish; read and reset by onResume.
     */
    int resumeState;
    boolean headsetInUse;
    BottomButtonBar bottomBar;
    CircleWavView leftCircleView;
    CircleWavView rightCircleView;
    LinearLayout processLayout;
    ImageView leftConnectedIcon;
    ImageView rightConnectedIcon;
    ImageView leftDisconnectedIcon;
    ImageView rightDisconnectedIcon;
    TextView noticeText;
    TextView processNumText;
    SeekBar progressBar;

    /**
     * Posted two seconds after the handover to the complete screen; it switches to the
     * disconnected state if isBinauralWear then returns false.
     */
    private class CompleteRunnable implements Runnable {
        private CompleteRunnable() {
        }

        @Override
        public void run() {
            if (!EarCanalScanActivity.this.isBinauralWear()) {
                EarCanalScanActivity.this.updateScanState(STATE_DISCONNECTED);
            }
        }
    }

    /**
     * One step of the shown scan progress. It reposts itself every 100 ms on handler until a call,
     * a failed wear check or the finished flag ends the loop.
     */
    private class ProgressRunnable implements Runnable {
        private ProgressRunnable() {
        }

        @Override
        public void run() {
            // Re-read each tick so the step below builds on what the bar currently holds.
            EarCanalScanActivity.this.progress = EarCanalScanActivity.this.progressBar.getProgress();
            // A call ends the loop without reposting: the stop command goes out and the
            // disconnected state shows.
            if (EarCanalScanActivity.this.isInCall()) {
                Log.d("EarCanalScanActivity", "The device is in a call, sendStopEarCanalScan");
                EarCanalScanActivity.this.sendStopScan();
                EarCanalScanActivity.this.updateScanState(STATE_DISCONNECTED);
                return;
            }
            // With the bar held to 0..100 by resetProgress, the range test holds for any value
            // read, so a failed wear check ends the loop here without reposting.
            if (EarCanalScanActivity.this.progress <= 100 && EarCanalScanActivity.this.progress >= 0 && !EarCanalScanActivity.this.isBinauralWear()) {
                EarCanalScanActivity.this.updateScanState(STATE_DISCONNECTED);
                return;
            }
            // Adds 5 per 100 ms tick. From 0 the bar reaches 100 after 20 ticks, about 2 seconds,
            // and then stays clamped there until the finished flag is seen.
            EarCanalScanActivity.this.progressBar.setProgress(EarCanalScanActivity.this.progress + 5);
            EarCanalScanActivity.this.handler.postDelayed(this, 100L);
            // Shows the value read before the step: at 40 the bar becomes 45, while 40 / 100.0f =
            // 0.4 is formatted as 40%.
            EarCanalScanActivity.this.processNumText.setText(String.format(EarCanalScanActivity.this.appContext.getResources().getString(R.string.ear_scan_process_text), NumberFormat.getPercentInstance().format(EarCanalScanActivity.this.progress / 100.0f)));
            // Checked after the repost, so removeCallbacks here cancels the tick that was just
            // queued.
            if (EarCanalScanActivity.this.scanFinished) {
                EarCanalScanActivity.this.handler.removeCallbacks(this);
                EarCanalScanActivity.this.progressBar.setProgress(100);
                EarCanalScanActivity.this.processNumText.setText(String.format(EarCanalScanActivity.this.appContext.getResources().getString(R.string.ear_scan_process_text), NumberFormat.getPercentInstance().format(1.0)));
                EarCanalScanActivity.this.handler.postDelayed(new CompleteRunnable(), 2000L);
                EarCanalScanActivity.this.scanResultIntent.setClass(EarCanalScanActivity.this.appContext, EarCanalCompleteActivity.class);
                EarCanalScanActivity.this.startActivity(EarCanalScanActivity.this.scanResultIntent);
                EarCanalScanActivity.this.finish();
            }
        }
    }

    /**
     * Saves the current name as the previous one, then hands headsetNameListener to
     * SoundIdUtil.reportDeviceName. preDeviceName must be updated before that call, because the
     * listener compares the name it receives against it.
     */
    private void applyDeviceName() {
        if (this.deviceName != null && !this.deviceName.equals("NO HEADSET")) {
            this.preDeviceName = this.deviceName;
        }
        SoundIdUtil.reportDeviceName(this.appContext, AudioManager.STREAM_MUSIC, this.headsetNameListener);
    }

    private void bindHeadsetService() {
        this.serviceIntent = new Intent("miui.bluetooth.mible.BluetoothHeadsetService");
        this.serviceIntent.setPackage("com.xiaomi.bluetooth");
        // Started before binding so the service stays started apart from this binding.
        // headsetService stays null until onServiceConnected, and scan commands
        // are skipped until then.
        startService(this.serviceIntent);
        bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requests READ_PHONE_STATE, which isInCall needs for getCallState; request code 1002 marks
     * this request.
     */
    private void checkPermission() {
        Log.d("EarCanalScanActivity", "check permission");
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 1002);
        }
    }

    /**
     * Only builds the receiver and its action filter. onResume registers them, onPause unregisters
     * them, and every matching broadcast is routed to HeadsetChangeCallback.
     */
    private void initBluetoothReceiver() {
        this.bluetoothReceiver = new BtConnectionReceiver();
        HeadsetChangeCallback callback = new HeadsetChangeCallback();
        this.bluetoothReceiver.setListener(callback);
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        this.intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        this.intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.intentFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
    }

    // Restarts this screen and clears the stored scan data of the current device.
    private void exitScan() {
        // The same Intent is started before finish, so a fresh copy of this screen opens in the
        // prepare state. The stored row is keyed by device.toString() and is cleared only when
        // device is set, and the database file is keyed by deviceName.
        startActivity(getIntent());
        deleteDatabase(this.deviceName);
        SoundIdUtil.setDspEffectMode(0);
        if (this.device != null) {
            CustomizedSoundDbMaster.getInstance().deleteEarCanalScanByName(this.appContext, this.device.toString());
        }
        finish();
    }

    /**
     * Bound to bottom-bar button 1, which updateScanState shows only in the disconnected state.
     */
    private void onExitClicked(View v) {
        exitScan();
    }

    /**
     * Bound to bottom-bar button 0, which updateScanState shows only in the prepare state.
     */
    private void onStartClicked(View v) {
        startScan();
    }

    /**
     * Sets the 0..100 range and posts the first tick right away; each tick then reposts itself.
     */
    private void resetProgress() {
        this.progressBar.setMin(0);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0);
        this.handler.post(new ProgressRunnable());
    }

    /**
     * Refuses to start during a call or when the wear check fails, showing a toast for each case.
     * Otherwise it moves to the running state, sends the start commands, starts the progress loop
     * and observes MessageBus for the result.
     */
    private void startScan() {
        if (isInCall()) {
            Toast.makeText(this.appContext, R.string.ear_canal_scan_toast_calling, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isBinauralWear()) {
            Toast.makeText(this.appContext, R.string.ear_canal_scan_toast_no_double_headset, Toast.LENGTH_SHORT).show();
            return;
        }
        updateScanState(STATE_RUNNING);
        sendStartScanCode();
        resetProgress();
        // The value already held is captured so the observer ignores it: LiveData hands its
        // current value to a new observer once that observer becomes active. The comparison is by
        // reference, so only a different object counts as a new result.
        LiveData liveData = MessageBus.getLiveData();
        Object previousValue = liveData.getValue();
        Log.d("EarCanalScanActivity", "onClick: object: " + previousValue);
        // Tied to this activity's lifecycle, so the observer gets values only while the activity
        // is started.
        liveData.observe(this, new Observer() {
            @Override
            public void onChanged(Object value) {
                if (previousValue != value && (value instanceof Intent)) {
                    EarCanalScanActivity.this.scanResultIntent = (Intent) value;
                    EarCanalScanActivity.this.earData = EarCanalScanActivity.this.scanResultIntent.getByteArrayExtra("ear_data");
                    Log.d("EarCanalScanActivity", "onChanged: length " + (EarCanalScanActivity.this.earData != null ? EarCanalScanActivity.this.earData.length : 0));
                    // Non-empty data only raises the flag, and the running ProgressRunnable does
                    // the handover. Null or empty data leads to the disconnected state, where only
                    // the exit button shows.
                    if (EarCanalScanActivity.this.earData != null && EarCanalScanActivity.this.earData.length > 0) {
                        EarCanalScanActivity.this.scanFinished = true;
                    } else {
                        EarCanalScanActivity.this.updateScanState(STATE_DISCONNECTED);
                    }
                }
            }
        });
    }

    /**
     * Button 0 is start and button 1 is exit. Prepare shows start only. Running shows no buttons
     * but shows the progress layout and the animated circles. Disconnected shows exit only, with
     * the disconnected icons, and leaves the title as it was. Any other value only sets scanState.
     */
    private void updateScanState(int state) {
        this.scanState = state;
        switch (this.scanState) {
            case STATE_PREPARE:
                this.leftCircleView.pause();
                this.leftCircleView.setVisibility(View.GONE);
                this.rightCircleView.pause();
                this.rightCircleView.setVisibility(View.GONE);
                this.noticeText.setText(R.string.ear_canal_scan_notice_prepare);
                this.bottomBar.setButtonVisible(0, true);
                this.bottomBar.setButtonVisible(1, false);
                this.processLayout.setVisibility(View.GONE);
                this.leftConnectedIcon.setVisibility(View.VISIBLE);
                this.rightConnectedIcon.setVisibility(View.VISIBLE);
                this.leftDisconnectedIcon.setVisibility(View.GONE);
                this.rightDisconnectedIcon.setVisibility(View.GONE);
                setTitle(R.string.ear_canal_scan_function_description);
                break;
            case STATE_RUNNING:
                this.leftCircleView.resume();
                this.leftCircleView.setVisibility(View.VISIBLE);
                this.rightCircleView.resume();
                this.rightCircleView.setVisibility(View.VISIBLE);
                this.noticeText.setText(R.string.ear_canal_scan_notice_running);
                this.bottomBar.setButtonVisible(0, false);
                this.bottomBar.setButtonVisible(1, false);
                this.processLayout.setVisibility(View.VISIBLE);
                this.leftConnectedIcon.setVisibility(View.VISIBLE);
                this.rightConnectedIcon.setVisibility(View.VISIBLE);
                this.leftDisconnectedIcon.setVisibility(View.GONE);
                this.rightDisconnectedIcon.setVisibility(View.GONE);
                setTitle(R.string.ear_canal_scan_function_description);
                break;
            case STATE_DISCONNECTED:
                this.leftCircleView.pause();
                this.leftCircleView.setVisibility(View.GONE);
                this.rightCircleView.pause();
                this.rightCircleView.setVisibility(View.GONE);
                this.noticeText.setText(R.string.ear_canal_scan_notice_disconnect);
                this.bottomBar.setButtonVisible(0, false);
                this.bottomBar.setButtonVisible(1, true);
                this.processLayout.setVisibility(View.GONE);
                this.leftConnectedIcon.setVisibility(View.GONE);
                this.rightConnectedIcon.setVisibility(View.GONE);
                this.leftDisconnectedIcon.setVisibility(View.VISIBLE);
                this.rightDisconnectedIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Gets the telephony service by its "phone" service name and treats any state other than idle
     * as a call.
     */
    public boolean isInCall() {
        int callState;
        try {
            callState = ((TelephonyManager) getSystemService("phone")).getCallState();
            Log.d("EarCanalScanActivity", "shouldBlockScan: callstate " + callState);
        } catch (SecurityException e) {
            Log.e("EarCanalScanActivity", "shouldBlockScan: getCallState failed", e);
            return false;
        }
        // Ringing or off-hook both count as in call. Without
        // READ_PHONE_STATE the SecurityException path reports not in call, so the scan is not
        // blocked.
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Passes the bottom inset to ScrollUtils for the scroll view. The null check covers calls that
     * come before onCreate has looked the view up.
     */
    @Override
    public void onContentInsetChanged(Rect insets) {
        super.onContentInsetChanged(insets);
        if (this.scrollView != null) {
            ScrollUtils.applyBottomInset(this.scrollView, insets.bottom);
        }
    }

    /**
     * Runs on each active-device report. When the device has stored ear-canal data, it reads the
     * blob stored under device.toString() and opens the complete screen. A null blob reopens this
     * scan screen instead. With no device, no stored data or no row, nothing happens and this
     * screen stays.
     */
    public void openCompleteOrScan() {
        if (this.device != null && CustomizedSoundDbMaster.getInstance().hasEarCanalData(this.appContext, this.device.toString())) {
            Cursor cursor = CustomizedSoundDbMaster.getInstance().openDatabase(this.appContext).rawQuery("select " + BlobColumns.dataColumn + " from " + "earcanalscan" + " where _name=?", new String[]{this.device.toString()});
            if (cursor.moveToFirst()) {
                byte[] clob = cursor.getBlob(0);
                Intent intent = new Intent(this.appContext, EarCanalCompleteActivity.class);
                if (clob == null) {
                    intent.setClass(this.appContext, EarCanalScanActivity.class);
                }
                startActivity(intent);
                finish();
            }
            // Reached with or without a row, so the cursor is closed on both paths.
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 here means the first onResume does not request the profile proxy again, since this
        // method already does.
        this.resumeState = 0;
        checkPermission();
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        setContentView(R.layout.activity_ear_canal_scan);
        this.scrollView = findViewById(R.id.ear_canal_scan_scroll_view);
        InsetViewUtil.bindInsetView(this, this.scrollView);
        this.appContext = getApplicationContext();
        // Binding starts here, but headsetService stays null until the connection callback
        // arrives, so early wear checks return false.
        bindHeadsetService();
        // Active-device reports go to BluetoothConnectCallback, which stores device and checks for
        // stored scan data.
        this.bluetoothConnectCallback = new BluetoothConnectCallback();
        this.bluetoothManager = BluetoothHelper.getInstance();
        this.bluetoothManager.setActiveDeviceListener(this.bluetoothConnectCallback);
        this.bluetoothManager.requestProfileProxy();
        BluetoothHelper.getInstance().getActiveA2dpDevice();
        initBluetoothReceiver();
        this.leftCircleView = findViewById(R.id.circle_view_left);
        this.rightCircleView = findViewById(R.id.circle_view_right);
        this.bottomBar = BottomButtonBar.builder().addButton(0, getString(R.string.ear_scan_begin_text), new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EarCanalScanActivity.this.onStartClicked(it);
            }
        }).addButton(1, getString(R.string.ear_scan_exit_text), new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                EarCanalScanActivity.this.onExitClicked(it);
            }
        }, null, true, false).build();
        setBottomButtonBar(this.bottomBar);
        this.processLayout = findViewById(R.id.layout_ear_scan_process);
        this.progressBar = findViewById(R.id.v_ear_scan_seek_bar);
        // The progress is driven by the scan only, so touches are swallowed.
        this.progressBar.setOnTouchListener((view, event) -> true);
        this.noticeText = findViewById(R.id.v_ear_scan_notice_text);
        this.processNumText = findViewById(R.id.v_ear_scan_process_num);
        this.leftConnectedIcon = findViewById(R.id.v_ear_scan_headset_left_connect);
        this.rightConnectedIcon = findViewById(R.id.v_ear_scan_headset_right_connect);
        this.leftDisconnectedIcon = findViewById(R.id.v_ear_scan_headset_left_disconnect);
        this.rightDisconnectedIcon = findViewById(R.id.v_ear_scan_headset_right_disconnect);
        // Every view updateScanState touches has been looked up by this point, which this first
        // call needs.
        updateScanState(STATE_PREPARE);
        this.headsetInUse = HeadsetUtils.isHeadsetConnected(this.appContext);
        // Created last. The receiver whose events lead to applyDeviceName is registered in
        // onResume, which runs after onCreate.
        this.headsetNameListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String deviceName) {
                EarCanalScanActivity.this.deviceName = deviceName;
                boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(EarCanalScanActivity.this.appContext);
                Log.d("EarCanalScanActivity", "onHeadsetNameChange: preDeviceName " + EarCanalScanActivity.this.preDeviceName + " mDeviceName " + EarCanalScanActivity.this.deviceName + " isHeadsetInUse " + isHeadsetInUse);
                // The change dialog needs a headset in use, a known previous name, and a new name
                // that differs from it and is not "NO HEADSET". For example, previous "A" and new
                // "B" show it; new "NO HEADSET" does not.
                if (isHeadsetInUse && EarCanalScanActivity.this.preDeviceName != null && !EarCanalScanActivity.this.preDeviceName.equals(EarCanalScanActivity.this.deviceName) && !deviceName.equals("NO HEADSET")) {
                    EarCanalScanActivity.this.showChangeDialogIfNeeded(EarCanalScanActivity.this.appContext);
                }
                // With no headset in use, updateDisconnectDialog decides whether to show or
                // dismiss the pause dialog.
                if (!isHeadsetInUse) {
                    EarCanalScanActivity.this.updateDisconnectDialog(EarCanalScanActivity.this.appContext);
                }
            }

        };
    }

    @Override
    protected void onDestroy() {
        // Detached before super.onDestroy, the mirror of the bind done in onCreate.
        InsetViewUtil.detachInsetView(this, this.scrollView);
        super.onDestroy();
        // Unbinding does not call onServiceDisconnected, so headsetService keeps its last value
        // after this.
        unbindService(this.serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The stop command goes out each time the screen leaves the foreground.
        sendStopScan();
        if (!isFinishing()) {
            // -1 marks a pause that is not a finish; onResume then requests the device again.
            // onCreate and onResume set it back to 0.
            this.resumeState = -1;
        } else {
            // On finish the singleton helper's listener is cleared so it no longer points at this
            // activity's callback.
            BluetoothHelper.getInstance().setActiveDeviceListener(null);
        }
        this.appContext.unregisterReceiver(this.bluetoothReceiver);
        // Clears device until onResume gets it again; openCompleteOrScan does nothing for a null
        // device.
        this.bluetoothConnectCallback.onActiveDeviceChanged(null);
        if (this.bluetoothManager != null && this.bluetoothManager.getActiveA2dpDevice() != null && this.bluetoothManager.getActiveA2dpDevice().equals(this.device)) {
            this.bluetoothManager = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleared device; after such a pause the active device is looked up again.
        if (this.resumeState == -1) {
            BluetoothHelper.getInstance().requestProfileProxy();
        }
        this.resumeState = 0;
        // Registered here and unregistered in onPause. The two calls must stay paired, since
        // unregistering a receiver that is not registered throws.
        this.appContext.registerReceiver(this.bluetoothReceiver, this.intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Every call in this class passes true. The 300 ms delay on the main looper lets the
     * broadcast's change settle before the name is read again.
     */
    protected void handleDeviceChange(boolean delayed) {
        if (delayed) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EarCanalScanActivity.this.applyDeviceName();
                }
            }, 300L);
            return;
        }
        applyDeviceName();
    }

    /**
     * Returns true only when the service answers "1" for this device. A null service, any other
     * answer or any exception gives false.
     */
    public boolean isBinauralWear() {
        try {
            EarCanalService service = this.headsetService;
            if (service != null) {
                String status = service.queryStatus(102, "", this.device);
                Log.d("EarCanalScanActivity", "device use status " + status + ",device:" + this.device);
                return "1".equals(status);
            }
        } catch (Exception e) {
            Log.e("EarCanalScanActivity", "isBinauralWear: " + e);
        }
        return false;
    }

    /**
     * Sends nothing unless both the service and device are set. A Bluetooth sound-id headset gets
     * two commands and returns; a wired sound-id headset gets only the second one; any other
     * headset gets none. Exceptions are logged and not rethrown.
     */
    public void sendStartScanCode() {
        Log.d("EarCanalScanActivity", "sendEarCanalScanStartCode: device " + this.device);
        try {
            String deviceId = BluetoothHelper.getHeadsetName();
            if (this.headsetService != null && this.device != null) {
                Log.d("EarCanalScanActivity", "active device: " + this.device + ", device id :" + deviceId);
                if (SoundIdUtil.isBluetoothSoundId(deviceId)) {
                    this.headsetService.queryStatus(132, "SET_BIG_DATA_MMA_DEVICE|NULL|NULL", this.device);
                    this.headsetService.queryStatus(132, "F2|43|01", this.device);
                    return;
                }
                if (SoundIdUtil.isWiredSoundId(deviceId)) {
                    this.headsetService.queryStatus(132, "F2|43|01", this.device);
                }
            }
        } catch (Exception e) {
            Log.e("EarCanalScanActivity", "start earcanalscan error: " + e);
        }
    }

    public void sendStopScan() {
        Log.d("EarCanalScanActivity", "sendStopEarCanalScan: mDevice " + this.device);
        // The fields are read once into locals, so each null check and the call that follows use
        // the same values.
        EarCanalService service = this.headsetService;
        if (service != null) {
            BluetoothDevice currentDevice = this.device;
            if (currentDevice != null) {
                try {
                    service.queryStatus(132, "F2|43|00", currentDevice);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the change dialog only if none has been shown since its button last cleared the flag.
     */
    protected void showChangeDialogIfNeeded(Context context) {
        if (!this.changeDialogShown) {
            showChangeHeadsetDialog(context);
        }
    }

    /**
     * Shows the pause dialog when no headset is connected and none is up, and dismisses it once a
     * headset is connected again.
     */
    void updateDisconnectDialog(Context context) {
        Log.d("EarCanalScanActivity", "enter show disconnect dialog");
        if (!HeadsetUtils.isHeadsetConnected(context)) {
            if (!this.pauseDialogShown) {
                showPauseDialog(context);
            }
        } else if (this.pauseDialogShown) {
            this.pauseDialog.dismiss();
            this.pauseDialogShown = false;
        }
    }

    /**
     * The dialog can only be left through its positive button, which calls onStart and clears
     * changeDialogShown.
     */
    private void showChangeHeadsetDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.sound_id_notice_headset_change_title)).setPositiveButton(getResources().getString(R.string.sound_id_notice_headset_change_positive), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog2, int which) {
                EarCanalScanActivity.this.onStart();
                EarCanalScanActivity.this.changeDialogShown = false;
            }
        }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("EarCanalScanActivity", "showChangePauseDialog: " + e);
        }
        // Set even if show throws, so no further change dialog is tried until the button clears
        // it.
        this.changeDialogShown = true;
    }

    /**
     * The dialog cannot be cancelled. Its one button opens the headset settings for deviceName and
     * finishes this screen.
     */
    private void showPauseDialog(final Context context) {
        Log.d("EarCanalScanActivity", "enter show pause dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String pauseMsg = String.format(getResources().getString(R.string.ear_scan_headset_disconnect_msg), new Object[0]);
        this.pauseDialog = builder.setTitle(getResources().getString(R.string.ear_scan_headset_disconnect_title)).setMessage(pauseMsg).setPositiveButton(getResources().getString(R.string.ear_scan_headset_disconnect_positive), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, HeadsetSettingsActivity.class);
                // An existing settings screen is brought back rather than stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("DeviceName", EarCanalScanActivity.this.deviceName);
                EarCanalScanActivity.this.startActivity(intent);
                EarCanalScanActivity.this.pauseDialogShown = false;
                EarCanalScanActivity.this.finish();
            }
        }).create();
        this.pauseDialog.setCancelable(false);
        this.pauseDialog.setCanceledOnTouchOutside(false);
        try {
            this.pauseDialog.show();
        } catch (Exception e) {
            Log.w("EarCanalScanActivity", "showPauseDialog: " + e);
        }
        // Set even if show throws, which keeps updateDisconnectDialog from trying again until a
        // reconnect clears it.
        this.pauseDialogShown = true;
    }

    /**
     * Stores each reported device, null included, and then checks it for stored scan data.
     */
    class BluetoothConnectCallback implements BluetoothHelper.ActiveDeviceListener {
        @Override
        public void onActiveDeviceChanged(BluetoothDevice device) {
            EarCanalScanActivity.this.device = device;
            Log.d("EarCanalScanActivity", "onBluetoothConnected: device " + EarCanalScanActivity.this.device);
            EarCanalScanActivity.this.openCompleteOrScan();
        }
    }

    /**
     * Every event refreshes the headset name after the delay. Connection-state and wired-plug
     * events also refresh the disconnect dialog; an active-device change does not.
     */
    class HeadsetChangeCallback implements ConnectionListener {
        @Override
        public void onActiveDeviceChanged(String deviceName) {
            Log.d("EarCanalScanActivity", "onActiveDeviceChange: " + deviceName);
            EarCanalScanActivity.this.handleDeviceChange(true);
        }

        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            Log.d("EarCanalScanActivity", "onBTConnectStateChange: newDeviceName " + deviceName);
            EarCanalScanActivity.this.handleDeviceChange(true);
            EarCanalScanActivity.this.updateDisconnectDialog(EarCanalScanActivity.this.appContext);
        }

        @Override
        public void onHeadsetPlugged(int state) {
            Log.d("EarCanalScanActivity", "onWiredHeadsetConnectStateChange: ");
            EarCanalScanActivity.this.handleDeviceChange(true);
            EarCanalScanActivity.this.updateDisconnectDialog(EarCanalScanActivity.this.appContext);
        }
    }
}
