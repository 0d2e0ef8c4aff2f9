/*
 * Shows one saved sound effect (its name, its curve and a player that previews it on a music
 * track) and lets the user apply it to the current headset, rename it or delete it. All persistent
 * state sits in the "soundIdData" preferences: "sound_id_list" holds the comma-separated effect
 * ids, "sound_id_personal#<id>" holds the effect's "###"-joined info, and
 * "sound_id_current#<device>" holds the id applied to each device. onCreate reads the intent
 * extras and the stored gains before building the views. Between onStart and onStop, headset
 * broadcasts reach HeadsetStateListener, which schedules a delayed re-read of the device name and
 * a headset check. Those steps can raise dialogs that finish this screen and move to another one.
 */
package com.miui.torrera.soundid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.soundid.view.CurveTableView;
import com.miui.torrera.soundid.view.SoundIdEffectPlayView;
import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.sound2.SoundIdResources;
import app.sound2.SoundIdUtil;
import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import headset.HeadsetUtils;
import headset.SoundIdPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.core.widget.NestedScrollView;

import scroll.ScrollUtils;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

public class SoundEffectDetailActivity extends AppCompatActivity implements android.view.View.OnClickListener {
    Context appContext;
    /**
     * Comes from the "SoundIdIsApplyed" extra; it decides the bottom button's state and whether
     * deleting the effect turns the DSP off.
     */
    boolean applied;
    /**
     * Read once in onCreate; it only chooses between the Bluetooth and wired wording of the
     * disconnect message.
     */
    boolean bluetoothConnected;
    private BtConnectionReceiver bluetoothReceiver;
    /**
     * Keeps a second headset-change dialog from being stacked; it is cleared only by that dialog's
     * positive button.
     */
    boolean changeDialogShown;
    /**
     * Keeps the disconnect dialog from being shown twice; it is cleared when the headset is back
     * in use or when the dialog's button is pressed.
     */
    boolean disconnectDialogShown;
    AlertDialog disconnectDialog;
    /**
     * The current headset name, updated by headsetNameListener; the string "NO HEADSET" means no
     * headset is present.
     */
    String deviceName;
    String effectId;
    /**
     * Only tested for null: a non-null value puts the effect name in the title, otherwise a
     * generic completed title is shown.
     */
    String fromWhere;
    /**
     * The last real device name; a newly reported name is compared with it to detect that the user
     * switched headsets.
     */
    String previousDeviceName;
    TextView nameText;
    String effectName;
    AlertDialog deleteDialog;
    private HeadsetNameChangeListener headsetNameListener;
    /**
     * Last bottom inset received, or 0 until one arrives, so setupBottomButton can apply it again
     * later.
     */
    private int bottomInset;
    private View scrollView;
    private NestedScrollView innerScrollView;
    /**
     * Eight curve points drawn by curveTableView; index 1 of the stored gains, or zeros.
     */
    float[] curveValues;
    /**
     * Six gains handed to the preview player; index 0 of the stored gains, or zeros.
     */
    float[] effectValues;
    /**
     * Index into SoundIdResources.effectFiles that picks the preview track; it is 0 when the extra
     * is absent.
     */
    int musicType;
    CurveTableView curveTableView;
    SoundIdEffectPlayView effectPlayView;

