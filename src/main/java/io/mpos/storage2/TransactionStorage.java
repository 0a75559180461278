/*
 * Asynchronous storage of Transactions: insert, update, look up by identifier, page through or
 * delete by offset and limit, or clear everything. Every result is delivered to a Callback instead
 * of being returned.
 */
package io.mpos.storage2;

import io.mpos.net.tls.Callback;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface TransactionStorage {

    void deleteTransactions(int offset, int limit, Callback<Void> callback);

    void queryTransactions(int offset, int limit, boolean includeReceipts, Callback<List<Transaction>> callback);

    void deleteAllTransactions(Callback<Void> callback);

    void insertTransaction(Transaction transaction, Callback<Void> callback);

    void lookupTransaction(String transactionId, boolean includeReceipt, Callback<Transaction> callback);

    void updateTransaction(Transaction transaction, Callback<Void> callback);
}
