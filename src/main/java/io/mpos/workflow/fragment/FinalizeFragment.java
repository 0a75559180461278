/*
 * Completes a transaction with the processor after execution. It marks the transaction
 * AWAITING_COMPLETION, shows a completing prompt, calls authorizeTransaction, and shows the final
 * status on the accessory before approving or declining. The returned transaction is merged into
 * the fragment's own in both the success and the failure callback. Only APPROVED, ACCEPTED and
 * DECLINED count as finished; any other status fails with SERVER_INVALID_RESPONSE. approve,
 * decline and handleFailure are overridden to end the finalize profiler measurement before the
 * inherited handling runs.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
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

public class FinalizeFragment extends WorkflowFragment {

    public FinalizeFragment(final DefaultTransaction intialTransaction, final AbstractPaymentWorkflow context, final DefaultPaymentListener listener) {
        super(intialTransaction, context, listener);
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "starting finalizing fragment for transaction");
        startCompletion();
    }

    @Override
    protected void handleFailure(MposError error) {
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, error.toString());
        super.handleFailure(error);
    }

    @Override
    public void approve() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and approved");
        super.approve();
    }

    @Override
    public void decline() {
        getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_FINALIZE, "transaction finalized and declined");
        super.decline();
    }

    private void startCompletion() {
        if (status == FragmentState.ABORT) {
            return;
        }
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        LocalizationPrompt completingPrompt;
        // With quick chip on and the card still inserted, the prompt also asks the cardholder to
        // remove the card.
        if (isQuickChipEnabled() && accessory.isCardPresent()) {
            completingPrompt = LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING;
        } else {
            completingPrompt = LocalizationPrompt.COMPLETING_TRANSACTION;
        }

        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                // Finalization waits for the prompt; if the prompt fails, the fragment ends
                // through handleFailure and the processor is never called.
                requestFinalization();
            }

        }, completingPrompt);
    }

    private void requestFinalization() {
        if (status == FragmentState.ABORT) {
            return;
        }
        getTransactionProcessor().authorizeTransaction(transaction, getLocale(), new ConfirmationListener() {
            @Override
            public void success(Transaction transaction) {
                FinalizeFragment.this.transaction.mergeWithTransaction(transaction);
                // The switch reads the status of the returned object. ACCEPTED and APPROVED both
                // end in approve later, because showCompletedPrompt declines only on DECLINED.
                switch (transaction.getStatus()) {
                    case APPROVED:
                    case ACCEPTED:
                    case DECLINED:
                        showCompletedPrompt();
                        break;
                    default:
                        handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE));
                }
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                FinalizeFragment.this.transaction.mergeWithTransaction(transaction);
                handleFailure(error);
            }
        });
    }

    private void showCompletedPrompt() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The status detail code and transaction type are passed along with the prompt so the
        // accessory can show the specific result.
        LocalizationPrompt completedPrompt = LocalizationPrompt.COMPLETED_WITH_STATUS;
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                // A failure to show the final prompt does not fail the transaction: both callbacks
                // refresh the idle screen and report the processor's outcome in the same way.
                updateIdleScreen();
                if (transaction.getStatus() == TransactionStatus.DECLINED) {
                    decline();
                } else {
                    approve();
                }
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                updateIdleScreen();
                if (transaction.getStatus() == TransactionStatus.DECLINED) {
                    decline();
                } else {
                    approve();
                }
            }

        }, completedPrompt, transaction.getStatusDetails().getCode(), transaction.getType());
    }
}
