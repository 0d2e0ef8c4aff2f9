/*
 * Runs a six-page A/B listening test for a connected headset and turns the user's answers into a
 * saved Sound ID profile. Each page records a 1-based choice in itemList, and nextPage feeds the
 * answered page's choice to the single AudioTrackController through soundID_set_Gain. The Finish
 * dialog then reads the gains and coefficients back, stores them in preferences and opens the
 * detail screen. Both play views share that controller, and starting one stops the other.
 * Receivers registered in onStart and unregistered in onStop track the headset and show a blocking
 * dialog when it disconnects or changes.
 */
package com.miui.torrera.soundid;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import com.miui.torrera.soundid.listener.MusicPlayViewListener;

import com.miui.torrera.HeadsetSettingsActivity;
import com.miui.torrera.R;
import com.miui.torrera.soundid.controller.AudioTrackController;
import com.miui.torrera.soundid.view.SoundIdTestMusicPlayView;

import headset.HeadsetUtils;
import headset.SoundIdPrefs;

import java.util.Arrays;

import miuix.appcompat.app.AlertDialog;

import com.miui.torrera.soundid.controller.AudioTrackControlListener;

import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;

import app.sound2.SoundIdResources;
import app.sound2.SoundIdUtil;

import soundid.list.PageContentAdapter;
import soundid.list.PageContentFragment;
import soundid.list.PageContentViewModel;

import app.audio.AudioUtils;

