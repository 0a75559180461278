/*
 * Transaction process listener built on the generic three-argument listener.
 */
package io.mpos.transactionprovider;

import io.mpos.transactions.Transaction;

public interface BasicTransactionProcessListener extends GenericProcessListener<TransactionProcess, Transaction, TransactionProcessDetails>{
}
