/*
 * Simulates customer interaction on the accessory by handing application and credit/debit
 * selections to the app's workflow interaction and routing the answer back. A request method
 * stores its listener in a field and calls requestAction on the accessory's workflow interaction.
 * The answer later arrives through continueWithAction, which picks the stored listener by action
 * type. The request must therefore come before the matching continueWithAction, and a second
 * request replaces the stored listener. Confirmation is always answered yes, and DCC selection
 * follows the shared mock configuration.
 */
package io.mpos.mock.cardprocessing;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class MockInteractionModule extends AbstractInteractionModule {
    /**
     * Read from the provider once, when the module is created; requestDccSelection reads the DCC
     * behavior from it on every call.
     */
    MockConfiguration configuration = MockConfigurationProvider.getInstance();

    /**
     * Set by the request methods and read by continueWithAction; while null, a response for that
     * action is dropped silently.
     */
    InteractionApplicationSelectionListener applicationSelectionListener;
    InteractionCreditDebitSelectionListener creditDebitSelectionListener;
    /**
     * Kept from requestApplicationSelection so the success callback can report the full candidate
     * list together with the chosen entry.
     */
    List<ApplicationInformation> applicationInformationList;

    public MockInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    private void notifyApplicationSelected(TransactionActionApplicationSelectionResponse applicationSelectionResponse) {
        if (applicationSelectionListener != null) {
            applicationSelectionListener.success(mAccessory,
                    applicationInformationList, applicationSelectionResponse.getApplicationInformation());
        }
    }

    private void notifyCreditDebitSelected(TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse) {
        if (creditDebitSelectionListener != null) {
            creditDebitSelectionListener.success(mAccessory, creditDebitSelectionResponse.getType());
        }
    }

    /**
     * The response is cast to the subtype matching the action, so an application selection
     * answered with any other response type throws ClassCastException. Actions other than the two
     * selections go to the base class.
     */
    @Override
    public void continueWithAction(TransactionAction transactionAction, TransactionActionResponse transactionActionResponse) {
        if (transactionAction == TransactionAction.APPLICATION_SELECTION) {
            notifyApplicationSelected((TransactionActionApplicationSelectionResponse)transactionActionResponse);
        } else if (transactionAction == TransactionAction.CREDIT_DEBIT_SELECTION) {
            notifyCreditDebitSelected((TransactionActionCreditDebitSelectionResponse)transactionActionResponse);
        } else {
            super.continueWithAction(transactionAction, transactionActionResponse);
        }
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applicationInformationList, String[] text, final InteractionApplicationSelectionListener listener) {
        this.applicationSelectionListener = listener;
        this.applicationInformationList = applicationInformationList;
        DefaultApplicationSelectionTransactionActionSupport support =
                new DefaultApplicationSelectionTransactionActionSupport(applicationInformationList, text);
        // No answer is produced here; the listener fires only when the workflow later calls
        // continueWithAction with APPLICATION_SELECTION.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, support);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener listener) {
        // Answered synchronously and always with YES; a null listener throws NullPointerException.
        listener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestCreditDebitSelection(final InteractionCreditDebitSelectionListener listener) {
        this.creditDebitSelectionListener = listener;
        // Unlike application selection, no support object is built, so the workflow receives null
        // as this action's support.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    @Override
    public void requestDccSelection(final Transaction transaction, final DccSelectionRequestListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("DCC selection request listener cannot be null");
        }

        // No configured behavior, or any value other than the two handled below, falls through to
        // originalSelected. Example: CONVERTED_SELECTED calls convertedSelected and returns, so
        // originalSelected is not called as well.
        if (configuration.getDccSelectionBehavior() != null) {
            switch (configuration.getDccSelectionBehavior()) {
                case ABORTED:
                    listener.aborted(transaction);
                    return;
                case CONVERTED_SELECTED:
                    listener.convertedSelected(transaction);
                    return;
                default:
                    // continue
            }
        }

        listener.originalSelected(transaction);
    }

}
