/*
 * In-memory expiring whitelist cache: MemoryCache with string keys and whitelist reader DTO lists,
 * usable as WhitelistCache.
 */
package io.mpos.shared.cache;

import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;

public class WhitelistMemoryCache extends MemoryCache<String, List<BackendWhiteListReaderDTO>> implements WhitelistCache {

	public WhitelistMemoryCache(long expiry) {
		super(expiry);
	}

}
