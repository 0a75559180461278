/*
 * Used by the start, start-with-account and confirm calls. Both outcomes carry the Transaction,
 * and failure adds an MposError.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface TransactionCallback {
    void success(Transaction transaction);
    void failure(Transaction transaction, MposError error);
}
