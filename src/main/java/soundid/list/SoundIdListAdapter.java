/*
 * Shows a RecyclerView list of SoundIdItem effects, tracks which row is checked, and applies the
 * chosen effect to the current headset. A row click goes through selectEffect, which moves the
 * checked flag, redraws the list and starts an EffectApplyTask that persists the effect per device
 * name. One shared AudioTrackController plays a test clip, and only the checked row shows the play
 * panel and is wired to it in bindPlayback. A receiver registered in the constructor routes
 * audio-becoming-noisy events to updatePlayback. release must be called to free the player and
 * unregister that receiver.
 */
package soundid.list;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.soundid.SoundEffectDetailActivity;
import com.miui.torrera.soundid.controller.AudioTrackController;

import headset.SoundIdPrefs;

import java.util.List;

import app.sound2.HeadsetState;
import app.sound2.SoundIdResources;
import app.sound2.SoundIdUtil;
import model.SoundIdItem;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;
import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;

public class SoundIdListAdapter extends RecyclerView.Adapter {
    private static final String TAG = "SoundIdListRecyclerAdap";
    final Context context;
    /**
     * The caller's list is stored by reference, so selectEffect's setChecked calls change the
     * caller's items in place.
     */
    final List<SoundIdItem> items;
    /**
     * Shared by all rows and recreated whenever it is null or reports STATUS_NO_READY, in both
     * bindViewHolder and the play-button click.
     */
    AudioTrackController audioController;
    /**
     * Holds the listener built by the last bindPlayback call, which writes into that row's seek
     * bar and time text.
     */
    AudioTrackControlListener playbackListener;
    /**
     * Index of the checked row. It is set when a checked item is bound, by selectEffect and by
     * setSelectedPosition. It starts at 0, so a first selectEffect before any bind unchecks item
     * 0.
     */
    int selectedPosition;
    /**
     * Key under which the effect is saved. It holds "NO HEADSET" while no headset is known, and
     * HeadsetNameCallback overwrites it from the name report.
     */
    String deviceName;
    private BtConnectionReceiver headsetReceiver;
    final String noHeadsetName = "NO HEADSET";
    /**
     * Display name of the no-effect entry; rows with this name hide the detail button and play
     * panel.
     */
    final String noEffectMessage;

    public SoundIdListAdapter(Context context, List<SoundIdItem> items, String deviceName) {
        Log.d(TAG, "SoundIdListRecyclerAdapter: mDeviceName " + deviceName + " mData " + items.size());
        this.context = context;
        this.items = items;
        this.deviceName = deviceName;
        this.noEffectMessage = context.getResources().getString(R.string.sound_id_no_effect_msg);
        // Registering here pairs with the unregisterReceiver call in release; each adapter
        // instance registers its own receiver.
        registerHeadsetReceiver();
        // The player is built up front so bindViewHolder and the click handlers normally find a
        // controller ready.
        this.audioController = new AudioTrackController(context, SoundIdResources.effectFiles.get(0));
        audioController.setEffectType("not_use_effect");
    }

    private void registerHeadsetReceiver() {
        Log.d(TAG, "initBroadcastReceiver: ");
        headsetReceiver = new BtConnectionReceiver();
        ConnectionListener receiver = new BluetoothStateReceiver();
        headsetReceiver.setListener(receiver);
        IntentFilter adapterIf = new IntentFilter();
        adapterIf.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED"); //Headset change
        adapterIf.addAction("android.intent.action.HEADSET_PLUG"); // plugin headset
        adapterIf.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        adapterIf.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        adapterIf.addAction("android.media.AUDIO_BECOMING_NOISY");
        // RECEIVER_EXPORTED is needed because these broadcasts come from the system, not from this
        // app.
        context.registerReceiver(headsetReceiver, adapterIf, Context.RECEIVER_EXPORTED);
    }

