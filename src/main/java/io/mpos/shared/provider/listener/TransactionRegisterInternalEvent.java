/*
 * Reports a transaction registration result: either a registered transaction or an error, chosen
 * by the constructor used.
 */
package io.mpos.shared.provider.listener;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactions.Transaction;

public class TransactionRegisterInternalEvent extends ListenerDispatcher<TransactionRegisterListener> {

    // Transaction object
    Transaction mTransaction;
    // Error
    MposError mError;
    // Transaction error flag
    boolean mIsError;

    public TransactionRegisterInternalEvent(Transaction transaction) {
        mTransaction = transaction;
    }


    /**
     * mTransaction stays null here. mIsError, not mError, selects failure, so even a null error is
     * reported as a failure.
     */
    public TransactionRegisterInternalEvent(MposError error) {
        mError = error;
        mIsError = true;
    }


    @Override
    public void dispatch(TransactionRegisterListener transactionListener) {
        // Failure
        if (mIsError) {
            transactionListener.onTransactionRegisterFailure(mError);
        // Success
        } else {
            transactionListener.onTransactionRegisterSuccess(mTransaction);
        }
    }

}
