/*
 * Carries the outcome of capturing a transaction together with the parameters it was requested
 * with. It dispatches either the failure callback or the approved callback with the captured
 * transaction.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Result of a capture: the captured transaction or an error.
 */
public class CaptureTransactionInternalEvent extends ListenerDispatcher<CaptureTransactionListener> {

    TransactionParameters mParameters;
    Transaction mTransaction;
    MposError mError;

    public CaptureTransactionInternalEvent(TransactionParameters parameters, Transaction transaction) {
        mParameters = parameters;
        mTransaction = transaction;
    }

    /**
     * Dispatch chooses the branch by the error alone, so only a non-null error here leads to the
     * failure callback.
     */
    public CaptureTransactionInternalEvent(TransactionParameters parameters, MposError error) {
        mParameters = parameters;
        mError = error;
    }

    @Override
    public void dispatch(CaptureTransactionListener listener) {
        if (mError != null) {
            listener.onCaptureTransactionFailure(mParameters, mError);
        } else {
            listener.onCaptureTransactionApproved(mParameters, mTransaction);
        }
    }
}
