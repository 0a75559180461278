/*
 * Submits stored offline transactions to the backend in repeated rounds on a background task, and
 * collects the backend's per-transaction results across rounds. Each round queries the store with
 * (0, 50, true), sends the batch under this instance's session id, adds the returned
 * SubmittedTransaction entries to the running list, deletes the same range and queries again. A
 * query failing with TRANSACTION_REFERENCE_NOT_FOUND ends the run as success; other failures go to
 * handleError. Either way the listener receives the whole list, so results from earlier rounds are
 * reported even when a later round fails.
 */
package io.mpos.workflows;

import bolts.Continuation;
import bolts.Task;

import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.OfflineSubmitListener;
import io.mpos.storage2.TransactionStorage;
import io.mpos.net.tls.Callback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.offline.process.SubmittedTransactionsConverter;
import io.mpos.refund.transaction.IdentifierFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SubmitTransactionsWorkflow {
    private final TransactionOperations service;
    private final TransactionStorage store;
    private final SubmitTransactionsBatchListener listener;
    /**
     * Grows across rounds and is not reset by run; every listener call receives this same list
     * object.
     */
    private List<SubmittedTransaction> submittedTransactions = new ArrayList<SubmittedTransaction>();
    /**
     * Latest queried batch; both submitTransactions and handleError read it.
     */
    private List<Transaction> transactions;
    /**
     * Generated once per instance, so every round is submitted under the same session id.
     */
    private final String sessionId;

    public SubmitTransactionsWorkflow(final TransactionOperations service, final TransactionStorage store, final SubmitTransactionsBatchListener listener) {
        super();
        this.service = service;
        this.store = store;
        this.listener = listener;
        this.sessionId = new IdentifierFactory().generateIdentifier();
    }

    private void deleteTransactions(final Callback<Void> callback) {
        // Same (0, 50) arguments as the query, so the removed range matches the batch just read.
        this.store.deleteTransactions(0, 50, callback);
    }

    /**
     * Only a malformed-batch error removes stored data. Any other error, including server or
     * delete failures, leaves the transactions in the store for a later run and reports just the
     * entries collected so far.
     */
    private void handleError(final MposError error) {
        if (error.getErrorType() == ErrorType.SERVER_OFFLINE_BATCH_MALFORMED) {
            // a malformed batch is removed from the store and still reported as submitted transactions
            List<SubmittedTransaction> cantBeSubmitted = new SubmittedTransactionsConverter(this.transactions).toSubmittedTransactions();

            // The delete result is not awaited or checked, so the listener is called before the
            // store is cleaned up.
            this.deleteTransactions(new Callback<Void>() {
                @Override
                public void onSuccess(final Void data) {
                    // do nothing
                }

                @Override
                public void onFailure(final MposError error) {
                    // do nothing
                }
            });

            this.submittedTransactions.addAll(cantBeSubmitted);
        }

        this.listener.onSubmitTransactionsBatchCompleted(this.submittedTransactions, error);
    }

    private void queryTransactions() {
        Log.d("SubmitTxWorkflow", "queryTransactions");
        this.store.queryTransactions(0, 50, true, new Callback<List<Transaction>>() {

            @Override
            public void onSuccess(final List<Transaction> data) {
                Log.d("SubmitTxWorkflow", "queried " + data.size() + " transactions");
                SubmitTransactionsWorkflow.this.transactions = data;
                SubmitTransactionsWorkflow.this.submitTransactions();
            }

            @Override
            public void onFailure(final MposError error) {
                // An empty store is signalled with this error type and ends the run with a null
                // error.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == error.getErrorType()) {
                    Log.d("SubmitTxWorkflow", "no more transaction present");
                    SubmitTransactionsWorkflow.this.notifyCompleted();
                    return;
                }

                SubmitTransactionsWorkflow.this.handleError(error);
            }
        });
    }

    private void submitTransactions() {
        Log.d("SubmitTxWorkflow", "submitTransactions");
        this.service.submitOfflineTransactions(this.sessionId, this.transactions, new OfflineSubmitListener() {
            @Override
            public void success(final List<SubmittedTransaction> submittedTransactions) {
                Log.d("SubmitTxWorkflow", "submitted " + submittedTransactions.size() + " transactions");
                // Results are added before the delete, so they are still reported if the delete
                // then fails.
                SubmitTransactionsWorkflow.this.submittedTransactions.addAll(submittedTransactions);

                SubmitTransactionsWorkflow.this.deleteTransactions(new Callback<Void>() {
                    @Override
                    public void onSuccess(final Void data) {
                        // Only a successful delete starts the next round; a failed delete ends the
                        // run through handleError.
                        SubmitTransactionsWorkflow.this.queryTransactions();
                    }

                    @Override
                    public void onFailure(final MposError error) {
                        SubmitTransactionsWorkflow.this.handleError(error);
                    }
                });
            }

            @Override
            public void failure(final MposError error) {
                Log.d("SubmitTxWorkflow", "submission failure: " + error);
                SubmitTransactionsWorkflow.this.handleError(error);
            }
        });
    }

    private void notifyCompleted() {
        this.listener.onSubmitTransactionsBatchCompleted(this.submittedTransactions, null);
    }

    /**
     * The query starts on a Bolts background thread; the continuation turns a faulted or cancelled
     * task into a DefaultMposError and passes it to handleError.
     */
    public void run() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                SubmitTransactionsWorkflow.this.queryTransactions();

                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    SubmitTransactionsWorkflow.this.handleError(error);
                }

                return null;
            }
        });
    }
}
