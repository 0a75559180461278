/*
 * Runs an abort as a chain of asynchronous steps, each started from the previous step's success
 * callback. Every step returns at once if the fragment's status is ABORT. Failures go through
 * handleFailure and success through succeed, and both overrides close the profiler measurement
 * that start opened.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * Aborts a transaction in three steps: show the aborting prompt, ask the processor for the final
 * state, then show the completed status and reset the idle screen. Each step starts only after the
 * previous one succeeds. The run is timed under TRANSACTION_PROCESSING_ABORT.
 */
public class AbortFragment extends WorkflowFragment {

    public AbortFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    private void showAbortingPrompt() {
        // Each step checks this first, so an aborted fragment makes no further accessory or
        // processor call.
        if (status == FragmentState.ABORT) {
            return;
        }
        // The state is set before the prompt, so observers see AWAITING_COMPLETION while the
        // accessory shows the aborting message.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        AccessoryPromptHelper.displayPrompt(
                transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    // Not an interface method; it exists as the typed target of onOperationFailure
                    // below.
                    public void onAccessoryFailure(Accessory accessory, MposError mposError) {
                        // If the aborting prompt cannot be shown, the flow stops and the processor
                        // is never queried.
                        handleFailure(mposError);
                    }

                    public void onAccessorySuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        checkAbortStatus();
                    }

                    @Override
                    public void onOperationFailure(Object accessory, MposError mposError) {
                        // Generic callbacks deliver Object arguments. They are cast and forwarded
                        // to the typed handlers above.
                        onAccessoryFailure((Accessory) accessory, mposError);
                    }

                    @Override
                    public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                        onAccessorySuccess((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
                    }
                }, LocalizationPrompt.TRANSACTION_ABORTING, transaction.getType());
    }

    private void checkAbortStatus() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The processor is queried through refundTransaction, and its transaction is merged into
        // this one in both outcomes.
        getTransactionProcessor().refundTransaction(transaction, getLocale(), new RefundListener() {
            @Override
            public void failure(Transaction transaction, MposError error) {
                // The merge happens before the failure is reported, so any details that came back
                // with the error are kept on the transaction.
                AbortFragment.this.transaction.mergeWithTransaction(transaction);
                handleFailure(error);
            }

            @Override
            public void success(Transaction transaction) {
                AbortFragment.this.transaction.mergeWithTransaction(transaction);
                // The status is read after the merge. DECLINED, ERROR and ABORTED all count as a
                // completed abort. Any other status is reported as SERVER_INVALID_RESPONSE.
                switch (AbortFragment.this.transaction.getStatus()) {
                    case DECLINED:
                    case ERROR:
                    case ABORTED:
                        showCompletedStatus();
                        break;
                    default:
                        // A status other than DECLINED, ERROR or ABORTED makes the whole abort
                        // fail, even though the processor call succeeded.
                        handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                }
            }
        });
    }

    /**
     * Shows the final status using the status details code that the merge left on the transaction.
     */
    private void showCompletedStatus() {
        if (status == FragmentState.ABORT) {
            return;
        }
        AccessoryPromptHelper.displayPrompt(
                transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    public void onAccessoryFailure(Accessory accessory, MposError mposError) {
                        // Failing to show the final status is ignored. The abort is already
                        // settled, so the flow continues as if the prompt had been shown.
                        onAccessorySuccess(accessory, (LocalizationPrompt) null);
                    }

                    public void onAccessorySuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        // The idle screen is reset before succeed, so the listener is notified
                        // after the accessory has been told to return to idle.
                        updateIdleScreen();
                        succeed();
                    }

                    @Override
                    public void onOperationFailure(Object accessory, MposError mposError) {
                        onAccessoryFailure((Accessory) accessory, mposError);
                    }

                    @Override
                    public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                        onAccessorySuccess((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
                    }
                }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }

    @Override
    public void start() {
        // This measurement is ended by the succeed and handleFailure overrides below.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction");
        showAbortingPrompt();
    }

    @Override
    protected void handleFailure(MposError mposError) {
        // The measurement is ended before super, so it is recorded even when a released fragment
        // no longer notifies the listener.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ABORT, mposError.toString());
        super.handleFailure(mposError);
    }

    @Override
    protected void succeed() {
        // Closes the measurement opened in start before the base class reports success.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ABORT, "aborting transaction successful");
        super.succeed();
    }
}
