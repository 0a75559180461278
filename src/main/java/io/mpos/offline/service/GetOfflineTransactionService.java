/*
 * Looks up one stored offline transaction by its identifier, attaches newly built customer and
 * merchant receipts, and passes it to the callback. Lookup failures are forwarded unchanged.
 */
package io.mpos.offline.service;

import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;

public class GetOfflineTransactionService {

    private final String identifier;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<Transaction> callback;

    public GetOfflineTransactionService(String identifier,
                                        TransactionStorage storage,
                                        ReceiptFactory receiptBuilder,
                                        Callback<Transaction> callback) {
        this.identifier = identifier;
        this.storage = storage;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void attachReceipts(Transaction transaction) {
        // The cast requires storage to return DefaultTransaction instances, because the receipt
        // setters are called on that type.
        DefaultTransaction t = (DefaultTransaction) transaction;
        t.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
        t.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
    }

    public void start() {
        // Receipts are built on every successful lookup, before the caller is told, so the caller
        // always gets a transaction with both receipt fields set.
        storage.lookupTransaction(identifier, false, new Callback<Transaction>() {
            @Override
            public void onSuccess(Transaction transaction) {
                attachReceipts(transaction);
                callback.onSuccess(transaction);
            }

            @Override
            public void onFailure(MposError error) {
                callback.onFailure(error);
            }
        });
    }
}
