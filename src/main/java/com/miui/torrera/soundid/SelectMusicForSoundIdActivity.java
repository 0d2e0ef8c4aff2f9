/*
 * Screen where the user picks a music type before a Sound ID test, while the app keeps watching
 * whether a headset is still attached. The embedded MusicTypeFragment reports each selection
 * through setMusicType and setBottomBarVisible, so the begin-test button is enabled only while an
 * item is chosen. It also hands over its preference so that the noisy-audio broadcast can lock
 * clicks on it. Headset broadcasts reach HeadsetChangeListener, which posts a delayed message to
 * DelayedHandler; that handler saves the previous name, asks SoundIdUtil to report the current one
 * to headsetListener, and then shows or dismisses a blocking disconnect dialog. onCreate builds
 * the state, onStart registers the receivers, and onResume schedules a headset check 300 ms later.
 */
package com.miui.torrera.soundid;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.sound2.SoundIdUtil;
import responsive.SideMarginProvider;
import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.soundid.view.MusicSelectAdapter;
import com.miui.torrera.soundid.view.SoundIdMusicSelectPreference;
import com.miui.torrera.util.TorreRaActionBarStrategy;
import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import headset.HeadsetUtils;
import preference.dialog.BasePreferenceFragment;
import scroll.ScrollUtils;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import display.DisplayUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ActivitySetup;
import miuix.springback.view.SpringBackLayout;

public class SelectMusicForSoundIdActivity extends AppCompatActivity {
    /**
     * Message code for DelayedHandler; every headset event posts it with a 300 ms delay, which
     * leads to a name refresh and a headset check.
     */
    private static final int DISMISS_NOTICE_DIALOG = 1;

    private BottomButtonBar bottomBar;
    private View rootView;
    private View scrollContentView;
    private final static String TAG = "SelectMusicForSoundIdAc";
    Context appContext;
    /**
     * Read from the incoming intent and passed on unchanged to the test activity.
     */
    boolean effectListIsNull = false;
    boolean isBluetoothHeadset;
    String deviceName;
    /**
     * Previous real headset name, compared against each reported name to detect a switch and shown
     * in the disconnect dialog; updateLastDeviceName never stores the "NO HEADSET" value here, but
     * onCreate copies the intent extra as it is.
     */
    String lastDeviceName;
    private HeadsetNameChangeListener headsetListener;
    /**
     * Guards against stacking a second disconnect dialog; set to true after show() even if show()
     * threw.
     */
    boolean disconnectDialogShown = false;
    AlertDialog disconnectDialog;
    /**
     * Set once the change dialog has been shown, so later name changes do not open it again until
     * its button resets the flag.
     */
    boolean changeDialogShown = false;
    BtConnectionReceiver headsetReceiver;
    SoundIdMusicSelectPreference musicTypePreference;

    /**
     * Index of the chosen music; the fragment sets 0 when it builds the list and -1 when it
     * reports that nothing is selected.
     */
    int musicType = 0;

