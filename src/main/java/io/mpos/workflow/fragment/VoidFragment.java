/*
 * Completes a transaction that ends in a void. Each step runs from the previous step's success
 * callback and returns early once the fragment is released. The processor's answer is merged into
 * the fragment's transaction before its status is checked, and the closing status prompt ends in
 * decline rather than succeed. A TRANSACTION_PROCESSING_VOID measurement opened in start is closed
 * either when that prompt succeeds or in the handleFailure override.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

/**
 * Shows a completion prompt, then calls refundTransaction. Only a merged status of DECLINED or
 * ERROR leads to the void prompt and decline(). Any other status is handled as an invalid server
 * response.
 */
public class VoidFragment extends WorkflowFragment {

    public VoidFragment(DefaultTransaction transaction, AbstractPaymentWorkflow core, DefaultPaymentListener callback) {
        super(transaction, core, callback);
    }

    private void requestCompletion() {
        if (status == FragmentState.ABORT) return;

        // Sent before the prompt, so observers see AWAITING_COMPLETION while it is shown.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);

        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // With quick chip enabled and a card still inserted, the prompt also asks for card
        // removal; otherwise COMPLETING_TRANSACTION is shown.
        boolean cardPresent = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

        AccessoryPromptHelper.displayPromptText(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                // A display error ends the flow before the processor is queried. The override
                // below records it against the void measurement.
                handleFailure(mposError);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                processCompletion();
            }
        }, cardPresent ? LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING : LocalizationPrompt.COMPLETING_TRANSACTION);

    }

    private void processCompletion() {
        if (status == FragmentState.ABORT) return;
        // The callback's transaction is t; transaction is this fragment's field, so the merges
        // below update the fragment's own copy.
        getTransactionProcessor().refundTransaction(transaction, getLocale(), new RefundListener() {
            @Override
            public void success(Transaction t) {

                // The status check below reads the merged transaction, so the merge must happen
                // first.
                transaction.mergeWithTransaction(t);

                if (transaction.getStatus() == TransactionStatus.DECLINED
                        || transaction.getStatus() == TransactionStatus.ERROR) {
                    requestVoid();
                } else {
                    // A successful call whose status is anything else is still treated as a
                    // failure.
                    handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                }
            }

            @Override
            public void failure(Transaction t, MposError e) {
                // The failed result is merged too, so the transaction reflects what the server
                // returned.
                transaction.mergeWithTransaction(t);
                handleFailure(e);
            }
        });
    }

    private void requestVoid() {
        if (status == FragmentState.ABORT) return;


        // Both prompt outcomes refresh the idle screen and decline. A display error does not stop
        // the decline, but the void measurement is only ended on success.
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                updateIdleScreen();
                // Decline follows the failed prompt too, so the outcome does not depend on the
                // display. The measurement is not ended on this path.
                decline();
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                updateIdleScreen();
                // Only this path closes the void measurement as successful.
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "void transaction completed");
                decline();
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS,
                transaction.getStatusDetails().getCode(),
                transaction.getType());
    }

    @Override
    public void start() {
        // Opens the void measurement. It is closed either when the void prompt succeeds or in
        // handleFailure.
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_VOID, "started void transaction with identifier '" + transaction.getIdentifier() + "'");
        requestCompletion();
    }

    @Override
    protected void handleFailure(MposError e) {
        // Every failure ends the void measurement with the error text before the base class
        // handles it.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_VOID, e.toString());
        super.handleFailure(e);
    }
}
