/*
 * Plays a video in an endless loop without taking audio focus, and restarts it just past the start
 * each time playback completes. The MediaPlayer is captured in onPrepared, so mute and unmute only
 * work after preparation. A muted flag set earlier through setMute is applied there. The switching
 * flag is cleared on each prepare and is otherwise only set and read by callers.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;

public class LoopVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer player;
    private boolean muted;
    private boolean switching;

    public LoopVideoView(Context context) {
        super(context);
        // 播放时不请求音频焦点，也就不会收到 AUDIOFOCUS_LOSS_* 回调
        setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
    }

    /**
     * Maps 0–100 onto a log-shaped gain, 1 − ln(100 − volume) / ln(100). Volume 0 gives 0 and 50
     * gives about 0.15. At 100 the log is skipped, since ln 0 is undefined, and the gain is 1.
     */
    private void setVolume(int volume) {
        double log = 0.0d;
        int attenuation = 100 - volume;
        float vol;
        if (attenuation > 0) {
            log = Math.log(attenuation);
        }
        vol = (float) (1.0d - (log / Math.log(100.0d)));
        this.player.setVolume(vol, vol);
    }

    /**
     * The flag follows setMute only; mute and unmute change the volume without touching it.
     */
    public boolean isMuted() {
        return this.muted;
    }

    public void mute() {
        setVolume(0);
    }

    public boolean isNotSwitching() {
        return switching == false;
    }

    public void unmute() {
        setVolume(100);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Seeking to 1 ms and starting again makes the loop; onPrepared uses the same offset.
        mp.seekTo(1);
        mp.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        boolean muted;
        player = mp;
        switching = false;
        mp.seekTo(1);
        muted = this.muted;
        if (muted) {
            mute();
        }
    }

    public void setMute(boolean muted) {
        this.muted = muted;
    }

    public void setSwitching(boolean switching) {
        this.switching = switching;
    }
}
