package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.core.workflow.support.ITransactionManager;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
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
 * Finalizes a transaction after execution: shows a completing prompt, requests finalization, then
 * shows a completed prompt and reports approved or declined.
 */
public class FinalizeFragment extends WorkflowFragment {

    public FinalizeFragment(final DefaultTransaction intialTransaction, final ITransactionManager transactionManager, final DefaultPaymentListener listener) {
        super(intialTransaction, transactionManager, listener);
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "starting finalizing fragment for transaction");
        startCompletion();
    }

    @Override
    protected void onFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, error.toString());
        super.onFailure(error);
    }

    /**
     * Both terminal outcomes close the finalize measurement before delegating to the base class.
     */
    @Override
    public void onApproved() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and approved");
        super.onApproved();
    }

    @Override
    public void onDeclined() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and declined");
        super.onDeclined();
    }

    private void startCompletion() {
        if (state == FragmentState.ABORT) {
            return;
        }
        // The state is propagated only when the fragment is not aborted, unlike the execute
        // fragment, which propagates before checking.
        currentTransaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        final AbstractPaymentAccessory accessory = currentTransaction.getAccessory();
        LocalizationPrompt completingPrompt;
        if (isCardPresentCheck() && accessory.isCardPresent()) {
            completingPrompt = LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING;
        } else {
            completingPrompt = LocalizationPrompt.COMPLETING_TRANSACTION;
        }

        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                onFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                requestFinalization();
            }

        }, completingPrompt);
    }

    private void requestFinalization() {
        if (state == FragmentState.ABORT) {
            return;
        }
        getTransactionManager().finalizeTransaction(currentTransaction, getProcessingOptions(), new ConfirmationListener() {
            @Override
            public void success(Transaction transaction) {
                currentTransaction.mergeWithTransaction(transaction);
                // Only APPROVED, ACCEPTED and DECLINED count as final. Any other returned status,
                // including PENDING, fails with an invalid server response.
                switch (transaction.getStatus()) {
                    case APPROVED:
                    case ACCEPTED:
                    case DECLINED:
                        showCompletedPrompt();
                        break;
                    default:
                        onFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                }
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                currentTransaction.mergeWithTransaction(transaction);
                onFailure(error);
            }
        });
    }

    /**
     * The outcome is reported whether or not the completed prompt could be shown, so a display
     * failure never turns a finished transaction into an error.
     */
    private void showCompletedPrompt() {
        if (state == FragmentState.ABORT) {
            return;
        }
        LocalizationPrompt completedPrompt = LocalizationPrompt.COMPLETED_WITH_STATUS;
        AccessoryPromptHelper.showPrompt(currentTransaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                onCompleted();
                // Any status other than DECLINED is reported as approved, including ACCEPTED.
                if (currentTransaction.getStatus() == TransactionStatus.DECLINED) {
                    onDeclined();
                } else {
                    onApproved();
                }
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                onCompleted();
                if (currentTransaction.getStatus() == TransactionStatus.DECLINED) {
                    onDeclined();
                } else {
                    onApproved();
                }
            }

        }, completedPrompt, currentTransaction.getStatusDetails().getCode(), currentTransaction.getType());
    }
}
