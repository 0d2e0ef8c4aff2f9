/*
 * A list row for one sound effect that shows its name and switches between a selected look and an
 * unselected look. Only the selected look shows the play button, the seek bar and the time labels.
 * Tapping the button stops an AudioTrackController that is playing. Otherwise it creates a
 * controller if needed, wires a listener that drives the seek bar, the current-time label and the
 * button icon, and restarts playback from the seek bar position. initView must run first, because
 * every view field is null until then.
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miui.torrera.R;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;
import com.miui.torrera.soundid.controller.AudioTrackController;
import com.miui.torrera.soundid.util.SoundIdConfig;
import com.miui.torrera.soundid.util.SoundIdUtil;
import com.miui.torrera.soundid.util.Status;

public class SoundIdListItemView extends ConstraintLayout implements View.OnClickListener {
    static final String TAG = "SoundIdListItemView";

    private String effectId;
    private boolean isChecked;
    private String effectName;
    private boolean isPlaying;
    private View ivBackground;
    private ImageView ivSelectedIcon;
    private TextView tvSoundIdName;
    private ImageView ivSoundPlay;
    private ImageView ivDetailGray;
    private ImageView ivDetailBlue;
    ImageView ivMusicPlayerControl;
    SeekBar seekBarProcess;
    TextView tvMusicTime;
    TextView tvMusicNow;
    boolean isPlay = false;
    AudioTrackController mAudioTrackController;
    private Context mContext;
    AudioTrackControlListener audioTrackControlListener;
    /**
     * Loaded in initView from a string resource. A row whose name equals this text shows neither
     * detail icon.
     */
    private String effectNameOfNotUse;

    public SoundIdListItemView(Context context) {
        super(context);
        // initView runs before mContext is assigned, so it works from the passed context. onClick
        // later hands mContext to the controller.
        initView(context);
        mContext = context;
    }

    public SoundIdListItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
        mContext = context;
    }

    /**
     * effectName is assigned before setItemSelected runs, because that method calls equals on it
     * and would throw on null.
     */
    public SoundIdListItemView(Context context,
                               String id,
                               String name,
                               boolean checked) {
        super(context);
        initView(context);
        mContext = context;
        effectId = id;
        isChecked = checked;
        effectName = name;
        tvSoundIdName.setText(effectName);

        // Unchecked rows are not passed through setItemUnSelected here, so they keep the inflated
        // layout's visibility until a caller styles them.
        if (checked) {
            setItemSelected();
        }
    }

    public String getEffectId() {
        return effectId;
    }

    public void setEffectId(String effectId) {
        this.effectId = effectId;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
    }

    public String getEffectName() {
        return effectName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.sound_id_list_item_view, this);
        ivBackground = findViewById(R.id.item_bg);
        ivSelectedIcon = findViewById(R.id.iv_selected);
        tvSoundIdName = findViewById(R.id.tv_sound_id_name);
        ivSoundPlay= findViewById(R.id.iv_sound_playing_icon);
        ivDetailGray = findViewById(R.id.iv_sound_detail_gray);
        ivDetailBlue = findViewById(R.id.iv_sound_detail_blue);
        ivMusicPlayerControl = findViewById(R.id.iv_music_player_control);
        seekBarProcess = findViewById(R.id.seekbar_music_process);
        // SRC_ATOP recolors the thumb and the track to sound_id_blue but keeps each drawable's own
        // alpha shape.
        seekBarProcess.getThumb().setColorFilter(getResources().getColor(R.color.sound_id_blue), PorterDuff.Mode.SRC_ATOP);
        seekBarProcess.getProgressDrawable().setColorFilter(getResources().getColor(R.color.sound_id_blue), PorterDuff.Mode.SRC_ATOP);
        tvMusicTime = findViewById(R.id.tv_music_time_long);
        tvMusicNow = findViewById(R.id.tv_music_time_now);
        // This view is the listener, so onClick tells clicks apart by view id.
        ivMusicPlayerControl.setOnClickListener(this);
        ivMusicPlayerControl.setBackgroundResource(R.drawable.music_play_play);
        effectNameOfNotUse = getResources().getString(R.string.sound_id_no_effect_msg);
    }

    /**
     * Requires a non-null effectName. The blue detail icon appears only when the name differs from
     * the no-effect text, and the gray one is always hidden.
     */
    public void setItemSelected() {
        ivBackground.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
        ivSelectedIcon.setVisibility(View.VISIBLE);
        tvSoundIdName.setTextColor(getResources().getColor(R.color.miuix_sbl_white));
        ivSoundPlay.setVisibility(VISIBLE);
        if (effectName.equals(effectNameOfNotUse)) {
            ivDetailBlue.setVisibility(GONE);
        } else {
            ivDetailBlue.setVisibility(VISIBLE);
        }
        ivDetailGray.setVisibility(GONE);
        ivMusicPlayerControl.setVisibility(VISIBLE);
        seekBarProcess.setVisibility(VISIBLE);
        tvMusicTime.setVisibility(VISIBLE);
        tvMusicNow.setVisibility(VISIBLE);
    }

    /**
     * Mirrors setItemSelected with the gray detail icon. The player controls become INVISIBLE
     * rather than GONE, so they still reserve space in the layout.
     */
    public void setItemUnSelected() {
        ivBackground.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
        ivSelectedIcon.setVisibility(View.INVISIBLE);
        tvSoundIdName.setTextColor(getResources().getColor(R.color.black_color_r));
        ivSoundPlay.setVisibility(INVISIBLE);
        if (effectName.equals(effectNameOfNotUse)) {
            ivDetailGray.setVisibility(GONE);
        } else {
            ivDetailGray.setVisibility(VISIBLE);
        }
        ivDetailBlue.setVisibility(GONE);
        ivMusicPlayerControl.setVisibility(INVISIBLE);
        seekBarProcess.setVisibility(INVISIBLE);
        tvMusicTime.setVisibility(INVISIBLE);
        tvMusicNow.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_music_player_control) {
            // Stop playback while playing
            if (mAudioTrackController != null && mAudioTrackController.getStatus() == Status.STATUS_START) {
                mAudioTrackController.stop(true);
                isPlay = false;
            } else { // Otherwise start playback
                // Recreate the controller when it is missing or not ready
                if (mAudioTrackController == null || mAudioTrackController.getStatus() == Status.STATUS_NO_READY) {
                    Log.d(TAG, "onClick: recreate");
                    // The audio source is always the entry at key 0 of musicTypeFileMap, and the
                    // play tag is always "not_use_effect", whatever this row's effectId is.
                    mAudioTrackController = new AudioTrackController(mContext, SoundIdConfig.musicTypeFileMap.get(Integer.valueOf(0)));
                    mAudioTrackController.setPlayTag("not_use_effect");
                    // This must follow the new controller, because it attaches the listener to
                    // mAudioTrackController and reads its total time.
                    initAudioProcess();
                }
                // The seek bar max equals getTimeOfAll, so progress is in the controller's time
                // units. A bar left at 30 asks the controller to resume at 30.
                mAudioTrackController.setTimeOfSecond(seekBarProcess.getProgress());
                mAudioTrackController.restart("not_use_effect");
                isPlay = true;
            }
        }
    }

    /**
     * Binds the controller's callbacks to this row's views. It replaces any previous listener
     * field each time a controller is created.
     */
    private void initAudioProcess() {
        audioTrackControlListener = new AudioTrackControlListener() {
            @Override
            public void setProcess(int intValue, String strValue) {
                // The controller reports progress through this callback. Since the bar's max is
                // the total time, the value maps onto the bar directly.
                seekBarProcess.setProgress(intValue);
                tvMusicNow.setText(strValue);
            }

            @Override
            public void onStart(String statusTag) {
                ivMusicPlayerControl.setBackgroundResource(R.drawable.music_play_pause);
            }

            @Override
            public void onRestart(String playTag) {
                ivMusicPlayerControl.setBackgroundResource(R.drawable.music_play_pause);
            }

            @Override
            public void onStop() {
                // A stop swaps the icon back to play. Start and restart both show pause.
                ivMusicPlayerControl.setBackgroundResource(R.drawable.music_play_play);
            }
        };
        mAudioTrackController.setAudioTrackControlListener(audioTrackControlListener);
        // Setting max to the total time lets setProcess values and the setTimeOfSecond argument
        // share one scale.
        seekBarProcess.setMax(mAudioTrackController.getTimeOfAll());
        tvMusicTime.setText(SoundIdUtil.timeIntToString(mAudioTrackController.getTimeOfAll()));
        // The current-time label starts at zero for a fresh controller, while the total-time label
        // shows the full length.
        tvMusicNow.setText(SoundIdUtil.timeIntToString(0));
    }
}
