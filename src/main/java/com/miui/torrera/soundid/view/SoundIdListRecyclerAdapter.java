/*
 * Shows a list of sound effects as selectable rows and applies the chosen effect to the current
 * headset. Binding, selection and headset broadcasts all pass through one shared
 * AudioTrackController that plays a sample track inside the checked row. A selection change
 * unchecks the old item, rebinds every row, and then on a background thread saves the effect id
 * per device name and pushes it to the audio DSP. The broadcast receiver registered in the
 * constructor stays registered until unRegisterBroadcastReceiver is called.
 */
package com.miui.torrera.soundid.view;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.PreferenceUtil;
import com.miui.torrera.R;
import com.miui.torrera.soundid.Bean.SoundIdItem;
import com.miui.torrera.soundid.SoundEffectDetailActivity;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;
import com.miui.torrera.soundid.controller.AudioTrackController;
import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;
import com.miui.torrera.soundid.receiver.HeadsetConBroadCastReceiver;
import com.miui.torrera.soundid.receiver.HeadsetConnectStateChangeCallback;
import com.miui.torrera.soundid.util.SoundIdConfig;
import com.miui.torrera.soundid.util.SoundIdUtil;
import com.miui.torrera.soundid.util.Status;

import java.util.List;

public class SoundIdListRecyclerAdapter extends RecyclerView.Adapter<SoundIdListRecyclerAdapter.ViewHolder> {
    final static String TAG = "SoundIdListRecyclerAdap";

    final List<SoundIdItem> mData;
    final Context mContext;

    /**
     * Index in mData of the checked item; setSelect uses it to uncheck the previous item, and
     * onBindViewHolder rewrites it for whichever row reports isChecked.
     */
    int selected;

    String mDeviceName;
    /**
     * Sentinel device name meaning no headset is connected; setSelect compares mDeviceName against
     * it before saving an effect.
     */
    final String mDeviceDisconnect;
    /**
     * Display name of the "no effect" entry; rows whose name equals it never show the detail arrow
     * or the play panel.
     */
    final String effectNameOfNotUse;

    /**
     * One controller shared by all rows; it is replaced whenever it is null or reports
     * STATUS_NO_READY, so callers check it before use.
     */
    AudioTrackController mAudioTrackController;
    /**
     * Holds the listener created by the most recent resetProcess, so progress and focus callbacks
     * only reach that holder's views.
     */
    AudioTrackControlListener audioTrackControlListener;
    private HeadsetConBroadCastReceiver headsetConBroadCastReceiver;

    /**
     * Registers a context receiver here, so each adapter must later get exactly one
     * unRegisterBroadcastReceiver call to release it and the controller.
     */
    public SoundIdListRecyclerAdapter(Context context, List<SoundIdItem> data, String deviceName) {
        Log.d(TAG, "SoundIdListRecyclerAdapter: mDeviceName " + deviceName + " mData " + data.size());

        mContext = context;
        mData = data;
        mDeviceName = deviceName;
        mDeviceDisconnect = "NO HEADSET";

        effectNameOfNotUse = mContext.getResources().getString(R.string.sound_id_no_effect_msg);

        initBroadcastReceiver();

        // Track 0 of musicTypeFileMap is the sample played in the list; the detail screen is also
        // sent MusicType 0.
        mAudioTrackController = new AudioTrackController(mContext, SoundIdConfig.musicTypeFileMap.get(0));
        mAudioTrackController.setPlayTag("not_use_effect");
    }

