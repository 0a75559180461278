package io.mpos.shared.workflows;

import bolts.Task;

import io.mpos.operations.TransactionOperations;
import io.mpos.workflow.fragment.UnableToGoOnlineFragment;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.workflow.fragment.SignatureVerificationFragment;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.processing.support.ActiveInterfaces;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.ActiveInterface;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CancelReason;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.CardType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.EmvErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule.FallbackStatus;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags.ApprovalType;
import io.mpos.shared.transactions.TransactionFlags.TransactionGeneration;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.specs.bertlv.TlvObject;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PaymentNFCChargeWorkflow extends AbstractPaymentWorkflow {

	private static final String TAG = "PaymentNFCChargeWorkflow";
	
	private static final long CARD_NOT_SUPPORTED_TIMEOUT = 5000;
	private static final long FALLBACK_TIMEOUT = 1000;
	
	private boolean contactlessCardPresented;

	public PaymentNFCChargeWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale,
			DefaultTransaction transaction) {
		super(transactionOperations, configuration, locale, transaction);
	}

	@Override
	protected void internalStart() {
		Log.i(TAG, "starting...");
		this.contactlessCardPresented = false;
		this.transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
		step2_1_displayPresentCard();
	}

	//////////////////////////////////////////////////////////////////
	// 1. step: card not supported; wait
	//////////////////////////////////////////////////////////////////
	private void step1_1_displayCardNotSupportedBeforeContinuing() {
		this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
		AccessoryPromptHelper.displayPromptWithListener(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}

			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				step1_2_waitUntilStartNewTransaction();
			}
		}, LocalizationPrompt.CARD_NOT_SUPPORTED_NFC);
	}

	private void step1_2_waitUntilStartNewTransaction() {
		// wait before starting a new transaction
		Task.callInBackground(new Callable<Object>() {
			
			@Override
			public Object call() throws InterruptedException {
				Thread.sleep(PaymentNFCChargeWorkflow.CARD_NOT_SUPPORTED_TIMEOUT);
				step2_1_displayPresentCard();
				return null;
			}
		});
	}

	//////////////////////////////////////////////////////////////////
	// 2. step: call to frontend to display "present card"
	//////////////////////////////////////////////////////////////////
	private void step2_1_displayPresentCard() {
		this.transaction.propagateStateChange(TransactionState.AWAITING_CARD);
		AbstractPaymentAccessory accessory = this.transaction.getAccessory();
		if (accessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.NO_NFC_START_DISPLAY)) {
			AccessoryPromptHelper.displayPrompt(accessory, LocalizationPrompt.PRESENT_CARD, this.transaction.getType(), createAmountString());
			step2_2_startTransaction();
			return;
		}
		AccessoryPromptHelper.displayPromptWithListener(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
			
			@Override
			public void onOperationFailure(Accessory accessory, MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}
			
			@Override
			public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
				step2_2_startTransaction();
			}
		}, LocalizationPrompt.PRESENT_CARD, createAmountString());
	}
	
	//////////////////////////////////////////////////////////////////
	// 2.2 step: start actual transaction
	//////////////////////////////////////////////////////////////////
	private void step2_2_startTransaction() {
		EnumSet<ActiveInterface> activeInterfaces = ActiveInterfaces.filterActiveInterfaces(this.getConfiguration().getProcessingOptionsContainer(), EnumSet.of(ActiveInterface.MAGSTRIPE, ActiveInterface.ICC));
		this.transaction.getAccessory().getCardProcessingModule().startNFCTransaction(this.transaction, activeInterfaces, new CardProcessingStartTransactionListener() {
			
			@Override
			public void pinUpdate(PaymentAccessory accessory,
					DefaultTransaction transaction, PinInformation pinInformation,
					String[] pinOptions) {
				handleStartTransactionPinUpdate(accessory, transaction, pinInformation);
			}
			
			@Override
			public void onlineAuthorization(PaymentAccessory accessory,
					DefaultTransaction transaction) {
				inTerminalOnlineAuthorization();
			}
			
			@Override
			public boolean dccSelection(PaymentAccessory accessory,
					DefaultTransaction transaction) {
				return false;
			}
			
			@Override
			public boolean continueAfterIdentification(PaymentAccessory accessory,
					DefaultTransaction transaction) {
				// returns true if the scheme is supported. 
				if (getConfiguration().getProcessingOptionsContainer().isSupported(
						transaction.getPaymentDetails().getScheme(),
						transaction.getPaymentDetails().getSource())
				) {
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
				returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
			}
			
			@Override
			public void failure(PaymentAccessory accessory,
					DefaultTransaction transaction, MposError error) {
				inTerminalFailure(transaction, error);
			}
			
			@Override
			public void emvError(PaymentAccessory accessory,
					DefaultTransaction transaction, final EmvErrorType emvErrorType,
					final FallbackStatus fallbackStatus) {
				// handle the error in the background after FALLBACK_TIMEOUT
	    		Task.callInBackground(new Callable<Void>() {

					@Override
					public Void call() throws InterruptedException {
						Thread.sleep(FALLBACK_TIMEOUT);
						handleEmvError(emvErrorType, fallbackStatus);
						return null;
					}
				});
			}
			
			@Override
			public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
				inTerminalDecline();
			}

			@Override
			public void cancel(PaymentAccessory accessory,
					DefaultTransaction transaction, CancelReason cancelReason) {
				handleStartTransactionCancel(transaction, cancelReason);
			}
			
			@Override
			public void appSelection(PaymentAccessory accessory,
					DefaultTransaction transaction,
					List<ApplicationInformation> applications) {
				// Do nothing
			}
			
			@Override
			public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
				inTerminalApproval();
			}

			@Override
			public void alternativeCard(PaymentAccessory accessory,
					DefaultTransaction transaction, CardType cardType, MagstripeInformation magstripeInformation) {
				step4_alternativeCardPresented(cardType, magstripeInformation);
			}
			
		});
	}

	private void handleStartTransactionCancel(DefaultTransaction transaction, CancelReason cancelReason) {
		AccessoryPromptHelper.applyCryptogram(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac(), transaction);
		abortTransaction(CancelReason.USER_CANCELED.equals(cancelReason) ? TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED : (CancelReason.NFC_TIMED_OUT.equals(cancelReason) ? TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT : TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD));
	}

	private void handleStartTransactionPinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation) {
		if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
			transaction.setState(TransactionState.AWAITING_PIN);
		}
		AccessoryPromptHelper.showPinPrompt(accessory, pinInformation);
	}

	private void inTerminalApproval() {
		this.contactlessCardPresented = true;

		if (this.transaction.getFlags().getApprovalType() == ApprovalType.ONLINE) {
			inTerminalApproval_Online();
		} else {
			inTerminalApproval_Offline();
		}
	}

	private void inTerminalApproval_Offline() {
		Log.d(TAG, "Transaction falsely approved offline. Voiding transaction");

		TlvObject[] cryptogram = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails()).getDataTc();
		AccessoryPromptHelper.applyCryptogram(cryptogram, this.transaction);

		errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE,
				new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The reader incorrectly approved the transaction offline")
		);
	}

	private void inTerminalApproval_Online() {
		Log.d(TAG, "Transaction approved online.");
		if (this.transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
			inTerminalApproval_Online_ExecuteRouteExternal();
		} else {
			inTerminalApproval_Online_ExecuteRouteInternal();
		}
	}

	private void inTerminalApproval_Online_ExecuteRouteExternal() {
		Log.d(TAG, "Executing post payment workflow with execute route external");
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());

		if (this.transaction.getStatus() == TransactionStatus.PENDING) {
			// Approved online: continue
			AccessoryPromptHelper.applyCryptogram(iccWrapper.getDataTc(), this.transaction);
			step4_signature();
		} else {
			// Unexpected Accessory status with execution
			AccessoryPromptHelper.applyCryptogram(iccWrapper.getDataAac(), this.transaction);
			voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
		}
	}

	private void inTerminalApproval_Online_ExecuteRouteInternal() {
		Log.d(TAG, "Executing post payment workflow");
		PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this.transaction.getPaymentDetails());

		switch (this.transaction.getStatus()) {
			case PENDING: {
				// Approved online: continue to sign or finalize
				AccessoryPromptHelper.applyCryptogram(iccWrapper.getDataTc(), this.transaction);
				step4_signature();
				break;
			}
			case APPROVED:
			case ACCEPTED: {
				AccessoryPromptHelper.applyCryptogram(iccWrapper.getDataTc(), this.transaction);
				step4_approved();
				break;
			}
			default:
				// Unexpected Accessory status with execution
				AccessoryPromptHelper.applyCryptogram(iccWrapper.getDataAac(), this.transaction);
				voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
				break;
		}
	}

	private void inTerminalDecline() {
		Log.d(TAG, "Transaction declined");
		this.contactlessCardPresented = true;

		if (this.transaction.getFlags().getApprovalType() == ApprovalType.ONLINE) {
			if (this.transaction.getFlags().getTransactionGeneration() == TransactionGeneration.REPLACEMENT) {
				this.transaction.setUnableToGoOnline(false);
				inTerminalDecline_OnlineRestart();
			} else {
				inTerminalDecline_Online();
			}
		} else {
			inTerminalDecline_Offline();
		}
	}

	private void inTerminalDecline_OnlineRestart() {
		returnFallback(CardResolutionState.WAITING_FOR_CARD);
	}

	private void inTerminalDecline_Offline() {
		// Mastercard family cards get another attempt instead of a decline
		if (transaction.getPaymentDetails().getScheme() != null && transaction.getPaymentDetails().getScheme().isMastercardFamily()) {
			// 1. unable to go online is false
			this.transaction.setUnableToGoOnline(false);
			// 2. return with waiting for card
			returnFallback(CardResolutionState.WAITING_FOR_CARD);
		} else {
			// 1. acknowledge declined status
			final TlvObject[] cryptogram = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails()).getDataAac();
			AccessoryPromptHelper.applyCryptogram(cryptogram, this.transaction);
			voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
		}
	}

	private void inTerminalDecline_Online() {
		final TlvObject[] cryptogram = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails()).getDataAac();
		AccessoryPromptHelper.applyCryptogram(cryptogram, this.transaction);
		voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
	}
	
	private void inTerminalFailure(DefaultTransaction transaction, MposError error) {
		final TlvObject[] cryptogram = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataAac();
		AccessoryPromptHelper.applyCryptogram(cryptogram, transaction);

		// 1. if the transaction is in error state, use the status code for the server error
		TransactionStatusDetailsCodes transactionErrorState;
		if (transaction.getStatus() == TransactionStatus.ERROR) {
			transactionErrorState = getStatusDetailsCodeForServerError(error, transaction);
		} else {
			// 2. check the error type
			transactionErrorState = error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW ? TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW : TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
		}
		
		// 3. end transaction with error
		errorTransaction(transactionErrorState, error);
	}

	private void inTerminalOnlineAuthorization() {
		Log.d(TAG, "going online");
		this.contactlessCardPresented = true;
		this.transaction.getFlags().setApprovalType(ApprovalType.ONLINE);
		AccessoryPromptHelper.prepareOnlineAuthorization(this.transaction.getPaymentDetails());
        TlvObject[] arqc = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails()).getDataArqc();
		AccessoryPromptHelper.applyCryptogram(arqc, this.transaction);
		
		startDccWorkflow(new AbortableSuccessListener() {
			
			@Override
			public void success() {
				step3_1_execute();
			}
			
			@Override
			public void aborted() {
				abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////
	// 3.1 step: actually execute transaction / communicate with server
	//////////////////////////////////////////////////////////////////
	@Override
	protected void step3_1_execute() {
		updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
		
		this.workflowFragment = new ExecuteFragment(this.transaction, this, new DefaultPaymentListener() {
			
			@Override
			public void approved() {
				step3_2_executeOnAccessory(true);
			}
			
			@Override
			public void pending() {
				step3_2_executeOnAccessory(true);
			}
			
			@Override
			public void failure(MposError error) {
				step3_2_executeOnAccessory(error);
			}
			
			@Override
			public void decline() {
				step3_2_executeOnAccessory(null, true);
			}
			
			@Override
			public void replaced(DefaultTransaction transaction,
					DefaultTransaction declinedTransaction) {
				Log.d(TAG, "got transaction replacement from backend, acting accordingly");
				Log.d(TAG, "declined transaction:" + declinedTransaction);
				
				PaymentNFCChargeWorkflow.this.transaction.getFlags().setTransactionGeneration(TransactionGeneration.REPLACEMENT);
				PaymentNFCChargeWorkflow.this.transaction.getAccessory().getCardProcessingModule().setNewTransaction(declinedTransaction);
				step3_2_executeOnAccessory(declinedTransaction, true);
			}
			
			@Override
			public void unableToGoOnline(MposError error) {
				errorTransaction(getStatusDetailsCodeForServerError(error, PaymentNFCChargeWorkflow.this.transaction), error);
			}
		});
		
		this.workflowFragment.start();
	}

	//////////////////////////////////////////////////////////////////
	// 3.2 step: apply response from server to the transaction
	//////////////////////////////////////////////////////////////////
	private void step3_2_executeOnAccessory(DefaultTransaction transaction, boolean fromServer) {
		if (transaction == null) {
			transaction = this.transaction;
		}
		this.workflowFragment = new UnableToGoOnlineFragment(transaction, this, fromServer, new DefaultPaymentListener() {
			@Override
			public void success() { }

			@Override
			public void failure(MposError error) {
				errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
			}
		});
		this.workflowFragment.start();
	}

	//////////////////////////////////////////////////////////////////
	// 4. step: signature
	//////////////////////////////////////////////////////////////////
	@Override
	protected void step4_signature() {
		updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

		// 1. apply server-based CVM
		applyServerBasedCvmRequirement();
		if (!AccessoryPromptHelper.isSignatureRequired(this.transaction)) {
			// no signature required: skip
			step6_finalize();
			return;
		}

		// 2. continue with signature workflow fragment
		this.workflowFragment = new SignatureVerificationFragment(this.transaction, this, new BooleanSuccessListener() {
			@Override
			public void success(boolean result) {
				if (result) {
					Log.d(TAG, "signature verified, we continue now");
					PaymentNFCChargeWorkflow.this.step5_displayApproved();
				} else {
					Log.d(TAG, "signature was NOT verified, aborting now");
					PaymentNFCChargeWorkflow.this.transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
					PaymentNFCChargeWorkflow.this.abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
				}
			}
		}, new DefaultPaymentListener() {
			@Override
			public void failure(MposError error) {
				PaymentNFCChargeWorkflow.this.voidTransaction();
			}
		});

		this.workflowFragment.start();
	}

	//////////////////////////////////////////////////////////////////
	// 4.{1,2,3} alternative returns
	//////////////////////////////////////////////////////////////////
	private void step4_alternativeCardPresented(CardType cardType, MagstripeInformation magstripeInformation) {
		if (this.contactlessCardPresented) {
			return;
		}
		switch (cardType) {
		case MAGSTRIPE:
			step4_alternativeCard_returnWithMagstripe(magstripeInformation);
			break;
		case ICC:
			step4_alternativeCard_returnWithICC();
			break;
		case EMV:
			step4_alternativeCard_returnWithEMV();
			break;
		case UNKNOWN:
			Log.e(TAG, "UNKNOWN cardType presented");
			break;
		default:
			break;
		}
	}
	
	private void step4_alternativeCard_returnWithEMV() {
		DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
		paymentDetails.setSource(PaymentDetailsSource.ICC);
		returnAlternativeCardPresented(paymentDetails);
	}
	
	private void step4_alternativeCard_returnWithICC() {
		((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setSource(PaymentDetailsSource.ICC);
		((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setFallback(true);
		((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
		returnFallback(CardResolutionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
	}

	private void step4_alternativeCard_returnWithMagstripe(MagstripeInformation magstripeInformation) {
		DefaultPaymentDetails newPaymentDetails = new DefaultPaymentDetails();
		newPaymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
		PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(newPaymentDetails);
		magstripeWrapper.setMagstripeInformation(magstripeInformation);
		
		// resolve scheme
		PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
		magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
		newPaymentDetails.setScheme(scheme);
		
		returnAlternativeCardPresented(newPaymentDetails);
	}
	
	//////////////////////////////////////////////////////////////////
	// 4.1 evaluate approved transactions
	//////////////////////////////////////////////////////////////////
	private void step4_approved() {
		updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
		this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
		step5_displayApproved();
	}
	
	//////////////////////////////////////////////////////////////////
	// 5. inform merchant about completed transaction
	//////////////////////////////////////////////////////////////////
	private void step5_displayApproved() {
		AccessoryPromptHelper.displayPromptWithListener(this.transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
					
					@Override
					public void onOperationFailure(Accessory accessory, MposError error) {
						errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
					}
					
					@Override
					public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
						if (PaymentNFCChargeWorkflow.this.transaction.getStatus() == TransactionStatus.PENDING) {
							step6_finalize();
						} else {
							returnSuccess();
						}
					}
				}, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), this.transaction.getType());
	}

	@Override
	protected void handleEmvError(EmvErrorType emvErrorType, FallbackStatus fallbackStatus) {
		((DefaultPaymentDetails) this.transaction.getPaymentDetails()).setFallback(false);

		CardResolutionState state = null;
		if (emvErrorType == EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED) {
			state = CardResolutionState.WAITING_FOR_CARD;
		} else if (emvErrorType == EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED) {
			state = CardResolutionState.WAITING_FOR_CARD_ICC_ONLY;
		} else if (emvErrorType == EmvErrorType.CARD_NOT_SUPPORTED) {
			returnStartOver();
			return;
		} else if (emvErrorType == EmvErrorType.INTERFACE_DISABLED) {
			state = CardResolutionState.WAITING_FOR_CARD;
		} else {
			state = CardResolutionState.CARD_NOT_SUPPORTED;
		}

		returnFallback(state);
	}

}
