/*
 * Names the Cache type mapping string keys to lists of whitelist reader DTOs.
 */
package io.mpos.shared.cache;

import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;

public interface WhitelistCache extends Cache<String, List<BackendWhiteListReaderDTO>> {
}
