/*
 * Stores BackendMetricsDTO entries in a DbCollection under keys from IdentifierFactory, and reads
 * or deletes them by offset/limit range. The DTOs are stored and returned as they are, with no
 * conversion step. Each method hands its store call to a Bolts background task and returns at
 * once. A StorageException becomes an MposError via toMposError and goes to onFailure. A cancelled
 * task or any other exception reaches the callback through ResultContinuation as
 * INTERNAL_INCONSISTENCY.
 */
package io.mpos.storage2;

import bolts.Continuation;
import bolts.Task;

import io.mpos.net.tls.Callback;
import io.mpos.refund.transaction.IdentifierFactory;
import io.mpos.storage.DbCollection;
import io.mpos.storage.Record;
import io.mpos.storage.RecordList;
import io.mpos.storage.StorageException;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MetricsStorageImpl implements MetricsStorage {

    private final DbCollection<BackendMetricsDTO> store;
    /**
     * Keys come only from this factory, and callers never pass one. Entries are therefore
     * addressed by position through fetchRange and deleteRange, not by key.
     */
    private final IdentifierFactory metricsKeyFactory;

    public MetricsStorageImpl(DbCollection<BackendMetricsDTO> store) {
        this.store = store;
        metricsKeyFactory = new IdentifierFactory();
    }

    /**
     * INVALID_PARAMETER becomes PARAMETER_INVALID and NOT_FOUND becomes
     * TRANSACTION_REFERENCE_NOT_FOUND, both keeping the message. All other codes wrap the
     * exception itself.
     */
    private MposError toMposError(StorageException ex) {
        switch (ex.getCode()) {
            case INVALID_PARAMETER:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, ex.getMessage());
            case NOT_FOUND:
                return new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, ex.getMessage());
            case INSERT_FAILED:
            case READ_FAILED:
            case UPDATE_FAILED:
            case DELETE_FAILED:
                return new DefaultMposError(ex);
            default:
                return new DefaultMposError(ex);
        }
    }


    @Override
    public void queryMetrics(final int offset, final int limit, final Callback<List<BackendMetricsDTO>> callback) {
        Log.i("MetricsStorage", "queryMetrics-offset:" + offset + " limit:" + limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // offset and limit go to fetchRange unchanged. Each Record's value is copied
                    // into a new list in the order getRecords() yields them, so if the store
                    // returns no records, onSuccess gets an empty list.
                    RecordList<BackendMetricsDTO> transactionRecords = store.fetchRange(offset, limit);
                    List<BackendMetricsDTO> localTransactionList = new ArrayList<>();

                    for (Record<BackendMetricsDTO> backendMetricsRecord : transactionRecords.getRecords()) {
                        localTransactionList.add(backendMetricsRecord.getValue());
                    }

                    callback.onSuccess(localTransactionList);
                } catch (StorageException ex) {
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void insertMetrics(final BackendMetricsDTO metrics, final Callback<Void> callback) {
        Log.i("MetricsStorage", "insertMetrics");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Record<BackendMetricsDTO> record = new Record<>(metrics);
                    // Each call asks the factory for a new key, so the key never depends on the
                    // DTO's contents.
                    store.insert(metricsKeyFactory.createKey(), record);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("MetricsStorage", "insert failed:" + ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void deleteMetrics(final int offset, final int limit, final Callback<Void> callback) {
        Log.i("MetricsStorage", "deleteMetrics-offset:" + offset + " limit:" + limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Takes the same offset and limit form as queryMetrics and passes both to the
                    // store unchanged.
                    store.deleteRange(offset, limit);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("MetricsStorage", "delete failed:" + ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    /**
     * Runs after each background call and acts only when the task was cancelled or faulted, that
     * is, when call() threw something other than StorageException. It then reports
     * INTERNAL_INCONSISTENCY, carrying task.getError() in the message and through add().
     */
    private class ResultContinuation<T> implements Continuation<Void, Void> {

        private Callback<T> callback;

        ResultContinuation(Callback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Void then(Task<Void> task) throws Exception {
            if (task.isCancelled() || task.isFaulted()) {
                DefaultMposError mposError = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Transaction storage error:"+task.getError());
                mposError.add(task.getError());
                callback.onFailure(mposError);
            }
            return null;
        }

    }

}
