/*
 * Persists Transactions as LocalOfflineTransactionDTO records keyed by transaction identifier,
 * converting each way with two converters that share one DTOConversionHelper and the given
 * DateFormat. Every public method runs on a Bolts background task, so several tasks can convert at
 * once. converterLock serialises all converter use, because java.text.DateFormat is not
 * thread-safe. A StorageException goes to onFailure via toMposError. A cancelled task or any other
 * exception reaches the callback through ResultContinuation.
 */
package io.mpos.storage2;

import bolts.Continuation;
import bolts.Task;

import io.mpos.net.tls.Callback;
import io.mpos.storage.DbCollection;
import io.mpos.storage.Record;
import io.mpos.storage.RecordList;
import io.mpos.storage.StorageException;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.OfflineTransactionDtoToTransactionConverter;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TransactionStorageImpl implements TransactionStorage {

    private final DbCollection<LocalOfflineTransactionDTO> store;

    /**
     * Both converters hold the same DTOConversionHelper and DateFormat, so call them only inside
     * synchronized (converterLock).
     */
    private final TransactionToOfflineTransactionDtoConverter transactionToDtoConverter;
    private final OfflineTransactionDtoToTransactionConverter dtoToTransactionConverter;
    /**
     * Guards every call into either converter. Store calls run outside it, so only conversion is
     * serialised between concurrent tasks.
     */
    private final Object converterLock = new Object();

    public TransactionStorageImpl(DbCollection<LocalOfflineTransactionDTO> store,DateFormat dateFormat) {
        this.store = store;
        DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();
        dtoToTransactionConverter = new OfflineTransactionDtoToTransactionConverter(dtoConversionHelper,dateFormat);
        transactionToDtoConverter = new TransactionToOfflineTransactionDtoConverter(dtoConversionHelper,dateFormat);
    }

    /**
     * INVALID_PARAMETER maps to PARAMETER_INVALID and NOT_FOUND to
     * TRANSACTION_REFERENCE_NOT_FOUND, both keeping the message. Every other code wraps the
     * exception. A lookup the store answers with NOT_FOUND therefore reaches the caller as
     * TRANSACTION_REFERENCE_NOT_FOUND.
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
    public void deleteTransactions(final int offset, final int limit, final Callback<Void> callback) {
        Log.i("TransactionsStorage","deleteTransactionsOffset:"+offset+" limit:"+limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Removes a positional window, not identifiers. offset and limit reach the
                    // store unchanged, in the same form queryTransactions reads.
                    store.deleteRange(offset, limit);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("TransactionsStorage","delete failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void queryTransactions(final int offset, final int limit, final boolean includeReceipts, final Callback<List<Transaction>> callback) {
        Log.i("TransactionsStorage","queryTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Records are converted one at a time, taking the lock per record so other
                    // tasks can convert in between. The list keeps the order of getRecords(), and
                    // a range with no records yields an empty list through onSuccess.
                    RecordList<LocalOfflineTransactionDTO> transactionRecords = store.fetchRange(offset, limit);
                    List<Transaction> localTransactionList = new ArrayList<>();

                    for (Record<LocalOfflineTransactionDTO> localTransactionRecord : transactionRecords.getRecords()) {
                        synchronized (converterLock) {
                            localTransactionList.add(dtoToTransactionConverter.createTransaction(localTransactionRecord.getValue(), includeReceipts));
                        }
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
    public void deleteAllTransactions(final Callback<Void> callback) {
        Log.i("TransactionsStorage","deleteAllTransactions");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Clears the whole collection in one store call rather than by range.
                    store.deleteAll();
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("TransactionsStorage","delete all failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void insertTransaction(final Transaction transaction, final Callback<Void> callback) {
        Log.i("TransactionsStorage","insertTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The cast requires a DefaultTransaction. Any other Transaction implementation
                    // throws ClassCastException, which the catch does not handle, so it arrives
                    // through ResultContinuation as INTERNAL_INCONSISTENCY.
                    DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                    LocalOfflineTransactionDTO localOfflineTransactionDTO;
                    synchronized (converterLock) {
                        localOfflineTransactionDTO = transactionToDtoConverter.createLocalOfflineTransactionDTO(defaultTransaction);
                    }

                    Record<LocalOfflineTransactionDTO> record = new Record<>(localOfflineTransactionDTO);
                    // The record key is the transaction's identifier. lookupTransaction and
                    // updateTransaction later address the same record with it.
                    store.insert(defaultTransaction.getIdentifier(), record);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("TransactionsStorage","insert failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }


    @Override
    public void lookupTransaction(final String transactionId, final boolean includeReceipt, final Callback<Transaction> callback) {
        Log.i("TransactionsStorage","lookupTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Fetches by the identifier used as key at insert and takes first() as that
                    // record. It is then converted under the lock, with includeReceipt passed
                    // straight to the converter.
                    RecordList<LocalOfflineTransactionDTO> transactionRecords = store.fetchById(transactionId);

                    Transaction transaction;
                    synchronized (converterLock) {
                        transaction= dtoToTransactionConverter.createTransaction(transactionRecords.first().getValue(),includeReceipt);
                    }
                    callback.onSuccess(transaction);
                } catch (StorageException ex) {
                    Log.d("TransactionsStorage","lookup failed");
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void updateTransaction(final Transaction transaction, final Callback<Void> callback) {
        Log.i("TransactionsStorage","updateTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Same conversion as insertTransaction, including the DefaultTransaction
                    // requirement and its failure path.
                    DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                    LocalOfflineTransactionDTO localOfflineTransactionDTO;
                    synchronized (converterLock) {
                        localOfflineTransactionDTO = transactionToDtoConverter.createLocalOfflineTransactionDTO(defaultTransaction);
                    }
                    Record<LocalOfflineTransactionDTO> record = new Record<>(localOfflineTransactionDTO);
                    // Addresses the record by the identifier insertTransaction used as its key,
                    // read here through the Transaction interface rather than the cast.
                    store.update(transaction.getIdentifier(), record);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("TransactionsStorage","update failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    /**
     * Reports only a cancelled or faulted task, since a normal completion has already reached the
     * callback inside call(). The error carries task.getError() in its message and through add().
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
