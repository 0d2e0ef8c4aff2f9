/*
 * One static LiveData serves as an event bus; post uses postValue, so rapid posts may merge and
 * observers see only the latest.
 */
package app.sound2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public abstract class MessageBus {
    private static final MutableLiveData liveData=new MutableLiveData();

    public static LiveData getLiveData() {
        return liveData;
    }

    public static void post(Object event) {
        liveData.postValue(event);
    }
}
