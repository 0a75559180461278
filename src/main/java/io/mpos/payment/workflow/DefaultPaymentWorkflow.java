/*
 * Runs one account-based payment. startWithAccount stores the transaction, locale and listener,
 * then asks the TransactionOperations processor to execute it. Each processor or poll result is
 * merged into the stored DefaultTransaction and routed through processTransactionStatus. That step
 * either schedules a status poll for PENDING or ends the transaction and notifies the listener.
 * The state field moves to IN_PAYMENT while polling and to POST_PAYMENT when finished. An abort is
 * accepted only in IN_PAYMENT: it shows an aborting prompt via the event bus and refunds the
 * transaction.
 */
package io.mpos.payment.workflow;

import com.squareup.otto.Bus;

import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processing.support.PollCallback;
import io.mpos.processing.support.StatusPollScheduler;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.net.tls.ErrorClassifier;

import java.util.Locale;

public class DefaultPaymentWorkflow implements AccountTransactionWorkflow {

	/**
	 * Results from the processor, poller and refund are merged into this object, so every listener
	 * call receives this same instance.
	 */
	private DefaultTransaction transaction;
	private Locale locale;
	private TransactionListener listener;
	/**
	 * canBeAborted tests this for IN_PAYMENT, which only awaitCompletion sets.
	 */
	private PaymentWorkflowState state = PaymentWorkflowState.PREPAYMENT;
	private Profiler profiler;
	private TransactionOperations processor;
	private StatusPollScheduler completionService;
	private LocalizationServer localizationServer;
	private Bus bus;

	public DefaultPaymentWorkflow(Profiler profiler, TransactionOperations processor, StatusPollScheduler completionService, LocalizationServer localizationServer, Bus bus) {
		this.profiler = profiler;
		this.processor = processor;
		this.completionService = completionService;
		this.localizationServer = localizationServer;
		this.bus = bus;
	}

