/*
 * Reports the result of capturing a transaction. Approval returns the parameters used and the
 * resulting transaction, and failure returns those parameters with the error.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Listener for capture transaction results.
 */
public interface CaptureTransactionListener extends MposListener {

    void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction resultingTransaction);

    void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError mposError);

}
