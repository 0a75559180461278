/*
 * Delivers the outcome of a lookup by transaction identifier to a
 * TransactionLookupWithTransactionIdentifierListener. Success or failure is chosen only by whether
 * mError is null. The lookup identifier is forwarded in both cases, so the listener can tie the
 * answer to its request.
 */
package io.mpos.shared.provider.listener;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.transactions.Transaction;

public class TransactionLookupWithTransactionIdentifierInternalEvent extends ListenerDispatcher<TransactionLookupWithTransactionIdentifierListener> {

    // Lookup identifier
    String mLookupIdentifier;
    // Transaction object
    Transaction mTransaction;
    // Error
    MposError mError;


    public TransactionLookupWithTransactionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;

        // A null mError is the success signal that dispatch checks.
        mError = null;
    }


    /**
     * If error is null, dispatch still takes the success path and reports the given transaction.
     */
    public TransactionLookupWithTransactionIdentifierInternalEvent(String lookupIdentifier, Transaction transaction, MposError error) {
        mLookupIdentifier = lookupIdentifier;
        mTransaction = transaction;

        mError = error;
    }


    @Override
    public void dispatch(TransactionLookupWithTransactionIdentifierListener transactionListener) {
        // Success
        if (mError == null) {
            transactionListener.onTransactionLookupWithTransactionIdentifierSuccess(mLookupIdentifier, mTransaction);
        // Failure
        } else {
            // The stored transaction is dropped on this path; only the identifier and error reach
            // the listener.
            transactionListener.onTransactionLookupWithTransactionIdentifierFailure(mLookupIdentifier, mError);
        }
    }

}
