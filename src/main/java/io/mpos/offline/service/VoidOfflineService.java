/*
 * Voids an offline transaction that ended without success by storing a copy of it with new
 * receipts. start() switches on the current status. DECLINED, ERROR and ABORTED lead to
 * storeVoid(), while the other listed statuses fail with TRANSACTION_ERROR and nothing is stored.
 */
package io.mpos.offline.service;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class VoidOfflineService {

    private final DefaultTransaction transaction;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<Transaction> callback;

    public VoidOfflineService(Transaction transaction, TransactionStorage storage, ReceiptFactory receiptBuilder, Callback<Transaction> callback) {
        this.transaction = (DefaultTransaction) transaction;
        this.storage = storage;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void attachReceipts(final DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
        transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
    }

    private void storeVoid() {
        // The copy starts from amount, currency and type and then takes over the rest of the
        // original. The object that is stored and returned is therefore this new instance, not the
        // one given to the constructor.
        final DefaultTransaction voidTransaction = new DefaultTransaction(
                transaction.getAmount(),
                transaction.getCurrency(),
                transaction.getType()
        );
        voidTransaction.mergeWithTransaction(transaction);

        attachReceipts(voidTransaction);
        // A new record is inserted rather than the original being updated. The caller receives the
        // copy only after the insert succeeds.
        storage.insertTransaction(voidTransaction, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("VoidOfflineService", "voided transaction");
                callback.onSuccess(voidTransaction);
            }

            @Override
            public void onFailure(MposError error) {
                Log.i("VoidOfflineService", "storing voided transaction failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    public void start() {
        Log.i("VoidOfflineService", "voiding transaction");
        TransactionStatus status = transaction.getStatus();
        switch (status) {
            case DECLINED:
            case ERROR:
            case ABORTED:
                storeVoid();
                break;
            // Transactions that succeeded or are still open, such as APPROVED or PENDING, cannot
            // be voided here. The error message names the status.
            case UNKNOWN:
            case INITIALIZED:
            case INCONCLUSIVE:
            case ACCEPTED:
            case APPROVED:
            case PENDING:
                Log.i("VoidOfflineService", "Invalid transaction status: " + status);
                callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Invalid transaction status: " + status));
                break;
        }
    }
}