public class SoundIdEffectTestActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Number of test pages; set to 6 in initViews and compared against the 1-based currentPage.
     */
    int pageCount;
    /**
     * 1-based page number shown to the user, while the ViewPager item is currentPage - 1; it is
     * static, so every instance of this activity shares it.
     */
    public static int currentPage;
    /**
     * Filled from the "EffectListIsNull" extra, which defaults to true; it decides whether exiting
     * returns to HeadsetSoundIdActivity.
     */
    boolean effectListIsNull = false;
    String deviceName;
    /**
     * Last real device name seen before the latest name sync; a "NO HEADSET" report never
     * overwrites it, so the disconnect dialog and the change check can still refer to it.
     */
    String preDeviceName;
    HeadsetNameChangeListener headsetNameListener;
    private Handler handler;

    private Runnable headsetCheckTask;
    private final BroadcastReceiver audioNoisyReceiver;
    /**
     * Per-page answers indexed by page - 1, each holding choice index + 1; a value of -1 keeps
     * Next disabled in onPageSelected.
     */
    public int[] itemList;
    PageContentViewModel viewModel;
    PageContentAdapter pagerAdapter;
    ViewPager2 viewPager;
    TextView nextButton;
    TextView lastButton;
    ImageView bgImage;

    boolean isBluetooth;
    Context context;
    ItemChangeListener itemChangeListener;
    AlertDialog exitDialog;
    AlertDialog finishDialog;

    AlertDialog pauseDialog;

    SoundIdTestMusicPlayView playViewA;
    SoundIdTestMusicPlayView playViewB;
    TextView progressText;
    /**
     * Each of the four three-element arrays is filled by soundID_get_Gain when the test finishes;
     * only gainSecond and gainFourth are written out by saveSoundIdParams.
     */
    float[] gainFirst;
    float[] gainSecond;
    float[] gainThird;
    float[] gainFourth;

    /**
     * Both eight-element arrays are filled by soundID_get_Coeff; gainParams is saved and also
     * passed to the detail screen.
     */
    float[] coeffValues;
    float[] gainParams;

    int musicType;

    /**
     * Together with pauseDialogShowing, guards against opening the same blocking dialog twice
     * while repeated headset events arrive.
     */
    boolean changeDialogShowing;
    AudioTrackController audioTrackController;
    boolean pauseDialogShowing;
    BtConnectionReceiver headsetReceiver;
    HeadsetStateListener headsetListener;
    AudioTrackControlListener focusListenerA;
    AudioTrackControlListener focusListenerB;
    MusicPlayViewListener musicPlayListener;


    /**
     * Field setup only; views and the controller come later in onCreate, because they need the
     * content view and the launch intent.
     */
    public SoundIdEffectTestActivity() {
        handler = new Handler(Looper.getMainLooper());
        pauseDialogShowing = false;
        changeDialogShowing = false;
        itemChangeListener = new ItemChangeListener();
        gainFirst = new float[3];
        gainSecond = new float[3];
        gainThird = new float[3];
        gainFourth = new float[3];
        coeffValues = new float[8];
        gainParams = new float[8];

        // Posted by scheduleHeadsetCheck; it skips the check once the activity is finishing or
        // destroyed, so no dialog is built for a dead window.
        headsetCheckTask = new Runnable() {
            @Override
            public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            } else {
                checkHeadsetState(context);
            }
            }
        };

        // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to move off the headset, so
        // both play views stop before the speaker takes over; the null check skips this until
        // initAudioTrack has run.
        audioNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("SoundIdEffectTestActivi", "onReceive, action=" + action);
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)
                && audioTrackController != null) {

                playViewA.stopPlay(false);
                playViewB.stopPlay(false);
            }
            }
        };
    }

    /**
     * Any earlier controller is stopped and released before it is replaced, so only one controller
     * ever owns the player. The track file is chosen by musicType, and the play view durations are
     * refreshed from the new controller.
     */
    private void initAudioTrack() {
        String filePath = SoundIdResources.effectFiles.get(musicType);
        if (audioTrackController != null) {
            audioTrackController.stop(true);
            audioTrackController.release();
        }
        audioTrackController = new AudioTrackController(context, filePath);
        audioTrackController.setEffectType("use_ab_effect");
        refreshPlayViews();
        audioTrackController.soundID_set_state(1);
        audioTrackController.setGain_ab_Init();
    }

    /**
     * The play views get musicPlayListener here, so initListeners must run first. The ViewPager is
     * restored to currentPage - 1, so initViewModel must run first as well.
     */
    private void initViews() {
        Log.d("SoundIdEffectTestActivi", "initView: ");
        pageCount = 6;
        nextButton = findViewById(R.id.tv_next_page);
        nextButton.setOnClickListener(this);
        lastButton = findViewById(R.id.tv_last_page);
        lastButton.setVisibility(View.INVISIBLE);
        lastButton.setOnClickListener(this);

        ImageView exitButton = findViewById(R.id.iv_sound_id_test_exit);
        exitButton.setOnClickListener(this);

        AudioUtils.applyBottomInsetMargin(lastButton, context);

        playViewA = findViewById(R.id.music_play_a);
        playViewA.setMusicType(0);
        playViewA.setMusicPlayViewListener(musicPlayListener);

        playViewB = findViewById(R.id.music_play_b);
        playViewB.setMusicType(1);
        playViewB.setMusicPlayViewListener(musicPlayListener);

        progressText = findViewById(R.id.tv_progress_of_effect_test);
        viewPager = findViewById(R.id.viewpager);
        // Replaces the constructor's instance for the adapter, while the ViewModel keeps the
        // earlier one. Both behave the same, since ItemChangeListener works only through this
        // activity's fields.
        itemChangeListener = new ItemChangeListener();

        pagerAdapter = new PageContentAdapter(
            context, getSupportFragmentManager(), getLifecycle(), itemChangeListener);
        viewPager.setAdapter(pagerAdapter);
        PageChangeListener pageChangeListener = new PageChangeListener();
        viewPager.registerOnPageChangeCallback(pageChangeListener);
        // Swiping is turned off, so pages change only through the Next and Back buttons and
        // through item choices.
        viewPager.setUserInputEnabled(false);
        viewPager.setCurrentItem(currentPage - 1);

        bgImage = findViewById(R.id.iv_music_test_bg);
        // background images are indexed by music type
        TypedArray resIds = getResources().obtainTypedArray(R.array.soundid_music_test_bg_img);
        bgImage.setImageDrawable(resIds.getDrawable(musicType));
        resIds.recycle();

    }

    /**
     * An activity-scoped ViewModel outlives configuration changes, so the page and the answers
     * survive rotation and are copied back into currentPage and itemList here.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(PageContentViewModel.class);
        viewModel.setListener(itemChangeListener);
        currentPage = viewModel.getPage();
        itemList = viewModel.getStates();
    }

    /**
     * The dialog cannot be cancelled; its only button returns to HeadsetSoundIdActivity, reusing
     * an existing instance through CLEAR_TOP | SINGLE_TOP, and ends the test. changeDialogShowing
     * stays true until that button is pressed.
     */
    private void showHeadsetChangeDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sound_id_notice_headset_change_title));
        builder.setMessage(getResources().getString(R.string.sound_id_notice_headset_change_msg));
        builder.setPositiveButton(getResources().getString(R.string.sound_id_notice_headset_change_positive),
            (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, HeadsetSoundIdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                changeDialogShowing = false;
            }
        }));
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception ex) {
            Log.w("SoundIdEffectTestActivi", "showChangePauseDialog: " + ex);
        }
        changeDialogShowing = true;
    }

    /**
     * The positive action runs in a fixed order: apply the last page's gain, stop playback, read
     * gains and coefficients into the arrays, report, save, then launch the detail screen. The
     * last gain is applied here because nextPage never sends it once the page count is exceeded.
     */
    private void showFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sound_id_test_finish_title));
        builder.setMessage(getString(R.string.sound_id_test_finish_note));
        builder.setNegativeButton(R.string.sound_id_test_dialog_negation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishDialog.dismiss();
                }
            });
        builder.setPositiveButton(R.string.sound_id_test_dialog_finish_button,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On page 6, with the second option chosen, itemList[5] is 2, so this calls
                    // soundID_set_Gain(5, 1).
                    audioTrackController.soundID_set_Gain(5, itemList[5] - 1);
                    audioTrackController.stop(true);
                    audioTrackController.soundID_get_Gain(
                        gainFirst, gainSecond, gainThird, gainFourth);
                    audioTrackController.soundID_get_Coeff(
                        coeffValues, gainParams);
                    SoundIdUtil.reportSoundIdTest(deviceName, musicType, itemList);
                    // The one generated name is passed both as the id extra and as the name extra.
                    String soundIdName = saveSoundIdParams();
                    Intent intent = new Intent(getApplicationContext(),
                        SoundEffectDetailActivity.class);
                    intent.putExtra("SoundIdInfoOfId", soundIdName);
                    intent.putExtra("SoundIdInfoOfName", soundIdName);
                    intent.putExtra("DeviceName", deviceName);
                    intent.putExtra("SoundIdGainParams", gainParams);
                    intent.putExtra("SoundIdSelection", itemList);
                    intent.putExtra("MusicType", musicType);
                    startActivity(intent);
                    finish();
                }
            });
        finishDialog = builder.create();
        finishDialog.setCancelable(false);
        finishDialog.setCanceledOnTouchOutside(false);
        finishDialog.show();
    }

    /**
     * Exit stops playback and finishes. When effectListIsNull is set, it first reopens
     * HeadsetSoundIdActivity with the device name, so the user lands back on that screen rather
     * than on whatever was below.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sound_id_test_exit_title));
        builder.setMessage(getString(R.string.sound_id_test_exit_note));
        builder.setNegativeButton(R.string.sound_id_test_dialog_negation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitDialog.dismiss();
                }
            });
        builder.setPositiveButton(R.string.sound_id_test_dialog_exit_button,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (audioTrackController != null) {
                        audioTrackController.stop(true);
                    }
                    if (effectListIsNull) {
                        Intent intent = new Intent(
                            getApplicationContext(), HeadsetSoundIdActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("DeviceName", deviceName);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        exitDialog = builder.create();
        exitDialog.setCancelable(false);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }

    /**
     * The message names preDeviceName, because deviceName may already read "NO HEADSET" by the
     * time the headset is gone. The dialog is stored in pauseDialog so that checkHeadsetState can
     * dismiss it on reconnect.
     */
    private void showDisconnectDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogMessage;
        if (isBluetooth) {
            dialogMessage = String.format(
                getResources().getString(R.string.sound_id_dialog_msg_bt_disconnect), preDeviceName);
        } else {
            dialogMessage = String.format(
                getResources().getString(
                    R.string.sound_id_dialog_msg_wire_headset_disconnect), preDeviceName);
        }
        builder.setTitle(getResources().getString(R.string.sound_id_dialog_headset_disconnect_title));
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(getResources().getString(R.string.sound_id_dialog_exit_headset_disconnect),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, HeadsetSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    pauseDialogShowing = false;
                }
            });
        pauseDialog = builder.create();
        pauseDialog.setCancelable(false);
        pauseDialog.setCanceledOnTouchOutside(false);
        try {
            pauseDialog.show();
        } catch (Exception ex) {
            Log.w("SoundIdEffectTestActivi", "showPauseDialog: ", ex);
        }
        pauseDialogShowing = true;
    }

    /**
     * A fresh main-thread handler runs the sync 300 ms after a headset broadcast.
     */
    protected void scheduleDeviceNameSync() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                syncDeviceName();
            }
        }, 300L);
    }

    /**
     * The current name is saved as preDeviceName before a new one is requested, and the listener
     * later compares the two. Example: with "X" in use and "Y" reported, pre becomes "X" and the
     * change dialog opens. If "NO HEADSET" is reported, pre stays "X", so reconnecting "X" opens
     * no dialog.
     */
    private void syncDeviceName() {
        if (deviceName != null && !deviceName.equals("NO HEADSET")) {
            preDeviceName = deviceName;
        }
        SoundIdUtil.reportDeviceName(context, AudioManager.STREAM_MUSIC, headsetNameListener);
    }

    /**
     * Registered on the application context in onStart and unregistered in onStop, so every start
     * must be matched by a stop. The export flag lets system Bluetooth and audio broadcasts reach
     * the receivers.
     */
    private void registerReceivers() {
        headsetReceiver = new BtConnectionReceiver();
        headsetListener = new HeadsetStateListener();
        headsetReceiver.setListener(headsetListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        context.registerReceiver(
            headsetReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(
            audioNoisyReceiver, noisyFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Uses the shared handler, so onDestroy can remove the pending check.
     */
    protected void scheduleHeadsetCheck() {
        handler.postDelayed(headsetCheckTask, 300L);
    }

    protected void hideLastButton() {
        lastButton.setVisibility(View.INVISIBLE);
    }

    protected void setFinishButtonText() {
        nextButton.setText(getResources().getString(R.string.sound_id_test_finish));
    }

    protected void disableNextButton() {
        nextButton.setTextColor(getResources().getColor(R.color.sound_id_test_btn_disable_color));
        nextButton.setEnabled(false);
    }

    protected void enableNextButton() {
        nextButton.setTextColor(getResources().getColor(R.color.sound_id_test_btn_enable_color));
        nextButton.setEnabled(true);
    }

    protected void setNextButtonText() {
        nextButton.setText(getResources().getString(R.string.sound_id_test_next_question));
    }

    /**
     * Also re-enables Next, but onPageSelected then sets Next again from the page's answer.
     */
    protected void showLastButton() {
        lastButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
    }

    /**
     * The page is re-read from the ViewModel and advanced. The answer just given is at
     * itemList[currentPage - 2], and it is sent 0-based. Example: answering option 2 on page 2
     * stores itemList[1] = 2, and this moves to page 3 with soundID_set_Gain(1, 1). Moving past
     * pageCount rolls back to page 6 and shows Finish.
     */
    protected void nextPage() {
        currentPage = viewModel.getPage();
        currentPage += 1;
        viewModel.setPage(currentPage);
        Log.d("SoundIdEffectTestActivi",
            "nextPage: mCurIndex " + (currentPage - 2) + " item " + itemList[currentPage - 2]);
        if (currentPage > pageCount) {
            currentPage -= 1;
            viewModel.setPage(currentPage);
            setFinishButtonText();
            enableNextButton();
        } else {
            audioTrackController.soundID_set_Gain(currentPage - 2, itemList[currentPage - 2] - 1);
            viewPager.setCurrentItem(currentPage - 1);
            if (currentPage != 1) {
                lastButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds "s1,s2,s3,f1,f2,f3,###p1,...,p8,###name" from gainSecond, gainFourth and gainParams.
     * It stores the result under "sound_id_personal#" plus the name and appends "name," to the
     * comma-terminated "sound_id_list". It returns the default name it used.
     */
    protected String saveSoundIdParams() {
        String soundIdList = SoundIdPrefs.getPrefString(
            context, "soundIdData", "sound_id_list");
        String soundIdNameNow = SoundIdUtil.getDefaultSoundIdName(context);
        Log.i("SoundIdEffectTestActivi", "saveSoundIdParam: soundIdNameNow " + soundIdNameNow);
        StringBuilder gainBuilder = new StringBuilder();
        for (float f : gainSecond) {
            gainBuilder.append(f);
            gainBuilder.append(",");
        }
        for (float f : gainFourth) {
            gainBuilder.append(f);
            gainBuilder.append(",");
        }
        gainBuilder.append("###");
        for (float f : gainParams) {
            gainBuilder.append(f);
            gainBuilder.append(",");
        }
        gainBuilder.append("###");
        gainBuilder.append(soundIdNameNow);
        Log.i("SoundIdEffectTestActivi", "saveSoundIdParam: gainStr " + gainBuilder.toString());
        SoundIdPrefs.putPrefString(getApplicationContext(),
            "soundIdData",
            "sound_id_personal#" + soundIdNameNow,
            gainBuilder.toString());

        SoundIdPrefs.putPrefString(getApplicationContext(),
            "soundIdData",
            "sound_id_list", soundIdList + soundIdNameNow + ",");
        return soundIdNameNow;
    }

    /**
     * Playback stops without a full stop flag, and the change dialog opens only if it is not
     * already showing.
     */
    protected void handleDeviceChange(Context context) {
        Log.d("SoundIdEffectTestActivi", "showChangeDisconnectDialog: ");
        if (audioTrackController != null) {
            audioTrackController.stop(false);
        }
        if (!changeDialogShowing) {
            showHeadsetChangeDialog(context);
        }
    }

    /**
     * With no headset in use, both views stop and the disconnect dialog opens once. When a headset
     * is back, that dialog is dismissed, so a reconnect resumes the test without user action.
     */
    protected void checkHeadsetState(Context context) {
        boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(context);
        if (!isHeadsetInUse) {
            if (audioTrackController != null) {
                playViewA.stopPlay(false);
                playViewB.stopPlay(false);
            }
            if (!pauseDialogShowing) {
                showDisconnectDialog(context);
            }
        } else {
            if (pauseDialogShowing) {
                pauseDialog.dismiss();
                pauseDialogShowing = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_next_page) {
            // On the last page, Next has become Finish and opens the confirmation instead of
            // advancing.
            if (currentPage == pageCount) {
                showFinishDialog();
            } else {
                nextPage();
            }
        } else if (id == R.id.tv_last_page) {
            // Going back sends the 0-based index of the page now shown to soundID_set_Gain_back.
            // Example: from page 4 to 3, it passes 2. Page 1 disables Back.
            currentPage--;
            viewModel.setPage(currentPage);
            if (currentPage == 1) {
                lastButton.setEnabled(false);
            }
            viewPager.setCurrentItem(currentPage - 1);
            Log.d("SoundIdEffectTestActivi",
                "onClick: back gain " + (currentPage - 1));
            audioTrackController.soundID_set_Gain_back(currentPage - 1);
        } else if (id == R.id.iv_sound_id_test_exit) {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_id_effect_test);
        if (AudioUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        context = getApplicationContext();
        isBluetooth = HeadsetUtils.isBluetoothHeadset(context);
        Intent intent = getIntent();
        effectListIsNull = intent.getBooleanExtra("EffectListIsNull", true);
        musicType = intent.getIntExtra("MusicType", 0);
        deviceName = intent.getStringExtra("DeviceName");
        preDeviceName = deviceName;
        Log.d("SoundIdEffectTestActivi",
            "onCreate: mDeviceName " + deviceName + " musicType " + musicType);
        initListeners();
        initViewModel();
        initViews();
        initAudioTrack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SoundIdEffectTestActivi", "onDestroy: ");
        // Playback stops at once, but the controller is released only after a 150 ms delay through
        // releaseDelayed.
        if (audioTrackController != null) {
            audioTrackController.stop(true);
            playViewB.stopPlay(true);
            playViewA.stopPlay(true);
            audioTrackController.releaseDelayed(150);
        }
        if (handler != null) {
            // Drops a pending delayed headset check so it cannot run after destruction.
            handler.removeCallbacks(headsetCheckTask);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();
        SoundIdUtil.setDspEnable(0);

        checkHeadsetState(context);

    }

    @Override
    protected void onStop() {
        super.onStop();

        context.unregisterReceiver(headsetReceiver);
        context.unregisterReceiver(audioNoisyReceiver);
        if (!SoundIdUtil.getSoundIdName(context, deviceName).isEmpty()) {
            SoundIdUtil.setDspEnable(1);
        }
        if (audioTrackController != null) {
            audioTrackController.stop(true);
        }
        playViewB.stopPlay(true);
        playViewA.stopPlay(true);
    }

    /**
     * Each play view gets its own control listener, and onSetStartState installs the matching one
     * on the controller, so progress and focus loss reach only the view that is playing.
     */
    private void initListeners() {
        focusListenerA = new AudioTrackControlListener() {
            @Override
            public void onProgress(int curPosition, String curTime) {
                playViewA.updateProgress(curPosition, curTime);
            }

            @Override
            public void onFocusLoss() {
                Log.d("SoundIdEffectTestActivi", "onFocusLoss: ");
                playViewA.stopPlay(true);
            }
        };
        focusListenerB = new AudioTrackControlListener() {
            @Override
            public void onProgress(int curPosition, String curTime) {
                playViewB.updateProgress(curPosition, curTime);
            }

            @Override
            public void onFocusLoss() {
                Log.d("SoundIdEffectTestActivi", "onFocusLoss: ");
                playViewB.stopPlay(true);
            }
        };
        // deviceName is always updated. The change dialog opens only for an in-use headset whose
        // new name differs from preDeviceName and is not "NO HEADSET".
        headsetNameListener = new HeadsetNameChangeListener() {
            @Override
            public void onHeadsetNameChange(String newDeviceName) {
                boolean isHeadsetInUse = HeadsetUtils.isHeadsetInUse(context);
                Log.d("SoundIdEffectTestActivi",
                    "onHeadsetNameChange: mDeviceNameNow " + newDeviceName + " preDeviceName " + preDeviceName + " isHeadsetInUse " + isHeadsetInUse);
                deviceName = newDeviceName;
                if (isHeadsetInUse && preDeviceName != null
                    && !preDeviceName.equals(newDeviceName) && !newDeviceName.equals("NO HEADSET")) {
                    handleDeviceChange(context);
                }
            }
        };
        musicPlayListener = new MusicPlayViewListener() {
            @Override
            public void onSetStopState(int type, boolean isStop) {
                refreshPlayViews();
                audioTrackController.stop(isStop);
            }
            @Override
            public void onSeekBarStopTrackingTouch(SeekBar seekBar) {
                // The seek bar's progress value is passed as a position in seconds.
                audioTrackController.seekToSecond(seekBar.getProgress());
            }
            // type matches setMusicType: 0 is view A and 1 is view B. The other view is stopped
            // with notification before the controller restarts, so only one view shows playback.
            @Override
            public void onSetStartState(int type) {
                Log.d("SoundIdEffectTestActivi", "onSetStartState: " + type);
                refreshPlayViews();
                switch (type) {
                    case 0: {
                        Log.d("SoundIdEffectTestActivi", "onSetStartState: play A");
                        playViewB.stopPlayAndNotify(true, true);
                        audioTrackController.setCallback(focusListenerA);
                        break;
                    }
                    case 1: {
                        Log.d("SoundIdEffectTestActivi", "onSetStartState: play B");
                        playViewA.stopPlayAndNotify(true, true);
                        audioTrackController.setCallback(focusListenerB);
                        break;
                    }
                }
                audioTrackController.resetAndStart("use_ab_effect", type);
            }

            @Override
            public void onSwitchEffect(int type, boolean isPlaying, boolean useEffect) {
                refreshPlayViews();
                audioTrackController.stopForSwitch();
            }
        };
    }

    /**
     * Every headset event triggers a delayed name sync. An unplug stops the controller and checks
     * the headset state at once, while a connection-state change checks it after 300 ms.
     */
    class HeadsetStateListener implements ConnectionListener {
        @Override
        public void onActiveDeviceChanged(String deviceName) {
        Log.d("SoundIdEffectTestActivi", "onActiveDeviceChange: " + deviceName);
        scheduleDeviceNameSync();
        }

        @Override
        public void onHeadsetPlugged(int isPlugged) {
            if (isPlugged == 0) {
                audioTrackController.stop(false);
            }
            scheduleDeviceNameSync();
            checkHeadsetState(context);
        }

        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            scheduleDeviceNameSync();
            scheduleHeadsetCheck();
        }

    }

    /**
     * The controller's duration is passed for both arguments of each view.
     */
    void refreshPlayViews() {
        playViewA.setDuration(audioTrackController.getDuration(), audioTrackController.getDuration());
        playViewB.setDuration(audioTrackController.getDuration(), audioTrackController.getDuration());
    }

    /**
     * Choosing an option stores index + 1 for the current page, pushes it to the ViewModel and the
     * adapter, then advances through nextPage. On page 6, nextPage only switches the button to
     * Finish.
     */
    public class ItemChangeListener implements PageContentFragment.OnItemChangedListener {
        @Override
        public void onItemChanged(int index) {
            Log.d("SoundIdEffectTestActivi",
                "onItemChange: set itemList " + (currentPage - 1) + " " + (index + 1));
            if (currentPage < 1) {
                Log.e("SoundIdEffectTestActivi", "onItemChange: mCurIndex < 1");
            } else {
                itemList[currentPage - 1] = index + 1;
                viewModel.setStates(itemList);
                pagerAdapter.setState(currentPage - 1, index + 1);
                nextPage();
            }
        }
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i("SoundIdEffectTestActivi", "onPageScrollStateChanged: ");
        }

        @Override
        public void onPageScrolled(
            int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * position is 0-based. Back is shown on every page but the first, and Next is enabled only
         * when that page has an answer. The progress text reads like "3/6" and takes accessibility
         * focus so screen readers announce it. Both play views stop on every page change.
         */
        @Override
        public void onPageSelected(int position) {
            Log.d("SoundIdEffectTestActivi", "onPageSelected: show "
                + String.format("%s/%s", currentPage, pageCount));
            Log.d("SoundIdEffectTestActivi",
                "onPageSelected: itemList" + Arrays.toString(itemList));
            if (position != 0) {
                showLastButton();
            } else {
                hideLastButton();
            }
            if (itemList[position] != -1) {
                enableNextButton();
            } else {
                disableNextButton();
            }
            if (currentPage == pageCount) {
                setFinishButtonText();
            } else {
                setNextButtonText();
            }
            progressText.setText(String.format("%s/%s", currentPage, pageCount));
            progressText.requestFocus();
            progressText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            playViewA.stopPlay(true);
            playViewB.stopPlay(true);
        }
    }
}
