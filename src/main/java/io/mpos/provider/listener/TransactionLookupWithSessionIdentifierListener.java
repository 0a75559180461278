/*
 * Reports the result of looking up a transaction by session identifier. Both callbacks echo the
 * identifier, paired with either the error or the transaction found.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Listener for transaction lookups by session identifier.
 */

public interface TransactionLookupWithSessionIdentifierListener extends MposListener {

    void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError mposError);

    void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction resultingTransaction);

}
