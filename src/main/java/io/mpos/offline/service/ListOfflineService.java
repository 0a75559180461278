/*
 * Reads one page of stored offline transactions and hands the list to the callback, attaching
 * receipts to each entry first if asked to. offset and limit go to storage unchanged, and query
 * errors are forwarded as they are.
 */
package io.mpos.offline.service;

import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.storage2.TransactionStorage;
import io.mpos.transactions.Transaction;

import java.util.List;

public class ListOfflineService {
    private final int offset;

    private final int limit;

    /**
     * When false, the transactions are returned with whatever receipt fields storage left on them.
     */
    private final boolean withReceipts;

    private final TransactionStorage storage;

    private final ReceiptFactory receiptBuilder;

    private final Callback<List<Transaction>> callback;

    public ListOfflineService(TransactionStorage storage,
                              int offset,
                              int limit,
                              boolean withReceipts,
                              ReceiptFactory receiptBuilder,
                              Callback<List<Transaction>> callback) {
        this.storage = storage;
        this.offset = offset;
        this.limit = limit;
        this.withReceipts = withReceipts;
        this.receiptBuilder = receiptBuilder;
        this.callback = callback;
    }

    private void attachReceipts(List<Transaction> transactions) {
        // Each entry is cast to DefaultTransaction so its receipts can be set. An empty list skips
        // the loop and is still delivered through onSuccess.
        for (Transaction transaction : transactions) {
            DefaultTransaction t = (DefaultTransaction) transaction;
            t.setCustomerReceipt(receiptBuilder.createCustomerReceipt(transaction));
            t.setMerchantReceipt(receiptBuilder.createMerchantReceipt(transaction));
        }
    }

    public void start() {
        // The third argument is false for every page, and the paging itself is left to storage.
        storage.queryTransactions(offset, limit, false, new Callback<List<Transaction>>() {
            @Override
            public void onSuccess(List<Transaction> transactions) {
                if (withReceipts) {
                    attachReceipts(transactions);
                }
                callback.onSuccess(transactions);
            }

            @Override
            public void onFailure(MposError error) {
                callback.onFailure(error);
            }
        });
    }
}
