/*
 * A VideoView that loops its clip and can be silenced. The prepared callback stores the
 * MediaPlayer that setVolume needs and applies a stored mute flag; the completion callback seeks
 * back and restarts. Only the Context constructor registers these listeners and disables the audio
 * focus request.
 */
package com.miui.misound.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PlayerView extends VideoView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private boolean isMute;
    private MediaPlayer mMediaPlayer;
    private boolean switching;

    public PlayerView(Context context) {
        super(context);
        setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer = mp;
        switching = false;
        // Seeking to 1 ms shows the first frame. A flag stored by setMute takes effect only here,
        // since mMediaPlayer is first assigned in this method.
        mp.seekTo(1);
        if (isMute) {
            mute();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        mp.seekTo(1);
        mp.start();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    private void setVolume(int volume) {
        int attenuation = 100 - volume;
        // Log scale over attenuation: volume 100 gives gain 1, volume 0 gives 1 - log 100 / log
        // 100 = 0, and volume 90 gives 1 - log 10 / log 100 = 0.5.
        float gain = (float) (1.0D - (attenuation > 0 ? Math.log(attenuation) : 0.0D) / Math.log(100.0D));
        mMediaPlayer.setVolume(gain, gain);
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public boolean notSwitching() {
        // XOR with true negates the flag; switching is cleared whenever a clip finishes preparing.
        return switching ^ true;
    }

    public void setSwitching(boolean switching) {
        this.switching = switching;
    }
}
