package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Is invoked once a transaction lookup has been completed.
 */
public interface LookupTransactionListener {
    /**
     * Is invoked once a transaction lookup has been completed.
     *
     * @param customIdentifier identifier specified with the call to {@link TransactionModule#lookupTransaction(String, LookupTransactionListener)}
     *                         .
     * @param transaction      transaction instance or null in the failure case
     * @param error            an error message with merchant and customer message or null in the success case.
     */
    void onCompleted(String customIdentifier, Transaction transaction, MposError error);
}
