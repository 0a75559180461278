package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

/**
 * Module responsible for basic card processing workflows, from start to end.
 * Doesn't intercept using call cardholder inputs (e.g. PIN/Signature
 * confirmation), so retains a smaller internal state.
 * 
 */
public abstract class AbstractCardProcessingModule extends AbstractModule {
	/**
	 * Lists the different cancel reasons of a card processing, that can be
	 * reported back to the transaction provider.
	 * 
	 */
	public enum CancelReason {
		/**
		 * Used when the accessory reports a cancel that matches none of the specific reasons
		 * below.
		 */
		UNKNOWN,
		
		/**
		 * Card was removed while the card reader was waiting for the card.
		 */
		CARD_REMOVED,
		
		/**
		 * The cardholder cancelled the operation on the accessory using the
		 * cancel button.
		 */
		USER_CANCELED,
		
		/**
		 * The cardholder canceled the operation using a fallback to magstripe
		 * workflow.
		 */
		USER_OPTED_OUT,
		
		/**
		 * The merchant aborted the NFC transaction via the appropriate dialog
		 * of this library.
		 */
		NFC_TIMED_OUT
	}
	
	/**
	 * Lists the card types that are reported back to the transaction provider.
	 * 
	 */
	public enum CardType {
		/**
		 * UNKNOWN covers card types the accessory reports that do not map to the other values.
		 */
		UNKNOWN, MAGSTRIPE, ICC, EMV
	};

	/**
	 * Lists the status that report whether a magstripe fallback is allowed from
	 * the current interface or not.
	 * 
	 */
	public enum FallbackStatus {
		/**
		 * UNKNOWN means the interface gave no answer on fallback, which is neither a grant nor a
		 * refusal.
		 */
		UNKNOWN, ALLOWED, NOT_ALLOWED
	}

	/**
	 * Lists the different errors that could potentially happen if the ICC
	 * interface cannot be used.
	 * 
	 */
	public enum EmvErrorType {
		/**
		 * The two INTERFACE_SWITCH values tell the caller which interfaces to reactivate before
		 * the card is tried again.
		 */
		UNKNOWN,
		CARD_NOT_RESPONDING,
		CARD_ICC_ERROR,
		CARD_NOT_SUPPORTED,
		INTERFACE_DISABLED,
		INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED,
		INTERFACE_SWITCH_TO_ICC_REQUIRED
	}
	
	/**
	 * List the available card reader interfaces that can be selected for being
	 * active on the accessory.
	 * 
	 */
	public enum ActiveInterface {
		/**
		 * Magstripe interface of the card reader, including magstripe cards.
		 */
		MAGSTRIPE,
		
		/**
		 * Insertable Chip Card interface of the card reader, supporting EMV and
		 * magstripe payments.
		 */
		ICC,

		/**
		 * Non Contact interface of the card reader, supporting NFC and magstripe
		 * payments.
		 */
		NFC
	}	

	/**
	 * The accessory is fixed here and held as final by AbstractModule, so one module instance
	 * serves only one accessory.
	 */
	public AbstractCardProcessingModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Instructs the module to abort the current workflow, regardless of what
	 * stage it is in.
	 * 
	 * @param transaction
	 *            Transaction to abort the accessory workflow of.
	 * @param listener
	 *            Listener to notify when abort has been executed.
	 */
	public abstract void abortTransaction(DefaultTransaction transaction,
			CardProcessingAbortTransactionListener listener);

	/**
     * Sends application selection from the user to the accessory for execution. The card
     * processing is supposed to continue by performing this operation.
     *
     * @param transaction the transaction to continue the card processing part of.
     * @param information the selected application of the cardholder to use on the card reader for
     *                    this transaction
     * @param listener    a listener to be informed of the application selection continuation.
     */
    public void continueTransactionWithAppSelection(DefaultTransaction transaction, ApplicationInformation information,
                                                    GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {
        // do nothing by default.
    }
	
	/**
     * Sends DCC selection from the user to the accessory for execution. The card processing is
     * supposed to continue by performing this operation.
     *
     * @param transaction the transaction to continue the card processing part of.
     * @param listener    a listener to be informed of the DCC continuation.
     */
    public void continueTransactionWithDccSelection(DefaultTransaction transaction,
                                                    CardProcessingContinueTransactionListener listener) {
        // do nothing by default.
    }
	
	/**
	 * Continues a transaction at a stage where an online authorization result
	 * has been supplied.
	 * 
	 * @param transaction
	 *            Transaction object to continue.
	 * @param authorized
	 *            false if the supplied online result is a decline, else true.
	 * @param listener
	 *            Listener to notify of results.
	 */
	public abstract void continueTransactionWithOnlineAuthorization(DefaultTransaction transaction,
			boolean authorized, CardProcessingContinueTransactionListener listener);
	
	/**
	 * Instructs the module to try and detect a card being inserted into the
	 * accessory. Depending on the supplied interface list(s), it may activate
	 * these interfaces.
	 * 
	 * @param interfaces
	 *            List of card reader interfaces that should report a detected
	 *            card back.
	 * @param blocking
	 *            If set to true, the function will only return when an interface
	 *            has successfully detected a card. If set to false, the function
	 *            will return immediately and report a successful detection at the
	 *            same time.
	 * @param listener
	 *            Listener to notify of when the card has been detected, when any
	 *            interface error has occured, or when a new card reader state
	 *            could not be activated.
	 */
	public abstract void detectCardOnInterface(EnumSet<ActiveInterface> interfaces, boolean blocking,
            CardProcessingDetectCardListener listener);
	
	/**
	 * Instructs the module to when a card has been removed from the card
	 * reader. It is possible for this to return immediately if no card is in
	 * the card reader.
	 *
	 * @param listener
	 *            Listener to notify of when the card has been removed, when any
	 *            interface error has occured.
	 */
	public abstract void detectCardRemoval(CardProcessingRemoveCardListener listener);

	/**
	 * Requests a PIN entry from the accessory.
     *
	 * @param transaction
	 *            Transaction to request a PIN for on its accessory.
	 * @param requiresConfirmation
	 *            false if the PIN buffer can be session by sending the
	 *            confirmation key (green) or leaving the screen.
	 * @param listener
	 *            Listener to notify of the progress of the operation. An error
	 *            report back signifies an encrypted PIN block couldn't be
	 *            created.
	 */
	public abstract void requestPIN(DefaultTransaction transaction, boolean requiresConfirmation,
			final CardProcessingRequestPINListener listener);
	
	/**
	 * Tells the module to ready the accessory for a new transaction. This could
	 * involve clearing buffers of the accessory or waking it up from a
	 * standby/sleep state.
	 *
	 * @param transaction
	 *            Transaction to set as the one currently on the accessory.
	 */
	public abstract void setNewTransaction(DefaultTransaction transaction);
	
	/**
	 * Start an NFC transaction, negotiate/detect the supplied interfaces, and
	 * pass the result to the supplied listener.
	 *
	 * @param transaction
	 *            Transaction to start.
	 * @param interfaces
	 *            List of interfaces which this operation can evaluate if they
	 *            may be used, depending on the actual transaction type.
	 * @param listener
	 *            Listener to notify of the current outcome of the operation.
	 */
	public abstract void startNFCTransaction(DefaultTransaction transaction, EnumSet<ActiveInterface> interfaces,
                                             CardProcessingStartTransactionListener listener);

	/**
	 * Start a transaction, negotiate/detect the supplied interfaces, and pass
	 * the result to the supplied listener.
	 *
	 * @param transaction
	 *            Transaction to start.
     */
	public abstract void startTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer timeoutMs) ;
}
