/*
 * Process-wide registry from cache names to File locations, held in one eagerly created instance;
 * a plain HashMap without locking, where re-adding a name replaces its file.
 */
package io.mpos.shared.helper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CacheHelper {
	
    Map<String, File> mCache = new HashMap<>();
	private static final CacheHelper INSTANCE = new CacheHelper();
	
	public static CacheHelper getInstance() {
		return INSTANCE;
	}
	
	public void addCachedFile(String cacheName, File file) {
        mCache.put(cacheName, file);
    }

    public File getLocation(String cacheName) {
        return mCache.get(cacheName);
    }
}
