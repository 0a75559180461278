/*
 * Ends a payment workflow. start() does nothing once the fragment was aborted; otherwise it asks
 * the accessory to show the completed-with-status prompt, and the prompt's success and failure
 * callbacks both lead to reportOutcome(). reportOutcome() refreshes the idle screen and then picks
 * one of the result calls inherited from WorkflowFragment.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.MposError;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Shows the transaction's final status on the accessory, then reports that status: declined,
 * pending, or approved for any other status. A display failure does not change the outcome.
 */
public class OutcomeFragment extends WorkflowFragment {

    public OutcomeFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    @Override
    public void start() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The prompt takes the status details code and the transaction type as arguments. The
        // outcome is reported only from inside a callback, so the listener learns the result after
        // the accessory has answered, never before.
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                reportOutcome();
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                reportOutcome();
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }

    private void reportOutcome() {
        updateIdleScreen();
        // Only DECLINED and PENDING are matched explicitly, so any status added to the enum later
        // would be reported as approved.
        switch (transaction.getStatus()) {
            case DECLINED:
                decline();
                break;
            case PENDING:
                markPending();
                break;
            default:
                approve();
        }
    }
}
