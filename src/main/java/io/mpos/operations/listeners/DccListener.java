/*
 * Outcome of fetchDcc: success pairs the Transaction with its DccDetails, and failure pairs it
 * with an MposError.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.Transaction;

public interface DccListener {
    void success(Transaction transaction, DccDetails dccDetails);
    void failure(Transaction transaction, MposError mposError);
}
