package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

/**
 * Result of submitting the stored offline transactions; the error is null on success.
 */
public interface SubmitTransactionsBatchListener {

    /**
     * Both outcomes arrive in this one callback, so the listener has to check the error itself.
     */
    void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError mposError);
}
