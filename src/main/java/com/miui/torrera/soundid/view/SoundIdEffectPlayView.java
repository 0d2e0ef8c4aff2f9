/*
 * A playback bar around an AudioTrackController, with a play/pause button, a seek bar, and elapsed
 * and total time texts. prepare must run before any tap or seek. It builds the controller from the
 * sound name and level array, applies playTag (so setPlayTAG belongs before it), and initCallback
 * wires the listener and the seek range. Before playback begins, SoundIdUtil.setDspEnable(0) is
 * called. The stop and focus-loss callbacks call setDspEnable(1) only when a SoundId name is
 * stored for deviceName.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.miui.torrera.R;
import com.miui.torrera.soundid.controller.AudioTrackController;

import app.sound2.SoundIdUtil;
import app.sound2.HeadsetState;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;

public class SoundIdEffectPlayView extends ConstraintLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    ImageView playButton;
    SeekBar seekBar;
    TextView totalTimeText;
    TextView currentTimeText;
    String soundName;
    String deviceName;
    String playTag;
    /**
     * Three zeros until prepare replaces them; the tap path reuses whatever array prepare stored.
     */
    float[] levels = new float[]{0.0f, 0.0f, 0.0f};
    AudioTrackController player;
    AudioTrackControlListener playerCallback;
    Context context;

    public SoundIdEffectPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Must run after player is assigned. The seek bar's progress is treated as seconds: onProgress
     * sets it from seconds, and taps and drags pass getProgress() to seekToSecond.
     */
    private void initCallback() {
        this.playerCallback = new AudioTrackControlListener() {
            @Override
            public void onStart(String playTag) {
                // Switches the button to the pause image and gives it the stop description while
                // audio plays.
                SoundIdEffectPlayView.this.playButton.setBackgroundResource(R.drawable.music_play_pause);
                SoundIdEffectPlayView.this.playButton.setContentDescription(SoundIdEffectPlayView.this.getResources().getString(R.string.sound_transmission_stop));
            }

            @Override
            public void onProgress(int seconds, String timeText) {
                //修改进度条显示
                SoundIdEffectPlayView.this.seekBar.setProgress(seconds);
                SoundIdEffectPlayView.this.currentTimeText.setText(timeText);
            }

            @Override
            public void onFocusLoss() {
                //恢复当前选中效果的音效
                if (!SoundIdUtil.getSoundIdName(SoundIdEffectPlayView.this.context,

                        SoundIdEffectPlayView.this.deviceName).isEmpty()) {
                    SoundIdUtil.setDspEnable(1);
                }

            }

            @Override
            public void onRestart(String playTag) {
                SoundIdEffectPlayView.this.playButton.setBackgroundResource(R.drawable.music_play_pause);
                SoundIdEffectPlayView.this.playButton.setContentDescription(SoundIdEffectPlayView.this.getResources().getString(R.string.sound_transmission_stop));
            }

            @Override
            public void onStop() {
                try {
                    // Blocks the thread delivering onStop for 150 ms before the button switches
                    // back to the play image.
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                SoundIdEffectPlayView.this.playButton.setBackgroundResource(R.drawable.music_play_play);
                SoundIdEffectPlayView.this.playButton.setContentDescription(SoundIdEffectPlayView.this.getResources().getString(R.string.ear_scan_effect_to_use));
                //恢复当前选中效果的音效
                if (!SoundIdUtil.getSoundIdName(SoundIdEffectPlayView.this.context, SoundIdEffectPlayView.this.deviceName).isEmpty())
                    SoundIdUtil.setDspEnable(1);

            }
        };
        this.player.soundID_reset();
        this.player.setCallback(this.playerCallback);
        this.seekBar.setMax(this.player.getDuration());

        this.totalTimeText.setText(SoundIdUtil.formatDuration(this.player.getDuration()));

        this.currentTimeText.setText(SoundIdUtil.formatDuration(0));
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.sound_id_effect_test_play_view, this);
        playButton = findViewById(R.id.iv_music_player_control);
        seekBar = findViewById(R.id.seekbar_music_process);
        // Tints the thumb and the progress track with sound_id_blue; SRC_ATOP keeps each
        // drawable's own shape and transparency.
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.sound_id_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.sound_id_blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
        seekBar.setOnSeekBarChangeListener(this);
        totalTimeText = findViewById(R.id.tv_music_time_long);
        currentTimeText = findViewById(R.id.tv_music_time_now);
        playButton.setOnClickListener(this);
        playButton.setBackgroundResource(R.drawable.music_play_play);
        playButton.setContentDescription(getResources().getString(R.string.ear_scan_effect_to_use));
    }


    /**
     * Safe to call before prepare; without a controller it does nothing.
     */
    public void setPaused(boolean isPaused) {
        if (this.player != null) {
            player.stop(isPaused);
        }
    }

    public void prepare(float[] levels, String soundid_melt) {
        this.soundName = soundid_melt;
        this.levels = levels;
        player = new AudioTrackController(context, soundid_melt, levels);
        player.setEffectType(playTag);
        initCallback();
        // Sets state 1 only after the callback is attached, the same order the rebuild branch in
        // onClick uses.
        player.soundID_set_state(1);
    }

    public void setPausedWithSeek(boolean fade) {
        if (this.player != null) {
            // Unlike setPaused, this also schedules the controller's release 150 ms later.
            player.stop(fade);
            player.releaseDelayed(150);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_music_player_control) {
            // Traced: a ready controller that is not playing either stops (when its status is
            // STATUS_START) or turns the DSP off, restarts and seeks. When isPlaying() is true,
            // the tap does nothing here.
            if (player != null && player.getStatus() != HeadsetState.STATUS_NO_READY) {
                if (!player.isPlaying()) {
                    if (player.getStatus() == HeadsetState.STATUS_START) {
                        player.stop(true);
                    } else {
                        SoundIdUtil.setDspEnable(0);
                        player.restart(playTag);
                        player.seekToSecond(seekBar.getProgress()); // 先播放再seek到指定位置
                    }
                }
            } else { // 结束态
                // Rebuilds the controller from the name and levels stored by prepare, then starts
                // from the beginning with prepareAndStart.
                player = new AudioTrackController(context, soundName, levels);
                initCallback();
                player.soundID_set_state(1);
                SoundIdUtil.setDspEnable(0);
                player.prepareAndStart(playTag);
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.v("SoundIdEffectPlayView", "onProgressChanged: " + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.v("SoundIdEffectPlayView", "onStartTrackingTouch: ");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.v("SoundIdEffectPlayView", "onStopTrackingTouch: ");
        // Releasing the thumb while not in STATUS_START turns the DSP off and restarts playback
        // before seeking, so a drag also resumes play.
        if (player.getStatus() != HeadsetState.STATUS_START) {
            Log.d("SoundIdEffectPlayView", "onStopTrackingTouch: restart");
            SoundIdUtil.setDspEnable(0);
            player.restart(playTag);
        }
        player.seekToSecond(seekBar.getProgress());
    }


    /**
     * Read by prepare and by every restart or start a tap or seek triggers.
     */
    public void setPlayTAG(String melted_tag) {
        this.playTag = melted_tag;
    }

    /**
     * The key the callbacks pass to SoundIdUtil.getSoundIdName when deciding whether to re-enable
     * the DSP.
     */
    public void setmDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
