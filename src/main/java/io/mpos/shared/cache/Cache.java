/*
 * Key-value cache contract: per-key get, put and clear, plus invalidate-all.
 */
package io.mpos.shared.cache;

public interface Cache<K, V> {
	V get(K key);
	
	void put(K key, V value);
	
	void invalidate();
	
	int size();

    void clear(K key);

}
