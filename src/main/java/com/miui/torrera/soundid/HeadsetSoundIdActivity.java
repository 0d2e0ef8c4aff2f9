/*
 * Shows the headset Sound ID settings screen and keeps it in step with whichever headset is
 * active. onCreate starts and binds an external headset service, or sends the user to
 * HeadsetSettingsActivity when headsets are unsupported or none is connected. Once the binding
 * arrives, connectHeadsetProfile picks the connected Bluetooth profile and getBluetoothDeviceId
 * resolves a device id through a content provider or the service, which also decides whether the
 * ear-scan row is shown. onStart, onResume and a broadcast receiver all lead to a device-name
 * report on headsetNameListener, which refreshes the preferences or raises the headset-change or
 * disconnect dialog. The nested fragment fills the static preference fields that the activity's
 * methods then read.
 */
package com.miui.torrera.soundid;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import app.audio.FileDownloadUtil;
import app.audio.InsetViewUtil;
import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.sound2.BluetoothHelper;
import app.sound2.SoundIdUtil;

import bluetooth.EarCanalService;

import headset.HeadsetUtils;
import headset.SoundIdPrefs;

import preference.dialog.BasePreferenceFragment;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

import java.io.File;
import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ActivitySetup;
import miuix.preference.TextPreference;
import miuix.springback.view.SpringBackLayout;

public class HeadsetSoundIdActivity extends AppCompatActivity {
    /**
     * Static preference references shared by the activity and the nested fragment: initPreferences
     * assigns them, and refreshPreferences and getBluetoothDeviceId read them. Because they are
     * static, they hold whichever fragment instance last ran initPreferences.
     */
    static TextPreference statusPreference;
    static TextPreference soundIdPreference;
    static TextPreference scanPreference;
    static TextPreference customSoundPreference;

    /**
     * Queried with the active device's address as the selection argument; the first row's second
     * column is split on "/" and its second part becomes the device id.
     */
    private static final Uri CLASSIFY_URI = Uri.parse("content://com.android.bluetooth.ble.app.headsetdata" +
            ".provider/device_classify/bluetoothaddress");

    Context context;
    /**
     * The same intent is used to start and to bind the headset service; onDestroy releases the
     * binding.
     */
    private Intent mService;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so each use checks it
     * first.
     */
    public EarCanalService mMiBTService;
    /**
     * Latest name from the name callback, where "NO HEADSET" means no headset; preDeviceName keeps
     * the last real name for change detection and for the disconnect message.
     */
    String deviceName;
    String preDeviceName;
    /**
     * Cleared in onStart and set true after every name callback, so the first report after a start
     * only refreshes, and only later reports with a different name can open the change dialog.
     */
    boolean needShowHeadsetChange = false;
    private HeadsetNameChangeListener headsetNameListener;
    private BtConnectionReceiver headsetReceiver;
    AlertDialog mAlertDialog;
    /**
     * True between onResume and onPause; the pause and change dialogs are only opened while it is
     * set.
     */
    boolean mResume;
    private boolean isBluetoothHeadset;
    private ImageView mImageView;
    /**
     * Keep a second pause or change dialog from stacking on one already showing.
     */
    boolean pauseDialogShowing = false;
    boolean changeDialogShowing = false;
    private View mContent;

    /**
     * Opens the change dialog only when a change is expected, the screen is resumed and no change
     * dialog is open. Otherwise it refreshes and adopts the new name as preDeviceName, so the next
     * comparison starts from it.
     */
    protected void handleHeadsetChange(final Context context) {
        Log.d("HeadsetSoundIdActivity", "showChangeDisconnectDialog: needShowHeadsetChange " + needShowHeadsetChange);
        if (!changeDialogShowing && needShowHeadsetChange && mResume) {
            showChangePauseDialog(context);
        } else {
            refreshPreferences();
            preDeviceName = deviceName;
        }

    }