    /**
     * When audio becomes noisy the music picker is locked against clicks; headsetListener unlocks
     * it on the next name report.
     */
    BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive, action=" + action);
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                {
                    if (musicTypePreference!=null) {
                        musicTypePreference.setClickLocked(true);
                    }
                }
            }
        }
    };

    /**
     * Side margins are 28 dp in portrait; in landscape they come from the side-margin provider,
     * with 28 dp as the fallback when there is none. Dp becomes px through the screen density, so
     * 28 dp at density 2.75 gives round(77.0) = 77 px. Nothing happens if the root view is missing
     * or lacks margin layout params.
     */
    private void updateContentMargins() {
        if (rootView == null || !(rootView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int marginDp = 28;
        boolean landscape = DisplayUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            boolean sideMarginValid = false;
            SideMarginProvider provider = getSideMarginProvider();
            if (provider != null) {
                sideMarginValid = true;
                marginDp = provider.getSideMargin(false);
            }
            if (!sideMarginValid) {
                marginDp = 28;
            }
        }
        int marginPx = Math.round(marginDp * getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        lp.leftMargin = marginPx;
        lp.rightMargin = marginPx;
        // Setting the params again is what makes the new margins take effect in layout.
        rootView.setLayoutParams(lp);
    }

    /**
     * Runs on every onStart. Any earlier headset receiver is unregistered first, so only one
     * instance stays registered, and each new one forwards to a fresh HeadsetChangeListener.
     */
    private void registerReceivers() {
        if (headsetReceiver != null) {
            appContext.unregisterReceiver(headsetReceiver);
        }
        headsetReceiver = new BtConnectionReceiver();
        HeadsetChangeListener headsetChangeListener = new HeadsetChangeListener();
        headsetReceiver.setListener(headsetChangeListener);

        IntentFilter intentFilter = new IntentFilter();
        // Active-device changes and LE audio connection changes are matched by literal action
        // strings, next to the wired-plug, A2DP and adapter-state actions.
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        // Registered on the application context, which is why onDestroy unregisters through
        // appContext.
        appContext.registerReceiver(headsetReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        appContext.registerReceiver(audioNoisyReceiver, noisyFilter, Context.RECEIVER_EXPORTED);
    }

    private void onBeginTestClick(View view) {
        openSoundIdTest();
    }

    private void refreshHeadsetState(){
        checkHeadsetState(appContext);
    }

    /**
     * Hands the music type, device name and effect-list flag to SoundIdEffectTestActivity, then
     * finishes so that Back does not return to this picker.
     */
    private void openSoundIdTest(){
        Intent intent = new Intent(getApplicationContext(), SoundIdEffectTestActivity.class);
        intent.putExtra("MusicType", musicType);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("EffectListIsNull", effectListIsNull);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog cannot be cancelled or dismissed by an outside touch. Its one button brings
     * HeadsetSoundIdActivity forward with clear-top and single-top, which drops activities above
     * it in the task, and then finishes this screen.
     */
    private void showChangeHeadsetDialog(Context context) {
        AlertDialog changeDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.sound_id_notice_headset_change_title))
                .setMessage(getResources().getString(R.string.sound_id_notice_headset_change_msg))
                .setPositiveButton(getResources().getString(R.string.sound_id_notice_headset_change_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, HeadsetSoundIdActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                        changeDialogShown = false;
                        finish();
                    }
                })
                .create();
        changeDialog.setCancelable(false);
        changeDialog.setCanceledOnTouchOutside(false);
        try {
            changeDialog.show();
        }catch (Exception e){
            Log.w(TAG, "showChangePauseDialog: " + e);
        }
        // Marked as shown whether or not show() succeeded, so a failed show is not retried on
        // later name changes.
        changeDialogShown = true;
    }

    // Keeps the scroll content clear of the bottom inset
    @Override
    public void onContentInsetChanged(Rect imeInsets) {
        super.onContentInsetChanged(imeInsets);
        if (scrollContentView != null) {
            ScrollUtils.applyBottomInset(scrollContentView, imeInsets.bottom);
        }
    }

    /**
     * Called by DelayedHandler before the name report: the current name becomes the previous one,
     * so headsetListener can compare the newly reported name against it.
     */
    protected void updateLastDeviceName(){
        if(deviceName != null && !deviceName.equals("NO HEADSET")){
            lastDeviceName = deviceName;
        }
        SoundIdUtil.reportDeviceName(appContext, AudioManager.STREAM_MUSIC, headsetListener);
    }

    /**
     * Enables or disables button 0 of the bottom bar; the bar itself stays on screen.
     */
    public void setBottomBarVisible(boolean isVisible){
        if (bottomBar != null) {
            bottomBar.setButtonEnabled(0, isVisible);
        }
    }

    /**
     * Called by MusicTypeFragment whenever the selection changes.
     */
    public void setMusicType (int type){
        musicType = type;
    }

    public void setMusicTypePreference(SoundIdMusicSelectPreference preference){
        musicTypePreference = preference;
    }

    protected void showChangeHeadsetDialogIfNeeded(Context context) {
        if(!changeDialogShown){
            showChangeHeadsetDialog(context);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivitySetup.apply(this);
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);
        // Only tablets and flip devices may rotate freely; other devices keep the orientation the
        // app already has.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar appCompatActionBar = getAppCompatActionBar();
        if (appCompatActionBar != null) {
            appCompatActionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        setContentView(R.layout.activity_select_music_for_soundid);
        rootView = findViewById(R.id.root_select_music);
        scrollContentView = findViewById(R.id.scroll_content);
        // Bound here and detached in onDestroy before super.onDestroy().
        InsetViewUtil.bindInsetView(this, scrollContentView);
        appContext = getApplicationContext();
        isBluetoothHeadset = HeadsetUtils.isBluetoothHeadset(appContext);

        Intent intent = getIntent();
        // May be null when the extra is absent; lastDeviceName is then null too, and change
        // detection stays off until a real name is stored.
        deviceName = intent.getStringExtra("DeviceName");
        lastDeviceName = deviceName;
        effectListIsNull = intent.getBooleanExtra("EffectListIsNull", false);

        bottomBar = BottomButtonBar.builder()
                .addButton(0, getString(R.string.sound_id_begin_test),
                        view -> onBeginTestClick(view))
                .build();
        setBottomButtonBar(bottomBar);
        // Stays disabled until the fragment reports a selection.
        bottomBar.setButtonEnabled(0, false);
        updateContentMargins();

        // Receives the names that SoundIdUtil reports. For example, previous "A" and reported "B"
        // with a headset in use opens the change dialog, at most once. A reported "NO HEADSET"
        // opens no change dialog. With no headset in use, checkHeadsetState opens the disconnect
        // dialog.
        headsetListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String mDeviceNameNow) {
                if (musicTypePreference!=null) {
                    musicTypePreference.setClickLocked(false);
                }
                boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(appContext);
                Log.d(TAG, "onHeadsetNameChange: mDeviceNameNow " + mDeviceNameNow + " preDeviceName " + lastDeviceName + " isHeadsetInUse " + isHeadsetInUse);
                deviceName = mDeviceNameNow;
                if(isHeadsetInUse && lastDeviceName != null && !lastDeviceName.equals(mDeviceNameNow)){
                    if(!mDeviceNameNow.equals("NO HEADSET")) {
                        showChangeHeadsetDialogIfNeeded(appContext);
                    }
                }
                if(!isHeadsetInUse){
                    checkHeadsetState(appContext);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        InsetViewUtil.detachInsetView(this, scrollContentView);
        super.onDestroy();
        // Both receivers were registered on appContext in registerReceivers and are removed here.
        appContext.unregisterReceiver(headsetReceiver);
        appContext.unregisterReceiver(audioNoisyReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the headset 300 ms after resuming, so a headset removed while the screen was
        // in the background still triggers the dialog.
        new DelayedHandler().postDelayed(() -> refreshHeadsetState(), 300);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();
    }

    @Override
    public void onStop(){
        super.onStop();

    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs it; messages other
     * than DISMISS_NOTICE_DIALOG are ignored.
     */
    protected class DelayedHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_NOTICE_DIALOG:
                    // The name is saved first so that the asynchronous report that follows is
                    // compared against it.
                    updateLastDeviceName();
                    checkHeadsetState(appContext);
                    break;
            }
        }
    }

    /**
     * All three events are handled the same way, and their arguments are ignored. Each event
     * creates its own handler and message, so a burst of broadcasts results in several delayed
     * checks.
     */
    class HeadsetChangeListener implements ConnectionListener {
        @Override
        public void onActiveDeviceChanged(String newActiveDeviceName) {
            Handler handler = new DelayedHandler();
            Message msg = new Message();
            msg.what = DISMISS_NOTICE_DIALOG;
            handler.sendMessageDelayed(msg, 300);
        }

        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            Handler handler = new DelayedHandler();
            Message msg = new Message();
            msg.what = DISMISS_NOTICE_DIALOG;
            handler.sendMessageDelayed(msg, 300);
        }

        @Override
        public void onHeadsetPlugged(int state) {
            Handler handler = new DelayedHandler();
            Message msg = new Message();
            msg.what = DISMISS_NOTICE_DIALOG;
            handler.sendMessageDelayed(msg, 300);
        }
    }

    /**
     * Shows the disconnect dialog when no headset is in use and none is showing, and dismisses it
     * once a headset is back. Dismissing is possible because showDisconnectDialog assigns
     * disconnectDialog before it sets the flag.
     */
    protected void checkHeadsetState(Context context) {
        boolean headsetInUse = HeadsetUtils.isHeadsetInUse(context);
        Log.d(TAG, "showDisconnectDialog enable " + headsetInUse + " mShowDisconnectPauseDialog " + disconnectDialogShown);
        if(!headsetInUse) {
            if (!disconnectDialogShown) {
                showDisconnectDialog(context);
            }
        }
        else{
            if(disconnectDialogShown){
                disconnectDialog.dismiss();
                disconnectDialogShown = false;
            }
        }
    }

    @Override
    public void onExtraPaddingChanged(int insetPaddingHorizontal) {
        super.onExtraPaddingChanged(insetPaddingHorizontal);
        updateContentMargins();
    }

    protected void showDisconnectDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        String dialogMessage = "";
        // isBluetoothHeadset is read once in onCreate, so the message wording follows the headset
        // type found at creation, while the name comes from lastDeviceName.
        if(isBluetoothHeadset){
            dialogMessage = String.format(getResources().getString(R.string.sound_id_dialog_msg_bt_disconnect), lastDeviceName);
        }
        else{
            dialogMessage = String.format(getResources().getString(R.string.sound_id_dialog_msg_wire_headset_disconnect), lastDeviceName);
        }

        disconnectDialog = dialogBuilder
                .setTitle(getResources().getString(R.string.sound_id_dialog_headset_disconnect_title))
                .setMessage(dialogMessage)
                .setPositiveButton(getResources().getString(R.string.sound_id_dialog_exit_headset_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only way out of the dialog returns to HeadsetSettingsActivity,
                        // clearing activities above it, and finishes this screen.
                        Intent intent = new Intent(context, HeadsetSettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
        }catch (Exception e){
            Log.w(TAG, "showDisconnectPauseDialog: ", e);
        }
        // Set even when show() threw, which keeps checkHeadsetState from building another dialog.
        disconnectDialogShown = true;
    }

    /**
     * Preference list of music types. onAttach keeps the host only when it is a
     * SelectMusicForSoundIdActivity, and onCreatePreferences uses that host directly, so this
     * fragment needs that activity as its host.
     */
    public static class MusicTypeFragment extends BasePreferenceFragment {
        SelectMusicForSoundIdActivity activity;
        public SoundIdMusicSelectPreference musicTypePreference;

        @Override
        protected boolean isCustomStyle() {
            return true;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof SelectMusicForSoundIdActivity) {
                MusicTypeFragment.this.activity = (SelectMusicForSoundIdActivity) activity;
            }
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The music type is reset to 0 before the list exists, while the begin button is still
            // disabled.
            activity.setMusicType(0);
            setPreferencesFromResource(R.xml.sound_id_music_type_list_fragment, rootKey);
            musicTypePreference = (SoundIdMusicSelectPreference) findPreference("music_type_selector");
            activity.setMusicTypePreference(musicTypePreference);
            // Example: choosing index 2 sets musicType to 2 and enables the button; clearing the
            // selection sets -1 and disables it again.
            musicTypePreference.setListener(new MusicSelectAdapter.OnItemSelectListener() {
                @Override
                public void onItemSelected(int index, boolean isAnyItemSelected) {
                    activity.setMusicType(isAnyItemSelected ? index : -1);
                    activity.setBottomBarVisible(isAnyItemSelected);
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (musicTypePreference != null) {
                // Music is stopped in onPause and released here when the view is destroyed.
                musicTypePreference.releaseMusic();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (musicTypePreference != null) {
                musicTypePreference.stopMusic();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Spring-back, nested scrolling and overscroll are all turned off, and the list is
            // made non-scrollable, so the list itself neither scrolls nor bounces.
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
            setListScrollable(false);
        }
    }
}
