package io.mpos.transactionprovider.offline;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

/**
 * Holds the details of submitting a batch of stored offline transactions.
 * It gets passed to the {@link SubmitTransactionsBatchProcessListener} upon completion.
 */
public interface SubmitTransactionsBatchProcessDetails {

    /**
     * Returns the list of all submitted transactions.
     *
     * @return all submitted transactions
     */
    List<SubmittedTransaction> getAllTransactions();

    /**
     * Returns the list of failed transactions.
     *
     * @return the list of failed transactions
     */
    List<SubmittedTransaction> getFailedTransactions();

    /**
     * Returns the list of all transactions that need a manual review.
     *
     * @return the submitted transactions that need a manual review
     */
    List<SubmittedTransaction> getTransactionsPendingManualReview();

    /**
     * Returns the list of successful transactions.
     *
     * @return the list of successful transactions
     */
    List<SubmittedTransaction> getSuccessfulTransactions();

    /**
     * In case an error occurred when processing the batch of stored transactions provides a {@link MposError}.
     *
     * @return in case an error occurred in total, a related {@link MposError} gets returned.
     */
    MposError getError();
}
