package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

/**
 * Module responsible for intercepting cardholder input while a card processing
 * operation is active on the card reader. These inputs may be PIN or Signature
 * Confirmation, application or account selection from available options.
 * 
 */
public abstract class AbstractInteractionModule extends AbstractModule {
	/**
	 * Interaction modules keep the accessory so they can pass its workflow interaction requests up
	 * to the application.
	 */
	public AbstractInteractionModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
     * Continue with an action, supplying additional information according to the specific action type.
     * This applies only to actions that might need to prompt the cardholder for input, and have it displayed
     * on the merchant accessory.
     * 
     * @param action     name of the action that information is supplied for.
     * @param response     object containing additional information according to the specific action name.
     */
	public void continueWithAction(TransactionAction action, TransactionActionResponse response){
		// default implementation should do nothing.
	}

	/**
	 * Presents a selection of available applications on the supplied
	 * accessory, and wait for a selection of the cardholder on the
	 * accessory. Depending on the accessory selecting the technology may
	 * take a while as well.
	 * 
	 * @param applications
	 *            Application Information data to choose from.
     * @param text
	 *            text to display in case of attention required states with
	 *            the text for an icon if present.
	 * @param listener
	 *            Listener to notify of the application selection.
	 */
	public abstract void requestApplicationSelection(List<ApplicationInformation> applications, String[] text, final InteractionApplicationSelectionListener listener);
	
	/**
	 * Gets the confirmation result. This returns a value that signifies the
	 * cardholder interaction result code of this interface, either immediately,
	 * or asynchronously via an open listener ready to be entered at a later
	 * date.
	 * 
	 * @param listener
	 *            Listener ready to be entered via an asynchronous result of the
	 *            module.
	 */
	public abstract void requestConfirmation(final InteractionConfirmationListener listener);

	/**
	 * Requests the user to select "Debit" or "Credit" for this interaction.
	 * 
	 * @param listener
	 *            Listener ready to be entered via an asynchronous result of the
	 *            module.
	 */
	public abstract void requestCreditDebitSelection(final InteractionCreditDebitSelectionListener listener);
	
	/**
     * Requests the DCC selection of the user.
     *
     * @param transaction Transaction to request the DCC selection for.
     * @param listener a listener to be informed of the DCC selection result.
     */
    public abstract void requestDccSelection(Transaction transaction,
                                             final DccSelectionRequestListener listener);
}
