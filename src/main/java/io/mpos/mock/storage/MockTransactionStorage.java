/*
 * Mock transaction storage whose calls log their name and complete synchronously. Inserts, updates
 * and deletes succeed without storing or removing anything. A query always fails with
 * TRANSACTION_REFERENCE_NOT_FOUND, as if the store were empty, while a lookup succeeds with a null
 * transaction. Code using it must therefore handle both a failing query and a null lookup result.
 */
package io.mpos.mock.storage;

import io.mpos.errors.ErrorType;
import io.mpos.net.tls.Callback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Transaction storage that keeps nothing: every call but the query succeeds at once and no
 * transaction is ever stored.
 */
public class MockTransactionStorage implements TransactionStorage {

    @Override
    public void deleteTransactions(final int offset, final int limit, final Callback<Void> callback) {
        Log.i("MockTxStorage", "deleteTransactions");
        // The offset and limit are ignored; nothing is removed.
        callback.onSuccess(null);
    }

    @Override
    public void queryTransactions(final int offset, final int limit, final boolean onlyPending, final Callback<List<Transaction>> callback) {
        Log.i("MockTxStorage", "queryTransaction");
        // the store is always empty, which the real store answers with NOT_FOUND
        callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, "No more transactions present"));
    }

    @Override
    public void deleteAllTransactions(final Callback<Void> callback) {
        Log.i("MockTxStorage", "deleteAllTransactions");
        callback.onSuccess(null);
    }

    @Override
    public void insertTransaction(final Transaction transaction, final Callback<Void> callback) {
        Log.i("MockTxStorage", "insertTransaction");
        // The transaction is discarded, so a later lookup of its id still yields null.
        callback.onSuccess(null);
    }

    @Override
    public void lookupTransaction(final String transactionId, final boolean offline, final Callback<Transaction> callback) {
        Log.i("MockTxStorage", "lookupTransaction");
        // The lookup succeeds with null instead of failing, whatever the id or the offline flag.
        callback.onSuccess(null);
    }

    @Override
    public void updateTransaction(final Transaction transaction, final Callback<Void> callback) {
        Log.i("MockTxStorage", "updateTransaction");
        // The update is discarded in the same way as an insert.
        callback.onSuccess(null);
    }

}
