/*
 * Reports a refund outcome in one of three ways. Approved and declined each carry a transaction,
 * while failure carries the request parameters, the error and the failed transaction.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Listener for refund transaction results.
 */
public interface RefundTransactionListener extends MposListener {

    void onRefundTransactionApproved(Transaction resultingTransaction);

    void onRefundTransactionDeclined(Transaction declinedTransaction);

    void onRefundTransactionFailure(TransactionParameters transactionParameters, MposError mposError, Transaction failedTransaction);

}
