/*
 * Uploads stored metrics to the backend in repeated rounds on a background task. queryMetrics
 * reads the queue with arguments (0, 50) into the metrics field. submitMetrics sends that list,
 * and after the backend accepts it, the same range is deleted and queryMetrics runs again. The
 * loop ends normally when the query fails with TRANSACTION_REFERENCE_NOT_FOUND, and the listener
 * then gets a null error. Any other failure goes through handleError, which reports that error to
 * the listener.
 */
package io.mpos.workflows;

import bolts.Continuation;
import bolts.Task;

import io.mpos.operations.TransactionOperations;
import io.mpos.storage2.MetricsStorage;
import io.mpos.net.tls.Callback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.listener.SubmitMetricsBatchListener;

import java.util.List;
import java.util.concurrent.Callable;

public class SubmitMetricsWorkflow {
    private final TransactionOperations service;
    private final MetricsStorage queue;
    private final SubmitMetricsBatchListener listener;
    /**
     * Batch read by the latest query; submitMetrics takes no parameters and sends this field.
     */
    private List<BackendMetricsDTO> metrics;

    public SubmitMetricsWorkflow(final TransactionOperations service, final MetricsStorage queue, final SubmitMetricsBatchListener listener) {
        super();
        this.service = service;
        this.queue = queue;
        this.listener = listener;
    }

    private void deleteSubmittedMetrics(final Callback<Void> callback) {
        // Uses the same (0, 50) arguments as queryMetrics, so the range removed matches the range
        // that was read.
        this.queue.deleteMetrics(0, 50, callback);
    }

    /**
     * Server unavailable or timeout keeps the batch for a later run. Any other error deletes it so
     * it is not resent, and the outcome of that delete is ignored. The listener is told the error
     * without waiting for the delete to finish.
     */
    private void handleError(final MposError error) {
        final ErrorType errorType = error.getErrorType();

        if (this.isServerError(errorType) == false) {
            this.deleteSubmittedMetrics(new Callback<Void>() {
                @Override
                public void onSuccess(final Void data) {
                    // do nothing
                }

                @Override
                public void onFailure(final MposError error) {
                    // do nothing
                }
            });
        }

        this.listener.onSubmitMetricsBatchCompleted(error);
    }

    private boolean isServerError(final io.mpos.errors.ErrorType errorType) {
        return errorType == ErrorType.SERVER_UNAVAILABLE || errorType == ErrorType.SERVER_TIMEOUT;
    }

    private void queryMetrics() {
        Log.d("SubmitMetricsWorkflow", "queryMetrics");
        this.queue.queryMetrics(0, 50, new Callback<List<BackendMetricsDTO>>() {
            @Override
            public void onSuccess(final List<BackendMetricsDTO> data) {
                Log.d("SubmitMetricsWorkflow", "queried " + data.size() + " metrics");
                SubmitMetricsWorkflow.this.metrics = data;
                SubmitMetricsWorkflow.this.submitMetrics();
            }

            @Override
            public void onFailure(final MposError error) {
                // An empty queue is signalled with this error type and counts as normal
                // completion, not failure.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == error.getErrorType()) {
                    Log.d("SubmitMetricsWorkflow", "no more metrics present");
                    SubmitMetricsWorkflow.this.notifyCompleted();
                    return;
                }

                SubmitMetricsWorkflow.this.handleError(error);
            }
        });
    }

    private void submitMetrics() {
        Log.d("SubmitMetricsWorkflow", "submitMetrics");
        this.service.sendMetrics(this.metrics, new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
            @Override
            public void onOperationFailure(final TransactionOperations operations, final MposError error) {
                SubmitMetricsWorkflow.this.handleError(error);
            }

            @Override
            public void onOperationSuccess(final TransactionOperations operations, final Void result) {
                // The batch is deleted only after the backend accepted it, so a failed send leaves
                // handleError to decide whether the metrics stay.
                SubmitMetricsWorkflow.this.deleteSubmittedMetrics(new Callback<Void>() {
                    @Override
                    public void onSuccess(final Void data) {
                        SubmitMetricsWorkflow.this.queryMetrics();
                    }

                    @Override
                    public void onFailure(final MposError error) {
                        // A failed delete stops the loop; since the error is not a server error,
                        // handleError tries the delete once more.
                        SubmitMetricsWorkflow.this.handleError(error);
                    }
                });
            }
        });
    }

    private void notifyCompleted() {
        this.listener.onSubmitMetricsBatchCompleted(null);
    }

    /**
     * queryMetrics runs on a Bolts background thread. The continuation sees only an exception
     * thrown by, or cancellation of, that call; errors reported through callbacks reach
     * handleError directly.
     */
    public void run() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                SubmitMetricsWorkflow.this.queryMetrics();

                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    // Wraps the task's exception so the fault reaches the listener through the
                    // same handleError path.
                    MposError error = new DefaultMposError(task.getError());
                    SubmitMetricsWorkflow.this.handleError(error);
                }

                return null;
            }
        });
    }
}
