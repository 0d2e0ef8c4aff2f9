/*
 * Shows the saved personal sound effects as a selectable list for the headset named in the launch
 * intent, with a fixed "no effect" entry first, and watches headset connections while the list is
 * visible. Each onStart registers a broadcast receiver, checks whether a headset is still in use
 * and rebuilds the list with a fresh adapter; onStop unregisters the receiver and releases that
 * adapter. Headset events reach HeadsetStateListener, which schedules delayed refreshes and
 * disconnect checks on one shared handler. A refresh re-reads the device name, and the name
 * listener reloads the list and asks the user to switch screens when a different headset becomes
 * active or leave when none is in use.
 */
package com.miui.torrera.soundid;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import app.audio.MqsReporter;
import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.sound2.SoundIdUtil;
import headset.HeadsetUtils;
import headset.SoundIdPrefs;
import soundid.list.SoundIdListAdapter;
import model.SoundIdItem;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import scroll.ScrollUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ActivitySetup;
import miuix.recyclerview.widget.RecyclerView;

public class PersonalSoundIdListActivity extends AppCompatActivity {

    private static final String TAG = "PersonalSoundIdListActi";
    String lastDeviceName;
    String deviceName;
    HeadsetNameChangeListener headsetNameListener;
    BtConnectionReceiver headsetReceiver;
    Context appContext;
    AlertDialog disconnectDialog;
    boolean disconnectDialogShown = false;
    boolean changeDialogShown = false;
    boolean isBluetoothHeadset;
    DisconnectHandler handler = new DisconnectHandler();
    /**
     * Static so the adapter outlives a single instance; onDestroy only clears it when this
     * activity's list still shows it.
     */
    static SoundIdListAdapter soundIdAdapter;
    private RecyclerView recyclerView;
    private View springBackView;
    /**
     * Last bottom inset received, kept so initRecyclerView can apply it to a list built after the
     * inset arrived.
     */
    private int bottomInset;

    /**
     * Target of refreshRunnable, so the delayed refresh runs on this activity.
     */
    static void runDelayedRefresh(PersonalSoundIdListActivity activity) {
        activity.updateSoundIdState();
    }

    /**
     * Remembers the name of the headset in use before asking for the current one, so the name
     * listener can compare old and new. The "NO HEADSET" value is never stored, which keeps the
     * last real name for the disconnect dialog. For example, with deviceName "A" and a switch to
     * "B", lastDeviceName becomes "A", the listener then receives "B", and the change dialog
     * opens.
     */
    private void updateSoundIdState() {
        String currentDevice = deviceName;
        if (currentDevice != null && !currentDevice.equals("NO HEADSET")) {
            lastDeviceName = deviceName;
        }
        SoundIdUtil.reportDeviceName(appContext, AudioManager.STREAM_MUSIC, headsetNameListener);
    }

