/*
 * Completes an offline transaction that was left pending by accepting it, attaching receipts and
 * inserting it into storage. start() builds a working copy, wraps it in a TransactionStatusHandler
 * and checks the status. Only a PENDING transaction reaches store(); any other status fails with
 * TRANSACTION_ERROR and storage is not touched.
 */
package io.mpos.offline.service;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.refund.transaction.TransactionStatusHandler;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class FinalizeOfflineService {
    private static final String TAG = "FinalizeOfflineService";

    private final DefaultTransaction transaction;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<Transaction> callback;

    private TransactionStatusHandler statusHandler;

    public FinalizeOfflineService(Transaction transaction,
                                  TransactionStorage storage,
                                  ReceiptFactory receiptBuilder,
                                  Callback<Transaction> callback) {
        this.transaction = (DefaultTransaction) transaction;
        this.storage = storage;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void attachReceipts(final DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
        transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
    }

    private void store() {
        // The accepted transaction gets its receipts before the insert, so the object that is
        // stored and the object passed to the callback both carry them. Success is reported only
        // after the insert succeeds.
        final DefaultTransaction accepted = statusHandler.accept();
        attachReceipts(accepted);
        storage.insertTransaction(accepted, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i(TAG, "transaction accepted");
                callback.onSuccess(accepted);
            }

            @Override
            public void onFailure(MposError error) {
                Log.d(TAG, "storing accepted transaction failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    public void start() {
        Log.i(TAG, "finalizing transaction");

        // The handler works on this copy, not on the instance given to the constructor.
        DefaultTransaction copy = new DefaultTransaction(
                transaction.getAmount(),
                transaction.getCurrency(),
                transaction.getType()
        );
        copy.mergeWithTransaction(transaction);

        statusHandler = new TransactionStatusHandler(copy);

        // The status check reads the original transaction, not the copy. For example, trying to
        // finalize an ACCEPTED transaction fails here with a message that names its status.
        if (transaction.getStatus() != TransactionStatus.PENDING) {
            Log.i(TAG, "Invalid transaction status: " + transaction.getStatus());
            callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Invalid transaction status: " + transaction.getStatus()));
        }
        else {
            store();
        }
    }
}
