/*
 * Callback with the process and its transaction for the registration step.
 */
package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

public interface RegisteringTransactionProcessListener {

    void onRegistered(TransactionProcess transactionProcess, Transaction transaction);

}
