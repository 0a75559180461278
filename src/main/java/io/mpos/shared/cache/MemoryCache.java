/*
 * Keeps values in a HashMap, each with an expiry moment fixed at put time as now plus mExpiry
 * milliseconds. get removes an entry found past that moment and returns null, so stale entries
 * leave only on lookup, clear or invalidate.
 */
package io.mpos.shared.cache;

import io.mpos.shared.helper.Log;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<K, V> implements Cache<K, V> {
	
	private static final String TAG = "Cache";

	Map<K, CacheEntry> mData = new HashMap<K, CacheEntry>();
    
    /**
     * Cache expiry time in ms.
     */
    long mExpiry;
	
	public MemoryCache(long expiry) {
		mExpiry = expiry;
	}
    
    @Override
    public void clear(K key) {
        mData.remove(key);
    }

	@Override
	public V get(K key) {
		if (!mData.containsKey(key)) {
			return null;
		}
		
		CacheEntry entry = mData.get(key);
		
		// Strictly greater: with mExpiry 0, a get in the same millisecond as the put still returns
		// the value.
		if (System.currentTimeMillis() > entry.timestamp) {
			//expired
			mData.remove(key);
			return null;
		}
		else {
			return entry.value;
		}
	}

	@Override
	public void invalidate() {
		mData.clear();
	}

	@Override
	public void put(K key, V value) {
		if (mData.containsKey(key)) {
			mData.remove(key);
		}
		
		Log.d(TAG, "put="+key+" expires="+(System.currentTimeMillis()+mExpiry));
		CacheEntry entry = new CacheEntry(System.currentTimeMillis()+mExpiry, value);
		mData.put(key, entry);
	}

	@Override
	public int size() {
		return mData.size();
	}
	
	
	class CacheEntry {
		
		public CacheEntry(long timestamp, V value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/**
		 * Holds the expiry moment, not the insert time.
		 */
		long timestamp;
		V value;
	}

}
