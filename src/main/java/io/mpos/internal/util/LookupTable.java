package io.mpos.internal.util;

import io.mpos.internal.collections.BidiMap;

/**
 * Translation table between an enum constant and its wire string; a missing entry yields null in
 * either direction.
 */
public class LookupTable<K, V> extends BidiMap<K, V> {

    public V toValue(K key) {
        return get(key);
    }

    /**
     * Inverse of toValue: wire string back to the enum constant.
     */
    public K toKey(V value) {
        return getKey(value);
    }
}
