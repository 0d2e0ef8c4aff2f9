/*
 * Shows the result of an ear-canal scan and lets the user hear it with the effect on or off. Scan
 * bytes come from the intent extra "ear_data" or, failing that, from the stored row for the active
 * A2DP device. They become per-ear decibel curves drawn against a native target curve, and a
 * filtered 1024-value gain table is sent to the DSP. The two effect views switch the DSP effect
 * mode and start or stop looped playback of a bundled asset, decoded on a single-thread executor;
 * the volatile status field is how the UI thread stops that loop. Headset broadcasts, registered
 * between onResume and onPause, trigger a delayed device-name lookup whose callback shows
 * disconnect or headset-change dialogs. onCreate must build the views before loading data, because
 * processEarCanalData draws into the curve views.
 */
package com.miui.torrera.soundid;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bluetooth.EarCanalService;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.soundid.view.EarScanCurveTableView;
import com.miui.torrera.soundid.view.EarScanEffectView;

import torrera.db.BlobColumns;
import torrera.db.CustomizedSoundDbMaster;

import headset.HeadsetUtils;

import app.audio.InsetViewUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.core.widget.NestedScrollView;

import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;

import scroll.ScrollUtils;

import app.sound2.BluetoothHelper;
import app.sound2.HeadsetState;
import app.sound2.SoundIdResources;
import app.sound2.SoundIdUtil;

public class EarCanalCompleteActivity extends AppCompatActivity {
    /**
     * Main-thread handler; onDeviceChanged uses it to run saveDeviceName 300 ms after a connection
     * event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors which effect view is selected. It is restored from preferences in initViews and
     * re-sent to the DSP when the same headset name is reported again.
     */
    boolean effectOn = false;
    private boolean disconnectDialogShown = false;
    private boolean changeDialogShown = false;
    public byte[] earData = null;
    public byte[] earDataAlt = null;
    /**
     * Set to 1 once any filtered gain value is nonzero and never reset to 0, so it acts as a
     * one-way flag for the life of the activity.
     */
    int hasEarData = 0;
    /**
     * Defaults only; initMediaDecoder overwrites sampleRate with the asset's rate before
     * initAudioTrack builds the track.
     */
    int sampleRate = 48000;
    int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
    int encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Volatile because the executor thread polls it in playAudioLoop while UI-thread calls such as
     * stopPlayback change it.
     */
    volatile HeadsetState status = HeadsetState.STATUS_NO_READY;
    ThreadPoolExecutor executor;
    private int bottomInset;
    private View scrollView;
    private View effectLayout;
    private Context appContext;
    private EarScanEffectView effectOnView;
    private EarScanEffectView effectOffView;
    private EarScanCurveTableView curveLeftView;
    private EarScanCurveTableView curveRightView;
    private AlertDialog redoDialog;
    private AlertDialog disconnectDialog;
    private SharedPreferences prefs;
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    private int minBufferSize;
    private BtConnectionReceiver headsetReceiver;
    private IntentFilter intentFilter;
    private DeviceChangeListener deviceChangeListener;
    private AudioTrack audioTrack;
    private String lastDeviceName;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    String deviceName;
    /**
     * Resolved once, when the activity object is constructed. Its toString() value is the key for
     * the stored scan rows read in loadSuspendedScan and deleted in showRedoDialog.
     */
    private final BluetoothDevice bluetoothDevice = BluetoothHelper.getInstance().getActiveA2dpDevice();
    /**
     * Filled asynchronously by serviceConnection once the bind succeeds, and cleared again when
     * the service disconnects.
     */
    public EarCanalService earCanalService;

    static {
        // The static block loads the library before any instance exists, so the native methods
        // GetCanalFilterforEarCanal and GetTarFreq can be called from onCreate.
        System.loadLibrary("native-lib");
    }

    public EarCanalCompleteActivity() {
        // One thread and a one-slot queue with DiscardPolicy. While one playAudioLoop runs and one
        // more waits, any further submitted task is silently dropped. A queued loop starts only
        // after the running one leaves STATUS_START.
        executor = new ThreadPoolExecutor(1,
                1,
                1,
                TimeUnit.MICROSECONDS,
                new ArrayBlockingQueue<>(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Must run before onResume, which registers headsetReceiver with this filter. The
     * active-device and LE-audio actions are given as raw action strings.
     */
    private void initIntentFilter(){
        headsetReceiver = new BtConnectionReceiver();
        deviceChangeListener = new DeviceChangeListener();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
    }

    /**
     * Builds the focus request that startPlayback sends. Any focus change, including a gain, stops
     * playback and clears the play icon on both effect views.
     */
    private void initAudioFocus(){
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build())
                        .setOnAudioFocusChangeListener(
                                new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                        Log.i("EarCanalCompleteAct", "onAudioFocusChange focusChange = " + focusChange);
                                        stopPlayback();
                                        effectOnView.setPlayState(false);
                                        effectOffView.setPlayState(false);
                                    }
                                })
                        .build();
    }

