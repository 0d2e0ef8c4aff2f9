/*
 * A compound control for one test music sample, with play and stop buttons, a seek bar and elapsed
 * and total time labels. The playing flag gates both start and stop. Each start or stop swaps the
 * visible controls and colours and then reports to the MusicPlayViewListener with the current
 * musicType. Playback progress is pushed in from outside through setDuration and updateProgress.
 * Of the seek bar's touch events, only the end of a drag is forwarded.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.graphics.PorterDuff;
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

import app.sound2.SoundIdUtil;

import com.miui.torrera.R;

import com.miui.torrera.soundid.listener.MusicPlayViewListener;

public class SoundIdTestMusicPlayView extends ConstraintLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private View stopButton;
    private TextView musicTypeText;
    private ImageView playButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private int musicType;
    private MusicPlayViewListener listener;
    /**
     * The only state guarding start and stop; the visual state is switched only when this flag
     * changes.
     */
    private boolean playing = false;

    public SoundIdTestMusicPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Inflates with this view as root, so the layout's children sit directly inside this
     * ConstraintLayout.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.sound_id_music_play_in_test_view, this);
        musicTypeText = findViewById(R.id.tv_music_type);
        playButton = findViewById(R.id.iv_music_to_play);
        stopButton = findViewById(R.id.iv_music_to_stop);
        seekBar = findViewById(R.id.seekbar_test_music_process);
        seekBar.setOnSeekBarChangeListener(this);
        // The thumb and progress drawable are both tinted with the same colour in SRC_ATOP mode.
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.sound_id_blue), PorterDuff.Mode.SRC_ATOP);
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.sound_id_blue), PorterDuff.Mode.SRC_ATOP);
        currentTimeText = findViewById(R.id.tv_music_test_now);
        totalTimeText = findViewById(R.id.tv_music_test_all);

        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * Ignored while already playing. The flag is set before the listener runs, so a startPlay
     * triggered from inside onSetStartState returns early.
     */
    public void startPlay() {
        Log.d("SoundIdTestMusicPlayVie", "clickPlay: ");
        if (playing) {
            Log.i("SoundIdTestMusicPlayVie", "clickPlay: is playing");
            return;
        }
        playing = true;
        setViewToStartState();
        if (listener != null) {
            Log.d("SoundIdTestMusicPlayVie", "clickPlay: call listener");
            listener.onSetStartState(musicType);
        }
    }

    /**
     * Reflects the flag set by startPlay and cleared by the stop methods, not the listener's
     * actual playback.
     */
    public boolean getPlayState() {
        return playing;
    }

    /**
     * A repeat call while stopped is ignored, so onSetStopState fires at most once per play.
     */
    public void stopPlay(boolean byUser) {
        Log.d("SoundIdTestMusicPlayVie", "clickStop: ");
        if (!playing) {
            Log.i("SoundIdTestMusicPlayVie", "clickStop: is not in play");
            return;
        }
        playing = false;
        setViewToStopState();
        if (listener != null) {
            Log.d("SoundIdTestMusicPlayVie", "clickStop: call listener");
            listener.onSetStopState(musicType, byUser);
        }
    }

    /**
     * Same guard as stopPlay, but reports through onSwitchEffect and passes the toggled flag along.
     */
    public void stopPlayAndNotify(boolean byUser, boolean toggled) {
        Log.d("SoundIdTestMusicPlayVie", "clickStop: toggle");
        if (!playing) {
            Log.i("SoundIdTestMusicPlayVie", "clickStop: is not in play");
            return;
        }
        playing = false;
        setViewToStopState();
        if (listener != null) {
            Log.d("SoundIdTestMusicPlayVie", "clickStop: call listener");
            listener.onSwitchEffect(musicType, byUser, toggled);
        }
    }

    /**
     * max sets the seek bar range, and duration is formatted for the total label. The elapsed
     * label resets to the formatted value of zero.
     */
    public void setDuration(int max, int duration) {
        seekBar.setMax(max);
        totalTimeText.setText(SoundIdUtil.formatDuration(duration));
        currentTimeText.setText(SoundIdUtil.formatDuration(0));
    }

    /**
     * The caller supplies both the position in seek-bar units and the already formatted time;
     * neither is checked against the playing flag.
     */
    public void updateProgress(int progress, String timeText) {
        seekBar.setProgress(progress);
        currentTimeText.setText(timeText);
    }

    public void setViewToStartState() {
        Log.d("SoundIdTestMusicPlayVie", "setViewToStartState: ");
        setBackground(getResources().getDrawable(R.drawable.bg_sound_id_test_music_start_state));
        musicTypeText.setTextColor(getResources().getColor(R.color.sound_id_test_control_text_selected_color));
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        totalTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Resetting progress to 0 makes the next start show an empty bar.
     */
    public void setViewToStopState() {
        Log.d("SoundIdTestMusicPlayVie", "setViewToStopState: ");
        setBackground(getResources().getDrawable(R.drawable.bg_sound_id_test_music_stop_state));
        musicTypeText.setTextColor(getResources().getColor(R.color.sound_id_test_control_text_unselected_color));
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        seekBar.setProgress(0);
        currentTimeText.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);
    }

    /**
     * The play button starts playback, and the stop button stops it with byUser true.
     */
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.iv_music_to_play:
                startPlay();
                break;
            case R.id.iv_music_to_stop:
                stopPlay(true);
                break;
        }
    }

    /**
     * Progress changes are only logged; seeking is reported to the listener only when a drag ends.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.v("SoundIdTestMusicPlayVie", "onProgressChanged: ");
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.v("SoundIdTestMusicPlayVie", "onStartTrackingTouch: ");
    }

    /**
     * Passes the seek bar itself, so the listener reads the chosen position from it.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekBarStopTrackingTouch(seekBar);
        }
    }

    public void setMusicPlayViewListener(MusicPlayViewListener musicPlayListener) {
        listener = musicPlayListener;
    }

    /**
     * Type 0 shows "A" and type 1 shows "B"; any other value is stored but leaves the label
     * unchanged. For example, setMusicType(2) keeps the previous text while listener calls report
     * 2.
     */
    public void setMusicType(int type) {
        musicType = type;
        if (type != 0) {
            if (type != 1) {
                return;
            }
            musicTypeText.setText("B");
            return;
        }
        musicTypeText.setText("A");
    }
}
