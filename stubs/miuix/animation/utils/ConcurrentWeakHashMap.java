// Stand-in for the vendor's miuix animation library: a thread-safe map with weak keys.
package miuix.animation.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class ConcurrentWeakHashMap<K, V> {

    private final Map<K, V> map = new WeakHashMap<>();

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    /** Adds the live keys to out and returns out. */
    public Collection<K> getKeys(Collection<K> out) {
        synchronized (this) {
            out.addAll(new ArrayList<>(map.keySet()));
        }
        return out;
    }
}
