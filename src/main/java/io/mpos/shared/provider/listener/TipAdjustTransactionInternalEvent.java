/*
 * Carries the outcome of a tip adjustment together with the parameters it was requested with. It
 * dispatches the failure callback when an error is present, and otherwise the approved callback
 * with the adjusted transaction.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Result of a tip adjustment: the adjusted transaction or an error.
 */
public class TipAdjustTransactionInternalEvent extends ListenerDispatcher<TipAdjustTransactionListener> {

    TransactionParameters mParameters;
    Transaction mTransaction;
    MposError mError;

    public TipAdjustTransactionInternalEvent(TransactionParameters parameters, Transaction transaction) {
        mParameters = parameters;
        mTransaction = transaction;
    }

    /**
     * Leaves the transaction null; dispatch decides by the error alone, so the transaction is only
     * read on the approved path.
     */
    public TipAdjustTransactionInternalEvent(TransactionParameters parameters, MposError error) {
        mParameters = parameters;
        mError = error;
    }

    @Override
    public void dispatch(TipAdjustTransactionListener listener) {
        if (mError != null) {
            listener.onTipAdjustTransactionFailure(mParameters, mError);
        } else {
            listener.onTipAdjustTransactionApproved(mParameters, mTransaction);
        }
    }
}
