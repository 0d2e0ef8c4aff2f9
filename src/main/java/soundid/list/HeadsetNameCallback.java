package soundid.list;

import listener.HeadsetNameListener;

/**
 * Saves the pending effect under the reported name. The name is also stored on the adapter for
 * later selections.
 */
class HeadsetNameCallback implements HeadsetNameListener {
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
