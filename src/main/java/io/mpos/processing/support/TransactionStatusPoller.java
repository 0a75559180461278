/*
 * Polls for a transaction's details until its status is final or too many fetches fail, and
 * reports either outcome to a PollCallback. schedulePoll queues a StatusPollTask on a
 * single-thread scheduler after pollDelay. Each run fetches the details, and the result handler
 * either finishes or reschedules the same task: after pollDelay for a non-final status, or after
 * errorRetryDelay for a failure. The latest future for each identifier is kept in pendingPolls so
 * cancelPoll can cancel it.
 */
package io.mpos.processing.support;

import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TransactionStatusPoller implements StatusPollScheduler {

    /**
     * A single thread means at most one poll task runs at a time, across all identifiers.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Synchronized HashMap touched from caller and executor threads; callers rely on that access pattern.
     */
    private Map<String, ScheduledFuture<?>> pendingPolls = Collections.synchronizedMap(new HashMap<>());
    private TransactionFilterOperations transactionService;
    private Locale locale;
    private long errorRetryDelay;
    private long maxErrorCount;
    private long pollDelay;

    public TransactionStatusPoller(TransactionFilterOperations transactionService, Locale locale, long maxErrorCount, long pollDelay, long errorRetryDelay) {
        this.transactionService = transactionService;
        this.locale = locale;
        this.maxErrorCount = maxErrorCount;
        this.pollDelay = pollDelay;
        this.errorRetryDelay = errorRetryDelay;
    }

    @Override
    public void cancelPoll(String transactionIdentifier) {
        ScheduledFuture<?> schedule = pendingPolls.get(transactionIdentifier);
        if (schedule != null) {
            // cancel(true) interrupts the task if it is running; the entry stays in pendingPolls.
            schedule.cancel(true);
        }
    }

    @Override
    public void schedulePoll(String transactionIdentifier, PollCallback callback) {
        StatusPollTask task = new StatusPollTask(transactionIdentifier, callback);
        ScheduledFuture<?> future = executor.schedule(task, pollDelay, TimeUnit.MILLISECONDS);
        // A second schedulePoll for the same identifier replaces the stored future, so cancelPoll
        // then reaches only the newer task.
        pendingPolls.put(transactionIdentifier, future);
    }

    private class StatusPollTask implements Runnable {
        /**
         * Counts failed fetches over the task's whole life; a non-final success does not reset it.
         */
        private long errorCount = 0;
        private String transactionId;
        private PollCallback callback;

        public StatusPollTask(String transactionId, PollCallback callback) {
            this.transactionId = transactionId;
            this.callback = callback;
        }

        private void handleFailure(String transactionId, MposError error) {
            errorCount++;
            // give up once the error count reaches the limit, otherwise retry later
            if (errorCount == maxErrorCount) {
                pendingPolls.remove(transactionId);
                callback.onFailure(error);

            } else {
                ScheduledFuture<?> future = executor.schedule(this, errorRetryDelay, TimeUnit.MILLISECONDS);
                pendingPolls.put(this.transactionId, future);
            }
        }


        private void handleTransaction(String transactionId, Transaction transaction) {
            // A missing status is treated as not final, and polling continues.
            if (transaction.getStatus() != null && transaction.getStatus().isFinal()) {
                pendingPolls.remove(transactionId);
                callback.onFinalStatus(transaction);

            } else {
                ScheduledFuture<?> future = executor.schedule(this, pollDelay, TimeUnit.MILLISECONDS);
                pendingPolls.put(this.transactionId, future);
            }
        }

        @Override
        public void run() {
            // Results are dropped if the current thread is interrupted or the identifier differs
            // from this task's, so a cancelled or mismatched result neither reschedules nor
            // reports.
            transactionService.fetchTransactionDetails(transactionId, locale, new TransactionIdListener() {
                @Override
                public void failure(String transactionIdentifier, MposError error) {
                    if (!Thread.currentThread().isInterrupted() && StatusPollTask.this.transactionId.equals(transactionIdentifier)) {
                        handleFailure(transactionIdentifier, error);
                    }
                }

                @Override
                public void success(String transactionIdentifier, Transaction transaction, String s) {
                    if (!Thread.currentThread().isInterrupted() && StatusPollTask.this.transactionId.equals(transactionIdentifier)) {
                        handleTransaction(transactionIdentifier, transaction);
                    }
                }
            });
        }
    }
}
