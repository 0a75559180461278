/*
 * Reports the result of a tip adjustment. Approval gives the request parameters and the resulting
 * transaction, and failure gives those parameters and the error.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Listener for tip adjust transaction results.
 */
public interface TipAdjustTransactionListener extends MposListener {

    void onTipAdjustTransactionApproved(TransactionParameters transactionParameters, Transaction resultingTransaction);

    void onTipAdjustTransactionFailure(TransactionParameters transactionParameters, MposError mposError);

}
