/*
 * Reports whether registering a transaction worked: success gives the resulting transaction, and
 * failure gives only the error.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * Listener for transaction registration results.
 */
public interface TransactionRegisterListener extends MposListener {

    void onTransactionRegisterFailure(MposError mposError);

    void onTransactionRegisterSuccess(Transaction resultingTransaction);

}
