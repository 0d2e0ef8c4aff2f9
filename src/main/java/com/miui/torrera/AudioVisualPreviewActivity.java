/*
 * Previews four looping videos in a pager, one per audio-visual scene, and lets the user save the
 * chosen scene index into a global setting. The pager adapter and a grid of four buttons stay in
 * step: selecting a page pauses the old video and starts the new one with the old mute state, and
 * tapping a button moves the pager. sceneId holds the selected index and currentVideoView the
 * playing video. onResume starts playback and requests transient audio focus, and onStop pauses
 * and abandons focus. Confirm writes sceneId to the setting, while cancel just finishes.
 */
package com.miui.torrera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miui.torrera.view.LoopVideoView;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;
import miuix.appcompat.app.ActivitySetup;

public class AudioVisualPreviewActivity extends Activity implements AudioVisualAdapter.OnItemClickListener, View.OnClickListener {
    /**
     * Holds the four LoopVideoView instances built in onCreate, indexed by scene; the pager reuses
     * these same views instead of creating new ones.
     */
    List videoViews;

    private ImageButton muteButton;
    private AudioManager audioManager;
    private ViewPager viewPager;

    class VideoPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        @Override
        public int getCount() {
            // Fixed at four pages, matching the four video files and the four pager buttons, so
            // the lists have to stay the same size.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LoopVideoView video = (LoopVideoView) videoViews.get(position);
            // A view can have only one parent, so a video still attached elsewhere is detached
            // before it is added to this page.
            ViewGroup parent = (ViewGroup) video.getParent();
            if (parent != null) {
                parent.removeView(video);
            }
            container.addView(video);
            return video;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) videoViews.get(position));
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // Before onResume sets resumed, only the button highlight is updated, and playback
            // switching waits until the activity is resumed.
            if (resumed) {
                Log.i("MS.AudioVisualActivity", "select id: " + position);

                LoopVideoView oldVideo = (LoopVideoView) videoViews.get(sceneId);
                oldVideo.pause();
                // seekTo(1) rewinds to 1 ms, so returning to this page plays from near the
                // beginning.
                oldVideo.seekTo(1);

                sceneId = position;
                currentVideoView = (LoopVideoView) videoViews.get(position);
                currentVideoView.setSwitching(true);
                currentVideoView.resume();
                // The new video takes the previous one's mute state, so the user's mute choice
                // carries across pages.
                currentVideoView.setMute(oldVideo.isMuted());
                currentVideoView.start();
            }
            pagerButtonAdapter.setSelectedPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Index of the selected scene, 0 to 3; it is loaded from the global setting in onCreate and
     * updated on each page selection.
     */
    int sceneId;


    /**
     * Sets the mute button's icon and accessibility description for the given state, and applies
     * mute or unmute to the current video only when isNotSwitching() returns true.
     */
    private void updateMuteButton(boolean isMuted) {
        if (isMuted) {
            if (currentVideoView.isNotSwitching()) {
                currentVideoView.mute();
            }
            muteButton.setImageResource(R.drawable.audio_visual_mute);
            muteButton.setContentDescription(getApplicationContext().getString(R.string.music_headset_audio_visual_mute));
        } else {
            if (currentVideoView.isNotSwitching()) {
                currentVideoView.unmute();
            }
            muteButton.setImageResource(R.drawable.audio_visual_voice);
            muteButton.setContentDescription(getApplicationContext().getString(R.string.music_headset_audio_visual_unmute));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Moving the pager also fires onPageSelected, which switches the video, and the button
        // highlight is set here as well.
        viewPager.setCurrentItem(position);
        pagerButtonAdapter.setSelectedPosition(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_visual_button_mute:
                // Toggles the current video's mute state, then reads it back so the button shows
                // the state that actually resulted.
                currentVideoView.setMute(!currentVideoView.isMuted());
                updateMuteButton(currentVideoView.isMuted());
                break;
            case R.id.audio_visual_button_confirm:
                // Only confirm stores the choice, so cancel and back leave the stored scene
                // unchanged.
                android.provider.Settings.Global.putInt(
                        getContentResolver(),
                        "settings_system_audiovisual_scene_id", sceneId);
                finish();
                break;
            case R.id.audio_visual_button_cancel:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the button grid adapter is notified, so every item is bound again.
            pagerButtonAdapter.notifyDataSetChanged();
        }
    }

    AudioVisualAdapter pagerButtonAdapter;
    boolean resumed;
    LoopVideoView currentVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);


        setContentView(R.layout.activity_audio_visual_preview);

        ImageButton cancelButton = findViewById(R.id.audio_visual_button_cancel);
        ImageButton confirmButton = findViewById(R.id.audio_visual_button_confirm);
        muteButton = findViewById(R.id.audio_visual_button_mute);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);

        Folme.useAt(muteButton).touch().
                setTint(100f, 0f, 0f, 0f).
                handleTouchOf(muteButton);

        Folme.useAt(cancelButton).touch().
                setTint(100f, 0f, 0f, 0f).
                setAlpha(0.6f,
                        ITouchStyle.TouchType.DOWN).
                handleTouchOf(cancelButton);

        Folme.useAt(confirmButton).touch().
                setTint(100f, 0f, 0f, 0f).
                setAlpha(0.6f,
                        ITouchStyle.TouchType.DOWN).
                handleTouchOf(confirmButton);

        // Defaults to scene 0 when the setting has never been written.
        sceneId = android.provider.Settings.Global.getInt(
                getContentResolver(),
                "settings_system_audiovisual_scene_id", 0);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        List<android.net.Uri> uris = new ArrayList();
        uris.add(Uri.parse("file:///system/etc/audio/video1.mp4"));
        uris.add(Uri.parse("file:///system/etc/audio/video2.mp4"));
        uris.add(Uri.parse("file:///system/etc/audio/video3.mp4"));
        uris.add(Uri.parse("file:///system/etc/audio/video4.mp4"));
        // The pager adapter indexes this list directly, so its order has to match the video URIs
        // and the button drawables.
        videoViews = new ArrayList<LoopVideoView>(4);
        for (int i = 0; i < uris.size(); i++) {
            VideoView video = new LoopVideoView(this);
            video.setVideoURI(uris.get(i));
            videoViews.add(video);
        }
        AudioVisualPreviewActivity.VideoPagerAdapter videoPagerAdapter = new AudioVisualPreviewActivity.VideoPagerAdapter();
        viewPager = this.findViewById(R.id.pager);
        viewPager.setAdapter(videoPagerAdapter);
        viewPager.addOnPageChangeListener(videoPagerAdapter);

        // Four columns place the four scene buttons in a single row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        // Each row pairs the two drawables for one scene, in scene order.
        int[][] array = new int[4][2];

        array[0][0] = R.drawable.audio_visual_1_1;
        array[0][1] = R.drawable.audio_visual_1_2;
        array[1][0] = R.drawable.audio_visual_2_1;
        array[1][1] = R.drawable.audio_visual_2_2;
        array[2][0] = R.drawable.audio_visual_3_1;
        array[2][1] = R.drawable.audio_visual_3_2;
        array[3][0] = R.drawable.audio_visual_4_1;
        array[3][1] = R.drawable.audio_visual_4_2;

        Drawable[][] localPagerButtonBackgrounds = new Drawable[4][2];
        for (int i = 0; i < 4; i++) {
            localPagerButtonBackgrounds[i][0] = getDrawable(array[i][0]);
            localPagerButtonBackgrounds[i][1] = getDrawable(array[i][1]);
        }
        pagerButtonAdapter = new AudioVisualAdapter(this, localPagerButtonBackgrounds, 4);
        pagerButtonAdapter.setOnItemClickListener(this);
        RecyclerView recyclerView = (miuix.recyclerview.widget.RecyclerView) findViewById(R.id.pager_buttons);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pagerButtonAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the video at sceneId is stopped and suspended.
        if (videoViews.get(sceneId) != null) {
            ((LoopVideoView) videoViews.get(sceneId)).stopPlayback();
            ((LoopVideoView) videoViews.get(sceneId)).suspend();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the pager to the saved scene without animation, then starts that scene's video.
        viewPager.setCurrentItem(sceneId, false);
        currentVideoView = (LoopVideoView) videoViews.get(sceneId);
        currentVideoView.start();
        // Transient focus asks other audio to pause while the preview plays.
        audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build());
        // resumed is set last, so an onPageSelected fired by the setCurrentItem above only updates
        // the highlight and does not touch the videos.
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses the playing video once the activity is no longer visible, and onResume restarts
        // it.
        currentVideoView.pause();
        audioManager.abandonAudioFocusRequest(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build());
    }
}