    /**
     * Registered only while started; on an audio-becoming-noisy broadcast it makes the same player
     * call that updateDisconnectState makes when the headset goes out of use.
     */
    BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("SoundIdCompletedActivit", "onReceive, action=" + action);
            if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
                effectPlayView.setPausedWithSeek(false);
            }

        }
    };
    /**
     * Shared with checkHeadsetRunnable so that onDestroy can remove checks that are still pending.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Skipped once the activity is finishing or destroyed, so no dialog is built on a dead window.
     */
    private Runnable checkHeadsetRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()) {
                updateDisconnectState(appContext);
            }
        }
    };

    public SoundEffectDetailActivity() {
        this.disconnectDialogShown = false;
        this.changeDialogShown = false;
    }
    /**
     * Static bridge that the delayed runnable in scheduleSync uses to reach syncHeadsetEffect.
     */
    static void  runSync(SoundEffectDetailActivity activity) {
        activity.syncHeadsetEffect();
    }

    /**
     * A null array becomes eight zeros, so a flat line is drawn. Old curves are cleared first so
     * only one curve is ever visible, and invalidate forces a redraw.
     */
    private void drawCurve(float[] values) {
        if (values == null) {
            values = new float[8];
        }

        this.curveTableView.clearCurves();
        this.curveTableView.addCurve(ContextCompat.getColor(this, R.color.sound_id_curve_table_color), values);
        this.curveTableView.invalidate();
    }

    /**
     * Saves the current real name as the previous one before asking for a new report. The listener
     * built in onCreate then compares against it: after a switch from "Buds" to "Cans", the next
     * sync makes "Cans" the previous name.
     */
    private void syncHeadsetEffect() {
        if (this.deviceName != null && !this.deviceName.equals("NO HEADSET")) {
            this.previousDeviceName = this.deviceName;
        }

        SoundIdUtil.reportDeviceName(this.appContext, AudioManager.STREAM_MUSIC, this.headsetNameListener);
    }

    /**
     * Called from onStart and undone in onStop; a new connection receiver is made each time and
     * forwards its events to HeadsetStateListener.
     */
    private void registerReceivers() {
        this.bluetoothReceiver = new BtConnectionReceiver();
        ConnectionListener connectionListener = new HeadsetStateListener();
        this.bluetoothReceiver.setListener(connectionListener);
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        headsetFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        headsetFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        headsetFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        this.appContext.registerReceiver(this.bluetoothReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        this.appContext.registerReceiver(this.noisyReceiver, noisyFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * When applied, the button shows the already-applied label, has no listener and is passed
     * !applied (false) in the enabled position. Otherwise it shows the apply label and calls
     * onApplyClicked.
     */
    private void setupBottomButton() {
        String buttonText;
        if (this.applied) {
            buttonText = this.getString(R.string.sound_id_effect_already_apply);
        } else {
            buttonText = this.getString(R.string.sound_id_apply_effect_button);
        }

        android.view.View.OnClickListener listener;
        if (!this.applied) {
            listener = v -> this.onApplyClicked();
        } else {
            listener = null;
        }

        this.setBottomButtonBar(BottomButtonBar.builder().addButton(0, buttonText, listener, null, !this.applied, true).build());
        // The bottom inset may have arrived through onContentInsetChanged before the button was set, so a known inset
        // is applied again here.
        if (this.bottomInset > 0) {
            ScrollUtils.applyBottomInset(this.innerScrollView, this.bottomInset);
        }

    }

    private void onApplyClicked() {
        this.applyEffect();
    }

    /**
     * Saves the effect id under a per-device key, for example device "Buds" gives
     * "sound_id_current#Buds". It then pushes the gains, pauses the preview, and returns to the
     * list screen, clearing the activities above it.
     */
    private void applyEffect() {

        // Without a headset only a toast appears; nothing is stored and the screen stays open.
        if (this.deviceName == null || this.deviceName.equals("NO HEADSET")) {
            Toast.makeText(this.appContext, "no headset", Toast.LENGTH_SHORT).show();
            return;
        }

        SoundIdPrefs.putPrefString(this.appContext, "soundIdData", String.format("sound_id_current%s%s", "#", this.deviceName), this.effectId);
        SoundIdUtil.updateSoundIdGain(this.appContext, this.effectId);
        this.effectPlayView.setPausedWithSeek(true);
        Intent intent = new Intent(this, PersonalSoundIdListActivity.class);
        intent.putExtra("DeviceName", this.deviceName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Scans every entry and resets each device key whose value is the deleted id to the no-effect
     * text. If "sound_id_current#A" and "sound_id_current#B" both hold "7", deleting 7 resets both
     * keys.
     */
    private void clearDeviceEffects(String id) {
        SharedPreferences preferences = this.appContext.getSharedPreferences("soundIdData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map all = preferences.getAll();
        Iterator iterator = all.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            String key = (String) entry.getKey();
            if (id.equals(entry.getValue()) && key.startsWith("sound_id_current#")) {
                Log.d("SoundIdCompletedActivit", "key = " + key);
                editor.putString(key, this.getResources().getString(R.string.sound_id_no_effect_msg));
            }
        }

        // apply writes asynchronously; every reset is batched in this one editor.
        editor.apply();
    }

    /**
     * The dialog cannot be cancelled, so its positive button, which opens HeadsetSoundIdActivity
     * and finishes this screen, is the only way out.
     */
    private void showHeadsetChangeDialog(final Context ct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(this.getResources().getString(R.string.sound_id_notice_headset_change_title)).setMessage(this.getResources().getString(R.string.sound_id_notice_headset_change_msg2)).setPositiveButton(this.getResources().getString(R.string.sound_id_notice_headset_change_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(ct, HeadsetSoundIdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                changeDialogShown = false;
            }
        }).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("SoundIdCompletedActivit", "showChangePauseDialog: " + e);
        }

        // Set even if show() threw, so a failed show is not retried.
        this.changeDialogShown = true;
    }

    /**
     * The negative button only dismisses. The positive button deletes the effect and, if it was
     * applied, calls setDspEnable(0).
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        this.deleteDialog = builder.setTitle(this.getString(R.string.sound_id_delete_effect_dialog_title)).setMessage(this.getString(R.string.sound_id_delete_effect_dialog_msg)).setNegativeButton(R.string.sound_id_test_dialog_negation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                deleteDialog.dismiss();
            }
        }).setPositiveButton(R.string.sound_id_delete_effect_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                deleteEffect();
                if (applied) {
                    SoundIdUtil.setDspEnable(0);
                }

                // Read after deleteEffect, so it already lacks this id. If it is empty, the user
                // is sent to HeadsetSoundIdActivity with the device name; otherwise the screen
                // just finishes.
                String idList = SoundIdPrefs.getPrefString(appContext, "soundIdData", "sound_id_list");
                effectPlayView.setPausedWithSeek(true);
                if (idList.isEmpty()) {
                    Intent intent = new Intent(appContext, HeadsetSoundIdActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("DeviceName", deviceName);
                    startActivity(intent);
                }

                finish();
            }
        }).create();
        this.deleteDialog.setCancelable(false);
        this.deleteDialog.setCanceledOnTouchOutside(false);
        this.deleteDialog.show();
    }

    /**
     * The chosen message template is filled with previousDeviceName. The dialog cannot be
     * cancelled, and its only button opens HeadsetSettingsActivity and finishes this screen.
     */
    private void showDisconnectDialog(final Context ct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message;
        if (this.bluetoothConnected) {
            message = String.format(this.getResources().getString(R.string.sound_id_dialog_msg_bt_disconnect), this.previousDeviceName);
        } else {
            message = String.format(this.getResources().getString(R.string.sound_id_dialog_msg_wire_headset_disconnect), this.previousDeviceName);
        }

        this.disconnectDialog = builder.setTitle(this.getResources().getString(R.string.sound_id_dialog_headset_disconnect_title)).setMessage(message).setPositiveButton(this.getResources().getString(R.string.sound_id_dialog_exit_headset_disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(ct, HeadsetSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                disconnectDialogShown = false;
            }
        }).create();
        this.disconnectDialog.setCancelable(false);
        this.disconnectDialog.setCanceledOnTouchOutside(false);

        try {
            this.disconnectDialog.show();
        } catch (Exception e) {
            Log.w("SoundIdCompletedActivit", "showDisconnectPauseDialog: " + e);
        }

        this.disconnectDialogShown = true;
    }

    /**
     * Before setContentView, innerScrollView is null and the inset is only stored;
     * setupBottomButton applies it afterwards.
     */
    @Override
    public void onContentInsetChanged(Rect insets) {
        super.onContentInsetChanged(insets);
        this.bottomInset = insets.bottom;
        if (this.innerScrollView != null) {
            ScrollUtils.applyBottomInset(this.innerScrollView, this.bottomInset);
        }

    }

    /**
     * Posts the same runnable instance each time, so removeCallbacks in onDestroy drops every
     * pending copy.
     */
    protected void scheduleHeadsetCheck() {
        this.handler.postDelayed(this.checkHeadsetRunnable, 300L);
    }

    /**
     * Pauses the preview first, then removes the id from the list, drops its info entry and resets
     * every device key that still points to it.
     */
    public void deleteEffect() {
        this.effectPlayView.setPausedWithSeek(true);
        String id = this.effectId;
        String idList = SoundIdPrefs.getPrefString(this.appContext, "soundIdData", "sound_id_list");
        String newIdList = AudioUtils.removeFromCommaList(idList, id);
        SoundIdPrefs.putPrefString(this.appContext, "soundIdData", "sound_id_list", newIdList);
        SoundIdPrefs.removePref(this.appContext, "soundIdData", "sound_id_personal#" + id);
        Log.d("SoundIdCompletedActivit", "onClick: delete sound_id_personal#" + id);
        this.clearDeviceEffects(id);
    }

    /**
     * The 300 ms delay gives the headset broadcast time to settle before the device name is asked
     * for again.
     */
    protected void scheduleSync() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        runSync(SoundEffectDetailActivity.this);
                    }
                }
                , 300L);
    }

    /**
     * Needs setContentView and the intent fields from onCreate to have run: it reads effectName,
     * deviceName, curveValues, effectValues and musicType. It wires the rename and delete views to
     * onClick and prepares the player with the gains and the track chosen by musicType.
     */
    public void initViews() {
        if (this.fromWhere != null) {
            this.setTitle(this.effectName);
        } else {
            this.setTitle(this.getString(R.string.sound_id_effect_completed));
        }

        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(this.getContentResolver())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        this.nameText = this.findViewById(R.id.tv_sound_id_name_generated);
        ViewGroup editNameLayout = this.findViewById(R.id.layout_edit_sound_id_name);
        TextView deleteText = this.findViewById(R.id.tv_delete_music_effect);
        this.curveTableView = this.findViewById(R.id.iv_sound_id_completed_view);
        this.effectPlayView = this.findViewById(R.id.complete_effect_music_player);
        this.effectPlayView.setmDeviceName(this.deviceName);
        editNameLayout.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        this.nameText.setText(this.effectName);
        this.nameText.setSelected(true);
        this.setupBottomButton();
        this.drawCurve(this.curveValues);
        this.effectPlayView.setPlayTAG("use_effect");
        this.effectPlayView.prepare(this.effectValues, SoundIdResources.effectFiles.get(this.musicType));
    }

    /**
     * Null or more than 255 characters fails, as does any of \ / : * ? " < > | ( ) #. Leaving out
     * '#' keeps the name from breaking the "###"-joined info string it is stored in.
     */
    public boolean isValidName(String name) {
        if (name != null && name.length() <= 255) {
            return !Pattern.compile("[\\\\/:*?\"<>|()#]").matcher(name).find();
        } else {
            return false;
        }
    }

    /**
     * Pauses the preview with a seek before finishing; the home button uses this same path.
     */
    @Override
    public void onBackPressed() {
        this.effectPlayView.setPausedWithSeek(true);
        this.finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.layout_edit_sound_id_name) {
            if (id == R.id.tv_delete_music_effect) {
                this.showDeleteDialog();
            }
        } else {
            this.showRenameDialog();
        }
    }

    /**
     * Order matters: the layout must exist before the inset view is attached, and the extras and
     * gains must be read before initViews. The name listener is made last, because it is used only
     * by syncHeadsetEffect, which runs from a delayed post.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SoundIdCompletedActivit", "onCreate: ");
        super.onCreate(savedInstanceState);
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(this.getContentResolver())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar ab = this.getAppCompatActionBar();
        if (ab != null) {
            ab.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        ab.setDisplayHomeAsUpEnabled(true);
        this.setContentView(R.layout.activity_sound_id_completed);
        this.scrollView = this.findViewById(R.id.sound_id_completed_scroll_view);
        this.innerScrollView = this.findViewById(R.id.sound_id_completed_inner_scroll);
        InsetViewUtil.attachInsetView(this, this.scrollView, false);
        this.appContext = this.getApplicationContext();
        this.bluetoothConnected = HeadsetUtils.isBluetoothConnected(this.appContext);
        Intent intent = this.getIntent();
        this.effectName = intent.getStringExtra("SoundIdInfoOfName");
        this.effectId = intent.getStringExtra("SoundIdInfoOfId");
        // Both names start equal, so no switch is seen until a different name is reported.
        this.previousDeviceName = this.deviceName = intent.getStringExtra("DeviceName");
        this.fromWhere = intent.getStringExtra("SoundIdFromWhere");
        this.applied = intent.getBooleanExtra("SoundIdIsApplyed", false);
        this.musicType = intent.getIntExtra("MusicType", 0);
        ArrayList effectGains = SoundIdUtil.getEffectGains(this.appContext, this.effectId);
        // Fewer than two stored arrays gives zero arrays of 6 and 8, a silent-gain preview and a
        // flat curve.
        if (effectGains.size() < 2) {
            this.effectValues = new float[6];
            this.curveValues = new float[8];
        } else {
            this.effectValues = (float[]) effectGains.get(0);
            this.curveValues = (float[]) effectGains.get(1);
        }

        this.initViews();
        // A headset-change dialog appears only when the name differs from the previous one, a
        // headset is in use and the name is not "NO HEADSET". If "Buds" becomes "Cans", the dialog
        // shows; if it becomes "NO HEADSET", the disconnect path handles it.
        this.headsetNameListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String name) {
                boolean headsetInUse = HeadsetUtils.isHeadsetInUse(appContext);
                Log.d("SoundIdCompletedActivit", "onHeadsetNameChange: mDeviceNameNow " + name + " preDeviceName " + previousDeviceName + " isHeadsetInUse " + headsetInUse);
                deviceName = name;
                effectPlayView.setmDeviceName(deviceName);
                String previous = previousDeviceName;
                if (previous != null && !previous.equals(deviceName)) {
                    if (headsetInUse && !name.equals("NO HEADSET")) {
                        onHeadsetChanged(appContext);
                    }

                }
            }
        };
    }

    /**
     * Besides detaching insets and pausing, it cancels pending headset checks so none runs after
     * destruction.
     */
    @Override
    public void onDestroy() {
        InsetViewUtil.detachInsetView(this, this.scrollView);
        super.onDestroy();
        Log.d("SoundIdCompletedActivit", "onDestroy: ");
        this.effectPlayView.setPausedWithSeek(true);
        if (this.handler != null) {
            this.handler.removeCallbacks(this.checkHeadsetRunnable);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SoundIdCompletedActivit", "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks right after registering, so a headset removed while the screen was stopped raises the
     * dialog on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.registerReceivers();
        this.updateDisconnectState(this.appContext);
    }

    /**
     * Unregisters both receivers registered in onStart; each onStart/onStop pair must stay
     * balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("SoundIdCompletedActivit", "onStop: ");
        this.appContext.unregisterReceiver(this.bluetoothReceiver);
        this.appContext.unregisterReceiver(this.noisyReceiver);
        this.effectPlayView.setPaused(true);
    }

    /**
     * Shows the change dialog at most once while changeDialogShown is set.
     */
    protected void onHeadsetChanged(Context context) {
        Log.d("SoundIdCompletedActivit", "showChangeDisconnectDialog: ");
        this.effectPlayView.setPaused(false);
        if (!this.changeDialogShown) {
            this.showHeadsetChangeDialog(context);
        }

    }

    /**
     * When no headset is in use, the preview is paused and the disconnect dialog is shown once.
     * When the headset is back and the dialog is up, the dialog is dismissed and its flag cleared.
     */
    protected void updateDisconnectState(Context context) {
        if (!HeadsetUtils.isHeadsetInUse(context)) {
            this.effectPlayView.setPausedWithSeek(false);
            if (!this.disconnectDialogShown) {
                this.showDisconnectDialog(context);
            }
        } else if (this.disconnectDialogShown) {
            this.disconnectDialog.dismiss();
            this.disconnectDialogShown = false;
        }
    }

    /**
     * Opens with the current name fully selected. Cancel has no listener and just closes the
     * dialog.
     */
    public void showRenameDialog() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.Theme_Light));
        View dialogView = inflater.inflate(R.layout.layout_edit_sound_id_name, (ViewGroup) null, false);
        final EditText input = dialogView.findViewById(R.id.dialog_input_area);
        input.setText(this.effectName);
        input.setSelection(0, input.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setEnableImeAutoShow(true);
        builder.setTitle(R.string.sound_id_rename_dialog_title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.eq_cancel, null);
        builder.setPositiveButton(R.string.eq_ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The positive button is wired up after show() so that invalid input keeps the dialog open
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is checked, for example "  Rock  " becomes "Rock". Invalid
                // characters bring a toast, and more than 25 characters brings a field error; in
                // both cases the dialog stays open.
                String newName = input.getText().toString().trim();
                if (!isValidName(newName)) {
                    Toast.makeText(appContext, getString(R.string.sound_id_rename_fail), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (newName.length() > 25) {
                        input.setError(getResources().getQuantityString(R.plurals.rename_error_longer_effect_name, 25, 25));
                        return;
                    }
                    int result = checkNameChanged(newName, effectName);
                    Log.d("SoundIdCompletedActivit", "AlertDialog onClick: " + result);
                    if (result == 1) {
                        Log.d("SoundIdCompletedActivit", "onClick: effectIdToSet " + effectId);
                        String effectInfo = SoundIdPrefs.getPrefString(appContext, "soundIdData", "sound_id_personal#" + effectId);
                        // Only field 2 of the stored info is replaced, for example
                        // "a###b###Old###c" becomes "a###b###New###c"; the other fields are
                        // rejoined unchanged.
                        String[] effectInfoList = effectInfo.split("###");
                        Log.d("SoundIdCompletedActivit", "onClick rename : effectInfo " + effectInfo + "effectInfoList " + effectInfoList.length);
                        effectInfoList[2] = newName;
                        String joined = String.join("###", effectInfoList);
                        SoundIdPrefs.putPrefString(appContext, "soundIdData", "sound_id_personal#" + effectId, joined);
                        effectName = newName;
                    }
                    nameText.setText(effectName);
                    setTitle(effectName);
                    // Writing the name back into the intent means a recreated activity reads the
                    // new name in onCreate.
                    getIntent().putExtra("SoundIdInfoOfName", effectName);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns 1 only for a non-empty name that differs from the old one. An empty trimmed name
     * passes isValidName but gets 0 here, so the dialog closes and keeps the old name.
     */
    public int checkNameChanged(String newName, String oldName) {
        return !newName.equals(oldName) && !newName.isEmpty() ? 1 : 0;
    }

    /**
     * A connection change triggers a name sync and a delayed check, an active-device change only a
     * sync, and a plug event a sync plus an immediate check.
     */
    class HeadsetStateListener implements ConnectionListener {
        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            scheduleSync();
            scheduleHeadsetCheck();
        }

        @Override
        public void onActiveDeviceChanged(String deviceName) {
            scheduleSync();
        }

        @Override
        public void onHeadsetPlugged(int state) {
            scheduleSync();
            updateDisconnectState(appContext);
        }
    }

}
