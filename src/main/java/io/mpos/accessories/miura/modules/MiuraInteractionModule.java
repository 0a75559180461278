/*
 * Handles Miura interactions that need cardholder input: confirmation by key press, a credit or
 * debit choice through an AskForNumberComponent, and the answer to a credit/debit transaction
 * action. requestCreditDebitSelection stores its listener in creditDebitListener.
 * continueWithAction later passes the selected type to that listener when a CREDIT_DEBIT_SELECTION
 * response arrives, so the request must come first or the response reaches no one. DCC selection
 * is refused.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.KeyPressConfirmationOperation;
import io.mpos.accessories.miura.interaction.AskForNumberComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class MiuraInteractionModule extends AbstractInteractionModule {

    /**
     * Holds only the most recent credit/debit listener; it stays null until
     * requestCreditDebitSelection runs and nothing here clears it.
     */
    private InteractionCreditDebitSelectionListener creditDebitListener;

    public MiuraInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Continues processing of the device further in the interaction specified by transactionAction.
     *
     * @param transactionAction the transaction action to continue with
     * @param response the response to the transaction action
     */
    @Override
    public void continueWithAction(TransactionAction transactionAction, TransactionActionResponse response) {
        if (transactionAction == TransactionAction.CREDIT_DEBIT_SELECTION) {
            // For this action the caller must pass a
            // TransactionActionCreditDebitSelectionResponse, otherwise the cast throws
            // ClassCastException.
            TransactionActionCreditDebitSelectionResponse creditDebitResponse = (TransactionActionCreditDebitSelectionResponse) response;
            // With no earlier request, the response is dropped without any callback.
            if (creditDebitListener != null) {
                creditDebitListener.success(mAccessory, creditDebitResponse.getType());
            }
        } else {
            // The base class handles every other action.
            super.continueWithAction(transactionAction, response);
        }
    }

    @Override
    public void requestApplicationSelection(List applicationLabels, String[] text, final InteractionApplicationSelectionListener listener) {
    }

    @Override
    public void requestConfirmation(final InteractionConfirmationListener listener) {
        // The key press is queued as a chain operation on the accessory, and
        // MiuraConfirmationListener reports the outcome to listener.
        KeyPressConfirmationOperation keyPress = new KeyPressConfirmationOperation((MiuraPaymentAccessory) mAccessory, new MiuraConfirmationListener(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(keyPress);
    }

    @Override
    public void requestCreditDebitSelection(final InteractionCreditDebitSelectionListener listener) {
        this.creditDebitListener = listener;

        AskForNumberInteractionParameters params = new AskForNumberInteractionParameters.Builder(new int[]{0x39, 0x3A, 0x3B}).autoConfirm(true).numberFormat(1, 0).build();

        AskForNumberComponent askForNumber = new AskForNumberComponent((MiuraPaymentAccessory) mAccessory, params, new MiuraCreditDebitSelectionListener(this, listener));
        // Unlike the other requests, the component is started directly and is not queued with
        // addAndSetupChainHandler.
        askForNumber.start();
    }

    @Override
    public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
        // Always throws, so callers must not request DCC selection through this module.
        throw new UnsupportedOperationException("Not able to request DCC selection on unsupported device.");
    }

}
