/*
 * Runs the transaction operations the offline mode supports as background tasks against local
 * storage, and rejects every other operation by throwing at once. Each supported method follows
 * one pattern: Task.callInBackground builds an offline service and calls start(). The service's
 * Callback forwards its outcome to the caller's listener. A continueWith step turns a cancelled or
 * faulted task into a DefaultMposError and reports that through the same listener. The four
 * constructor fields are shared by all calls; none of the methods writes to them.
 */
package io.mpos.offline;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.net.tls.Callback;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.ConfigurationListener;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.operations.listeners.CreateTransactionListener;
import io.mpos.operations.listeners.DccListener;
import io.mpos.operations.listeners.OfflineSubmitListener;
import io.mpos.operations.listeners.PaymentListener;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.ReverseListener;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.operations.listeners.PrepareTransactionListener;
import io.mpos.offline.service.ExecuteOfflineService;
import io.mpos.offline.service.FinalizeOfflineService;
import io.mpos.offline.service.RefundOfflineService;
import io.mpos.offline.service.RegisterOfflineService;
import io.mpos.offline.service.MetricsOfflineService;
import io.mpos.offline.service.VoidOfflineService;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Transaction operations for the offline mode. Supported operations run in the background
 * against local storage; the others throw.
 */
public class OfflineTxProcessor extends TransactionOperations {

    /**
     * Read only by createTransaction, where it is handed to RegisterOfflineService.
     */
    private final Configuration configuration;
    /**
     * Gives the metrics storage to initialize and the transaction storage to confirmTransaction,
     * authorizeTransaction, refundTransaction and voidTransaction; createTransaction does not use
     * it.
     */
    private final StorageManagerApi dataStore;
    /**
     * Passed to the execute, finalize, void and refund services; registration does not receive it.
     */
    private final ReceiptFactory receiptFactory;
    /**
     * Read only by confirmTransaction, which passes it to ExecuteOfflineService.
     */
    private final ProviderMode providerMode;

    /**
     * Stores its arguments as given, with no null checks; provider goes only to the superclass.
     */
    public OfflineTxProcessor(Configuration configuration, StorageManagerApi dataStore, ReceiptFactory receiptFactory, ProviderMode providerMode, Provider provider) {
        super(provider);
        this.configuration = configuration;
        this.dataStore = dataStore;
        this.receiptFactory = receiptFactory;
        this.providerMode = providerMode;
    }

    /**
     * Setup here consists only of running MetricsOfflineService over the stored metrics; it
     * fetches no configuration. On success the listener receives this processor as the source and
     * a null result.
     */
    @Override
    public void initialize(final GenericOperationSuccessFailureListener<TransactionOperations,Void> listener) {
        Log.d("OfflineTxProcessor","sendMetrics");

        // The Callable always returns null. The listener learns the real outcome only through the
        // service's Callback, never through the task's result.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new MetricsOfflineService(dataStore.getMetricsStorage(), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        listener.onOperationSuccess(OfflineTxProcessor.this, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.onOperationFailure(OfflineTxProcessor.this, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.onOperationFailure(OfflineTxProcessor.this, error);
                }
                return null;
            }
        });
    }

    /**
     * Every unsupported operation throws synchronously to the caller and never calls its listener,
     * so a caller must catch the exception rather than wait for a callback.
     */
    @Override
    public void fetchDcc(Transaction transaction, DccListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void startTransaction(Transaction transaction, TransactionCallback listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void startTransactionWithAccount(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionCallback listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    /**
     * Runs ExecuteOfflineService, the only service that receives providerMode. Success passes on
     * the Transaction the service returns. Both failure paths report the original argument,
     * because the Callback's failure carries no transaction.
     */
    @Override
    public void confirmTransaction(final Transaction transaction, Locale locale, final TransactionCallback listener) {
        Log.d("OfflineTxProcessor","executeTransaction");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new ExecuteOfflineService(transaction, providerMode, dataStore.getTransactionStorage(), receiptFactory, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        listener.success(result);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(transaction, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(transaction, error);
                }
                return null;
            }
        });
    }

    /**
     * Runs FinalizeOfflineService on the given transaction with transaction storage and receipts;
     * there is no provider mode here.
     */
    @Override
    public void authorizeTransaction(final  Transaction transaction, Locale locale, final ConfirmationListener listener) {
        Log.d("OfflineTxProcessor","finalizeTransaction");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new FinalizeOfflineService(transaction, dataStore.getTransactionStorage(), receiptFactory, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        listener.success(result);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(transaction, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(transaction, error);
                }
                return null;
            }
        });
    }

    /**
     * Runs VoidOfflineService over the passed Transaction. Failures are reported with that same
     * Transaction object, both from the service and from a faulted task.
     */
    @Override
    public void refundTransaction(final Transaction transaction, Locale locale, final RefundListener listener) {
        Log.d("OfflineTxProcessor","voidTransaction");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new VoidOfflineService(transaction, dataStore.getTransactionStorage(), receiptFactory, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        listener.success(result);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(transaction, error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(transaction, error);
                }
                return null;
            }
        });
    }

    /**
     * Runs RegisterOfflineService from the parameters and configuration alone, without touching
     * storage or receipts; locale is not accepted by this operation.
     */
    @Override
    public void createTransaction(final TransactionParameters parameters, final CreateTransactionListener listener) {
        Log.d("OfflineTxProcessor","registerTransaction");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new RegisterOfflineService(parameters, configuration, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        // The listener's second argument is always null here.
                        listener.success(result, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure(error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(error);
                }
                return null;
            }
        });
    }

    @Override
    public void prepareTransaction(TransactionParameters parameters, Locale locale, PrepareTransactionListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void payTransaction(TransactionParameters parameters, Locale locale, PaymentListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void reverseTransaction(TransactionParameters parameters, Locale locale, ReverseListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void fetchTransactionById(String id, TransactionIdListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    /**
     * Submitting and sending metrics are rejected here, even though initialize runs
     * MetricsOfflineService against local storage.
     */
    @Override
    public void submitOfflineTransactions(String batchIdentifier, List<Transaction> transactions, OfflineSubmitListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void sendMetrics(List<BackendMetricsDTO> metrics, GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public void fetchConfiguration(Locale locale, ConfigurationListener listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    /**
     * Unlike refundTransaction, this works from TransactionParameters rather than a Transaction,
     * and it runs RefundOfflineService. The locale is not forwarded to it.
     */
    @Override
    public void voidTransaction(final TransactionParameters parameters, Locale locale, final PaymentListener listener) {
        Log.d("OfflineTxProcessor","refundTransactions");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                new RefundOfflineService(parameters, dataStore.getTransactionStorage(), receiptFactory, new Callback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction result) {
                        listener.success(result);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        // The failure callback takes only the error, because this method has no
                        // Transaction to report; the continuation below does the same.
                        listener.failure(error);
                    }
                }).start();
                return null;
            }
        }).continueWith(new Continuation<Void,Void>() {
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.failure(error);
                }
                return null;
            }
        });
    }

}
