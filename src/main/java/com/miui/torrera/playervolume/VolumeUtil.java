/*
 * Static helpers for the volume overlay. One helper narrows the active playback configurations to
 * one playing media player per app uid. The other builds window parameters for the overlay, either
 * a full-screen dimmed window or a small non-focusable panel.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.miui.torrera.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class VolumeUtil {

	/**
	 * Client uid and player state are read through reflection on the runtime class, and reflective
	 * failures propagate as the declared exceptions. A null or empty list from AudioManager is
	 * returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static List<AudioPlaybackConfiguration> getActiveMediaPlayers(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		final AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final PackageManager packageManager = context.getPackageManager();
		final List<AudioPlaybackConfiguration> activeMedia = manager.getActivePlaybackConfigurations();

		if (activeMedia == null || activeMedia.size() == 0) {
			Log.d("VolumeUtil", "empty mAllApcList ...");
			return activeMedia;
		}

		// The map is keyed by uid, so when an app has several qualifying players, the later one in
		// iteration order replaces the earlier one.
		Map<Integer, AudioPlaybackConfiguration> data = new HashMap<>();

		for (AudioPlaybackConfiguration apc : activeMedia) {
			final Class<?> apcClass = apc.getClass();
			final Method getClientUid = apcClass.getDeclaredMethod("getClientUid");
			final Integer clientUid = (Integer) getClientUid.invoke(apc);
			// The name can be null for a uid with no package, and isNotWallpaper lets such players
			// through.
			final String packageName = packageManager.getNameForUid(clientUid);
			final Method getPlayerState = apcClass.getDeclaredMethod("getPlayerState");

			// Only app players pass. Either media usage or the music stream qualifies.
			if (clientUid >= Process.FIRST_APPLICATION_UID
					&& isNotWallpaper(packageName)
					&& ((Integer) getPlayerState.invoke(apc)) == 2 //正在播放的播放器状态
					&& (apc.getAudioAttributes().getUsage() == AudioAttributes.USAGE_MEDIA //非通知铃声用途
					|| apc.getAudioAttributes().getVolumeControlStream() == AudioManager.STREAM_MUSIC
			)
			) {
				data.put(clientUid, apc);
			}
		}

		// Results follow HashMap iteration order, not the order of the original list.
		return new ArrayList<>(data.values());
	}

	public static WindowManager.LayoutParams createOverlayParams(boolean fromMediaButton) {
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_VOLUME_OVERLAY;
		// This window omits FLAG_NOT_FOCUSABLE, so it can take key input. It fills the screen and
		// dims what lies behind it to 0.3.
		if (fromMediaButton) {
			layoutParams.flags =
					WindowManager.LayoutParams.FLAG_DIM_BEHIND
							| WindowManager.LayoutParams.FLAG_BLUR_BEHIND
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
							| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.dimAmount = 0.3f;
			layoutParams.windowAnimations = R.style.Animation_AppCompat_Dialog;
		} else {
			// The panel is neither focusable nor touch-modal, so touches outside it pass to the
			// windows behind, while outside touches are still reported to it.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		return layoutParams;
	}

	private static boolean isNotWallpaper(String packageName) {
		// Null or empty names count as not matching, so players whose uid has no package name are
		// kept.
		return TextUtils.isEmpty(packageName) || !packageName.equals("com.miui.miwallpaper");
	}


}
