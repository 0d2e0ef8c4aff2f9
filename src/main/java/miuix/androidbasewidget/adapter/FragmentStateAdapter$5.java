/*
 * Lifecycle observer that, on ON_DESTROY, removes its runnable from its handler and unregisters
 * itself. handler starts null and has to be assigned before destruction is observed.
 */
package miuix.androidbasewidget.adapter;

import android.os.Handler;

class FragmentStateAdapter$5 implements androidx.lifecycle.LifecycleEventObserver {

    Handler handler = null;
    Runnable runnable = null;

    @Override
    // androidx.lifecycle.LifecycleEventObserver
    public void onStateChanged(androidx.lifecycle.LifecycleOwner lifecycleOwner, androidx.lifecycle.Lifecycle.Event event) {
        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
            this.handler.removeCallbacks(this.runnable);
            lifecycleOwner.getLifecycle().removeObserver(this);
        }
    }
}
