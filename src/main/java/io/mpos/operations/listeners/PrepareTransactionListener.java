/*
 * Outcome of prepareTransaction: success yields a Transaction, and failure yields only an
 * MposError.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface PrepareTransactionListener {
    void success(Transaction transaction);

    void failure(MposError mposError);
}
