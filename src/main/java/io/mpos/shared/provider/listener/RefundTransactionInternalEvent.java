package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Result of a refund: approved or declined refund transaction, or a failure with the parameters
 * and the transaction that was to be refunded.
 */
public class RefundTransactionInternalEvent extends ListenerDispatcher<RefundTransactionListener> {

    /**
     * Outcome of a refund that reached the backend.
     */
    public enum TransactionState {APPROVED, DECLINED}

    TransactionState mState;
    Transaction mTransaction;
    TransactionParameters mParameters;
    MposError mError;

    public RefundTransactionInternalEvent(TransactionState state, Transaction refundTransaction) {
        mState = state;
        mTransaction = refundTransaction;
    }

    public RefundTransactionInternalEvent(TransactionParameters refundParameters, MposError error, Transaction transactionToRefund) {
        mParameters = refundParameters;
        mError = error;
        // Here mTransaction holds the transaction that was to be refunded, not a refund
        // transaction as in the other constructor.
        mTransaction = transactionToRefund;
    }

    @Override
    public void dispatch(RefundTransactionListener listener) {
        // Only the first constructor sets a state. The failure constructor leaves it null, which
        // falls through to the failure callback.
        if (mState == TransactionState.APPROVED) {
            listener.onRefundTransactionApproved(mTransaction);
        } else if (mState == TransactionState.DECLINED) {
            listener.onRefundTransactionDeclined(mTransaction);
        } else {
            listener.onRefundTransactionFailure(mParameters, mError, mTransaction);
        }
    }
}