	/**
	 * Terminal statuses set POST_PAYMENT and propagate ENDED before notifying the listener.
	 * UNKNOWN, INITIALIZED and INCONCLUSIVE are reported as an internal inconsistency failure.
	 * PENDING starts polling, and the poll's final result re-enters this method.
	 */
	private void processTransactionStatus() {
		switch (this.transaction.getStatus()) {
			case UNKNOWN:
			case INITIALIZED:
			case INCONCLUSIVE:
				this.state = PaymentWorkflowState.POST_PAYMENT;
				this.transaction.propagateStateChange(TransactionState.ENDED);
				this.listener.onTransactionFailure(
						this.transaction,
						new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Unexpected transaction state at this point"));
				break;
			case PENDING:
				this.awaitCompletion();
				break;
			case APPROVED:
				this.state = PaymentWorkflowState.POST_PAYMENT;
				this.transaction.propagateStateChange(TransactionState.ENDED);
				this.listener.onTransactionApproved(this.transaction);
				break;
			case DECLINED:
				this.state = PaymentWorkflowState.POST_PAYMENT;
				this.transaction.propagateStateChange(TransactionState.ENDED);
				this.listener.onTransactionDeclined(this.transaction);
				break;
			case ERROR:
				this.state = PaymentWorkflowState.POST_PAYMENT;
				this.transaction.propagateStateChange(TransactionState.ENDED);
				this.listener.onTransactionFailure(
						this.transaction,
						this.transaction.getError());
				break;
			case ABORTED:
				// handled separately and should not trigger onTransactionAborted event
				break;
		}
	}

	/**
	 * The transaction is marked ABORTED with merchant-aborted details before the refund. Only when
	 * the refund succeeds does the workflow cancel the poll, merge the result, end the transaction
	 * and report onTransactionAborted. On failure only the caller's listener is told, and state
	 * stays ABORT.
	 */
	private void abortTransaction(final FailureSuccessListener listener) {
		this.showAbortingMessage();
		this.transaction.setStatus(TransactionStatus.ABORTED);
		this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
		this.processor.refundTransaction(this.transaction, this.locale, new RefundListener() {
			@Override
			public void failure(Transaction transaction, MposError error) {
				listener.failure(error);
			}

			@Override
			public void success(Transaction transaction) {
				state = PaymentWorkflowState.POST_PAYMENT;

				listener.success();
				completionService.cancelPoll(transaction.getIdentifier());
				DefaultPaymentWorkflow.this.transaction.mergeWithTransaction(transaction);
				DefaultPaymentWorkflow.this.transaction.propagateStateChange(TransactionState.ENDED);
				DefaultPaymentWorkflow.this.listener.onTransactionAborted(DefaultPaymentWorkflow.this.transaction);
			}
		});
	}

	/**
	 * An inconclusive error marks the transaction INCONCLUSIVE and stores the error. Other errors
	 * leave the merged status as it is. Either way the workflow ends and reports the given error.
	 */
	private void failTransaction(MposError error) {
		if (ErrorClassifier.isInconclusiveError(error)) {
			this.transaction.setStatus(TransactionStatus.INCONCLUSIVE);
			this.transaction.setError(error);
		}
		this.state = PaymentWorkflowState.POST_PAYMENT;
		this.transaction.propagateStateChange(TransactionState.ENDED);
		this.listener.onTransactionFailure(
				this.transaction,
				error);
	}

	/**
	 * Opens a profiler measurement that each callback closes, on success or with the error.
	 */
	private void executeTransaction(AccountParameters accountParameters) {
		this.transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
		this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting transaction execution");
		this.processor.startTransactionWithAccount(this.transaction, accountParameters, this.locale, new TransactionCallback() {
			@Override
			public void success(Transaction transaction) {
				DefaultPaymentWorkflow.this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "transaction execution, transaction identifier '" + transaction.getIdentifier() + "'");
				// Merging must come first because processTransactionStatus switches on the merged
				// status.
				DefaultPaymentWorkflow.this.transaction.mergeWithTransaction(transaction);
				DefaultPaymentWorkflow.this.processTransactionStatus();
			}

			@Override
			public void failure(Transaction transaction, MposError error) {
				DefaultPaymentWorkflow.this.profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());
				DefaultPaymentWorkflow.this.transaction.mergeWithTransaction(transaction);
				DefaultPaymentWorkflow.this.failTransaction(error);
			}
		});
	}

	/**
	 * Setting IN_PAYMENT here is what makes the transaction abortable while the poll runs.
	 */
	private void awaitCompletion() {
		this.state = PaymentWorkflowState.IN_PAYMENT;
		this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
		this.completionService.schedulePoll(this.transaction.getIdentifier(), new PollCallback() {
			@Override
			public void onFailure(MposError e) {
				DefaultPaymentWorkflow.this.failTransaction(e);
			}

			@Override
			public void onFinalStatus(Transaction transaction) {
				DefaultPaymentWorkflow.this.transaction.mergeWithTransaction(transaction);
				DefaultPaymentWorkflow.this.processTransactionStatus();
			}
		});
	}

	/**
	 * Fetches the TRANSACTION_ABORTING prompt as centered lines in the workflow locale and posts
	 * it for the accessory display.
	 */
	private void showAbortingMessage() {
		String[] localizedText = this.localizationServer.getCenteredLocalizationArray(
					new LocalizationPromptParameters.Builder(LocalizationPrompt.TRANSACTION_ABORTING)
							.locale(this.locale)
							.build());

		this.bus.post(new AccessoryDisplayedTextUpdateBusEvent(localizedText, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(null)));
	}

	// ****** Overrides ******

	@Override
	public void startWithAccount(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionListener listener) {
		// The cast means any Transaction that is not a DefaultTransaction throws
		// ClassCastException.
		this.transaction = (DefaultTransaction) transaction;
		this.locale = locale;
		this.listener = listener;
		this.executeTransaction(accountParameters);
	}

	@Override
	public void abort(FailureSuccessListener listener) {
		if (this.canBeAborted()) {
			// Leaving IN_PAYMENT before refunding makes a second abort fail with
			// TRANSACTION_NO_LONGER_ABORTABLE instead of issuing another refund.
			this.state = PaymentWorkflowState.ABORT;
			this.abortTransaction(listener);
		} else {
			listener.failure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
		}
	}

	@Override
	public void abortAsResultOfAccessoryDisconnect() {
		// not supported
	}

	@Override
	public boolean canBeAborted() {
		return this.state == PaymentWorkflowState.IN_PAYMENT;
	}
}
