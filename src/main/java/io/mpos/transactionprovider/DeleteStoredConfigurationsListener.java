package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Receives the end of a deletion of stored configurations.
 */
public interface DeleteStoredConfigurationsListener {

    /**
     * Callback that will be invoked once the deletion has completed
     * or failed.
     *
     * @param error containing error message and merchant message or null in the success case
     */
    void onCompleted(MposError error);
}