    /**
     * A checked row records its index as selectedPosition, stops any clip that is playing, shows
     * the play icon and re-attaches the player. Because refresh rebinds every row, each selection
     * change or noisy event resets playback this way.
     */
    public void bindViewHolder(EffectViewHolder holder, int position) {
        SoundIdItem soundIdItem = items.get(position);
        holder.effectId = soundIdItem.getId();
        holder.effectName = soundIdItem.getName();
        holder.nameText.setText(soundIdItem.getName());
        Log.i(TAG, "onBindViewHolder: effectId " + holder.effectId + " effectName " + holder.effectName + " isChecked " + soundIdItem.isChecked() + " selected " + selectedPosition);

        if (soundIdItem.isChecked()) {
            selectedPosition = position;
            holder.setSelectedState();
            // A controller left in STATUS_NO_READY is replaced rather than reused.
            if (audioController == null || audioController.getStatus() == HeadsetState.STATUS_NO_READY) {
                audioController = new AudioTrackController(context, SoundIdResources.effectFiles.get(0));
                audioController.setEffectType("not_use_effect");
            }
            // Stopping before bindPlayback rewinds means a rebind always shows a stopped clip at
            // position 0.
            if (audioController.getStatus() == HeadsetState.STATUS_START) {
                audioController.stop(true);
            }
            holder.playButton.setImageResource(R.drawable.music_play_play_white);
            holder.bindPlayback();
        } else {
            holder.setUnselectedState();
        }
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sound_id_list_item_view, parent, false);
        return new EffectViewHolder(view);
    }

    /**
     * Rebinds every visible row, which restyles all rows and re-runs the checked row's playback
     * reset.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Each headset gets its own preference key in the "soundIdData" store. For example, device
     * "Buds" with effect "e2" stores "e2" under "sound_id_current#Buds". The gain is then updated
     * for the new effect.
     */
    protected void saveCurrentEffect(Context context, String deviceNameNew, String effectIdNew) {
        SoundIdPrefs.putPrefString(context, "soundIdData", "sound_id_current#" + deviceNameNew, effectIdNew);
        SoundIdUtil.updateSoundIdGain(this.context, effectIdNew);
    }

    /**
     * After setting the name, it re-applies any checked item in the given list through
     * selectEffect. selectEffect ignores an index equal to selectedPosition, so only a checked
     * item at another index triggers a save. For the "NO HEADSET" name nothing is applied.
     */
    public void updateDeviceName(String name, List<SoundIdItem> items) {
        deviceName = name;
        if (!deviceName.equals(noHeadsetName)) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isChecked()) {
                    selectEffect(i, items.get(i).getId());
                }
            }
        }
    }

    /**
     * With selectedPosition 1 and a click on row 3, the steps run in order: the playing clip
     * stops, item 1 is unchecked, selectedPosition becomes 3, item 3 is checked, the list redraws
     * and a thread saves the effect. A click on the already selected row does nothing.
     */
    public void selectEffect(int newSelectedId, String effectId) {
        Log.i(TAG, "select id: " + newSelectedId + " selected " + selectedPosition);
        if (newSelectedId != selectedPosition) {
            if (audioController != null && audioController.getStatus() == HeadsetState.STATUS_START) {
                audioController.stop(true);
            }
            items.get(selectedPosition).setChecked(false);
            selectedPosition = newSelectedId;
            items.get(selectedPosition).setChecked(true);
            refresh();
            // EffectApplyTask sleeps 150 ms and may wait for a name report, so it runs on its own
            // thread instead of the caller's.
            new Thread(new EffectApplyTask(this, effectId)).start();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Lets the owner set the checked index before any row is bound, so the first selectEffect
     * unchecks the right item.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Passes the flag straight to stop, then redraws so the checked row shows its play icon again.
     */
    public void updatePlayback(boolean flag) {
        if (audioController != null && audioController.getStatus() == HeadsetState.STATUS_START) {
            audioController.stop(flag);
        }
        refresh();
    }

    public void release() {
        if (audioController != null) {
            audioController.release();
        }
        context.unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((EffectViewHolder) holder, position);
    }

    /**
     * One holder serves three clickable views, with onClick dispatching on the view id, and also
     * listens to its seek bar. effectId and effectName are filled in on each bind.
     */
    public class EffectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        LinearLayoutCompat backgroundLayout;
        LinearLayoutCompat clickArea;
        ImageView tickIcon;
        TextView nameText;
        ImageView detailButton;
        RelativeLayout playPanel;
        ImageView playButton;
        SeekBar progressBar;
        TextView currentTimeText;
        TextView durationText;
        String effectId;
        String effectName;

        public EffectViewHolder(View view) {
            super(view);
            backgroundLayout = view.findViewById(R.id.v_background);
            clickArea = view.findViewById(R.id.v_click_area);
            clickArea.setOnClickListener(this);
            tickIcon = view.findViewById(R.id.v_tick);
            nameText = view.findViewById(R.id.v_sound_id_name);
            // A TextView must be selected for a marquee to scroll, should the layout ellipsize the
            // name that way.
            nameText.setSelected(true);
            detailButton = view.findViewById(R.id.v_sound_detail_array);
            detailButton.setOnClickListener(this);
            playPanel = view.findViewById(R.id.v_play_panel);
            playButton = view.findViewById(R.id.v_music_player_control);
            playButton.setBackgroundResource(R.drawable.music_play_play);
            playButton.setOnClickListener(this);
            progressBar = view.findViewById(R.id.v_music_process);
            progressBar.getThumb().setColorFilter(context.getColor(R.color.miuix_sbl_white), PorterDuff.Mode.SRC_ATOP);
            progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.miuix_sbl_white), PorterDuff.Mode.SRC_ATOP);
            progressBar.setOnSeekBarChangeListener(this);
            currentTimeText = view.findViewById(R.id.v_music_time_current);
            durationText = view.findViewById(R.id.v_music_time_duration);
        }

        /**
         * The listener captures this holder's views, so progress and finish events update only the
         * row bound last. The bar's maximum is the clip duration, and its progress is later passed
         * to seekToSecond, so both use the controller's units.
         */
        public void bindPlayback() {
            playbackListener = new AudioTrackControlListener() {
                @Override
                public void onProgress(int position, String timeDisplay) {
                    progressBar.setProgress(position);
                    currentTimeText.setText(timeDisplay);
                }

                @Override
                public void onFinish() {
                    playButton.setImageResource(R.drawable.music_play_play_white);
                }
            };
            audioController.setCallback(playbackListener);
            audioController.rewindToStart();
            progressBar.setMax(audioController.getDuration());
            progressBar.setProgress(0);
            durationText.setText(SoundIdUtil.formatDuration(audioController.getDuration()));
            currentTimeText.setText(SoundIdUtil.formatDuration(0));
        }

        /**
         * The content description puts the selected talkback string before the name for screen
         * readers. The no-effect entry has neither a detail page nor a clip to play.
         */
        public void setSelectedState() {
            backgroundLayout.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
            backgroundLayout.setContentDescription(context.getString(R.string.dolby_dax_geq_select_selected_talkback) + "," + nameText.getText());
            tickIcon.setVisibility(View.VISIBLE);
            nameText.setTextColor(context.getColor(R.color.miuix_sbl_white));
            if (this.effectName.equals(noEffectMessage)) {
                detailButton.setVisibility(View.GONE);
                playPanel.setVisibility(View.GONE);
            } else {
                detailButton.setImageResource(R.drawable.turn_to_detail_icon_blue);
                detailButton.setVisibility(View.VISIBLE);
                playPanel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The play panel is hidden on every unselected row, so only the checked row can control
         * playback.
         */
        public void setUnselectedState() {
            backgroundLayout.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
            backgroundLayout.setContentDescription(context.getString(R.string.dolby_dax_geq_select_not_selected_talkback) + "," + nameText.getText());
            tickIcon.setVisibility(View.INVISIBLE);
            nameText.setTextColor(context.getColor(R.color.black_color_r));
            if (this.effectName.equals(noEffectMessage)) {
                detailButton.setVisibility(View.GONE); // Hide detail button
            } else {
                detailButton.setImageResource(R.drawable.turn_to_detail_icon_gary);
                detailButton.setVisibility(View.VISIBLE);
            }
            playPanel.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            int newSelectedId;
            Log.d(TAG, "onClick");
            int id = v.getId();
            if (id == R.id.v_click_area) {
                // RecyclerView reports NO_POSITION while the holder is not tied to an item, for
                // example during an update; selecting then would index the list with -1.
                newSelectedId = getAdapterPosition();
                if (newSelectedId != RecyclerView.NO_POSITION) {
                    selectEffect(newSelectedId, effectId);
                } else {
                    Log.w(TAG, "Invalid adapter position: " + newSelectedId);
                }
                return;
            }
            if (id == R.id.v_music_player_control) {
                // A missing or unready controller is rebuilt, bound to this row and started at
                // once, so the first tap plays.
                if (audioController == null || audioController.getStatus() == HeadsetState.STATUS_NO_READY) {
                    Log.d(TAG, "onClick: recreate");
                    audioController = new AudioTrackController(context, SoundIdResources.effectFiles.get(0));
                    bindPlayback();
                    playButton.setImageResource(R.drawable.music_play_pause_white);
                    audioController.prepareAndStart("not_use_effect");
                    playButton.setContentDescription(context.getResources().getString(R.string.sound_transmission_stop));
                    return;
                } else {
                    if (!audioController.isPlaying()) {
                        // A controller still in STATUS_START that is not playing is stopped and
                        // the play icon is restored.
                        if (audioController.getStatus() == HeadsetState.STATUS_START) {
                            audioController.stop(true);
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playButton.setImageResource(R.drawable.music_play_play_white);
                            playButton.setContentDescription(context.getResources().getString(R.string.ear_scan_effect_to_use));
                        } else {
                            // Otherwise the clip restarts and jumps to the seek bar position, so
                            // playback resumes where the bar shows.
                            audioController.restart("not_use_effect");
                            audioController.seekToSecond(progressBar.getProgress());
                            playButton.setImageResource(R.drawable.music_play_pause_white);
                            playButton.setContentDescription(context.getResources().getString(R.string.sound_transmission_stop));
                        }
                    }
                    return;
                }
            } else if (id != R.id.v_sound_detail_array) {
                return;
            }
            // Playback is stopped and the player released after 150 ms before the detail screen
            // opens.
            if (audioController != null && audioController.getStatus() == HeadsetState.STATUS_START) {
                audioController.stop(true);
                audioController.releaseDelayed(150);
            }
            Intent intent = new Intent(context, SoundEffectDetailActivity.class);
            intent.putExtra("SoundIdInfoOfId", effectId);
            intent.putExtra("SoundIdInfoOfName", effectName);
            intent.putExtra("SoundIdFromWhere", "list");
            intent.putExtra("DeviceName", deviceName);
            intent.putExtra("MusicType", 0);
            // Tells the detail screen whether this row is the applied effect, by comparing its
            // position with selectedPosition.
            intent.putExtra("SoundIdIsApplyed", getAbsoluteAdapterPosition() == selectedPosition);
            context.startActivity(intent);
        }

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
            // Dropping the thumb also starts playback when the clip is not running, then seeks to
            // the drop point.
            if (audioController.getStatus() != HeadsetState.STATUS_START) {
                audioController.restart("not_use_effect");
                playButton.setImageResource(R.drawable.music_play_pause_white);
                playButton.setContentDescription(context.getResources().getString(R.string.sound_transmission_stop));
            }
            audioController.seekToSecond(seekBar.getProgress());
        }
    }

    /**
     * Only onBecomingNoisy is handled. It stops playback with false, whereas the other stop calls
     * pass true.
     */
    class BluetoothStateReceiver implements ConnectionListener {
        @Override
        public void onBecomingNoisy() { updatePlayback(false); }
    }
}
