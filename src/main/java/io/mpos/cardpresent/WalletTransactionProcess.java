/*
 * Runs a wallet payment that needs no accessory. start() counts it as an ongoing non-card process,
 * registers two provider listeners, creates the transaction through the registration service,
 * tells the registration listener and asks the provider to execute it with the account parameters.
 * The transaction callbacks, filtered to this transaction's identifier, move a
 * ProcessDetailsTracker to APPROVED, DECLINED, ABORTED or failed. Each of them then calls
 * cleanUp(), which unregisters both listeners, lowers the counter and completes the tracker.
 * Before that, component callbacks move the details through the wait for processor approval.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.MposError;
import io.mpos.process.ProcessDetailsTracker;
import io.mpos.process.ProcessInformationMapper;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

public class WalletTransactionProcess extends AbstractTransactionProcess {
	private Provider provider;
	private TransactionParameters transactionParameters;
	private TransactionLocalRegistrationService registrationService;
	private EventDispatcher eventDispatcher;
	private BasicTransactionProcessWithRegistrationListener registrationListener;
	private ProcessDetailsTracker stateTracker;
	private ProcessTracker processTracker;
	private Transaction transaction;
	private AccountParameters accountParameters;
	/**
	 * Turns a decline status code into the information text shown with the DECLINED state.
	 */
	private DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();

	/**
	 * Takes the event dispatcher from the provider's platform toolkit, so the provider must be a
	 * DefaultProvider. Details start as INITIALIZED, with a prompt for the transaction type.
	 */
	public WalletTransactionProcess(Provider provider,
									   ProcessTracker processTracker,
									   TransactionLocalRegistrationService registrationService,
									   TransactionParameters transactionParameters,
									   AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener registrationListener) {
		this.provider = provider;
		this.processTracker = processTracker;
		this.registrationService = registrationService;
		this.transactionParameters = transactionParameters;
		this.accountParameters = accountParameters;
		this.registrationListener = registrationListener;
		this.eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
		stateTracker = new ProcessDetailsTracker("WalletTransactionProcess", this, eventDispatcher, registrationListener);
		stateTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED,
				ProcessInformationMapper.getTransactionType(transactionParameters));
	}

	private TransactionListener transactionListener = new TransactionListener() {

		@Override
		public void onTransactionAborted(Transaction transaction) {
			// Each terminal callback acts only on the transaction this process created, compared
			// by identifier, and ignores any other.
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				stateTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.ABORTED, ProcessInformationMapper.getTransactionType(transactionParameters));
				cleanUp();
			}
		}

		@Override
		public void onTransactionApproved(Transaction approvedTransaction) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(approvedTransaction.getIdentifier())) {
				// The approved transaction from the callback replaces the tracked one, so the
				// final details refer to the object the provider approved.
				stateTracker.setTransaction(approvedTransaction);
				stateTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.APPROVED, ProcessInformationMapper.getTransactionType(transactionParameters));
				cleanUp();
			}
		}

		@Override
		public void onTransactionDeclined(Transaction transaction) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				// A decline sets the state and the code-based text as two separate updates instead
				// of a mapped prompt.
				String information = dtoConversionHelper.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());
				stateTracker.updateState(TransactionProcessDetailsState.DECLINED,TransactionProcessDetailsStateDetails.DECLINED);
				stateTracker.updateInformation(information);
				cleanUp();
			}
		}

		@Override
		public void onTransactionFailure(Transaction failedTransaction, MposError mposError) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(failedTransaction.getIdentifier())) {
				// An INCONCLUSIVE status is passed to failWithError as the pending flag. Any other
				// status counts as not pending.
				boolean pending = failedTransaction.getStatus() == TransactionStatus.INCONCLUSIVE;
				stateTracker.failWithError(mposError, pending, ProcessInformationMapper.getTransactionType(transactionParameters));
				cleanUp();
			}
		}

		// The outcome of an abort arrives through onTransactionAborted or another terminal
		// callback, so these three events need no handling.
		@Override
		public void onTransactionAbortSuccess(Transaction transaction) {
			// Do nothing
		}

		@Override
		public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {
			// Do nothing
		}

		@Override
		public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
			// Do nothing
		}
	};

	private ProviderComponentListener providerComponentListener = new ProviderComponentListener() {

		@Override
		public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
			// Do nothing here
		}

		@Override
		public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
			// Display lines are used only while waiting for processor approval, and they move the
			// details to PROCESSING_COMPLETED. At other times they are ignored.
			if (stateTracker.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL) {
				stateTracker.updateDetailsWithInformation(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED, DisplayTextHelper.formatForDisplay(lines));
			}
		}

		@Override
		public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean waitingForSignature) {
			// AWAITING_COMPLETION is the only transaction state that changes the details.
			if (transactionState == TransactionState.AWAITING_COMPLETION) {
				stateTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL, ProcessInformationMapper.getTransactionType(transactionParameters));
			}
		}
	};

	/**
	 * The transaction is set on the tracker before the registration listener hears of it. The
	 * PROCESSING status is set before execution, so callbacks from execution find it in place.
	 */
	private void startTransaction() {
		transaction = registrationService.createFromTransactionParameters(transactionParameters);
		stateTracker.setTransaction(transaction);

		eventDispatcher.fire(new Runnable() {
			@Override
			public void run() {
				registrationListener.onRegistered(WalletTransactionProcess.this, transaction);
			}
		});

		stateTracker.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, ProcessInformationMapper.getTransactionType(transactionParameters));
		executeTransaction();
	}

	private void executeTransaction() {
		provider.executeTransaction(transaction, accountParameters);
	}

	/**
	 * Run by each terminal callback. It balances the increment in start() and unregisters the
	 * listeners added there before completing the tracker.
	 */
	private void cleanUp() {
		provider.removeTransactionListener(transactionListener);
		provider.removeProviderComponentListener(providerComponentListener);
		processTracker.decrementNonCardProcessOngoing();
		stateTracker.complete();
	}

	/**
	 * No accessory takes part in a wallet transaction, so this is always null.
	 */
	@Override
	public Accessory getAccessory() {
		return null;
	}

	/**
	 * False until start() has created the transaction; after that the transaction decides.
	 */
	@Override
	public boolean canBeAborted() {
		return transaction != null && transaction.canBeAborted();
	}

	@Override
	public TransactionProcessDetails getDetails() {
		return stateTracker.getDetails();
	}

	@Override
	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public void removeTransactionProcessListener() {
		stateTracker.setListener(null);
	}

	/**
	 * Only asks the provider to abort. The process ends when onTransactionAborted or another
	 * terminal callback arrives.
	 */
	@Override
	public boolean requestAbort() {
		if (canBeAborted()) {
			provider.abortTransaction(transaction);
			return true;
		}
		return false;
	}

	@Override
	public void setTransactionProcessListener(TransactionProcessListener listener) {
		stateTracker.setListener(listener);
	}

	/**
	 * Listeners are registered before the transaction is created and executed, so no callback from
	 * execution is missed. The counter raised here is lowered in cleanUp().
	 */
	@Override
	public void start() {
		processTracker.incrementNonCardProcessOngoing();
		provider.addTransactionListener(transactionListener);
		provider.addProviderComponentListener(providerComponentListener);
		startTransaction();
	}
}
