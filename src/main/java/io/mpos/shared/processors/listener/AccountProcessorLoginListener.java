package io.mpos.shared.processors.listener;

import io.mpos.errors.MposError;

/**
 * Result of a login: on success the merchant identifier and the merchant secret key.
 */
public interface AccountProcessorLoginListener {
    void success(String merchantIdentifier, String merchantSecretKey);

    /**
     * Called instead of success; no credentials are delivered.
     */
    void failure(MposError error);
}
