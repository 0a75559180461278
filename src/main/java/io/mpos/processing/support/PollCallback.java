/*
 * Receives a poll's outcome: the final-status transaction, or the error ending polling.
 */
package io.mpos.processing.support;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface PollCallback {
    void onFinalStatus(Transaction transaction);

    void onFailure(MposError mposError);
}
