/*
 * Both callbacks echo the requested identifier. Success also gives the Transaction and an
 * additional information string.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionIdListener {
    void success(String requestedIdentifier, Transaction transaction, String additionalInformation);

    void failure(String requestedIdentifier, MposError error);
}
