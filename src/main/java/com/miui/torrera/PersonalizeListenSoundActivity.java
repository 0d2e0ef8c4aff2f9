/*
 * Lets the user hear a bundled audio clip with and without their personalized ear compensation,
 * then save or return the CustomizedSoundModel passed in the launching intent. The bottom bar's
 * original and personal buttons go through demonstrateWithGivenSound, which stops any playback,
 * then startPlay builds the AudioTrack and decoder and runs playByMediaCodec on its own thread
 * until stopPlay interrupts it. mDemoMode, mPlayStatus and the decoder objects are shared between
 * the UI thread and that thread. A broadcast receiver enables or disables the buttons as headsets
 * come and go. The music stream is forced to a fixed volume for the whole visit and restored on
 * destroy.
 */
package com.miui.torrera;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.EffectCurveView;

import headset.HeadsetUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ButtonIcon;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.widget.Button;

import scroll.ScrollUtils;

import app.sound2.SoundIdResources;
import app.sound2.HeadsetState;

import app.audio.TorreRaModel;
import app.audio.AudioUtils;
import app.audio.InsetViewUtil;

import torrera.db.CustomizedSoundDbMaster;
import audio.model.CustomizedSoundModel;

import responsive.SideMarginProvider;
import display.DisplayUtils;

/**
 * 个性化音效试听Activity
 */
public class PersonalizeListenSoundActivity extends AppCompatActivity {

    private static final String TAG = "PersonalizeListenSoundActivity";

    /**
     * Last A2DP or LE audio connection state seen in a broadcast; cleared when audio becomes
     * noisy, and only counts when AudioUtils.isTorreraBluetoothEnabled() is true.
     */
    private boolean bluetoothConnected = false;



    /**
     * Read from the IS_NEW_SOUND extra, defaulting to true; it picks the title, whether back asks
     * for confirmation, and whether saving writes to the database or only returns the model.
     */
    private boolean mIsNewSound = true;
    private AudioManager mAudioManager;
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Music stream volume captured in onCreate before it is forced to mTargetVolume; written back
     * in onDestroy.
     */
    private int mOriginalVolume;
    /**
     * Volume index picked once in onCreate and re-applied on resume and when a wired headset is
     * plugged in, so every demo plays at the same level.
     */
    private int mTargetVolume;

    private BottomButtonBar mBottomBar;

    private CustomizedSoundModel mCustomizedSoundModel;

    /**
     * Runs runPlayback; stopPlay interrupts and joins it before the AudioTrack is released.
     */
    private Thread mPlayThread;
    /**
     * AudioTrack minimum buffer size for the current sample rate; also sizes the buffer the
     * extractor reads each sample into.
     */
    private int mBufferSize;
    private AudioTrack mAudioTrack;
    private MediaExtractor mExtractor;
    private MediaCodec mMediaCodec;
    /**
     * Default until initMediaDecoder replaces it with the selected track's rate; because the
     * decoder is built only once, that rate is kept for later tracks.
     */
    private int mSampleRate = 48000;

    /**
     * Ear compensation switch as it was when the screen resumed; restored in onPause so the demo's
     * on/off toggling does not persist.
     */
    private int mSavedEffectState = 0;

    /**
     * STATUS_READY after createAudioTrack, STATUS_NO_READY after stopPlay; the playback loop
     * writes PCM only while it is not NO_READY. The field is also the lock object for setup and
     * teardown.
     */
    private HeadsetState mPlayStatus = HeadsetState.STATUS_NO_READY;


    /**
     * Scroll container that receives the bottom inset and the inset-view binding.
     */
    private View mContentScrollView;

    /**
     * 试听演示模式
     * original : 0  personalize : 1
     */
    private int mDemoMode = -1;

