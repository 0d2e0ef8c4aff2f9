/*
 * Saves the chosen effect for the current headset, pausing 150 ms first. The adapter starts it on
 * a new thread. When no headset name is known, it asks for the name and lets HeadsetNameCallback
 * save the effect instead.
 */
package soundid.list;

import android.media.AudioManager;
import android.util.Log;

import app.sound2.SoundIdUtil;

class EffectApplyTask implements Runnable {
    final SoundIdListAdapter adapter;
    final String effectId;

    EffectApplyTask(SoundIdListAdapter adapter, String effectId) {
        this.adapter = adapter;
        this.effectId = effectId;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null name or the "NO HEADSET" placeholder cannot serve as a storage key, so the name
        // is requested again.
        if (adapter.deviceName == null || adapter.deviceName.equals(adapter.noHeadsetName)) {
            Log.e("SoundIdListRecyclerAdap", "setSelect: no headset to set effect and get name again");
            SoundIdUtil.reportDeviceName(adapter.context, AudioManager.STREAM_MUSIC, new HeadsetNameCallback(this));
        } else {
            adapter.saveCurrentEffect(adapter.context, adapter.deviceName, effectId);
        }
    }
}
