/*
 * Reports the result of a transaction lookup by session identifier to a
 * TransactionLookupWithSessionIdentifierListener. Whether mError is null decides which callback
 * runs. Both callbacks receive the lookup identifier, so the listener can match the result to its
 * request.
 */
package io.mpos.shared.provider.listener;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.transactions.Transaction;

public class TransactionLookupWithSessionIdentifierInternalEvent extends ListenerDispatcher<TransactionLookupWithSessionIdentifierListener> {

    // Lookup identifier
    String mLookupIdentifier;
    // Transaction object
    Transaction mTransaction;
    // Error
    MposError mError;


    public TransactionLookupWithSessionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;

        // A null error is what marks this event as a success in dispatch.
        mError = null;
    }


    /**
     * Passing a null error here still produces the success callback, because dispatch tests mError
     * and not which constructor built the event.
     */
    public TransactionLookupWithSessionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction, MposError error) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;

        mError = error;
    }


    @Override
    public void dispatch(TransactionLookupWithSessionIdentifierListener transactionListener) {
        // Success
        if (mError == null) {
            transactionListener.onTransactionLookupWithSessionIdentifierSuccess(mLookupIdentifier, mTransaction);
        // Failure
        } else {
            // The transaction is not passed on failure, even if one was given.
            transactionListener.onTransactionLookupWithSessionIdentifierFailure(mLookupIdentifier, mError);
        }
    }

}