    /**
     * 耳机插拔监听
     */
    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        // Works out headset availability from each broadcast: connected means a wired headset, or
        // Bluetooth audio connected while the Torrera Bluetooth switch is enabled.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive, action=" + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state extra of 1 means plugged in; the target volume is set again so the demo
                // level holds after plugging in.
                final int state = intent.getIntExtra("state", 0);
                Log.i(TAG, "headset plug state = " + state);
                if (state == 1) { // Headset is plugged in
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTargetVolume, 0);
                }
            }
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing EXTRA_STATE defaults to -1, which counts as not connected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                bluetoothConnected = (state == BluetoothProfile.STATE_CONNECTED);
            }
            // Returns before the combined check so the buttons are disabled regardless of what
            // HeadsetUtils reports at that moment.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                updateHeadsetState(false);
                bluetoothConnected = false;
                return;
            }
            // Example: A2DP connected but the Torrera Bluetooth switch off and no wired headset
            // gives false, so the buttons are disabled and a toast is shown.
            updateHeadsetState(HeadsetUtils.isHeadsetConnected(PersonalizeListenSoundActivity.this) ||
                            (AudioUtils.isTorreraBluetoothEnabled()
                                    && bluetoothConnected));
        }
    };

    /**
     * The model extra is left out when null, which makes onCreate finish the activity;
     * IS_NEW_SOUND is always added.
     */
    public static Intent newIntent(Activity activity, CustomizedSoundModel customizedSoundModel, boolean isNewSound) {
        Intent intent = new Intent(activity, PersonalizeListenSoundActivity.class);
        if (customizedSoundModel != null) {
            Log.i(TAG, "model is not null");
            intent.putExtra("CUSTOMIZED_MODEL", customizedSoundModel);
        }
        intent.putExtra("IS_NEW_SOUND", isNewSound);
        return intent;
    }

    /**
     * Pads the scroll view's bottom by the inset so content is not hidden under the bottom button
     * bar.
     */
    @Override
    public void onContentInsetChanged(Rect rect) {
        super.onContentInsetChanged(rect);
        View view = mContentScrollView;
        if (view != null) {
            ScrollUtils.applyBottomInset(view, rect.bottom);
        }
    }

    /**
     * Sets equal left and right margins on the first child of the content frame, or on the content
     * frame itself if it has no children. Portrait uses 28dp; landscape uses the side margin
     * provider's value when a provider exists. Example: 28dp at density 2.75 gives
     * Math.round(77.0) = 77px.
     */
    private void updateContentMargin() {
        View targetView = findViewById(android.R.id.content);
        if (targetView instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) targetView;
            if (content.getChildCount() > 0) {
                targetView = content.getChildAt(0);
            }
        }
        if (targetView == null) return;
        // Views whose layout params carry no margins are left untouched.
        if (!(targetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        boolean isLandscape = DisplayUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
        int marginDp = 28;
        if (isLandscape) {
            SideMarginProvider provider = getSideMarginProvider();
            if (provider != null) {
                marginDp = provider.getSideMargin(false);
            }
        }
        float density = getResources().getDisplayMetrics().density;
        int marginPx = Math.round(marginDp * density);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
        layoutParams.leftMargin = marginPx;
        layoutParams.rightMargin = marginPx;
        targetView.setLayoutParams(layoutParams);
    }

    /**
     * Extra padding changes can come with orientation or window size changes, so the margins are
     * recomputed.
     */
    @Override
    public void onExtraPaddingChanged(int changes) {
        super.onExtraPaddingChanged(changes);
        updateContentMargin();
    }

    /**
     * Views and the bottom bar are set up before the intent is checked; if the model is missing
     * the activity finishes before mAudioManager is assigned, which is what onDestroy checks to
     * skip the receiver and volume teardown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);
        // Tablets and flip devices may rotate with the user's setting.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {//平板横跟竖
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        miuix.appcompat.app.ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        getAppCompatActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_personalize_listen_sound);
        mContentScrollView = findViewById(R.id.personalize_listen_scroll_view);
        InsetViewUtil.bindInsetView(this, mContentScrollView);
        updateContentMargin();
        // Button ids 0 = original, 1 = personal, 2 = save and apply; the icon updates,
        // setButtonClickable and updateHeadsetState all address buttons by these ids.
        mBottomBar = BottomButtonBar.builder().addButton(0, getString(R.string.original_sound), this::onOriginalSoundClick)
                .addButton(1, getString(R.string.personal_sound), this::onPersonalSoundClick)
                .addButton(2, getString(R.string.save_and_apply), this::onSaveAndApplyClick)
                .build();
        setBottomButtonBar(mBottomBar);
        updateOriginalPlayIcon(false);
        updatePersonalPlayIcon(false);

        Intent intent = getIntent();
        if (intent != null) {
            // Typed getParcelableExtra overload; a null model ends the activity immediately.
            mCustomizedSoundModel = intent.getParcelableExtra("CUSTOMIZED_MODEL", CustomizedSoundModel.class);
            if (mCustomizedSoundModel == null) {
                Log.e(TAG, "onCreate mCustomizedSoundModel is null");
                finish();
                return;
            }
            // The model's error code level selects the example compensation EQ;
            // applyPersonalizedEffect pushes per-ear values only when this level is 0.
            int effectMode = mCustomizedSoundModel.getErrorCodeLevel();
            TorreRaModel.getInstance().setEarsCompensationEqExample(effectMode);
        } else {
            Log.e(TAG, "onCreate mCustomizedSoundModel is null");
            finish();
            return;
        }
        // The intent is non-null here, because the null branch above returns.
        mIsNewSound = intent.getBooleanExtra("IS_NEW_SOUND", true);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Any focus change goes to onAudioFocusChange, which stops the demo.
        mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(this::onAudioFocusChange)
                .build();
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The target index is looked up by AudioUtils.findClosestVolumeIndex over the range 0 to
        // the stream maximum for the fixed value -37.5F; flag 0 changes the volume without showing
        // the volume UI.
        mTargetVolume = AudioUtils.findClosestVolumeIndex(0, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), -37.5F, mAudioManager);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTargetVolume, 0);

        // The receiver is registered last because its callbacks use mAudioManager and mBottomBar,
        // both set by this point.
        initViews();
        registerHeadsetReceiver();
    }

    @Override
    public void onBackPressed() {
        // New sounds must confirm before leaving unsaved; existing sounds return RESULT_OK with an
        // empty intent.
        if (mIsNewSound) {
            showBackConfirmDialog();
        } else {
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        InsetViewUtil.detachInsetView(this, mContentScrollView);
        super.onDestroy();
        // A null audio manager means onCreate returned early, before the receiver was registered,
        // so unregistering here would throw.
        if (mAudioManager == null) {
            return;
        }
        unregisterReceiver(mHeadsetReceiver);
        // Playback is stopped and the decoder released before the original volume is restored and
        // focus is abandoned.
        releasePlayer();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0);
        mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both press and release so the user cannot move off the fixed
        // demo volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d(TAG, "onKeyDown(), intercept KeyEvent, keyCode : " + keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d(TAG, "onKeyUp(), intercept KeyEvent, keyCode : " + keyCode);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow follows the same path as back, including the confirmation
        // dialog.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 停止试听并恢复进入时的音效状态
        stopAndResetButtons();
        getTorreRaModel().setEarsCompensationOn(mSavedEffectState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Captured on every resume, then the volume is forced again in case it changed while the
        // screen was away.
        mSavedEffectState = getTorreRaModel().getEarsCompensationOn();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTargetVolume, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Calls release on the shared model each time the screen stops; onResume gets the instance
        // again through getInstance.
        if (getTorreRaModel() != null) {
            getTorreRaModel().release();
        }
    }

    /**
     * Builds the extractor and decoder only on the first call (mExtractor null), so later
     * playbacks reuse them and rely on stopPlay rewinding them. IOExceptions are printed and setup
     * goes on.
     */
    public void initMediaDecoder() {
        synchronized (mPlayStatus) {
            Log.d(TAG, "createAudioTrack");
            if (mExtractor == null) {
                mExtractor = new MediaExtractor();
                // Opens entry 1 of SoundIdResources.effectFiles from the app assets; the
                // descriptor is closed when the block exits.
                try (AssetFileDescriptor afd = getAssets().openFd(SoundIdResources.effectFiles.get(1))) {
                    mExtractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int trackNumber = mExtractor.getTrackCount();
                int audioTrackIndex = 0;
                // Selects the first track whose MIME type contains "audio"; if none matches, index
                // 0 is used for the format below without being selected.
                for (int i = 0; i < trackNumber; i++) {
                    MediaFormat format = mExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.contains("audio")) {
                        audioTrackIndex = i;
                        mExtractor.selectTrack(i);
                        break;
                    }
                }

                MediaFormat format = mExtractor.getTrackFormat(audioTrackIndex);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The decoder and createAudioTrack both use this track's sample rate.
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                try {
                    // Decoder for the track's MIME type, configured with no surface or crypto and
                    // started right away so playByMediaCodec can queue input at once.
                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                    mMediaCodec.configure(format, null, null, 0);
                    mMediaCodec.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens for wired plug changes, A2DP and LE audio connection changes, adapter on/off and
     * becoming noisy; adapter changes only trigger the combined recheck in onReceive.
     */
    private void registerHeadsetReceiver() {
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        headsetFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        headsetFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        // Registered with RECEIVER_EXPORTED so broadcasts sent by the system reach it.
        registerReceiver(mHeadsetReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Both branches hide the completion text; new sounds get the completion title, existing ones
     * their saved name. Each curve view animates to that ear's levels from the model.
     */
    private void initViews() {
        TextView customizationCompleteTextView =
                findViewById(R.id.customization_complete);
        EffectCurveView leftEffectCurveView =
                findViewById(R.id.curve_view_l);
        EffectCurveView rightEffectCurveView =
                findViewById(R.id.curve_view_r);
        ActionBar actionBar = getAppCompatActionBar();
        if (mIsNewSound) {
            customizationCompleteTextView.setVisibility(View.GONE);
            actionBar.setTitle(R.string.customization_complete);
        } else {
            customizationCompleteTextView.setVisibility(View.GONE);
            actionBar.setTitle(mCustomizedSoundModel.getName());
        }
        leftEffectCurveView.animateToEffect(mCustomizedSoundModel.getLeftEaresLevels());
        rightEffectCurveView.animateToEffect(mCustomizedSoundModel.getRightEaresLevels());
    }

    /**
     * The original and personal buttons share demonstrateWithGivenSound, which starts or stops the
     * demo.
     */
    private void onOriginalSoundClick(View v) {
        demonstrateWithGivenSound(false);
    }

    private void onPersonalSoundClick(View v) {
        demonstrateWithGivenSound(true);
    }

    private void onSaveAndApplyClick(View v) {
        saveAndApply();
    }

    /**
     * Any focus change, gain or loss, clears the mode so the next tap starts playback instead of
     * acting as a stop.
     */
    private void onAudioFocusChange(int focusChange) {
        mDemoMode = -1;
        stopAndResetButtons();
    }

    private void runPlayback() {
        playByMediaCodec();
    }

    private void saveAndApply() {
        // New sounds are named and inserted through saveCustomizedSound; existing ones go back to
        // the caller unchanged with APPLAY_TEST set, without a database write.
        if (mIsNewSound) {
            saveCustomizedSound();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("CUSTOMIZED_MODEL", mCustomizedSoundModel);
            resultIntent.putExtra("APPLAY_TEST", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Runs on mPlayThread. Starts the track and sets the effect for the current mode; if either
     * throws, the thread ends without decoding. Each pass reads one compressed sample, feeds it to
     * the decoder without waiting, and drains at most one output buffer into the track, until the
     * thread is interrupted.
     */
    private void playByMediaCodec() {
        try {
            mAudioTrack.play();
            applyPersonalizedEffect(mDemoMode == 1);
        } catch (Exception e) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer input = ByteBuffer.allocate(mBufferSize);
        while (!Thread.interrupted()) {
            int size = -1;
            try {
                size = mExtractor.readSampleData(input, 0);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            // -1 means the end of the clip: seeking to 0 and reading again makes the demo loop
            // forever.
            if (size == -1) {
                mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                size = mExtractor.readSampleData(input, 0);
            }
            try {
                // Timeout 0 polls without blocking; advance runs only after a sample is queued, so
                // when no input buffer is free the same sample is read again next pass and nothing
                // is skipped.
                int inputIndex = mMediaCodec.dequeueInputBuffer(0);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = mMediaCodec.getInputBuffer(inputIndex);
                    if (buffer != null) {
                        buffer.put(input);
                        // The sample time is read before advance so it matches the queued sample.
                        mMediaCodec.queueInputBuffer(inputIndex, 0, size, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }
                }
                int outIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
                if (outIndex >= 0) {
                    ByteBuffer decodeBuffer = mMediaCodec.getOutputBuffer(outIndex);
                    if (decodeBuffer != null) {
                        // Copies exactly info.size decoded bytes starting from position 0 into a
                        // fresh array for AudioTrack.write.
                        byte[] array = new byte[info.size];
                        ((Buffer) decodeBuffer).position(0);
                        decodeBuffer.get(array);
                        ((Buffer) decodeBuffer).clear();
                        // Once stopPlay has set NO_READY, decoded data is dropped while the loop
                        // runs on until it sees the interrupt.
                        if (mPlayStatus != HeadsetState.STATUS_NO_READY)
                            mAudioTrack.write(array, 0, info.size);
                        if (mMediaCodec != null) {
                            mMediaCodec.releaseOutputBuffer(outIndex, false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Flushing drops buffers still queued in the decoder so the next demo does not start with
        // the end of this one.
        mMediaCodec.flush();
        Log.d(TAG, "playByMediaCodec interrupted");
    }

    /**
     * Marks the status NO_READY first so the loop stops writing, then interrupts and waits for the
     * thread before touching the track. The track is paused, faded, flushed and released, and the
     * extractor rewound with the decoder flushed so the next play starts at the beginning.
     */
    private void stopPlay() {
        synchronized (mPlayStatus) {
            mPlayStatus = HeadsetState.STATUS_NO_READY;
            if (mPlayThread != null) {
                mPlayThread.interrupt();
                try {
                    mPlayThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPlayThread = null;
            }
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.pause();
                // 逐步降低音量
                for (int volume = 30; volume > 0; volume--) {
                    mAudioTrack.setVolume(volume / 30f);
                    try {
                        Thread.sleep(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mAudioTrack.flush();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            // The decoder is created together with the extractor, so the extractor check also
            // covers it.
            if (mExtractor != null) {
                mMediaCodec.flush();
                mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
        }
    }

    private void releasePlayer() {
        // Stops playback first so the thread no longer uses the extractor and decoder when they
        // are released; nulling them makes initMediaDecoder build new ones if needed.
        stopAndResetButtons();
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    private void stopAndResetButtons() {
        // Both buttons return to their idle icons whichever mode was playing.
        stopPlay();
        updatePersonalPlayIcon(false);
        updateOriginalPlayIcon(false);
    }

    private void saveCustomizedSound() {
        // Takes a new name from the database helper, stores the model, then returns it with
        // APPLAY_TEST set and finishes.
        String name = CustomizedSoundDbMaster.getInstance().getNewCustomizedSoundName(this);
        mCustomizedSoundModel.setName(name);
        if (mIsNewSound) {
            CustomizedSoundDbMaster.getInstance().insertCustomizedSound(this, mCustomizedSoundModel);
        } else {
            CustomizedSoundDbMaster.getInstance().updateCustomizedSound(this, mCustomizedSoundModel);
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("CUSTOMIZED_MODEL", mCustomizedSoundModel);
        resultIntent.putExtra("APPLAY_TEST", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Covers only the two play buttons; the save button (id 2) is switched only by
     * updateHeadsetState.
     */
    private void setButtonClickable(boolean clickable) {
        Log.i(TAG, "setButtonClickable(), enable : " + clickable);
        if (mBottomBar != null) {
            mBottomBar.setButtonEnabled(0, clickable);
            mBottomBar.setButtonEnabled(1, clickable);
        }
    }

    /**
     * The original button uses gray icons and the personal button white ones; a missing bar or
     * button is ignored.
     */
    private void updateOriginalPlayIcon(boolean playing) {
        if (mBottomBar != null) {
            Button button = mBottomBar.getButton(0);
            if (button != null) {
                ButtonIcon.builder()
                        .setIcon(playing ? R.drawable.ic_playing_gray : R.drawable.ic_play_gray)
                        .build()
                        .applyTo(button);
            }
        }
    }

    private void updatePersonalPlayIcon(boolean playing) {
        if (mBottomBar != null) {
            Button button = mBottomBar.getButton(1);
            if (button != null) {
                ButtonIcon.builder()
                        .setIcon(playing ? R.drawable.ic_playing_white : R.drawable.ic_play_white)
                        .build()
                        .applyTo(button);
            }
        }
    }

    /**
     * Switches compensation on or off for the demo. Per-ear value arrays are sent only when the
     * error code level is 0; for other levels only the switch is set, after the level went to
     * setEarsCompensationEqExample in onCreate.
     */
    private void applyPersonalizedEffect(boolean personalized) {
        if (personalized) {
            getTorreRaModel().setEarsCompensationOn(1);
            if (mCustomizedSoundModel.getErrorCodeLevel() == 0) {
                float[] leftCoeffs = mCustomizedSoundModel.getLeftEaresValues();
                float[] rightCoeffs = mCustomizedSoundModel.getRightEaresValues();
                getTorreRaModel().setEarsCompensationAllEqLeft(leftCoeffs, leftCoeffs.length);
                getTorreRaModel().setEarsCompensationAllEqRight(rightCoeffs, rightCoeffs.length);
            }
        } else {
            getTorreRaModel().setEarsCompensationOn(0);
        }
    }

    private void showBackConfirmDialog() {
        // The negative button (eq_ok text) leaves with RESULT_CANCELED; the positive one
        // (eq_cancel text) only dismisses. Back and outside taps cannot dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sure_to_back)
                .setNegativeButton(R.string.eq_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        PersonalizeListenSoundActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.eq_cancel, null)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startPlay() {
        Log.d(TAG, "startPlay");
        // Focus is requested before the track is built, and the thread starts only after
        // createAudioTrack has set the status to READY.
        mAudioManager.requestAudioFocus(mAudioFocusRequest);
        createAudioTrack();
        mPlayThread = new Thread(this::runPlayback);
        mPlayThread.start();
    }

    /**
     * Acts only when the new state differs from button 1's enabled state, or button 1 is missing,
     * so repeated broadcasts give no repeated toast. Example: unplugging while button 1 is enabled
     * disables buttons 0, 1 and 2, clears the mode, stops playback and shows the toast;
     * reconnecting enables all three.
     */
    private void updateHeadsetState(boolean isConnected) {
        if (mBottomBar != null) {
            android.widget.Button rightButton = mBottomBar.getButton(1);
            if (rightButton == null || isConnected != rightButton.isEnabled()) {
                setButtonClickable(isConnected);
                mBottomBar.setButtonEnabled(2, isConnected);
                if (!isConnected) {
                    mDemoMode = -1;
                    stopAndResetButtons();
                    Toast.makeText(this, R.string.music_please_input_head_set, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void createAudioTrack() {
        synchronized (mPlayStatus) {
            Log.d(TAG, "createAudioTrack");
            // The decoder is set up first because the sample rate used below comes from the clip's
            // track format.
            initMediaDecoder();
            mBufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Streaming 16-bit PCM track on the music stream, sized to the minimum buffer and fed
            // chunk by chunk from playByMediaCodec.
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build()
                    )
                    .setAudioFormat(
                            new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(mSampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                    .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(mBufferSize)
                    .build();
            mPlayStatus = HeadsetState.STATUS_READY;
        }
    }

    /**
     * 开始试听并根据播放状态更新按钮和传递状态
     */
    private void demonstrateWithGivenSound(boolean personalized) {
        Log.i(TAG, "demonstrateWithGivenSound " + personalized);
        // Both play buttons stay disabled while the current demo is stopped and the next one
        // starts.
        setButtonClickable(false);
        stopAndResetButtons();
        // Mode 1 means personalized playback.
        // Tapping the button that is already playing only stops it and clears the mode back to -1.
        if (mDemoMode == 1 && personalized || mDemoMode == 0 && !personalized) {
            mDemoMode = -1;
            setButtonClickable(true);
            return;
        }
        // Example: original playing (mode 0) and personal tapped: playback stops, mode becomes 1,
        // icons swap and playback restarts with compensation on. Tapping personal again only stops
        // and resets the mode to -1.
        mDemoMode = personalized ? 1 : 0;
        updatePersonalPlayIcon(personalized);
        updateOriginalPlayIcon(!personalized);
        startPlay();
        setButtonClickable(true);
    }

    /**
     * Shorthand for the shared TorreRaModel instance, so each call sees the same compensation
     * state.
     */
    private TorreRaModel getTorreRaModel() {
        return TorreRaModel.getInstance();
    }
}
