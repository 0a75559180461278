/*
 * Serves transaction lookups in the offline mode from local storage, running each supported query
 * as a background task. A lookup builds a storage service, and its Callback passes the result to
 * the caller's listener along with the request arguments. A continueWith step reports a cancelled
 * or faulted task as a DefaultMposError through the same listener. Receipt fetching is rejected by
 * throwing at once.
 */
package io.mpos.offline;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.net.tls.Callback;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.listeners.FilterListener;
import io.mpos.operations.listeners.ReceiptListener;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.offline.service.GetOfflineTransactionService;
import io.mpos.offline.service.ListOfflineService;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Transaction lookups for the offline mode, served from local storage in the background.
 */
public class OfflineTxSearchProcessor extends TransactionFilterOperations {

    /**
     * Only its transaction storage is used, by both the list and the detail lookup.
     */
    private final StorageManagerApi dataStore;
    /**
     * Passed to both services so they can attach receipts to the transactions they return.
     */
    private final ReceiptFactory receiptFactory;

    public OfflineTxSearchProcessor(Provider provider, StorageManagerApi dataStore, ReceiptFactory receiptFactory) {
        super(provider);
        this.dataStore = dataStore;
        this.receiptFactory = receiptFactory;
    }

    /**
     * The filter parameters and locale are never given to ListOfflineService; the filter is only
     * echoed back to the listener. Example: offset 20, limit 10 and includeReceipts true reach the
     * service as (storage, 20, 10, true, receiptFactory, callback). The listener then gets back
     * (filterParameters, true, 20, 10, result).
     */
    @Override
    public void fetchTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit, Locale locale, final FilterListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                // offset, limit and includeReceipts are passed to the task in a different order than they were received.
                new ListOfflineService(dataStore.getTransactionStorage(), offset, limit, includeReceipts, receiptFactory, new Callback<List<Transaction>>() {
                    @Override
                    public void onSuccess(List<Transaction> result) {
                        listener.success(filterParameters, includeReceipts, offset, limit, result);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(filterParameters, includeReceipts, offset, limit, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(filterParameters, includeReceipts, offset, limit, error);
                }
                return null;
            }
        });
    }

    /**
     * Throws synchronously without calling the listener.
     */
    @Override
    public void fetchReceipt(String transactionIdentifier, String emailAddress, Locale locale, ReceiptListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    /**
     * Looks up one transaction by identifier through GetOfflineTransactionService; locale is
     * ignored. Success echoes the identifier and always passes null as the third listener
     * argument. Failures from the service or from a faulted task both report the identifier.
     */
    @Override
    public void fetchTransactionDetails(final String transactionIdentifier, Locale locale, final TransactionIdListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new GetOfflineTransactionService(transactionIdentifier, dataStore.getTransactionStorage(), receiptFactory, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        listener.success(transactionIdentifier, result, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(transactionIdentifier, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(transactionIdentifier, error);
                }
                return null;
            }
        });
    }

}
