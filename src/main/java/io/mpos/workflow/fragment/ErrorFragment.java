/*
 * Handles a failed payment in three steps. It shows a generic error prompt on the accessory, then
 * queries the transaction processor through refundTransaction, then shows the final status with
 * its code and transaction type. Each step is started from the success callback of the one before
 * and first checks the shared status field, so releasing the fragment stops the chain at the next
 * step. A profiler measurement is opened in start. The overridden succeed and handleFailure close
 * it, so whichever outcome ends the chain also ends the measurement.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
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
import io.mpos.transactions.TransactionStatus;

/**
 * Shows a generic error on the accessory, registers the failed transaction and shows its final status.
 */
public class ErrorFragment extends WorkflowFragment {

    public ErrorFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    /**
     * Runs the generic error prompt, then the processor query, then the final-status prompt. Each
     * step starts only after the previous one succeeds.
     */
    private void showGenericError() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // displayPrompt receives a raw GenericOperationSuccessFailureListener. The Object-typed
        // onOperation methods therefore cast their arguments and forward them to the typed
        // onAccessory helpers, which hold the actual logic.
        AccessoryPromptHelper.displayPrompt(
                transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    public void onAccessoryFailure(Accessory accessory, MposError mposError) {
                        // If the error prompt cannot be shown, the flow stops here and the
                        // processor is never queried.
                        handleFailure(mposError);
                    }

                    public void onAccessorySuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        // The processor is queried only after the error prompt is shown.
                        checkServerResponse();
                    }

                    @Override
                    public void onOperationFailure(Object accessory, MposError mposError) {
                        onAccessoryFailure((Accessory) accessory, mposError);
                    }

                    @Override
                    public void onOperationSuccess(Object accessory, Object localizationPrompt) {
                        onAccessorySuccess((Accessory) accessory, (LocalizationPrompt) localizationPrompt);
                    }
                }, LocalizationPrompt.GENERIC_ERROR);
    }

    private void checkServerResponse() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The state is set before the processor call, so observers see AWAITING_COMPLETION while
        // the query runs.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        // The callback's transaction is not merged into this fragment's transaction on either
        // path.
        getTransactionProcessor().refundTransaction(transaction, getLocale(), new RefundListener() {
            @Override
            public void failure(Transaction transaction, MposError error) {
                // The processor error is forwarded unchanged, and no final status prompt is shown.
                handleFailure(error);
            }

            @Override
            public void success(Transaction transaction) {
                // The status is read from this fragment's own transaction, not the callback
                // argument. Only DECLINED or ERROR lead to the final prompt. Any other status is
                // reported as SERVER_INVALID_RESPONSE.
                if (ErrorFragment.this.transaction.getStatus() == TransactionStatus.DECLINED || ErrorFragment.this.transaction.getStatus() == TransactionStatus.ERROR) {
                    showCompletedStatus();
                } else {
                    handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                }
            }
        });
    }

    private void showCompletedStatus() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The status details code and transaction type are read when this call is made, which is
        // only after the processor query has succeeded.
        AccessoryPromptHelper.displayPrompt(
                transaction.getAccessory(),
                new GenericOperationSuccessFailureListener() {
                    // Failing to show the final status is ignored. The transaction is already
                    // registered, so the flow continues as if the prompt had been shown.
                    public void onAccessoryFailure(Accessory accessory, MposError mposError) {
                        // Passing null as the prompt is harmless here, because onAccessorySuccess
                        // never reads it.
                        onAccessorySuccess(accessory, (LocalizationPrompt) null);
                    }

                    public void onAccessorySuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        // The idle screen is refreshed before the fragment reports success and
                        // ends its measurement.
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
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "transaction error");
        // If the fragment was released before start, showGenericError returns at once. The
        // measurement opened above then stays open.
        showGenericError();
    }

    @Override
    protected void handleFailure(MposError mposError) {
        // The measurement is ended before super, so it is recorded even when a released fragment
        // no longer notifies the listener.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ERROR, mposError.toString());
        // The error's toString is used as the measurement's error text.
        super.handleFailure(mposError);
    }

    @Override
    protected void succeed() {
        // The success entry records the transaction and session identifiers so the measurement can
        // be matched to the registered transaction.
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ERROR, "registered transaction with id '" + transaction.getIdentifier() + "', session '" + transaction.getSessionIdentifier() + "'");
        super.succeed();
    }
}
