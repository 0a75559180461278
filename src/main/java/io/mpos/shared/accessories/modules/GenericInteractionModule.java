/*
 * Routes cardholder selections through the accessory's workflow interaction instead of the device.
 * Each request stores its listener (and, for applications, the offered list) and asks for a
 * transaction action, and continueWithAction later hands the chosen value to the stored listener.
 * Confirmation is answered at once with YES, and DCC selection is refused by throwing
 * UnsupportedOperationException. Listener fields are overwritten by each new request and never
 * cleared, so a later continueWithAction reaches the most recent listener.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.Arrays;
import java.util.List;

public class GenericInteractionModule extends AbstractInteractionModule {
	private final static String TAG = "GenericInteractionModule";

	/**
	 * Kept so the success callback can report both the offered list and the chosen entry.
	 */
	private List<ApplicationInformation> mAvailableApplications;
	private InteractionApplicationSelectionListener mInteractionApplicationSelectionListener;
	private InteractionCreditDebitSelectionListener mInteractionCreditDebitSelectionListener;
	
	public GenericInteractionModule(PaymentAccessory accessory) {
		super(accessory);
	}
	

	/**
	 * Drops the response without effect when no application selection has been requested yet.
	 */
	private void returnApplicationSelectionResponseSuccess(TransactionActionApplicationSelectionResponse response) {
		if (mInteractionApplicationSelectionListener != null) {
			mInteractionApplicationSelectionListener.success(mAccessory, mAvailableApplications, response.getApplicationInformation());
		}
	}
	
	private void returnCreditDebitSelectionResponseSuccess(TransactionActionCreditDebitSelectionResponse response) {
		if (mInteractionCreditDebitSelectionListener != null) {
			mInteractionCreditDebitSelectionListener.success(mAccessory, response.getType());
		}
	}

	@Override
	public void continueWithAction(
			TransactionAction action, 
			TransactionActionResponse response) {
		
		if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
			// The cast assumes the response for APPLICATION_SELECTION is an application selection
			// response; any other type throws ClassCastException.
			TransactionActionApplicationSelectionResponse response2 = (TransactionActionApplicationSelectionResponse) response;
		    Log.d(TAG, "Having a selected application="+ response2.getApplicationInformation());
		    returnApplicationSelectionResponseSuccess(response2);
		} else if (action == TransactionAction.CREDIT_DEBIT_SELECTION) {
			TransactionActionCreditDebitSelectionResponse response2 = (TransactionActionCreditDebitSelectionResponse) response;
		    Log.d(TAG, "Having a selected account="+ response2.getType());
		    returnCreditDebitSelectionResponseSuccess(response2);
		} 
		
		else {
			// Other actions go to the base class, whose default does nothing.
			super.continueWithAction(action, response);
		}
	}

	@Override
	public void requestApplicationSelection(List<ApplicationInformation> applications, String[] text,
			InteractionApplicationSelectionListener listener) {
		Log.d(TAG, "requesting application selection: applications=" + applications + " text=" + Arrays.toString(text));
		// Listener and list are stored before requestAction, so a response delivered synchronously
		// during that call still finds them.
		mInteractionApplicationSelectionListener = listener;
		mAvailableApplications = applications;
		DefaultApplicationSelectionTransactionActionSupport applicationSelectionSupport = new DefaultApplicationSelectionTransactionActionSupport(applications, text); 
		mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, applicationSelectionSupport);
	}

	@Override
	public void requestConfirmation(final InteractionConfirmationListener listener) {
		// Answers YES immediately without asking the cardholder, so the listener runs on the
		// caller's thread before this returns.
		listener.success(mAccessory, InteractionResult.YES);
	}
	
	@Override
	public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener) {
		Log.d(TAG, "requesting account selection");
		
		mInteractionCreditDebitSelectionListener = listener;
		// No support object is passed for credit/debit, unlike application selection; the chosen
		// type comes back through continueWithAction.
		mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
	}
	
	@Override
	public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
		// DCC selection is not supported by this module
		throw new UnsupportedOperationException("Not able to request DCC selection on unsupported device.");
	}
	
}
