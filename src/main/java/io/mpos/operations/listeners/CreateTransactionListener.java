/*
 * Used by createTransaction: success returns the Transaction plus a merchant transaction
 * identifier, and failure returns only an error.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface CreateTransactionListener {
    void success(Transaction transaction, String merchantTransactionIdentifier);

    void failure(MposError error);
}
