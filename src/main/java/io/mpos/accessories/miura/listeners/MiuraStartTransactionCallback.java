/*
 * Passes the outcome of a card transaction from the chain handlers to a
 * CardProcessingStartTransactionListener, adding the accessory to each call. Outcomes that end a
 * handler's work (approved, declined, failed, cancelled, alternative card, EMV error and
 * identified) first remove that handler from the accessory and then notify the listener. The
 * handler is therefore already detached when the listener runs. An online authorization request
 * passes no handler and removes none, and every call tolerates a null listener.
 */
package io.mpos.accessories.miura.listeners;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

public class MiuraStartTransactionCallback {
	
	/**
	 * May be null, in which case notifications are skipped but handlers are still removed.
	 */
	private CardProcessingStartTransactionListener listener;
	private MiuraPaymentAccessory accessory;
	
	public MiuraStartTransactionCallback(CardProcessingStartTransactionListener listener, MiuraPaymentAccessory accessory) {
		this.listener = listener;
		this.accessory = accessory;
	}
	
	public void transactionApproved(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.approved(accessory, defaultTransaction);
		}
	}
	
	public void transactionFailed(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction, MposError error) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.failure(accessory, defaultTransaction, error);
		}
	}

	public void transactionCancelled(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.CancelReason cancelReason) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.cancel(accessory, defaultTransaction, cancelReason);
		}
	}
	
	public void alternativeCardRequested(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.alternativeCard(accessory, defaultTransaction, cardType, magstripeInformation);
		}
	}

	public void emvErrorOccurred(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.emvError(accessory, defaultTransaction, emvErrorType, fallbackStatus);
		}
	}

	/**
	 * Takes no chain handler, so the current handler stays registered with the accessory.
	 */
	public void onlineAuthorizationRequested(DefaultTransaction defaultTransaction) {
		if (listener != null) {
			listener.onlineAuthorization(accessory, defaultTransaction);
		}
	}

	public void transactionIdentified(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.identified(accessory, defaultTransaction);
		}
	}

	/**
	 * Asks the listener whether processing should go on after identification. Without a listener,
	 * the answer is false.
	 */
	public boolean shouldContinueAfterIdentification(DefaultTransaction transaction) {
		boolean result = false;

		if (listener != null) {
			result = listener.continueAfterIdentification(accessory, transaction);
		}

		return result;
	}

	public void transactionDeclined(AbstractChainHandler chainHandler, DefaultTransaction defaultTransaction) {
		accessory.removeChainHandler(chainHandler);
		if (listener != null) {
			listener.declined(accessory, defaultTransaction);
		}
	}

}