    /**
     * The positive button re-runs onStart, which clears needShowHeadsetChange and requests the
     * device name again, then refreshes and clears changeDialogShowing.
     */
    private void showChangePauseDialog(final Context context) {
        AlertDialog changeDisconnectDiaolog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.sound_id_notice_headset_change_title))
                .setMessage(getResources().getString(R.string.sound_id_notice_headset_change_msg2))
                .setPositiveButton(getResources().getString(R.string.sound_id_notice_headset_change_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onStart();
                        refreshPreferences();
                        changeDialogShowing = false;
                    }

                })
                .create();
        // Neither Back nor an outside touch closes it, so the flag is cleared only through the
        // button.
        changeDisconnectDiaolog.setCancelable(false);
        changeDisconnectDiaolog.setCanceledOnTouchOutside(false);
        // A failure to show is logged, not rethrown, and the flag below is set either way.
        try {
            changeDisconnectDiaolog.show();
        } catch (Exception e) {
            Log.w("HeadsetSoundIdActivity", "showChangePauseDialog: " + e);
        }
        changeDialogShowing = true;
    }

    /**
     * Reached when the callback reports "NO HEADSET". With no headset in use, the pause dialog
     * opens once while resumed; if HeadsetUtils still reports a headset in use, any open pause
     * dialog is closed instead.
     */
    void handleHeadsetDisconnect(final Context context) {
        if (!HeadsetUtils.isHeadsetInUse(context)) {
            if (!pauseDialogShowing && mResume) {
                showPauseDialog(context);
            }

        } else {
            if (pauseDialogShowing) {
                mAlertDialog.dismiss();
                pauseDialogShowing = false;
            }
        }
    }

    private void showPauseDialog(Context context) {
        Log.d("HeadsetSoundIdActivity", "showPauseDialog: begin");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Chooses the Bluetooth or the wired wording from isBluetoothHeadset, which is set once in
        // onCreate. The message uses preDeviceName because deviceName holds "NO HEADSET" at this
        // point.
        String msg = isBluetoothHeadset ? String.format(getResources().getString(R.string.sound_id_dialog_msg_bt_disconnect), preDeviceName)
                : String.format(getResources().getString(R.string.sound_id_dialog_msg_wire_headset_disconnect), preDeviceName);
        // Kept in a field so handleHeadsetDisconnect and the name listener can close it once a
        // headset returns.
        mAlertDialog = builder.setTitle(getResources().getString(R.string.sound_id_dialog_headset_disconnect_title))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.sound_id_dialog_exit_headset_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing HeadsetSettingsActivity in
                        // the task instead of stacking a new one; this screen then finishes.
                        Intent selectIntent = new Intent(context, HeadsetSettingsActivity.class);
                        selectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        selectIntent.putExtra("DeviceName", deviceName);
                        startActivity(selectIntent);
                        pauseDialogShowing = false;
                        finish();
                    }
                })
                .create();
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
        try {
            mAlertDialog.show();
        } catch (Exception e) {
            Log.w("HeadsetSoundIdActivity", "showPauseDialog: " + e);
        }
        pauseDialogShowing = true;
    }

    /**
     * Used when permission request 1002 is denied. Cancel finishes the activity; the positive
     * button opens this app's details page in system Settings, but only if some activity can
     * handle that intent.
     */
    private void showPermissionDialog() {
        AlertDialog permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_requesr_title)
                .setMessage(R.string.permission_requesr_content)
                .setNegativeButton(R.string.eq_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.permission_go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }).create();
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    /**
     * The profile lookup starts only from here, so getBluetoothDeviceId first runs once the
     * service binder is available.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMiBTService = EarCanalService.Stub.asInterface(service);
            connectHeadsetProfile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMiBTService = null;
        }
    };

    /**
     * The service is named by action and explicit package, started so it outlives the binding,
     * then bound with BIND_AUTO_CREATE.
     */
    private void startHeadsetService() {
        mService = new Intent("miui.bluetooth.mible.BluetoothHeadsetService");
        mService.setPackage("com.xiaomi.bluetooth");
        startService(mService);
        bindService(mService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the incoming bluetoothID (the caller passes "NO HEADSET") unless a lookup replaces
     * it. Any exception ends the lookup, and the value reached so far is returned.
     */
    protected String getBluetoothDeviceId(String bluetoothID, Class<?> profileClass, BluetoothProfile proxy) {
        boolean isLE = false;
        // LE Audio proxies expose a list of active devices; the other profiles expose a single
        // one. Both are read by reflection on the proxy's class.
        if (proxy instanceof BluetoothLeAudio) {
            isLE = true;
        }
        try {

            BluetoothDevice activeDevice = null;
            BluetoothProfile profile = (BluetoothProfile) profileClass.cast(proxy);
            if (isLE) {
                // An empty list makes get(0) throw. The outer catch then skips the visibility
                // update and the caller's id is returned.
                List<BluetoothDevice> devices = (List<BluetoothDevice>) profileClass.getMethod("getActiveDevices")
                        .invoke(profile);
                activeDevice = devices.get(0);
            } else {
                activeDevice = (BluetoothDevice) profileClass.getMethod("getActiveDevice").invoke(profile);
            }
            if (activeDevice != null) {
                String[] params = {activeDevice.getAddress()};
                // try-with-resources closes the cursor on every path.
                try (Cursor cursor = getContentResolver().query(CLASSIFY_URI, null, null, params, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int deviceNameIndex = cursor.getColumnIndex("classify");
                        String deviceName = null;
                        if (deviceNameIndex != -1) {
                            deviceName = cursor.getString(deviceNameIndex);
                        }
                        // the value of the second column is the one that is used
                        deviceName = cursor.getString(1);
                        Log.d("HeadsetSoundIdActivity", "getBluetoothDeviceId classify " + deviceName);
                        // For example, a column value "p/q/r" gives the id "q".
                        String[] data = deviceName.split("/");
                        bluetoothID = data[1];
                    } else {
                        if (mMiBTService != null) {

                            // Fallback when the provider has no row for this address: the reply is
                            // comma-separated, and its first field is taken, so "x,y" gives "x".
                            String data = mMiBTService.queryDeviceNumber(activeDevice);
                            String[] classify = data.split(",");
                            bluetoothID = classify[0];
                            Log.d("HeadsetSoundIdActivity", "getBluetoothDeviceId: firstNumber " + bluetoothID);
                        }

                    }
                }
            }
            // Because && binds tighter than ||, the row shows when ear scan is supported globally
            // and either the id is a Bluetooth Sound ID with device-confirmed support or it is a
            // wired Sound ID.
            boolean visible = AudioUtils.isEarScanSupported() && (SoundIdUtil.isBluetoothSoundId(bluetoothID) && isEarScanSupported(activeDevice) || SoundIdUtil.isWiredSoundId(bluetoothID));
            Log.d("HeadsetSoundIdActivity", "getBluetoothDeviceId: device : " + activeDevice + ", device id = " + bluetoothID + "earScanVisible=" + visible);
            // Posting to the main looper keeps the preference change on the UI thread, whichever
            // thread this method runs on.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (scanPreference != null) {
                    scanPreference.setVisible(visible);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bluetoothID;
    }

    /**
     * True only when the service replies exactly "1"; a missing service or device, any other
     * reply, or a RemoteException gives false.
     */
    private boolean isEarScanSupported(BluetoothDevice activeDevice) {
        Log.d("HeadsetSoundIdActivity", " mService " + mMiBTService+" device: "+activeDevice);
        if (mMiBTService != null && activeDevice != null) {
            try {
                String isSupportMMA = mMiBTService.queryStatus(132, "CHECK_SUPPORT_EARSCAN|NULL|NULL", activeDevice);
                Log.d("HeadsetSoundIdActivity", "isSupportMMA: "+isSupportMMA);
                if (isSupportMMA.equals("1")) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns early, before any proxy is requested, when BLUETOOTH_CONNECT is not granted.
     */
    protected void connectHeadsetProfile() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int leAudioState = adapter.getProfileConnectionState(BluetoothProfile.LE_AUDIO);
        // A2DP takes priority over HEADSET, then LE audio
        int profile = -1;
        if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.A2DP;
        } else if (headsetState == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.HEADSET;
        } else if (leAudioState == BluetoothProfile.STATE_CONNECTED) {
            profile = BluetoothProfile.LE_AUDIO;
        }

        // The proxy callback resolves the id, stores it through BluetoothHelper.setHeadsetName,
        // and closes the proxy right away so it is not held.
        adapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                Log.d("HeadsetSoundIdActivity", "onServiceConnected: get " + proxy);
                String deviceName = getBluetoothDeviceId("NO HEADSET", proxy.getClass(), proxy);
                BluetoothHelper.setHeadsetName(deviceName);
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, profile);
    }


    /**
     * Every broadcast kind leads to the same delayed resync; the names and states passed in are
     * only logged.
     */
    class HeadsetChangeListener implements ConnectionListener {
        @Override
        public void onActiveDeviceChanged(String deviceName) {
            Log.d("HeadsetSoundIdActivity", "onActiveDeviceChange: " + deviceName);
            scheduleRefresh(true);
        }

        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            Log.d("HeadsetSoundIdActivity", "onBTConnectStateChange: newDeviceName " + deviceName);
            scheduleRefresh(true);
        }

        @Override
        public void onHeadsetPlugged(int state) {
            Log.d("HeadsetSoundIdActivity", "onWiredHeadsetConnectStateChange: ");
            scheduleRefresh(true);
        }

    }

    /**
     * Static entry point used by the delayed runnable in scheduleRefresh.
     */
    static void refreshFromActivity(HeadsetSoundIdActivity activity) {
        activity.syncDeviceName();
    }

    /**
     * Saves the current name as preDeviceName unless it is null or "NO HEADSET", so a later
     * disconnect dialog can still name the last headset. It then asks SoundIdUtil to report the
     * current name to headsetNameListener.
     */
    private void syncDeviceName() {
        if (deviceName != null && !deviceName.equals("NO HEADSET")) {
            preDeviceName = deviceName;
        }
        SoundIdUtil.reportDeviceName(context, AudioManager.STREAM_MUSIC, headsetNameListener);
    }

    /**
     * With delay set, the resync is posted to the main looper 300 ms later; without it, the resync
     * runs at once on the calling thread. Broadcasts use the delay; onStart does not.
     */
    protected void scheduleRefresh(boolean delay) {
        if (delay) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshFromActivity(HeadsetSoundIdActivity.this);
                }
            }, 300);
        } else {
            syncDeviceName();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * A new receiver is created on each onResume and unregistered in onPause, so the two calls
     * must stay paired. Unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new BtConnectionReceiver();
        ConnectionListener listener = new HeadsetChangeListener();
        headsetReceiver.setListener(listener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED);
        // Registered on the application context and exported so that system broadcasts reach it.
        context.registerReceiver(headsetReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Enables the Sound ID and custom-sound rows only while a headset is in use and shows the
     * Sound ID name for deviceName, or a placeholder string when that name is empty. The status
     * text is updated only when it changes. The headset picture comes from the download directory
     * and is downloaded when missing.
     */
    public void refreshPreferences() {
        boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(context);
        HeadsetSoundIdActivity.soundIdPreference.setEnabled(isHeadsetInUse);
        customSoundPreference.setEnabled(isHeadsetInUse);
        String soundIdString = SoundIdUtil.getSoundIdName(context, deviceName);
        Log.d("HeadsetSoundIdActivity", "refreshPre: " + deviceName + " soundidstr " + soundIdString);
        if (soundIdString.isEmpty()) {
            soundIdString = getResources().getString(R.string.sound_id_effect_null);
        }
        if (!soundIdString.equals(HeadsetSoundIdActivity.soundIdPreference.getText())) {
            HeadsetSoundIdActivity.soundIdPreference.setText(soundIdString);
        }
        if (statusPreference != null && deviceName != null && !deviceName.equals(statusPreference.getText())) {
            statusPreference.setText(deviceName);
        }
        if (deviceName != null) {
            // For example, the name "Buds Pro" maps to "headset_buds_pro.png" appended to the
            // download directory path.
            String filePath = FileDownloadUtil.getDownloadDirectory(context) + "headset_" + deviceName.toLowerCase().replace(" ", "_") + ".png";
            File file = new File(filePath);
            if (!file.exists()) {
                Log.i("HeadsetSoundIdActivity", "refreshPre: headset picture is not here " + filePath);
                // Code 0 shows the downloaded file; any other code shows the default picture. Both
                // results are applied through runOnUiThread.
                FileDownloadUtil.downloadPictureIfNeeded(context, deviceName, ".png", FileDownloadUtil.getDownloadDirectory(context), new FileDownloadUtil.DownloadCallback() {
                    @Override
                    public void onDownloadCompleted(int code) {
                        if (code == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setHeadsetImage(0, filePath);
                                }
                            });

                            Log.d("HeadsetSoundIdActivity", "onDownloadCompleted: RESULT_OK ");
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setHeadsetImage(1, "");
                                }
                            });

                            Log.d("HeadsetSoundIdActivity", "onDownloadCompleted: code " + code);
                        }
                    }
                });
            } else {
                Log.i("HeadsetSoundIdActivity", "refreshPre: filePath " + filePath);
                setHeadsetImage(0, filePath);
            }

        }
        // Runs on every path, including a null deviceName, so the view becomes visible even before
        // any picture is set.
        mImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Result 0 decodes the file at filePath; any other result uses the default picture from
     * SoundIdUtil.
     */
    protected void setHeadsetImage(int result, String filePath) {
        if (result == 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, null);
            mImageView.setImageBitmap(bitmap);
        } else {
            mImageView.setImageResource(SoundIdUtil.getHeadsetPicture("default", context));
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);
        // The service is started and bound before the checks below, so even the redirect path
        // leaves a binding for onDestroy to release.
        startHeadsetService();
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(this.getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        // Application context; the receiver registration, the utility calls and the name reports
        // all use it.
        context = getApplicationContext();
        // When headsets are unsupported, or no wired, Bluetooth or USB headset is connected, the
        // activity redirects and finishes. It returns before the layout and headsetNameListener
        // are set up.
        if (!HeadsetUtils.isHeadsetSupported(this)) {
            Intent selectIntent = new Intent(this, HeadsetSettingsActivity.class);
            startActivity(selectIntent);
            finish();
            return;
        } else if (!HeadsetUtils.isWiredHeadsetConnected(getApplicationContext()) && !HeadsetUtils.isBluetoothHeadsetConnected() && !HeadsetUtils.isUsbHeadsetConnected(context)) {
            Toast.makeText(this, R.string.music_headset_no_contected, Toast.LENGTH_SHORT).show();
            Intent selectIntent = new Intent(this, HeadsetSettingsActivity.class);
            startActivity(selectIntent);
            finish();
            return;
        }
        setContentView(R.layout.activity_headset_sound_id_main);
        mContent = findViewById(R.id.headset_sound_id_scroll_view);
        InsetViewUtil.bindInsetView(this, mContent);
        mImageView = findViewById(R.id.iv_headset_img);
        isBluetoothHeadset = HeadsetUtils.isBluetoothHeadset(context);

        // Three outcomes: a different real name while a headset is in use and a previous name
        // exists goes to handleHeadsetChange; any other real name refreshes and closes an open
        // pause dialog; "NO HEADSET" goes to handleHeadsetDisconnect. For example, with
        // preDeviceName "A", a first report of "B" after onStart only refreshes and makes "B"
        // current, while a later report of "C" opens the change dialog.
        headsetNameListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String deviceNameFromCallback) {
                deviceName = deviceNameFromCallback;
                boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(context);
                Log.i("HeadsetSoundIdActivity", "onHeadsetNameChange: preDeviceName " + preDeviceName + " mDeviceName " + deviceName + " isHeadsetInUse " + isHeadsetInUse);
                if (isHeadsetInUse && preDeviceName != null && !preDeviceName.equals(deviceName) && !deviceNameFromCallback.equals("NO HEADSET")) {
                    handleHeadsetChange(context);
                    needShowHeadsetChange = true;
                    return;
                } else if (!deviceName.equals("NO HEADSET")) {
                    refreshPreferences();
                    if (pauseDialogShowing) {
                        mAlertDialog.dismiss();
                        pauseDialogShowing = false;
                    }
                } else {
                    handleHeadsetDisconnect(context);
                }

                needShowHeadsetChange = true;
            }
        };
    }

    @Override
    public void onDestroy() {
        InsetViewUtil.detachInsetView(this, mContent);
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    /**
     * Clearing mResume stops new dialogs while the screen is hidden, and the receiver registered
     * in onResume is released here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
        context.unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied request 1002 opens the permission dialog, and an empty result array does
        // nothing. Any other request code navigates back.
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResume = true;
        // Requests the current name right away rather than waiting for a broadcast, then starts
        // listening for headset broadcasts.
        SoundIdUtil.reportDeviceName(context, AudioManager.STREAM_MUSIC, headsetNameListener);
        registerHeadsetReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag makes the next name report refresh instead of opening the change
        // dialog; the resync then runs without delay.
        needShowHeadsetChange = false;
        scheduleRefresh(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inflates the Sound ID preference screen, fills the activity's static preference fields and
     * wires their click targets. It also passes the host activity's device name to the activities
     * it opens.
     */
    public static class HeadsetSoundIdFragment extends BasePreferenceFragment {
        AudioManager mAudioManager;
        Context context;
        HeadsetSoundIdActivity activity;

        private void initPreferences() {

            statusPreference = (TextPreference) findPreference("pref_headset_status");
            soundIdPreference = (TextPreference) findPreference("pref_personal_sound_id");
            scanPreference = (TextPreference) findPreference("pref_ear_canal_scan");
            // Hidden by default; getBluetoothDeviceId decides later whether to show it.
            scanPreference.setVisible(false);
            soundIdPreference.setOnPreferenceClickListener(this::onSoundIdPreferenceClick);
            customSoundPreference = (TextPreference) findPreference("pref_sound_custom_sound");
            // The custom-sound row opens an activity by implicit action; the scan row below names
            // its class explicitly within this package.
            customSoundPreference.setIntent(new Intent("com.miui.torrera.Customer_Sound"));

            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), "com.miui.torrera.soundid.EarCanalScanActivity");
            scanPreference.setIntent(intent);
        }

        @Override
        protected boolean isCustomStyle() {
            return true;
        }


        @Override
        public void onAttach(@NonNull Activity activity) {
            super.onAttach(activity);
            if (activity instanceof HeadsetSoundIdActivity) {
                this.activity = (HeadsetSoundIdActivity) activity;
            }
        }

        /**
         * An empty stored Sound ID list opens SelectMusicForSoundIdActivity with EffectListIsNull
         * set; otherwise PersonalSoundIdListActivity opens. Both receive the host's current device
         * name, and the method returns false.
         */
        private boolean onSoundIdPreferenceClick(Preference preference) {
            boolean listIsEmpty = SoundIdPrefs.getPrefString(context, "soundIdData", "sound_id_list").isEmpty();
            if (listIsEmpty) {
                Intent selectIntent = new Intent(context,
                        SelectMusicForSoundIdActivity.class).putExtra("EffectListIsNull", true);
                selectIntent.putExtra("DeviceName", activity.getDeviceName());
                startActivity(selectIntent);
            } else {
                Intent listIntent = new Intent(context, PersonalSoundIdListActivity.class);
                listIntent.putExtra("DeviceName", activity.getDeviceName());
                startActivity(listIntent);
            }
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sound_id_headset_fragment, rootKey);
            // The context is taken after inflation because initPreferences needs it for the
            // package name.
            context = getContext();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            initPreferences();
        }

        /**
         * Turns off bounce, nested scrolling and over-scroll on the preference list container and
         * its RecyclerView.
         */
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            View listContainer = view.findViewById(android.R.id.list_container);
            if (listContainer instanceof SpringBackLayout) {
                SpringBackLayout springBackLayout = (SpringBackLayout) listContainer;
                springBackLayout.setSpringBackEnable(false);
                springBackLayout.setNestedScrollingEnabled(false);
            }

            RecyclerView listView = getListView();
            if (listView != null) {
                listView.setNestedScrollingEnabled(false);
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }

        }
    }
}