    private void loadEarDataFromIntent(){
        if (getIntent() != null) {
            earData = getIntent().getByteArrayExtra("ear_data");
        }

        // The bytes are drawn first and then filtered for the DSP. A length other than 4096, 4104
        // or 4108 draws nothing and yields an all-zero table, which the zero check below handles.
        if (earData != null) {
            processEarCanalData(earData);
            // The whole buffer is passed on, since its length selects the format. The result holds
            // 1024 values: left channel in 0..511 and right channel in 512..1023.
            float[] tarResult = computeFilteredCurve(earData);
            for (float v : tarResult) {
                if (v != 0.0f) {
                    hasEarData = 1;
                    break;
                }
            }
            // With no nonzero value, the first entry of each channel (indices 0 and 512) becomes
            // 1.0, so the table sent to the DSP is never entirely zero.
            if (hasEarData == 0) {
                Log.e("EarCanalCompleteAct", "ear value is null");
                tarResult[0] = 1.0f;
                tarResult[512] = 1.0f;
            }
            SoundIdUtil.setDspGainTable(tarResult);
            return;
        }

        // Reached only when the intent carries no "ear_data" bytes.
        loadSuspendedScan();
    }

    private void initViews(){
        scrollView = findViewById(R.id.ear_canal_complete_scroll_view);
        NestedScrollView nestedScrollView = findViewById(R.id.ear_canal_complete_scroll_view);
        InsetViewUtil.bindInsetView(this, scrollView);

        curveLeftView = findViewById(R.id.iv_ear_scan_curve_left);
        curveRightView = findViewById(R.id.iv_ear_scan_curve_right);
        effectLayout = findViewById(R.id.v_ear_scan_effect_layout);
        effectOnView = findViewById(R.id.v_ear_scan_effect_on);
        effectOffView = findViewById(R.id.v_ear_scan_effect_off);
        TextView effectDespText = findViewById(R.id.v_effect_description_text);
        effectDespText.setText(R.string.ear_scan_effect_desp_one);
        BottomButtonBar rescanButtonBuilder = BottomButtonBar.builder().addButton(0, getString(R.string.ear_scan_re_scan_button_text), this::onRedoClick);
        setBottomButtonBar(rescanButtonBuilder.build());
        // bottomInset is nonzero here only if onContentInsetChanged already ran before the views
        // were looked up.
        if (bottomInset> 0){
            ScrollUtils.applyBottomInset(nestedScrollView, bottomInset);
        }
        // When nothing has been saved yet, the defaults select "off" and deselect "on". effectOn
        // then follows the on view's restored state.
        prefs = getSharedPreferences("viewEffect", Context.MODE_PRIVATE);
        boolean onSelected = prefs.getBoolean("viewEffectOnSelected", false);
        boolean offSelected = prefs.getBoolean("viewEffectOffSelected", true);
        effectOnView.setSelectState(onSelected);
        effectOnView.setPlayState(false);
        effectOffView.setSelectState(offSelected);
        effectOffView.setPlayState(false);
        effectOn = effectOnView.getSelectState();
    }


    private void onRedoClick(View view) {
        showRedoDialog();
    }