    /**
     * Walks the given list, not mData, and calls setSelect for each checked index; setSelect
     * ignores an index equal to the current selection, so only a changed selection re-saves the
     * effect for the new device name.
     */
    public void setDeviceName(String deviceName, List<SoundIdItem> data) {
        mDeviceName = deviceName;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isChecked()) {
                setSelect(i, data.get(i).getEffectId());
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.sound_id_list_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SoundIdItem soundIdItem = mData.get(position);
        holder.effectId = soundIdItem.getEffectId();
        holder.effectName = soundIdItem.getEffectName();
        holder.vSoundIdName.setText(soundIdItem.getEffectName());

        Log.i(TAG, "onBindViewHolder: effectId " + holder.effectId + " effectName " + holder.effectName + " isChecked " + soundIdItem.isChecked() + " selected " + selected);

        // Because setSelect and stopMusicPlay call notifyDataSetChanged, this branch runs after
        // every selection change or stop, halting any playback and resetting the icon and progress
        // bar of the checked row.
        if (soundIdItem.isChecked()) {
            selected = position;
            holder.setItemSelected();

            // Rebuilds the controller before use if it was never created or is not ready, then
            // binds this holder's views to it through resetProcess.
            if (mAudioTrackController == null || mAudioTrackController.getStatus() == Status.STATUS_NO_READY) {
                mAudioTrackController = new AudioTrackController(mContext, SoundIdConfig.musicTypeFileMap.get(0));
                mAudioTrackController.setPlayTag("not_use_effect");
            }
            if (mAudioTrackController.getStatus() == Status.STATUS_START) {
                mAudioTrackController.stop(true);
            }
            holder.vMusicPlayerControl.setImageResource(R.drawable.music_play_play_white);
            holder.resetProcess();
        } else {
            holder.setItemUnSelected();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setSelected(int select) {
        selected = select;
    }

    /**
     * Does nothing when select already equals selected. Otherwise it stops playback, moves the
     * checked flag from the old index to the new one, rebinds all rows, and after a 300 ms pause
     * on a worker thread saves and applies effectId.
     */
    public void setSelect(int select, String effectId) {
        Log.i(TAG, "select id: " + select + " selected " + selected);
        if (select != selected) {
            if (mAudioTrackController != null && mAudioTrackController.getStatus() == Status.STATUS_START) {
                mAudioTrackController.stop(true);
            }

            // Must use the old value of selected before it is overwritten, or the previous item
            // would stay checked alongside the new one.
            mData.get(selected).setChecked(false);
            selected = select;
            mData.get(selected).setChecked(true);
            notifyDataSetChanged();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // With a known headset, e.g. device "Buds" and effect "e1", saveAndSetEffect
                    // stores "e1" under key "sound_id_current#Buds"; otherwise the name is looked
                    // up first and the save happens in the callback.
                    if (mDeviceName != null && !mDeviceName.equals(mDeviceDisconnect)) {
                        saveAndSetEffect(mContext, mDeviceName, effectId);
                    } else {
                        Log.e(TAG, "setSelect: no headset to set effect and get name again");
                        SoundIdUtil.getDeviceNameUseNow(mContext, AudioManager.STREAM_MUSIC, new HeadsetNameChangeListener() {
                            @Override
                            public void onHeadsetNameChange(String deviceName) {
                                // Stores the looked-up name so later selections and the detail
                                // screen use it without another lookup.
                                mDeviceName = deviceName;
                                saveAndSetEffect(mContext, mDeviceName, effectId);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Persists checkedId in the "soundIdData" preferences under a key made from the device name,
     * so each headset keeps its own choice, then sends the effect gain to the DSP.
     */
    protected void saveAndSetEffect(Context context, String currentDeviceName, String checkedId) {
        PreferenceUtil.setString(context, "soundIdData", "sound_id_current#" + currentDeviceName, checkedId);
        SoundIdUtil.updateSoundIdGainOnADSP(mContext, checkedId);
    }

    /**
     * Each registered broadcast goes to HeadsetConBroadCastReceiver, which reports back through
     * the callback below; the adapter only reacts through onStopMusic.
     */
    private void initBroadcastReceiver() {
        Log.d(TAG, "initBroadcastReceiver: ");
        headsetConBroadCastReceiver = new HeadsetConBroadCastReceiver();
        HeadsetConnectStateChangeCallbackOfSoundId headsetConnectStateChangeCallbackOfSoundId = new HeadsetConnectStateChangeCallbackOfSoundId();
        headsetConBroadCastReceiver.setCallback(headsetConnectStateChangeCallbackOfSoundId);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(headsetConBroadCastReceiver, intentFilter);
    }

    public void refreshSelect() {
        notifyDataSetChanged();
    }

    /**
     * Stops only when playing, but always rebinds, which resets the checked row's play icon and
     * progress through onBindViewHolder.
     */
    public void stopMusicPlay(boolean isInterrupt) {
        if (mAudioTrackController != null && mAudioTrackController.getStatus() == Status.STATUS_START) {
            mAudioTrackController.stop(isInterrupt);
        }
        refreshSelect();
    }

    /**
     * Releases the controller and unregisters the receiver; Android's unregisterReceiver throws if
     * the receiver is no longer registered, so this runs once per adapter.
     */
    public void unRegisterBroadcastReceiver() {
        if (mAudioTrackController != null) {
            mAudioTrackController.release();
        }
        mContext.unregisterReceiver(headsetConBroadCastReceiver);
    }

    /**
     * Receives headset-related broadcast callbacks; stops playback with isInterrupt false, unlike
     * the user-initiated stops that pass true.
     */
    class HeadsetConnectStateChangeCallbackOfSoundId implements HeadsetConnectStateChangeCallback {
        @Override
        public void onStopMusic() {
            stopMusicPlay(false);
        }
    }

    /**
     * Holds one row's views and handles its clicks and seek gestures; effectId and effectName are
     * copied in onBindViewHolder and must be set before setItemSelected or setItemUnSelected.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        LinearLayoutCompat vBackground;
        LinearLayoutCompat vClickArea;
        ImageView vTick;
        TextView vSoundIdName;
        ImageView vDetailArray;

        RelativeLayout vPlayPanel;
        ImageView vMusicPlayerControl;
        SeekBar vSeekBarProcess;
        TextView vMusicTimeCurrent;
        TextView vMusicTimeDuration;

        String effectId;
        String effectName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vBackground = itemView.findViewById(R.id.v_background);
            vClickArea = itemView.findViewById(R.id.v_click_area);
            vClickArea.setOnClickListener(this);

            vTick = itemView.findViewById(R.id.v_tick);
            vSoundIdName = itemView.findViewById(R.id.v_sound_id_name);
            vSoundIdName.setSelected(true);

            vDetailArray = itemView.findViewById(R.id.v_sound_detail_array);
            vDetailArray.setOnClickListener(this);

            vPlayPanel = itemView.findViewById(R.id.v_play_panel);

            vMusicPlayerControl = itemView.findViewById(R.id.v_music_player_control);
            vMusicPlayerControl.setBackgroundResource(R.drawable.music_play_play);
            vMusicPlayerControl.setOnClickListener(this);

            vSeekBarProcess = itemView.findViewById(R.id.v_music_process);
            vSeekBarProcess.setOnSeekBarChangeListener(this);
            // Tints the seek bar's thumb and track white with SRC_ATOP.
            vSeekBarProcess.getThumb().setColorFilter(mContext.getColor(R.color.miuix_sbl_white),PorterDuff.Mode.SRC_ATOP);
            vSeekBarProcess.getProgressDrawable().setColorFilter(mContext.getResources().getColor(R.color.miuix_sbl_white),PorterDuff.Mode.SRC_ATOP);
            vMusicTimeCurrent = itemView.findViewById(R.id.v_music_time_current);
            vMusicTimeDuration = itemView.findViewById(R.id.v_music_time_duration);
        }

        /**
         * Compares effectName with the "no effect" label, so effectName must be non-null;
         * onBindViewHolder assigns it before calling this.
         */
        public void setItemSelected() {
            vBackground.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
            vTick.setVisibility(View.VISIBLE);
            vSoundIdName.setTextColor(mContext.getColor(R.color.miuix_sbl_white));
            if (effectName.equals(effectNameOfNotUse)) {
                vDetailArray.setVisibility(View.GONE);
                vPlayPanel.setVisibility(View.GONE);
            } else {
                vDetailArray.setImageResource(R.drawable.turn_to_detail_icon_blue);
                vDetailArray.setVisibility(View.VISIBLE);
                vPlayPanel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The play panel is hidden on every unselected row, so only the checked row can ever show
         * playback controls.
         */
        public void setItemUnSelected() {
            vBackground.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
            vTick.setVisibility(View.INVISIBLE);
            vSoundIdName.setTextColor(mContext.getColor(R.color.black_color_r));
            if (effectName.equals(effectNameOfNotUse)) {
                vDetailArray.setVisibility(View.GONE);
            } else {
                vDetailArray.setImageResource(R.drawable.turn_to_detail_icon_gary);
                vDetailArray.setVisibility(View.VISIBLE);
            }
            vPlayPanel.setVisibility(View.GONE);
        }

        /**
         * Repoints the shared controller's listener at this holder, so progress updates and focus
         * changes redraw this row; the seek bar max and duration label both come from
         * getTimeOfAll, putting progress in the same units the controller reports.
         */
        public void resetProcess() {
            audioTrackControlListener = new AudioTrackControlListener() {
                @Override
                public void setProcess(int time, String s) {
                    vSeekBarProcess.setProgress(time);
                    vMusicTimeCurrent.setText(s);
                }

                @Override
                public void onFocusLoss() {
                    vMusicPlayerControl.setImageResource(R.drawable.music_play_play_white);
                }

                @Override
                public void onFocusGain() {
                    vMusicPlayerControl.setImageResource(R.drawable.music_play_pause_white);
                }
            };
            mAudioTrackController.setAudioTrackControlListener(audioTrackControlListener);
            mAudioTrackController.resetProcess();

            vSeekBarProcess.setMax(mAudioTrackController.getTimeOfAll());
            vSeekBarProcess.setProgress(0);
            vMusicTimeDuration.setText(SoundIdUtil.timeIntToString(mAudioTrackController.getTimeOfAll()));
            vMusicTimeCurrent.setText(SoundIdUtil.timeIntToString(0));
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick");
            switch (v.getId()) {
                case R.id.v_click_area:
                    // getAdapterPosition returns NO_POSITION while the row is being removed or
                    // rebound; selecting then would index mData with -1.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        setSelect(getAdapterPosition(), effectId);
                    }
                    break;
                case R.id.v_music_player_control:
                    Log.d(TAG, "onClick");
                    // Acts as a toggle: a playing controller is stopped, anything else is started
                    // from the seek bar's current position.
                    if (mAudioTrackController != null && mAudioTrackController.getStatus() == Status.STATUS_START) {
                        mAudioTrackController.stop(true);
                        vMusicPlayerControl.setImageResource(R.drawable.music_play_play_white);
                    } else {
                        if (mAudioTrackController == null || mAudioTrackController.getStatus() == Status.STATUS_NO_READY) {
                            Log.d(TAG, "onClick: recreate");
                            mAudioTrackController = new AudioTrackController(mContext, SoundIdConfig.musicTypeFileMap.get(0));
                            mAudioTrackController.setPlayTag("not_use_effect");
                            // A freshly created controller has no listener, so resetProcess binds
                            // this row's views and zeroes the progress before playback starts.
                            resetProcess();
                        }
                        mAudioTrackController.initMediaCodec();
                        vMusicPlayerControl.setImageResource(R.drawable.music_play_pause_white);
                        // Starts from wherever the user left the seek bar, so a drag made while
                        // paused takes effect on the next play.
                        mAudioTrackController.setTimeOfSecond(vSeekBarProcess.getProgress());
                        try {
                            // This 400 ms pause runs on the thread handling the click, between
                            // preparing the codec and restarting playback.
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mAudioTrackController.restart("not_use_effect");
                    }
                    break;
                case R.id.v_sound_detail_array:
                    // Releases the controller only when it was playing; a later bind or play click
                    // recreates it if its status becomes STATUS_NO_READY.
                    if (mAudioTrackController != null && mAudioTrackController.getStatus() == Status.STATUS_START) {
                        mAudioTrackController.stop(true);
                        mAudioTrackController.release();
                    }
                    Intent intent = new Intent(mContext, SoundEffectDetailActivity.class);
                    intent.putExtra("SoundIdInfoOfId", effectId);
                    intent.putExtra("SoundIdInfoOfName", effectName);
                    intent.putExtra("SoundIdFromWhere", "list");
                    intent.putExtra("DeviceName", mDeviceName);
                    intent.putExtra("MusicType", 0);
                    // Tells the detail screen whether this row's effect is the one currently
                    // applied, by comparing its position with selected.
                    intent.putExtra("SoundIdIsApplyed", (getAbsoluteAdapterPosition() == selected));
                    mContext.startActivity(intent);
                    break;
            }
        }

        /**
         * Left empty so moving the thumb never seeks during a drag; the seek happens once, in
         * onStopTrackingTouch.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.v(TAG, "onStartTrackingTouch: ");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStopTrackingTouch: ");
            // Seeks the controller to where the thumb was released, in the units set by setMax in
            // resetProcess.
            mAudioTrackController.setTimeOfSecond(seekBar.getProgress());
        }

        /**
         * Takes the target height in dp and converts it to pixels with dp2px before assigning it.
         */
        public void setViewLayoutParams(View view, int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params.height != height) {
                // 如果高度不一样进行设置
                params.height = dp2px(height);
                view.setLayoutParams(params);
            }
        }

        /**
         * dp转px
         *
         * @param dp 尺寸
         * @return 屏幕分辨率px
         */
        private int dp2px(float dp) {
            // The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, while 11 dp gives
            // 16.5 and becomes 16.
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp,
                    mContext.getResources().getDisplayMetrics());
        }
    }
}
