package io.mpos.internal.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that can be read in both directions. Putting a key or a value that is already
 * paired drops the old pair, so each key and each value appears at most once. Not synchronized.
 */
public class BidiMap<K, V> {

    private final Map<K, V> keyToValue = new HashMap<>();
    private final Map<V, K> valueToKey = new HashMap<>();

    public void put(K key, V value) {
        // Drops the key's old value from the reverse map.
        remove(key);
        // Drops the value's old key. E.g. with {a→1, b→2}, put(a, 2) leaves only {a→2}.
        K previousKey = valueToKey.remove(value);
        if (previousKey != null) {
            keyToValue.remove(previousKey);
        }
        keyToValue.put(key, value);
        valueToKey.put(value, key);
    }

    public V get(K key) {
        return keyToValue.get(key);
    }

    public K getKey(V value) {
        return valueToKey.get(value);
    }

    public V remove(K key) {
        V value = keyToValue.remove(key);
        if (value != null) {
            valueToKey.remove(value);
        }
        return value;
    }

    public boolean containsKey(K key) {
        return keyToValue.containsKey(key);
    }

    public boolean containsValue(V value) {
        return valueToKey.containsKey(value);
    }
}