    /**
     * Handles a tap on either effect view. It saves the choice, sets the DSP mode, then starts,
     * stops or keeps playback before toggling the views. Example: "off" is selected and playing,
     * and the user taps "on". The mode becomes 1, playback continues because the tapped view was
     * not selected, "on" toggles to selected and "off" is reset.
     */
    private void onEffectClick(View view) {
        Log.d("EarCanalCompleteAct", "onClickEffect: ");
        boolean offSelected;
        boolean onSelected;
        switch (view.getId()) {
            case R.id.v_ear_scan_effect_off:
                Log.d("EarCanalCompleteAct", "onClickEffect: left");
                setEffectOn(false);
                offSelected = true;
                onSelected = false;
                break;
            case R.id.v_ear_scan_effect_on:
                Log.d("EarCanalCompleteAct", "onClickEffect: right");
                setEffectOn(true);
                onSelected = true;
                offSelected = false;
                break;
            default:
                return;
        }
        prefs = getSharedPreferences("viewEffect", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("viewEffectOnSelected", onSelected);
        edit.putBoolean("viewEffectOffSelected", offSelected);
        edit.apply();

        // Playback starts whenever no track exists or the loop is not in STATUS_START. Otherwise
        // it stops only if the tapped view was already selected, so tapping the selected view a
        // second time acts as pause.
        if (audioTrack == null || status != HeadsetState.STATUS_START) {
            startPlayback();
        }
        else if ((offSelected && effectOffView.getSelectState()) || (onSelected && effectOnView.getSelectState())) {
            Log.d("EarCanalCompleteAct", "onClickEffect: stop :");
            // fadeVolumeOut runs on the UI thread and sleeps for about a second before
            // stopPlayback flips the status.
            fadeVolumeOut();
            stopPlayback();
        }
        switch (view.getId()) {
            case R.id.v_ear_scan_effect_off:
                effectOffView.toggleState();
                if (effectOnView.getSelectState()) {
                    effectOnView.resetState();
                    return;
                }
                return;
            case R.id.v_ear_scan_effect_on:
                effectOnView.toggleState();
                if (effectOffView.getSelectState()) {
                    effectOffView.resetState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Stores the flag and maps it to DSP effect mode 1 for on and 0 for off.
     */
    private void setEffectOn(boolean effectOn) {
        this.effectOn = effectOn;
        if (effectOn) {
            SoundIdUtil.setDspEffectMode(1);
        } else {
            SoundIdUtil.setDspEffectMode(0);
        }
    }

    /**
     * The dialog cannot be cancelled, so its single button, which opens HeadsetSettingsActivity
     * and finishes this activity, is the only way out. changeDialogShown is set only after show()
     * succeeds, so a failed show lets a later call try again.
     */
    private void showHeadsetChangeDialog(Context context){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.sound_id_notice_headset_change_title))
                .setPositiveButton(this.getResources().getString(R.string.sound_id_notice_headset_change_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, HeadsetSettingsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                changeDialogShown = false;
                                finish();
                            }
                        })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
            changeDialogShown = true;
        } catch (Exception e) {
            Log.w("EarCanalCompleteAct", "showChangePauseDialog: " + e);
        }
    }

