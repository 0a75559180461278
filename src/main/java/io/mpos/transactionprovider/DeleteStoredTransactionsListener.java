package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Receives the end of a deletion of stored transactions.
 */
public interface DeleteStoredTransactionsListener {

    /**
     * Callback indicating that the delete stored transactions call has completed or failed.
     *
     * @param error with information why the operation failed, null if the result was a success
     */
    void onCompleted(MposError error);
}
