/*
 * Used by authorizeTransaction; failure passes the Transaction along with the MposError.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface ConfirmationListener {
    void success(Transaction transaction);
    void failure(Transaction transaction, MposError error);
}