    /**
     * Builds a new receiver on every call, so each onStart registration is matched by the
     * unregister in onStop.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new BtConnectionReceiver();
        HeadsetStateListener listener = new HeadsetStateListener();
        headsetReceiver.setListener(listener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        // Exported so broadcasts sent by the system Bluetooth and audio services are delivered.
        appContext.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Runs on every onStart, replacing the shared adapter with one built from the current
     * preferences and device name.
     */
    private void initRecyclerView() {
        // load the sound id items
        List<SoundIdItem> soundIdItems = getSoundIdItemList();

        recyclerView = findViewById(R.id.recycler_view_sound_id_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // set data and select current item
        soundIdAdapter = new SoundIdListAdapter(this, soundIdItems, deviceName);
        recyclerView.setAdapter(soundIdAdapter);
        if (bottomInset > 0) {
            ScrollUtils.applyBottomInset(recyclerView, bottomInset);
        }

        // Marks the adapter's selection from the items' checked flags; if more than one item is
        // checked, the last one wins.
        for (int i = 0; i < soundIdItems.size(); i++) {
            if (soundIdItems.get(i).isChecked()) {
                soundIdAdapter.setSelectedPosition(i);
            }
        }
        // Index 0 is always the "no effect" entry, so this records whether no personal effect is
        // active.
        MqsReporter.saveSoundIdStatus(soundIdItems.get(0).isChecked());
    }

    private void onAddEffectClick(View view) {
        openSelectMusicPage();
    }

    private void openSelectMusicPage() {
        // Called before leaving this screen, so the adapter's playback state is updated before the
        // next activity starts.
        soundIdAdapter.updatePlayback(true);

        Intent intent = new Intent(getApplicationContext(), SelectMusicForSoundIdActivity.class)
                .putExtra("DeviceName", deviceName);
        startActivity(intent);
    }

    /**
     * Can only be closed with its button, which brings HeadsetSoundIdActivity to the front with
     * CLEAR_TOP and SINGLE_TOP and clears changeDialogShown so a later switch can prompt again.
     */
    private void showHeadsetChangeDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.sound_id_notice_headset_change_title))
                .setMessage(getResources().getString(R.string.sound_id_notice_headset_change_msg2))
                .setPositiveButton(getResources().getString(R.string.sound_id_notice_headset_change_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, HeadsetSoundIdActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        changeDialogShown = false;
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w(TAG, "showChangePauseDialog: " + e);
        }
        // Set even if show threw, so checkHeadsetChange will not retry until the button clears it.
        changeDialogShown = true;
    }

    /**
     * Names lastDeviceName rather than deviceName, because after a disconnect the current name may
     * already be the "NO HEADSET" value. The message wording depends on whether the headset was
     * Bluetooth or wired, as read in onCreate.
     */
    private void showDisconnectDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String disconnectHeadsetName = lastDeviceName;
        String disconnectDialogMsg = isBluetoothHeadset ? String.format(getResources().getString(R.string.sound_id_dialog_msg_bt_disconnect), disconnectHeadsetName)
                : String.format(getResources().getString(R.string.sound_id_dialog_msg_wire_headset_disconnect), disconnectHeadsetName);
        disconnectDialog = builder.setTitle(getResources().getString(R.string.sound_id_dialog_headset_disconnect_title))
                .setMessage(disconnectDialogMsg)
                .setPositiveButton(getResources().getString(R.string.sound_id_dialog_exit_headset_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving goes through DisconnectHandler with message 1 after 100 ms
                        // instead of starting the activity here.
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 100);
                        disconnectDialogShown = false;
                    }
                })
                .create();
        disconnectDialog.setCancelable(false);
        disconnectDialog.setCanceledOnTouchOutside(false);
        try {
            disconnectDialog.show();
        } catch (Exception e) {
            Log.w(TAG, "showDisconnectPauseDialog: " + e);
        }
        // Guards against stacking a second disconnect dialog when several events arrive.
        disconnectDialogShown = true;
    }

    @Override
    public void onContentInsetChanged(Rect rect) {
        super.onContentInsetChanged(rect);
        // Stores the inset as well as applying it, so a list rebuilt in a later onStart gets the
        // same bottom inset.
        int inset = rect.bottom;
        bottomInset = inset;
        if (recyclerView != null) {
            ScrollUtils.applyBottomInset(recyclerView, inset);
        }
    }

    /**
     * Waits 300 ms after a connection change before checking, then runs checkHeadsetRunnable.
     */
    protected void scheduleHeadsetCheck() {
        handler.postDelayed(checkHeadsetRunnable, 300);
    }

    /**
     * Stays true if onStop removes a posted refresh, so onStart posts it again.
     */
    private boolean refreshPending;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
            runDelayedRefresh(PersonalSoundIdListActivity.this);
        }
    };

    protected void scheduleRefresh() {
        refreshPending = true;
        handler.postDelayed(refreshRunnable, 300);
    }

    /**
     * Builds the list from two preferences: the current effect stored per device under
     * "sound_id_current#" plus the device name, and the comma-separated saved ids. An empty id
     * string gives an empty array instead of one empty id. The "no effect" entry is checked when
     * the current effect is empty, equals its name, or is not among the saved ids; e.g. ids "a,b"
     * with current "c" checks "no effect", while current "b" checks only item "b".
     */
    protected List getSoundIdItemList() {
        List<SoundIdItem> soundIdItems = new ArrayList();
        // get current effect and saved effect list
        String currentEffect = SoundIdPrefs.getPrefString(appContext, "soundIdData", "sound_id_current#" + deviceName);
        String idsList = SoundIdPrefs.getPrefString(this, "soundIdData", "sound_id_list");
        String[] ids = idsList.isEmpty() ? new String[]{} : idsList.split(",");

        List<String> effectList = new ArrayList<>(Arrays.asList(ids));
        String noEffectName = appContext.getResources().getString(R.string.sound_id_no_effect_msg);

        SoundIdItem noSoundIdItem = new SoundIdItem(
                noEffectName,
                noEffectName,
                currentEffect.equals(noEffectName) || currentEffect.isEmpty() || !effectList.contains(currentEffect)
        );
        soundIdItems.add(noSoundIdItem);
        if (ids.length > 0) {
            for (String id : ids) {
                String name = SoundIdUtil.getEffectName(appContext, id);
                SoundIdItem item = new SoundIdItem(
                        id,
                        name,
                        currentEffect.equals(id)
                );
                soundIdItems.add(item);
            }
        }
        Log.d(TAG, "getSoundIdItemList: " + soundIdItems.size());
        return soundIdItems;
    }

    /**
     * Only prompts when no change dialog is open; the adapter's playback is updated before the
     * dialog covers the list.
     */
    protected void checkHeadsetChange(Context context) {
        Log.d(TAG, "showChangeDisconnectDialog: ");
        if (!changeDialogShown) {
            if (soundIdAdapter != null) {
                soundIdAdapter.updatePlayback(false);
            }
            showHeadsetChangeDialog(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);

        // Tablets and flip devices may rotate freely.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        setContentView(R.layout.activity_personal_sound_id_list);
        springBackView = findViewById(R.id.spring_back_sound_id_list);
        InsetViewUtil.attachInsetView(this, springBackView, false);

        appContext = getApplicationContext();
        isBluetoothHeadset = HeadsetUtils.isBluetoothHeadset(appContext);
        // Both names start as the launch device, so the first refresh compares the new name
        // against it.
        deviceName = getIntent().getStringExtra("DeviceName");
        lastDeviceName = deviceName;
        setBottomButtonBar(BottomButtonBar.builder().addButton(0, getString(R.string.sound_id_add_effect), view -> onAddEffectClick(view)).build());

        // Reloads the list whenever a device name is reported, then only prompts when a headset is
        // in use, a previous name exists, the name differs from it, and the new name is not "NO
        // HEADSET".
        headsetNameListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String deviceNameNow) {
                boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(appContext);
                Log.d(TAG, "onHeadsetNameChange: mDeviceNameNow " + deviceNameNow + " preDeviceName " + lastDeviceName + " isHeadsetInUse " + isHeadsetInUse);

                deviceName = deviceNameNow;
                if (soundIdAdapter != null) {
                    soundIdAdapter.updateDeviceName(deviceName, getSoundIdItemList());
                }
                if (isHeadsetInUse && lastDeviceName != null && !lastDeviceName.equals(deviceName) && !deviceNameNow.equals("NO HEADSET")) {
                    checkHeadsetChange(appContext);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Detaches the inset view from the spring-back container attached in onCreate.
        InsetViewUtil.detachInsetView(this, springBackView);
        super.onDestroy();
        // Drops pending checks and refreshes so they cannot reach a destroyed activity.
        if (handler != null) {
            handler.removeCallbacks(checkHeadsetRunnable);
            handler.removeCallbacks(refreshRunnable);
        }
        // Only clears the static adapter when it is still the one this activity's list holds, so
        // another instance's adapter is kept.
        if (recyclerView != null && recyclerView.getAdapter() == soundIdAdapter) {
            soundIdAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + this);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration precedes the first disconnect check and list build, so changes from this
        // point on reach HeadsetStateListener.
        registerHeadsetReceiver();
        checkDisconnectState(appContext);
        initRecyclerView();
        if (refreshPending) {
            scheduleRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        // Removes the pending refresh while stopped; refreshPending keeps the request for the next
        // onStart.
        handler.removeCallbacks(refreshRunnable);
        // Rebuilds the list only to read whether "no effect" is checked.
        MqsReporter.saveSoundIdStatus(((SoundIdItem) getSoundIdItemList().get(0)).isChecked());
        try {
            appContext.unregisterReceiver(headsetReceiver);
            soundIdAdapter.release();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onStop: unregister failed");
        }
        soundIdAdapter.updatePlayback(true);
    }

    /**
     * With no headset in use, updates the adapter's playback and shows the disconnect dialog once;
     * when a headset is back in use, an open disconnect dialog is dismissed and its flag reset.
     */
    protected void checkDisconnectState(Context context) {
        Log.d(TAG, "showDisconnectPauseDialog: ");
        if (!HeadsetUtils.isHeadsetInUse(context)) {
            if (soundIdAdapter != null) {
                soundIdAdapter.updatePlayback(false);
            }
            if (!disconnectDialogShown) {
                showDisconnectDialog(context);
            }
        } else if (disconnectDialogShown) {
            disconnectDialog.dismiss();
            disconnectDialogShown = false;
        }
    }

    /**
     * Sets both side margins of the spring-back view's parent to the extra padding plus the common
     * theme padding; with an inset of 24 px and a 16 px theme value, each margin becomes 40 px.
     * Does nothing when the view or a parent view is missing or the parent has no margin layout
     * params.
     */
    @Override
    public void onExtraPaddingChanged(int insetPaddingHorizontal) {
        super.onExtraPaddingChanged(insetPaddingHorizontal);
        View view = springBackView;

        if (view == null || !(view.getParent() instanceof View)) {
            return;
        }

        View parent = (View) springBackView.getParent();

        if (parent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int margin = insetPaddingHorizontal +
                    getResources().getDimensionPixelSize(R.dimen.miuix_theme_padding_horizontal_common);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            parent.setLayoutParams(lp);
        }
    }

    /**
     * Every event schedules a name refresh; connection changes also check the headset after 300
     * ms, while a wired plug event checks right away.
     */
    class HeadsetStateListener implements ConnectionListener {

        @Override
        public void onActiveDeviceChanged(String deviceName) {
            scheduleRefresh();
        }

        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            scheduleRefresh();
            scheduleHeadsetCheck();
        }

        @Override
        public void onHeadsetPlugged(int state) {
            scheduleRefresh();
            checkDisconnectState(appContext);
        }
    }

    /**
     * Created on the thread that builds the activity, so messages run there.
     */
    class DisconnectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 comes only from the disconnect dialog's button: it returns to
            // HeadsetSettingsActivity with CLEAR_TOP and SINGLE_TOP and finishes this list.
            if (msg.what == 1) {
                Intent intent = new Intent(appContext, HeadsetSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    private Runnable checkHeadsetRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the check if the activity is finishing or destroyed by the time the delay
            // ends, so no dialog opens on a closed screen.
            if (!isFinishing() && !isDestroyed()) {
                checkDisconnectState(appContext);
            }
        }
    };
}
