/*
 * Reports the result of looking up a transaction by transaction identifier. Both callbacks echo
 * the identifier, paired with either the error or the transaction found.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Listener for transaction lookups by transaction identifier.
 */
public interface TransactionLookupWithTransactionIdentifierListener extends MposListener {

    void onTransactionLookupWithTransactionIdentifierFailure(String transactionIdentifier, MposError mposError);

    void onTransactionLookupWithTransactionIdentifierSuccess(String transactionIdentifier, Transaction resultingTransaction);

}