    /**
     * Same pattern as the change dialog, and it also passes the current deviceName as the
     * "DeviceName" extra. disconnectDialog is kept in a field so checkDisconnectDialog can dismiss
     * it once the headset comes back.
     */
    private void showDisconnectDialog() {
        Log.d("EarCanalCompleteAct", "enter show pause dialog");
        String message = String.format(getResources().getString(R.string.ear_scan_headset_disconnect_msg));
        disconnectDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.ear_scan_headset_disconnect_title))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ear_scan_headset_disconnect_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(appContext, HeadsetSettingsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("DeviceName", deviceName);
                                startActivity(intent);
                                disconnectDialogShown = false;
                                finish();
                            }
                        })
                .create();
        disconnectDialog.setCancelable(false);
        disconnectDialog.setCanceledOnTouchOutside(false);
        try {
            disconnectDialog.show();
            disconnectDialogShown = true;
        } catch (Exception e) {
            Log.w("EarCanalCompleteAct", "showPauseDialog: " + e);
        }
    }
    /**
     * Requests audio focus and then starts a playback loop. If no track existed, startPlayThread
     * has created one by the time of the null check, and status is already STATUS_START, so
     * neither later branch runs.
     */
    private void startPlayback() {
        audioManager.requestAudioFocus(focusRequest);
        startPlayThread();
        if (audioTrack == null) {
            startPlayThread();
        }
        else if (status != HeadsetState.STATUS_START) {
            audioTrack.play();
        }
    }

    /**
     * Setting STATUS_STOP makes playAudioLoop leave its while loop on the next check. If no track
     * was ever created, nothing happens.
     */
    private void stopPlayback() {
        if (audioTrack == null) {
            return;
        }
        audioTrack.stop();
        status = HeadsetState.STATUS_STOP;
    }

    /**
     * Receives the result of SoundIdUtil.reportDeviceName. If the headset is not in use, only the
     * disconnect check runs. If the name matches lastDeviceName, the DSP mode is re-sent and a
     * disconnect dialog is dismissed if the headset is enabled again. A different name shows the
     * change dialog. While lastDeviceName is null, or the name is "NO HEADSET", nothing else
     * happens.
     */
    private final HeadsetNameChangeListener headsetNameListener = new HeadsetNameChangeListener() {
        @Override
        public void onHeadsetNameChange(String name) {
            deviceName = name;
            boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(appContext);
            Log.d("EarCanalCompleteAct", "onHeadsetNameChange: preDeviceName " + lastDeviceName + " mDeviceName " + deviceName + " isHeadsetInUse " + isHeadsetInUse);
            if (!isHeadsetInUse) {
                checkDisconnectDialog(appContext);
                return;
            }
            if (lastDeviceName != null && !"NO HEADSET".equals(name)) {
                if (lastDeviceName.equals(name)){
                    SoundIdUtil.setDspEffectMode(effectOn ? 1 : 0);
                    checkDisconnectDialog(appContext);
                }
                else {
                    showChangeDialogIfNeeded(appContext);
                }
            }
        }
    };

    /**
     * Confirming deletes the database file named by deviceName, resets the DSP mode to 0 and
     * removes the stored scan row for the active device. It then opens EarCanalScanActivity and
     * finishes this activity.
     */
    protected void showRedoDialog() {
        redoDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ear_scan_redo_dialog_title))
                .setMessage(getString(R.string.ear_scan_redo_dialog_msg))
                .setNegativeButton(R.string.sound_id_test_dialog_negation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        redoDialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.sound_id_test_dialog_finish_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDatabase(deviceName);
                        SoundIdUtil.setDspEffectMode(0);
                        if (bluetoothDevice != null) {
                            CustomizedSoundDbMaster.getInstance().deleteEarCanalScanByName(appContext, bluetoothDevice.toString());
                        }
                        startActivity(new Intent(appContext, EarCanalScanActivity.class));
                        finish();
                    }
                })
                .create();
        redoDialog.setCancelable(false);
        redoDialog.setCanceledOnTouchOutside(false);
        redoDialog.show();
    }

    /**
     * The intent is made explicit with setPackage. The service is both started and bound;
     * earCanalService is available only after onServiceConnected runs.
     */
    private void bindHeadsetService() {
        Intent intent = new Intent("miui.bluetooth.mible.BluetoothHeadsetService");
        intent.setPackage("com.xiaomi.bluetooth");
        startService(intent);
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            earCanalService = EarCanalService.Stub.asInterface(iBinder);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            earCanalService = null;
        }
    };

    // Little-endian 4-byte groups
    public static int[] bytesToInts(byte[] input) {
        // Whole 4-byte groups only; one to three trailing bytes are ignored. Example: bytes 01 00
        // 00 00 give 1, and FF FF FF FF give -1.
        int[] output = new int[input.length / 4];
        for (int i = 0; i < output.length; i++) {
            output[i] = (((input[i * 4] & 255) | ((input[(i * 4) + 1] & 255) << 8) | ((input[(i * 4) + 2] & 255) << 16)) | ((input[(i * 4) + 3] & 255) << 24));
        }
        return output;
    }

    public static float[] bytesToFloats(byte[] input) {
        // Builds each int the same way as bytesToInts and then reinterprets its bits as an IEEE
        // float. Example: bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
        float[] output = new float[input.length / 4];
        for (int i = 0; i < output.length; i++) {
            output[i] = Float.intBitsToFloat(((input[i * 4] & 255) | ((input[(i * 4) + 1] & 255) << 8) | ((input[(i * 4) + 2] & 255) << 16)) | ((input[(i * 4) + 3] & 255) << 24));
        }
        return output;
    }

    /**
     * The shown callers pass 1 as isN75 for 4096-byte int data and 0 for 4104- or 4108-byte float
     * data. outFreq must be at least insize long; both are 512 here.
     */
    public native void GetCanalFilterforEarCanal(int mSampleRate, int isN75, float[] inFreq, float[] outFreq, int insize);

    /**
     * Target curve; processEarCanalData crops it and draws it with both ears' measured curves.
     */
    public native float[] GetTarFreq();

    /**
     * Computes 20*log10(v)+20, so v=1 gives 20 dB and v=0.1 gives 0 dB. A zero becomes 0.00333
     * first, giving about -29.55 dB. An input with no nonzero value at all returns all zeros
     * instead.
     */
    private float[] toDecibelsFloats(float[] values) {
        float[] db = new float[values.length];
        boolean hasNonZero = false;
        int length = values.length;
        int i = 0;
        // The loop condition both sets hasNonZero and stops at the first nonzero value.
        while (i < length && !(hasNonZero = values[i] != 0.0f)) {
            i++;
        }
        if (hasNonZero) {
            for (int i2 = 0; i2 < values.length; i2++) {
                if (0.0f == values[i2]) {
                    db[i2] = (float) Math.log10(values[i2] + (Math.pow(10.0d, -3.0d) * 3.33d)) * 20.0f + 20.0f;
                } else {
                    db[i2] = (float) Math.log10(values[i2]) * 20.0f + 20.0f;
                }
            }
        }
        else {
            for (int i3 = 0; i3 < values.length; i3++) {
                db[i3] = 0.0f;
            }
        }
        return db;
    }

    /**
     * Level relative to 2^15 full scale: 32768 gives 0 dB and 3277 about -20 dB. A zero is offset
     * to 0.00333/32768, about -139.9 dB, so log10(0) is never taken.
     */
    private float[] intsToDecibels(int[] input) {
        float[] output = new float[input.length];
        for (int i = 0; i < input.length; i++) {
            if (input[i] == 0) {
                output[i] = (float) Math.log10(((float) input[i] + Math.pow(10.0d, -3.0d) * 3.33d) / Math.pow(2.0d, 15.0d)) * 20.0f;
            } else {
                output[i] = (float) Math.log10((float) input[i] / Math.pow(2.0d, 15.0d)) * 20.0f;
            }
        }
        return output;
    }

    private float[] cropCurve(float[] curve) {
        // Keeps indices 18 to 234 inclusive, 217 points. A shorter input is padded with zeros past
        // its end; one shorter than 18 throws.
        return Arrays.copyOfRange(curve, 18, 235);
    }

    /**
     * A null curve is replaced by eight zeros. f1, the measured ear, uses the effect-off color and
     * is added before f0, the target, which uses the effect-on color.
     */
    private void drawCurves(EarScanCurveTableView curveTableView, float[] f0, float[] f1) {
        if (f0 == null) {
            f0 = new float[8];
        }
        if (f1 == null) {
            f1 = new float[8];
        }
        curveTableView.clearCurves();

        int offColor = ContextCompat.getColor(this, R.color.ear_scan_curve_effect_off);
        int onColor = ContextCompat.getColor(this, R.color.ear_scan_curve_effect_on);

        curveTableView.addCurve(offColor, f1);
        curveTableView.addCurve(onColor, f0);
        curveTableView.invalidate();
    }

    private void fadeVolumeOut() {
        // Ramps volume from 1.00 down to 0.01 in 100 steps of 10 ms each, about one second. It
        // needs a non-null audioTrack, which onEffectClick guarantees before calling it.
        for (int i= 100; i > 0; i--) {
            audioTrack.setVolume(((float)i) / 100.0f);
            try {
                Thread.sleep(10L);
            }
            catch (Exception e) {
                Log.e("EarCanalCompleteAct", "fadeVolumeOut", e);
            }
        }
    }

    /**
     * The output always has 1024 values: left in 0..511 and right in 512..1023. Any length other
     * than 4096, 4104 or 4108 leaves both halves as zeros. The filter is always called at 48000
     * Hz, whatever the sampleRate field holds.
     */
    private float[] computeFilteredCurve(byte[] earData) {
        float[] values = new float[1024];
        float[] leftFiltered = new float[512];
        float[] rightFiltered = new float[512];
        int length = earData.length;
        // 4096 bytes are 1024 little-endian ints: the first 512 are the left ear and the last 512
        // the right.
        if (length == 4096) {
            int[] ints = bytesToInts(earData);
            for (int i = 0; i < ints.length; i++) {
                values[i] = ints[i];
            }
            float[] left = Arrays.copyOfRange(values, 0, 512);
            float[] right = Arrays.copyOfRange(values, 512, 1024);
            leftFiltered = new float[left.length];
            GetCanalFilterforEarCanal(48000, 1, left, leftFiltered, left.length);
            rightFiltered = new float[right.length];
            GetCanalFilterforEarCanal(48000, 1, right, rightFiltered, right.length);
        } else if (length == 4104 || length == 4108) {
            // For 4104 or 4108 bytes, only the last 4096 are used, so the leading 8 or 12 bytes
            // are skipped. They are read as 1024 floats and split 512/512.
            float[] floats = bytesToFloats(Arrays.copyOfRange(earData, earData.length - 4096, earData.length));
            float[] left = Arrays.copyOfRange(floats, 0, floats.length - 512);
            float[] right = Arrays.copyOfRange(floats, floats.length - 512, floats.length);
            leftFiltered = new float[left.length];
            GetCanalFilterforEarCanal(48000, 0, left, leftFiltered, left.length);
            rightFiltered = new float[right.length];
            GetCanalFilterforEarCanal(48000, 0, right, rightFiltered, right.length);
        }
        float[] result = new float[1024];
        System.arraycopy(leftFiltered, 0, result, 0, leftFiltered.length);
        System.arraycopy(rightFiltered, 0, result, leftFiltered.length, rightFiltered.length);
        return result;
    }

    @Override
    public void onContentInsetChanged(Rect rect) {
        super.onContentInsetChanged(rect);
        bottomInset = rect.bottom;
        if (effectLayout != null && effectLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) effectLayout.getLayoutParams();
            layoutParams.bottomMargin = rect.bottom;
            effectLayout.setLayoutParams(layoutParams);
        }
    }


    /**
     * Routes taps from the two effect views to onEffectClick; any other view is ignored.
     */
    public void onClick(View view) {
        Log.d("EarCanalCompleteAct", "onClick: ");
        switch (view.getId()) {
            case R.id.v_ear_scan_effect_off:
            case R.id.v_ear_scan_effect_on:
                onEffectClick(view);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ear_canal_complete);
        initViews();
        appContext = getApplicationContext();
        bindHeadsetService();
        initIntentFilter();
        initAudioFocus();
        loadEarDataFromIntent();
    }

    @Override
    protected void onDestroy() {
        // The inset binding made in initViews is released before the superclass teardown.
        InsetViewUtil.detachInsetView(this, scrollView);
        super.onDestroy();
        // The track is released and focus abandoned only if playback was ever started, since that
        // is when audioTrack gets created.
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }

    @Override
    protected void onPause() {
        // The listener is cleared before unregistering, so a broadcast still in flight does
        // nothing. This must stay paired with registration in onResume, because unregistering a
        // receiver that is not registered throws.
        super.onPause();
        headsetReceiver.setListener(null);
        appContext.unregisterReceiver(headsetReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        headsetReceiver.setListener(deviceChangeListener);
        // Registered on the application context with RECEIVER_EXPORTED, so system Bluetooth and
        // headset broadcasts reach it.
        appContext.registerReceiver(headsetReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the foreground rechecks whether the headset is enabled and shows or
        // dismisses the disconnect dialog accordingly.
        checkDisconnectDialog(appContext);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the loop so the sample does not keep playing while the activity is not visible.
        stopPlayback();
    }

    /**
     * Every event schedules a device-name lookup 300 ms later. Connection and plug events also run
     * the disconnect check at once; an active-device change does not.
     */
    class DeviceChangeListener implements ConnectionListener {
        @Override
        public void onActiveDeviceChanged(String name) {
            Log.d("EarCanalCompleteAct", "onActiveDeviceChange: " + name);
            onDeviceChanged(true);
        }

        @Override
        public void onConnectionStateChanged(String name, int state) {
            Log.d("EarCanalCompleteAct", "onBTConnectStateChange: newDeviceName " + name);
            onDeviceChanged(true);
            checkDisconnectDialog(appContext);
        }

        @Override
        public void onHeadsetPlugged(int state) {
            Log.d("EarCanalCompleteAct", "onWiredHeadsetConnectStateChange: ");
            onDeviceChanged(true);
            checkDisconnectDialog(appContext);
        }
    }

    /**
     * The decoder is set up first because it sets sampleRate, which the track's format and buffer
     * size depend on. An error code from getMinBufferSize throws IllegalStateException to whoever
     * called startPlayThread. Any existing track is released before the new one replaces it.
     */
    public void initAudioTrack() {
        initMediaDecoder();

        minBufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate,
                channelMask, encoding);
        if (minBufferSize <= 0) {
            throw new IllegalStateException("AudioTrack is not available " + minBufferSize);
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(minBufferSize)
                .build();
        status = HeadsetState.STATUS_READY;
    }

    /**
     * Opens asset SoundIdResources.effectFiles.get(1) and selects the first track whose MIME type
     * contains "audio". An IO failure leaves mediaExtractor null. When no audio track is found,
     * the extractor is released and no codec is created.
     */
    public void initMediaDecoder() {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            mediaExtractor = new MediaExtractor();
            AssetManager am = getAssets();
            AssetFileDescriptor afd;
            try {
                afd = am.openFd(SoundIdResources.effectFiles.get(1));
                mediaExtractor.setDataSource(afd.getFileDescriptor(),afd
                        .getStartOffset(),afd
                        .getLength());
                afd.close();
            } catch (IOException e) {
                Log.e("EarCanalCompleteAct", "setDataSource", e);
                mediaExtractor.release();
                mediaExtractor = null;
                return;
            }

            int audioTrackIndex = -1;
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.contains("audio")) {
                    audioTrackIndex = i;
                    mediaExtractor.selectTrack(audioTrackIndex);
                    break;
                }
            }
            if (audioTrackIndex == -1) {
                Log.d("EarCanalCompleteAct", "initMediaCodec: release");
                mediaExtractor.release();
                return;
            }
            MediaFormat format = mediaExtractor.getTrackFormat(audioTrackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Duration in microseconds, rounded up to whole seconds for the log: 2,300,000 µs
            // gives 3. It is not used otherwise.
            int allDur = (int) Math.ceil(format.getLong(MediaFormat.KEY_DURATION, 0) / 1000000.0d);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            try {
                mediaCodec = MediaCodec.createDecoderByType(mime);
                mediaCodec.configure(format, null, null, 0);
                mediaCodec.start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Log.d("EarCanalCompleteAct", "initMediaCodec: timeofall :"+allDur);
            return;
    }

    /**
     * Runs on the executor thread. Each pass reads one compressed sample, feeds it to the codec
     * and writes any decoded PCM to the track. Dequeues use a zero timeout, so the loop never
     * blocks waiting for the codec.
     */
    protected void playAudioLoop() {
        try {
            this.audioTrack.play();
        } catch (Exception e) {
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer extractorbuffer = ByteBuffer.allocate(this.minBufferSize);
        while (status == HeadsetState.STATUS_START) {
            int sampleSize;
            try {
                // If reading throws, both the extractor and codec are released and the loop ends,
                // so the next start must rebuild them through initMediaDecoder.
                sampleSize = this.mediaExtractor.readSampleData(extractorbuffer,0);
            } catch (Exception e) {
                e.printStackTrace();
                mediaExtractor.release();
                mediaCodec.release();
                break;
            }

            // At the end of the stream, the extractor seeks back to the start and reads again,
            // which makes the sample loop until the status changes.
            if (sampleSize == -1) {
                mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                sampleSize = this.mediaExtractor.readSampleData(extractorbuffer, 0);
            }
            try {
                int inputBufferIndex = this.mediaCodec.dequeueInputBuffer(0L);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = this.mediaCodec.getInputBuffer(inputBufferIndex);
                    if (inputBuffer != null) {
                        inputBuffer.put(extractorbuffer);
                        this.mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, this.mediaExtractor.getSampleTime(), 0);
                        // The extractor advances only after its sample has been queued. If no
                        // codec input buffer is free, the same sample is read again on the next
                        // pass.
                        this.mediaExtractor.advance();
                    }
                }
                int outputBufferIndex = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = this.mediaCodec.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer != null) {
                        byte[] outData = new byte[bufferInfo.size];
                        outputBuffer.position(0);
                        outputBuffer.get(outData);
                        outputBuffer.clear();
                        // Rechecked because stopPlayback may have run while this pass was
                        // decoding. Decoded data that arrives after a stop is dropped, but its
                        // buffer is still released back to the codec.
                        if (status == HeadsetState.STATUS_START) {
                            audioTrack.write(outData, 0, bufferInfo.size);
                        }
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Marks the loop as ended and stops the track. If a newer track has been built meanwhile,
        // this stops that one.
        status = HeadsetState.STATUS_STOP;
        try {
            if (this.audioTrack != null) {
                this.audioTrack.stop();
            }
        } catch (Exception e) {
            Log.d("EarCanalCompleteAct", "playAudioDataNoEffect: mAudioTrack stop failed");
        }
    }

    /**
     * Draws only; the DSP table comes from computeFilteredCurve. For 4096 bytes the ints become dB
     * relative to 2^15; for 4104 or 4108 bytes the floats use the +20 dB form. Any other length
     * returns without drawing. Both ears are drawn against the same cropped target curve.
     */
    public void processEarCanalData(byte[] buffer) {
        Log.d("EarCanalCompleteAct", "processEarCanalData: byte data :"+buffer.length);
        float[] tarFreq = GetTarFreq();
        float[] tarResult = cropCurve(tarFreq);

        float[] resultL;
        float[] resultR;
        switch (buffer.length) {
            case 4096:
                int[] ints = bytesToInts(buffer);
                resultL = intsToDecibels(Arrays.copyOfRange(ints, 0, ints.length - 512));
                resultR = intsToDecibels(Arrays.copyOfRange(ints, ints.length - 512, ints.length));
                Log.d("EarCanalCompleteAct", "processEarCanalData: N75 length :"+ 1024);
                break;
            case 4104:
            case 4108:
                float[] floats = bytesToFloats(Arrays.copyOfRange(buffer, buffer.length - 4096, buffer.length));
                resultL = toDecibelsFloats(Arrays.copyOfRange(floats, 0, floats.length - 512));
                resultR = toDecibelsFloats(Arrays.copyOfRange(floats, floats.length - 512, floats.length));
                Log.d("EarCanalCompleteAct", "processEarCanalData: N76 length :"+ 1024);
                break;
            default:
                return;
        }
        resultL = cropCurve(resultL);
        resultR = cropCurve(resultR);
        drawCurves(curveLeftView, tarResult, resultL);
        drawCurves(curveRightView, tarResult,resultR);
    }

    /**
     * Needs the active A2DP device that was found when the activity was constructed. It looks up
     * the stored blob by that device's string and, if present, sets the DSP gain table the same
     * way as the intent path before drawing. With no device or no row, neither the views nor the
     * DSP table are changed.
     */
    public void loadSuspendedScan() {
        if(bluetoothDevice != null) {
            if (CustomizedSoundDbMaster.getInstance().hasEarCanalData(appContext, bluetoothDevice.toString())) {
                SQLiteDatabase db = CustomizedSoundDbMaster.getInstance().openDatabase(appContext);
                Cursor cursor = db.rawQuery("select " + BlobColumns.dataColumn + " from earcanalscan where _name=?", new String[]{bluetoothDevice.toString()});
                if (cursor.moveToFirst()) {
                    byte[] blob = cursor.getBlob(0);
                    if (blob != null) {
                        float[] tarFreq = computeFilteredCurve(blob);
                        for (float v : tarFreq) {
                            if (v != 0.0f) {
                                hasEarData = 1;
                                break;
                            }
                        }
                        if (hasEarData == 0) {
                            Log.e("EarCanalCompleteAct", "processSuspendEarCanalScan: ear value is null!!!!");
                            tarFreq[0] = 1.0f;
                            tarFreq[512] = 1.0f;
                        }
                        SoundIdUtil.setDspGainTable(tarFreq);
                        processEarCanalData(blob);
                    }
                }
                cursor.close();
            }
        }
    }

    protected void showChangeDialogIfNeeded(Context context) {
        if (!changeDialogShown) {
            showHeadsetChangeDialog(context);
        }
    }

    /**
     * Shows the disconnect dialog once while the headset is disabled and dismisses it when the
     * headset is enabled again. disconnectDialog is non-null whenever disconnectDialogShown is
     * true, because the flag is set only after a successful show.
     */
    void checkDisconnectDialog(Context context) {
        boolean enable = HeadsetUtils.isHeadsetEnabled(context);
        Log.d("EarCanalCompleteAct", "showDisconnectDialog: enable=" + enable);
        if (!enable) {
            if (!disconnectDialogShown) {
                showDisconnectDialog();
                return;
            }
            return;
        }
        if (disconnectDialogShown) {
            disconnectDialog.dismiss();
            disconnectDialogShown = false;
        }
    }

    /**
     * Every shown caller passes true, so the lookup runs 300 ms later on the main thread.
     */
    protected void onDeviceChanged(boolean delayed) {
        if (delayed) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveDeviceName();
                }
            }, 300L);
        } else {
            saveDeviceName();
        }
    }

    /**
     * The current name becomes lastDeviceName before the new one is requested, so
     * headsetNameListener compares the old name with the new one. Example: with deviceName "A", a
     * report of "B" gives lastDeviceName "A" and a mismatch, which shows the change dialog. A null
     * name or "NO HEADSET" is never stored.
     */
    private void saveDeviceName() {
        if (deviceName != null && !deviceName.equals("NO HEADSET")) {
            lastDeviceName = deviceName;
        }
        SoundIdUtil.reportDeviceName(appContext, AudioManager.STREAM_MUSIC, headsetNameListener);
    }


    /**
     * status never returns to STATUS_NO_READY after the first start, so every later call rebuilds
     * the decoder and track. STATUS_START is set before the task is submitted so the loop
     * condition holds when it begins.
     */
    public void startPlayThread() {
        if (status != HeadsetState.STATUS_NO_READY || audioTrack == null) {
            initAudioTrack();
        }
        status = HeadsetState.STATUS_START;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                playAudioLoop();
            }
        });
    }
}
