/*
 * Finishes a deferred EffectApplyTask once the headset name is reported. It stores the name on the
 * adapter so later saves reuse it, then saves the task's effect under that name.
 */
package soundid.list;

import com.miui.torrera.soundid.listener.HeadsetNameChangeListener;

class HeadsetNameCallback implements HeadsetNameChangeListener {
    final EffectApplyTask effectApplyTask;

    HeadsetNameCallback(EffectApplyTask effectApplyTask) {
        this.effectApplyTask = effectApplyTask;
    }

    @Override
    public void onHeadsetNameChange(String name) {
        SoundIdListAdapter adapter = effectApplyTask.adapter;
        adapter.deviceName = name;
        adapter.saveCurrentEffect(adapter.context, name, effectApplyTask.effectId);
    }
}
