/*
 * Outcome of submitOfflineTransactions: success lists SubmittedTransaction entries, and failure
 * gives one MposError with no per-transaction detail.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public interface OfflineSubmitListener {
    void success(List<SubmittedTransaction> submittedTransactions);
    void failure(MposError error);
}
