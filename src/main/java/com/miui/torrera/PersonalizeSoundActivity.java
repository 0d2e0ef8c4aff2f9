/*
 * Runs a per-ear hearing test: for each of twelve bands (six tone files, each played once to the
 * left channel and once to the right), a looping tone plays and the user answers heard or not
 * heard. A staircase moves the tone level until a threshold offset is settled for that band.
 * Offsets from -8 to 8 index both volumeTable and dbTable at offset + 8, so the playback gain and
 * the recorded dB value share one index. The test starts only after a delayed headset check, and
 * headset broadcasts later pause or resume it through updatePlaybackState. When no band is left,
 * the dB values go into a CustomizedSoundModel handed to PersonalizeListenSoundActivity, and that
 * screen's result is forwarded to this activity's caller.
 */
package com.miui.torrera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.EffectCurveView;
import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import app.audio.TorreRaModel;
import display.DisplayUtils;
import headset.HeadsetUtils;
import scroll.ScrollUtils;
import audio.model.CustomizedSoundModel;
import responsive.SideMarginProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;

public class PersonalizeSoundActivity extends AppCompatActivity {
    /**
     * volumeTable and dbTable both hold 17 entries, so any offset from -8 to 8 maps to a valid
     * index. Offset 0 lands at index 8, which gives gain 0.0079 (the same as defaultVolume) and
     * -42.0 dB.
     */
    public PersonalizeSoundActivity() {
        stepCount = 8;
        leftValues = new int[]{0, 0, 0, 0, 0, 0};
        rightValues = new int[]{0, 0, 0, 0, 0, 0};
        fileNames = new String[]{"250hz.wav", "500hz.wav", "1000hz.wav", "2000hz.wav", "4000hz.wav", "8000hz.wav"};
        defaultVolume = 0.0079f;
        volumeTable = new float[]{0.0005f, 0.0007f, 0.001f, 0.0014f, 0.002f, 0.0028f, 0.004f, 0.0056f, 0.0079f, 0.0112f, 0.0158f, 0.0224f, 0.0316f, 0.0447f, 0.0631f, 0.0891f, 0.1258f};
        dbTable = new float[]{-66.0f, -63.0f, -60.0f, -57.0f, -54.0f, -51.0f, -48.0f, -45.0f, -42.0f, -39.0f, -36.0f, -33.0f, -30.0f, -27.0f, -24.0f, -21.0f, -18.0f};
        pivotIndex = 5;
        // Indexed by 11 minus the number of bands still pending, which gives each of the twelve
        // bands a base percentage about 8 points apart; answers within a band add to it.
        progressSteps = new int[]{0, 8, 16, 25, 33, 41, 50, 58, 66, 75, 83, 91};
        STATE_IDLE = 0;
        STATE_UP = 1;
        STATE_DOWN = 2;
        MAX_OFFSET = 8;
        MIN_OFFSET = -8;
        flagOn = true;
        flagOff = false;
        labels = new String[]{"250hz", "500hz", "1000hz", "2000hz", "4000hz", "8000hz"};
        random = new Random();
        // Posted 3 seconds after each answer; if no further answer arrives, it puts the
        // can_you_here tip back. onAnswer removes any queued copy first, so only one is pending at
        // a time.
        hintRunnable = new Runnable() {
            public void run() {
                if (tipSwitcher == null || isFinishing()) return;
                tipSwitcher.setCurrentText(getResources().getString(R.string.can_you_here));
            }
        };
        yesClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                PersonalizeSoundActivity.sendAnswer(PersonalizeSoundActivity.this, true);
            }
        };
        noClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                PersonalizeSoundActivity.sendAnswer(PersonalizeSoundActivity.this, false);
            }
        };
        // Runs 3 seconds after a headset check is scheduled and tests the connection again. Only
        // then does it enable the buttons, build the player, play the first randomly picked band
        // and mark the test as started. If the headset is gone by then, nothing happens and the
        // buttons stay disabled.
        headsetCheckRunnable = new Runnable() {
            public void run() {
                if (HeadsetUtils.isHeadsetConnected(PersonalizeSoundActivity.this)) {
                    if (PersonalizeSoundActivity.this.tipSwitcher != null && !isFinishing()) {
                        PersonalizeSoundActivity.setButtonsEnabledFrom(PersonalizeSoundActivity.this, true);
                        tipSwitcher.setText(getResources().getString(R.string.can_you_here));
                        createPlayer();
                        playNext();
                        started = true;
                    }
                }
            }
        };
        // Any of the four registered plug or Bluetooth actions only schedules a recheck; the
        // availability decision is made later in updatePlaybackState.
        headsetReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i("PersonalizeSoundActivity", "onReceive, action=" + action);
                if ("android.intent.action.HEADSET_PLUG".equals(action) || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) || "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED".equals(action) || "android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                    PersonalizeSoundActivity.this.onHeadsetChanged();
                }
            }
        };
        // Only logs focus changes; playback is not paused or resumed when focus is lost.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.i("PersonalizeSoundActivity", "onAudioFocusChange focusChange = " + focusChange);
            }
        };
        volumeHandler = new VolumeHandler();
        // Runs 300 ms after a headset broadcast and skips the work if the activity is finishing or
        // destroyed, so no dialog is shown on a closing window.
        volumeRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;

                updatePlaybackState();
            }
        };
    }

    /**
     * Each broadcast posts its own delayed run and earlier runs are not removed, so a burst of
     * broadcasts leads to several rechecks.
     */
    protected void onHeadsetChanged() {
        volumeHandler.postDelayed(volumeRunnable, 300);
    }

    /**
     * Buttons are addressed by the ids given in onCreate: 0 is heard-yes and 1 is heard-no. Does
     * nothing before the bar exists.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (buttonBar != null) {
            buttonBar.setButtonEnabled(0, enabled);
            buttonBar.setButtonEnabled(1, enabled);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On return to the foreground, a running test is rechecked against the current audio
        // route. A test that never started and has no player gets a fresh 3-second headset check;
        // the old one is removed first so only one is queued.
        if (started) {
            updatePlaybackState();
        } else if (mediaPlayer == null) {
            tipSwitcher.removeCallbacks(headsetCheckRunnable);
            tipSwitcher.postDelayed(headsetCheckRunnable, 3000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending start so the test cannot begin while the activity is not visible, then
        // pauses the tone and disables the answer buttons.
        tipSwitcher.removeCallbacks(headsetCheckRunnable);
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user must confirm giving up.
        showQuitDialog();
    }

    /**
     * The negative button stops and releases the player before finishing, and the positive button
     * only closes the dialog. Back and outside taps are disabled, so one of the two buttons must
     * be chosen.
     */
    private void showQuitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.sure_give_up_test)
                .setNegativeButton(R.string.customization_quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlayback();
                        releasePlayer();
                        finish();
                    }
                }).setPositiveButton(R.string.eq_cancel, null).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Stores an offset for the current band: indices 0 to 5 go to leftValues, and 6 to 11 go to
     * rightValues at index - 6. Values stay as offsets from -8 to 8 and are turned into dB only
     * for logging and in formatValues. applyVolume calls this for every intermediate level and
     * onAnswer for the final threshold, so the last call for a band wins.
     */
    private void recordValue(int value) {
        if (currentIndex < 6) {
            leftValues[currentIndex] = value;
            Log.d("PersonalizeSoundActivity", "right, " + labels[currentIndex] + ", " + dbTable[value + dbTable.length / 2]);
            return;
        }
        rightValues[currentIndex - 6] = value;
        Log.d("PersonalizeSoundActivity", "left, " + labels[currentIndex - 6] + ", " + dbTable[value + dbTable.length / 2]);
    }

    private void updateProgress(boolean reset) {
        // Example: with 4 bands pending and 3 answers in the current band, progress is
        // progressSteps[7] + round(3 * 1.6666666) = 58 + 5 = 63%. Once the last band is picked,
        // the base is 91.
        int progress = progressSteps[11 - pendingIndices.size()] + Math.round(answerCount * 1.6666666f);
        // After the final band, the percentage is forced to 100 whatever the answer count.
        if (completed) progress = 100;
        progressText.setText(progress + "%");
        // Only the curve of the ear under test is animated; reset is passed on to EffectCurveView
        // unchanged.
        if (currentIndex >= 6) {
            rightCurve.animateBandChange(rightValues, currentIndex - 6, reset);
        } else {
            leftCurve.animateBandChange(leftValues, currentIndex, reset);
        }
    }

    /**
     * Package-level bridge so the anonymous listeners built in the constructor can reach the
     * private onAnswer; setButtonsEnabledFrom does the same for setButtonsEnabled.
     */
    static void sendAnswer(PersonalizeSoundActivity activity, boolean answeredYes) {
        activity.onAnswer(answeredYes);
    }

    static void setButtonsEnabledFrom(PersonalizeSoundActivity instance, boolean enabled) {
        instance.setButtonsEnabled(enabled);
    }

    /**
     * Builds the launch intent for this activity. A given model travels under CUSTOMIZED_MODEL and
     * is read back in onCreate; a null model leaves the extra out, and launchResult then creates a
     * new one.
     */
    public static Intent createResultIntent(Activity activity, CustomizedSoundModel customizedSoundModel) {
        Intent intent = new Intent(activity, PersonalizeSoundActivity.class);
        if (customizedSoundModel != null) {
            intent.putExtra("CUSTOMIZED_MODEL", customizedSoundModel);
        }
        return intent;
    }

    @Override
    public void onContentInsetChanged(Rect insets) {
        super.onContentInsetChanged(insets);
        View scrollView = this.scrollView;
        // The bottom content inset is passed to the scroll view; before the view exists, the inset
        // is ignored.
        if (scrollView != null) {
            ScrollUtils.applyBottomInset(scrollView, insets.bottom);
        }
    }

    private void updateSideMargins() {
        // Margins are set on the scroll view's parent, and only when that parent uses margin
        // layout params; otherwise the layout is left alone.
        if (scrollView == null || !(scrollView.getParent() instanceof View)) return;

        View parent = (View) scrollView.getParent();
        if (!(parent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;

        boolean isLandscape = DisplayUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
        // Portrait always uses 28 dp. Landscape uses the SideMarginProvider's margin when a
        // provider exists, and otherwise keeps 28 dp.
        int sideMarginDp = 28;
        if (isLandscape) {
            SideMarginProvider provider = getSideMarginProvider();
            if (provider != null) {
                sideMarginDp = provider.getSideMargin(false);
            }
        }
        // Converts dp to pixels; for example, 28 dp at density 2.75 gives round(77.0) = 77 px on
        // each side.
        int marginPx = Math.round(
                sideMarginDp * getResources().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
        params.leftMargin = marginPx;
        params.rightMargin = marginPx;
        parent.setLayoutParams(params);
    }

    private void applyVolume() {
        // currentOffset runs from -8 to 8, so adding volumeTable.length / 2 (8) gives an index
        // from 0 to 16; offset -3, for example, selects 0.0028.
        float volume = volumeTable[this.currentOffset + volumeTable.length / 2];
        // The tone plays in one channel only, with zero gain on the other: bands 6 to 11 play on
        // the right and 0 to 5 on the left.
        if (currentIndex >= 6) {
            mediaPlayer.setVolume(0.0f, volume);
            Log.d("PersonalizeSoundActivity", "changeVolume right, volume : " + volume);
        } else {
            mediaPlayer.setVolume(volume, 0.0f);
            Log.d("PersonalizeSoundActivity", "changeVolume left, volume : " + volume);
        }
        recordValue(currentOffset);
        // firstStep is still true from playNext on a band's first volume change, so that call
        // passes reset true and later calls pass false.
        updateProgress(firstStep);
        this.firstStep = false;
    }

    /**
     * Writes both ears' thresholds into the model as comma-separated dB strings, reusing the model
     * from the launch intent when there is one. Opens the listening screen with request code 1001,
     * the code onActivityResult checks.
     */
    private void launchResult() {
        // The user's volume is put back before the listening screen opens.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
        if (customModel == null) {
            customModel = new CustomizedSoundModel();
        }
        customModel.setLeftEaresData(formatValues(leftValues));
        customModel.setRightEaresData(formatValues(rightValues));
        startActivityForResult(PersonalizeListenSoundActivity.newIntent(this, customModel, true), 1001);
        Log.d("PersonalizeSoundActivity", "------ left ------" + customModel.getLeftEaresData());
        Log.d("PersonalizeSoundActivity", "------ right ------" + customModel.getRightEaresData());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled here, and it goes through the same quit
        // confirmation as back.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reached when the listening screen opened by launchResult closes. An OK result and its
        // intent are passed on to this activity's caller; any other result just ends this screen.
        // Both cases finish without a transition animation.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finish();
            }
            overridePendingTransition(0, 0); // no animation
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);
        // Tablets and flipped devices may rotate freely; other devices keep the activity's default
        // requested orientation.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_personalize_sound);
        scrollView = findViewById(R.id.sbl_scroll_personal_sound);
        InsetViewUtil.bindInsetView(this, scrollView);
        // The no button gets id 1 and the yes button id 0; setButtonsEnabled relies on these ids.
        buttonBar = BottomButtonBar.builder().setOrientation(android.widget.LinearLayout.HORIZONTAL).addButton(1, getString(R.string.heard_no), this.noClickListener).addButton(0, getString(R.string.heard_yes), this.yesClickListener).build();
        setBottomButtonBar(buttonBar);
        // Null when the intent carried no model; launchResult creates one in that case.
        this.customModel = (CustomizedSoundModel) getIntent().getParcelableExtra("CUSTOMIZED_MODEL");
        audioManager = ((AudioManager) getSystemService("audio"));
        // Transient focus is requested for the whole test and abandoned in onDestroy.
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(focusListener).build();
        this.audioManager.requestAudioFocus(request);
        // Saved before adjustVolume runs, so launchResult and onDestroy can put the user's music
        // volume back.
        this.lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // One second later, VolumeHandler receives message 1000 and calls adjustVolume to set the
        // test level of the stream.
        volumeHandler.sendEmptyMessageDelayed(1000, 1000);
        registerHeadsetReceiver();
        // initViews schedules the delayed headset check, whose playNext draws from pendingIndices,
        // so the list is filled in this same pass before that check can run.
        initViews();
        fillPendingIndices();
        updateSideMargins();
    }

    private void fillPendingIndices() {
        // Indices 0 to 5 stand for the six files on the left channel and 6 to 11 for the same
        // files on the right; pickRandomIndex draws each one once.
        pendingIndices.clear();
        for (int i = 0; i < 12; i++) {
            pendingIndices.add(i);
        }
    }

    public void adjustVolume() {
        // Sets the music stream to the index that AudioUtils.findClosestVolumeIndex picks for
        // -27.0f within 0 to the stream maximum, with flags 0 so no volume UI appears. Every test
        // level is then a per-channel gain on top of this fixed stream volume.
        int maxVolumeIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volumeIndex = AudioUtils.findClosestVolumeIndex(0, maxVolumeIndex, -27.0f, audioManager);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
        Log.d("PersonalizeSoundActivity", "onCreate(), mLastVolume = " + lastVolume + ", maxVolIndex : " + maxVolumeIndex + ", volume : " + volumeIndex);
    }

    private void registerHeadsetReceiver() {
        // The same four actions headsetReceiver accepts; the receiver is exported because these
        // broadcasts come from the system.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Always begins with the buttons disabled and the insert-headset tip shown, and only a
     * connected headset schedules the delayed start. Without one, the start waits for a broadcast
     * or onStart; stopPlayback does nothing while no player exists.
     */
    private void checkHeadset() {
        boolean connected = HeadsetUtils.isHeadsetConnected(this);
        setButtonsEnabled(false);
        tipSwitcher.setText(getResources().getString(R.string.input_head_set));
        if (connected) {
            tipSwitcher.postDelayed(headsetCheckRunnable, 3000);
        } else {
            stopPlayback();
        }
    }

    private void initViews() {
        progressText = findViewById(R.id.progress_tip);
        leftCurve = findViewById(R.id.curve_view_l);
        rightCurve = findViewById(R.id.curve_view_r);
        tipSwitcher = findViewById(R.id.operation_tip);
        // Builds each TextView the switcher alternates between with the same size, color and
        // centering, so the tip looks the same whichever view is showing.
        tipSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView textView = new TextView(PersonalizeSoundActivity.this);
                textView.setTextSize(25.0f);
                textView.setTextColor(getResources().getColor(R.color.text_color_notice));
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
        });
        // Sets the ears-compensation flag to 0 for the duration of the test; onDestroy puts it
        // back to 1.
        getEffectManager().setEarsCompensationOn(0);
        checkHeadset();
    }

    /**
     * Turns stored offsets into dB text: each offset plus 8 indexes dbTable, so {0, -3, 8} becomes
     * "-42.0,-51.0,-18.0". An index past the table end writes 0.0, and a null or empty array gives
     * an empty string.
     */
    private String formatValues(int[] values) {
        if (values == null || values.length <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(",");
            int v = values[i];
            int index = v + dbTable.length / 2;
            sb.append(index < dbTable.length ? dbTable[index] : 0.0f);
        }
        return sb.toString();
    }

    private TorreRaModel getEffectManager() {
        return TorreRaModel.getInstance();
    }

    /**
     * Draws one remaining band at random and removes it, so each band is tested once in random
     * order. remove gets a primitive int, so it removes by position, not by value. An empty list
     * returns 0.
     */
    private int pickRandomIndex() {
        int size = pendingIndices.size();
        if (size <= 0) return 0;
        int idx = random.nextInt(size);
        int value = (Integer) pendingIndices.get(idx);
        pendingIndices.remove(idx);
        return value;
    }

    void playNext() {
        // Resets all staircase state for the new band: offset 0, no previous level, no direction
        // and no reversal.
        this.firstStep = true;
        this.currentOffset = 0;
        this.previousOffset = 0;
        this.levelReached = false;
        this.answerCount = 0;
        this.answerDirection = 0;
        this.reversing = false;
        this.currentIndex = pickRandomIndex();
        int fileIdx = this.currentIndex;
        // Bands 6 to 11 reuse the six files, so the file index wraps by subtracting 6.
        if (this.currentIndex >= 6) {
            fileIdx = this.currentIndex - 6;
        }

        Log.d("PersonalizeSoundActivity", "doNext(), mCurIndex : " + this.currentIndex + ", fileIndex : " + fileIdx);
        playFile(fileNames[fileIdx]);
        // Each band's first level plays at defaultVolume, the same gain that offset 0 selects in
        // volumeTable.
        if (this.currentIndex >= 6) {
            mediaPlayer.setVolume(0.0f, defaultVolume);
        } else {
            mediaPlayer.setVolume(defaultVolume, 0.0f);
        }
    }

    /**
     * Runs the staircase for one band. The first answer fixes the direction: heard moves 2 offsets
     * quieter each time, not heard moves 2 louder. The first answer against that direction steps
     * one offset back and sets reversing, and the next answer settles the band: heard keeps
     * currentOffset, not heard keeps previousOffset. Reaching -8 or 8 settles the band at that
     * limit.
     */
    private void onAnswer(boolean answeredYes) {
        answerCount++;
        if (answerDirection == 0) {
            answerDirection = answeredYes ? STATE_UP : STATE_DOWN;
        }
        tipSwitcher.removeCallbacks(hintRunnable);
        if (reversing) {
            levelReached = true;
            if (answeredYes) {
                recordValue(currentOffset);
            } else {
                recordValue(previousOffset);
            }
        } else if (answerDirection == STATE_UP) {
            // Example: heard at 0, heard at -2, not heard at -4 gives offsets 0, -2, -4, then -3
            // with previousOffset -2; a yes at -3 records -3 and a no records -2.
            if (answeredYes) {
                previousOffset = currentOffset;
                currentOffset -= 2;
                if (currentOffset <= -8) {
                    levelReached = true;
                    recordValue(-8);
                }
            } else {
                reversing = flagOn;
                currentOffset++;
            }
        } else if (answerDirection == STATE_DOWN) {
            // Example: not heard at 0 and 2, then heard at 4 gives offsets 0, 2, 4, then 3 with
            // previousOffset 4; a yes at 3 records 3 and a no records 4.
            if (!answeredYes) {
                currentOffset += 2;
                if (currentOffset >= 8) {
                    levelReached = true;
                    recordValue(8);
                }
            } else {
                previousOffset = currentOffset;
                reversing = flagOn;
                currentOffset--;
            }
        }
        if (levelReached) {
            // The last band's threshold was just recorded, so the tone stops and the result screen
            // opens. completed stops it from launching again if more answers arrive.
            if (pendingIndices.size() == 0) {
                stopPlayback();
                if (!completed) {
                    launchResult();
                }
                completed = flagOn;
            } else {
                tipSwitcher.setText(getResources().getString(R.string.now_here));
                tipSwitcher.postDelayed(hintRunnable, 3000);
                playNext();
            }
            updateProgress(firstStep);
        } else {
            // The band is still open: the new level is applied, and the tip reverts after 3
            // seconds without an answer.
            tipSwitcher.setText(getResources().getString(R.string.now_here));
            tipSwitcher.postDelayed(hintRunnable, 3000);
            applyVolume();
        }
        // Moves focus to the tip and announces it, so accessibility services read the updated
        // prompt.
        tipSwitcher.requestFocus();
        tipSwitcher.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both press and release, so the user cannot change the stream
        // volume that adjustVolume set for the test.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("PersonalizeSoundActivity", "onKeyDown(), intercept KeyEvent, keyCode : " + keyCode);
            return flagOn;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("PersonalizeSoundActivity", "onKeyUp(), intercept KeyEvent, keyCode : " + keyCode);
            return flagOn;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the player, restores the saved music volume and abandons focus. The
        // ears-compensation flag is reset to 1 and the effect model released only when the flag is
        // not already 1. Pending volumeRunnable rechecks are removed last.
        InsetViewUtil.detachInsetView(this, scrollView);
        super.onDestroy();
        unregisterReceiver(headsetReceiver);
        stopPlayback();
        releasePlayer();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
        audioManager.abandonAudioFocus(focusListener);
        if (getEffectManager() != null && getEffectManager().getEarsCompensationOn() != 1) {
            getEffectManager().setEarsCompensationOn(1);
            getEffectManager().release();
        }
        if (volumeHandler != null) {
            volumeHandler.removeCallbacks(volumeRunnable);
        }
    }

    @Override
    public void onExtraPaddingChanged(int value) {
        super.onExtraPaddingChanged(value);
        updateSideMargins();
    }

    /**
     * Creates the player used for every band and sets assetManager, so playFile can only run after
     * this call. Spatialization is disabled so the spatializer does not process a tone sent to a
     * single channel.
     */
    void createPlayer() {
        mediaPlayer = new MediaPlayer();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setSpatializationBehavior(AudioAttributes.SPATIALIZATION_BEHAVIOR_NEVER)
                .build();
        mediaPlayer.setAudioAttributes(attrs);
        assetManager = getAssets();
    }

    void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Loads a tone asset into the existing player. stop and reset return it to a state where
     * setDataSource is allowed; it is then prepared synchronously and set to loop until the band
     * changes. Errors are logged and not rethrown, and the descriptor is closed in finally because
     * MediaPlayer no longer needs it once setDataSource returns.
     */
    private void playFile(String fileName) {
        try {
            fileDescriptor = assetManager.openFd(fileName);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fileDescriptor);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(flagOn);
        } catch (IOException e) {
            Log.e("PersonalizeSoundActivity", "playFile IOException error = " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e("PersonalizeSoundActivity", "playFile IllegalArgumentException error = " + e.getMessage());
        } catch (IllegalStateException e) {
            Log.e("PersonalizeSoundActivity", "playFile IllegalStateException error = " + e.getMessage());
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    Log.e("PersonalizeSoundActivity", "playFile close error = " + e.getMessage());
                }
            }
        }
        mediaPlayer.start();
    }

    /**
     * Stops only a playing player; a null or already stopped player is left as is.
     */
    void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Re-enables the answer buttons and restarts the tone, unless the test has completed, in which
     * case only the buttons change.
     */
    private void resumePlayback() {
        setButtonsEnabled(flagOn);
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && !completed) {
            mediaPlayer.start();
        }
    }

    /**
     * Pausing keeps the current band and position; the buttons are disabled even when nothing was
     * playing.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        setButtonsEnabled(flagOff);
    }

    /**
     * Combines three availability checks into one headset decision. Buttons are disabled first and
     * only resumePlayback re-enables them, so a missing route or a test not yet started leaves
     * them off. pauseDialogShown keeps the pause dialog from being shown again on each broadcast
     * while the route stays missing.
     */
    void updatePlaybackState() {
        boolean isAvailable = HeadsetUtils.isHeadsetAvailable(this) || HeadsetUtils.isBluetoothAudioActive() || HeadsetUtils.hasHeadsetRoute(this);
        Log.i("PersonalizeSoundActivity", "updateStateByHandset: enable " + isAvailable);
        setButtonsEnabled(flagOff);
        if (!isAvailable) {
            if (!pauseDialogShown) {
                showPauseDialog();
                pauseDialogShown = flagOn;
            }
            if (started) {
                pausePlayback();
                return;
            }
            return;
        }
        dismissPauseDialog();
        pauseDialogShown = flagOff;
        if (started) {
            resumePlayback();
        } else if (mediaPlayer == null) {
            tipSwitcher.removeCallbacks(headsetCheckRunnable);
            tipSwitcher.postDelayed(headsetCheckRunnable, 3000);
        }
    }

    private void dismissPauseDialog() {
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
        }
    }

    void showPauseDialog() {
        // Quit only finishes, and onDestroy then stops and releases the player. Continue clears
        // pauseDialogShown before rechecking, so the dialog appears again if the route is still
        // missing.
        pauseDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.customization_pause_tip)
                .setNegativeButton(R.string.customization_quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton(R.string.customization_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pauseDialog.dismiss();
                        pauseDialogShown = flagOff;
                        updatePlaybackState();
                    }
                }).create();
        pauseDialog.setCancelable(false);
        pauseDialog.setCanceledOnTouchOutside(false);
        // A failure to show the dialog is logged instead of ending the activity with an exception.
        try {
            pauseDialog.show();
        } catch (Exception e) {
            Log.w("PersonalizeSoundActivity", "showPauseDialog: ", e);
        }
    }

    /**
     * Acts only on message 1000, posted from onCreate; volumeRunnable is also posted on this
     * handler.
     */
    public class VolumeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (1000 == msg.what) {
                adjustVolume();
            }
        }
    }

    private final int stepCount;
    private TextView progressText;
    private EffectCurveView leftCurve;
    private EffectCurveView rightCurve;
    TextSwitcher tipSwitcher;
    private BottomButtonBar buttonBar;
    private MediaPlayer mediaPlayer;
    private AssetManager assetManager;
    private AssetFileDescriptor fileDescriptor;
    private CustomizedSoundModel customModel;
    /**
     * Per-band offsets from -8 to 8 in file order; bands 0 to 5 fill leftValues and bands 6 to 11
     * fill rightValues.
     */
    private int[] leftValues;
    private int[] rightValues;
    private final String[] fileNames;
    private final float defaultVolume;
    private final float[] volumeTable;
    private final float[] dbTable;
    private final int pivotIndex;
    private boolean levelReached;
    private View scrollView;
    public Handler volumeHandler;
    AlertDialog pauseDialog;
    boolean pauseDialogShown;
    /**
     * Set once the first tone has played; before that, route checks reschedule the start instead
     * of resuming.
     */
    boolean started;
    private AudioManager audioManager;
    private int lastVolume;
    private final int[] progressSteps;
    private int answerCount;
    /**
     * Set by the first answer against the band's direction; the answer after it settles the band.
     */
    private boolean reversing;
    /**
     * Current staircase offset for the band, from -8 to 8, where negative is quieter.
     */
    private int currentOffset;
    /**
     * Offset of the last level answered as heard; it becomes the threshold when the answer after a
     * reversal is no.
     */
    private int previousOffset;
    private boolean firstStep;
    private boolean completed;
    private final int STATE_IDLE;
    private final int STATE_UP;
    private final int STATE_DOWN;
    /**
     * 0 until the band's first answer, then STATE_UP after a heard answer or STATE_DOWN after a
     * not-heard one.
     */
    private int answerDirection;
    private final int MAX_OFFSET;
    private final int MIN_OFFSET;
    private final boolean flagOn;
    private final boolean flagOff;
    private int currentIndex;
    private final String[] labels;
    /**
     * Bands not yet tested; filled with 0 to 11 in onCreate and emptied one random entry at a
     * time.
     */
    private ArrayList pendingIndices = new ArrayList<>();
    private Random random;
    private Runnable hintRunnable;
    private final View.OnClickListener yesClickListener;
    private final View.OnClickListener noClickListener;
    private Runnable headsetCheckRunnable;
    private final BroadcastReceiver headsetReceiver;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private Runnable volumeRunnable;
}
