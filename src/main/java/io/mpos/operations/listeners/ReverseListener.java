/*
 * Outcome of reverseTransaction; failure reports only the MposError and no transaction.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface ReverseListener {
    void success(Transaction transaction);
    void failure(MposError error);
}
