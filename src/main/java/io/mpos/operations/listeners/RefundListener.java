/*
 * Outcome of refundTransaction; failure keeps the Transaction alongside the MposError.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface RefundListener {
    void success(Transaction transaction);
    void failure(Transaction transaction, MposError error);
}
