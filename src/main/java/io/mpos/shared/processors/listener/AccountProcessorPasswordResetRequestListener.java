package io.mpos.shared.processors.listener;

import io.mpos.errors.MposError;

/**
 * Result of a password reset request; success carries no data.
 */
public interface AccountProcessorPasswordResetRequestListener {
    void success();

    /**
     * Called instead of success, with the error that ended the request.
     */
    void failure(MposError error);
}
