/*
 * Runs a customer identification check in two phases. start sets the transaction to
 * AWAITING_IDENTIFICATION and shows an identification prompt on the accessory. Once the prompt is
 * displayed, it asks the workflow context for a CUSTOMER_IDENTIFICATION action. The answer arrives
 * separately through handleAction, which filters for that action and response type and hands the
 * verified flag to resultListener. Every step reads the shared status field, so aborting the
 * fragment stops all later steps.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCustomerIdentificationResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Asks the customer for identification and reports whether it was verified through resultListener.
 * Prompt errors go to handleFailure instead.
 */
public class CustomerIdentificationFragment extends WorkflowFragment {

    /**
     * Receives only the verified flag. This path never calls succeed, even after a response
     * arrives.
     */
    private final BooleanSuccessListener resultListener;

    /**
     * core and callback go to WorkflowFragment; only resultListener is kept here.
     */
    public CustomerIdentificationFragment(DefaultTransaction transaction, AbstractPaymentWorkflow core, BooleanSuccessListener resultListener, DefaultPaymentListener callback) {
        super(transaction, core, callback);
        this.resultListener = resultListener;
    }

    @Override
    public void start() {
        requestIdentification();
    }

    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse arguments) {
        handleIdentification(action, arguments);
    }

    private void handleIdentification(TransactionAction action, TransactionActionResponse arguments) {
        // Every step returns early once the fragment is aborted, so late callbacks have no effect.
        if (status == FragmentState.ABORT) return;

        // Other actions or response types are ignored, and the fragment keeps waiting.
        if (action != TransactionAction.CUSTOMER_IDENTIFICATION) {
            return;
        }
        if (!(arguments instanceof TransactionActionCustomerIdentificationResponse)) {
            return;
        }

        TransactionActionCustomerIdentificationResponse actionResult = (TransactionActionCustomerIdentificationResponse) arguments;

        // A false flag travels the same way as true: a failed identification is reported as
        // success(false), not through handleFailure.
        notifyVerified(actionResult.isVerified());
    }

    private void requestIdentification() {
        if (status == FragmentState.ABORT) return;

        // The state change is sent before the prompt, so listeners see it while the prompt is on
        // screen.
        transaction.propagateStateChange(TransactionState.AWAITING_IDENTIFICATION);

        // This accessory shows the prompt; the card-present check below reads it from the
        // transaction again.
        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // Only with quick chip and a card still inserted does the prompt also ask to remove the
        // card.
        boolean cardPresent = isQuickChipEnabled() && transaction.getAccessory().isCardPresent();

        AccessoryPromptHelper.displayPromptText(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                handleFailure(mposError);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                // The action is requested only after the prompt is on screen, so the customer sees
                // the instruction before the workflow waits for an answer.
                sendIdentificationAction();
            }
        }, cardPresent ? LocalizationPrompt.REMOVE_CARD_WITH_IDENTIFICATION : LocalizationPrompt.PROVIDE_IDENTIFICATION);

    }

    private void sendIdentificationAction() {
        if (status == FragmentState.ABORT) return;
        // The response arrives later through handleAction.
        getContext().requestAction(TransactionAction.CUSTOMER_IDENTIFICATION, null);
    }

    /**
     * Public, so the flag can also be delivered directly without handleAction. It still respects
     * the abort flag.
     */
    public void notifyVerified(boolean isVerified) {
        if (status == FragmentState.ABORT) return;
        // With no listener the result is dropped.
        if (resultListener != null) {
            resultListener.success(isVerified);
        }
    }
}
