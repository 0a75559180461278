/*
 * Base for transaction workflows. It holds the transaction, its listener and the processing
 * dependencies, and turns workflow outcomes into listener callbacks. Abort and user-action
 * requests are forwarded to the WorkflowAbort and WorkflowInteraction objects that a subclass
 * installs through updateAbortInteractionWorkflows; until then they do nothing, and canBeAborted
 * reports false. A subclass must call setTransaction before any returnTransaction method, because
 * those methods dereference the transaction even when no listener is set.
 */
package io.mpos.workflow.transaction;

import io.mpos.workflow.AccessoryOperation;
import io.mpos.workflow.WorkflowAbort;
import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;

public abstract class AbstractTransactionWorkflow extends AccessoryOperation implements TransactionWorkflow {
	protected TransactionListener transactionListener;
	protected DefaultTransaction transaction;
	protected final Locale locale;
	protected final TransactionOperations transactionProcessor;
	protected final Configuration configuration;
	/**
	 * Both are replaced together by updateAbortInteractionWorkflows. Each abort or interaction
	 * call goes to the pair set last, and a null entry turns the matching calls into no-ops.
	 */
	protected WorkflowAbort workflowAbort;
	protected WorkflowInteraction workflowInteraction;

	public AbstractTransactionWorkflow(TransactionOperations transactionProcessor,
							   Configuration configuration,
							   Locale locale) {
		this.configuration = configuration;
		this.transactionProcessor = transactionProcessor;
		this.locale = locale;
	}

	@Override
	public void abort(final FailureSuccessListener listener) {
		if (workflowAbort != null) {
			workflowAbort.abort(listener);
		}
	}

	@Override
	public void abortAsResultOfAccessoryDisconnect() {
		if (workflowAbort != null) {
			workflowAbort.abortAsResultOfAccessoryDisconnect();
		}
	}

	@Override
	public boolean canBeAborted() {
		// Without an abort delegate, the workflow cannot be aborted yet.
		if(workflowAbort==null){
			return false;
		}
		return workflowAbort.canBeAborted();
	}

	@Override
	public void continueWithAction(TransactionAction action, TransactionActionResponse transactionActionResponse) {
		if (workflowInteraction != null) {
			workflowInteraction.continueWithAction(action, transactionActionResponse);
		}
	}

	protected Configuration getConfiguration() {
		return configuration;
	}

	protected DefaultTransaction getTransaction() {
		return transaction;
	}

	protected TransactionOperations getTransactionProcessor() {
		return transactionProcessor;
	}

	public WorkflowInteraction getWorkflowInteraction() {
		return workflowInteraction;
	}

	@Override
	public void requestAction(TransactionAction action, TransactionActionSupport support) {
		returnTransactionActionRequired(action, support);
	}

	protected void returnTransactionAbort() {
		// The ENDED state is propagated before the listener is told, so the listener sees an ended
		// transaction; with no listener, the state still changes.
		transaction.propagateStateChange(TransactionState.ENDED);
		if (transactionListener != null) {
			transactionListener.onTransactionAborted(transaction);
		}
	}

	protected void returnTransactionActionRequired(TransactionAction action, TransactionActionSupport support) {
		// Unlike the terminal returns, this leaves the transaction state untouched and does
		// nothing without a listener.
		if (transactionListener != null) {
			transactionListener.onTransactionActionRequired(transaction, action, support);
		}
	}

	protected void returnTransactionApproval() {
		transaction.propagateStateChange(TransactionState.ENDED);
		if (transactionListener != null) {
			transactionListener.onTransactionApproved(transaction);
		}
	}

	protected void returnTransactionDecline(){
		transaction.propagateStateChange(TransactionState.ENDED);
		if (transactionListener != null) {
			transactionListener.onTransactionDeclined(transaction);
		}
	}

	protected void returnTransactionFailure(MposError error) {
		// Failure, decline, approval and abort all end the transaction the same way and differ
		// only in the listener method called.
		transaction.propagateStateChange(TransactionState.ENDED);
		if (transactionListener != null) {
			transactionListener.onTransactionFailure(transaction, error);
		}
	}

	protected void setTransaction(DefaultTransaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * The listener may be null; every return method checks it before calling.
	 */
	protected void setTransactionListener(TransactionListener transactionListener) {
		this.transactionListener = transactionListener;
	}

	protected void updateAbortInteractionWorkflows(WorkflowAbort abortWorkflow, WorkflowInteraction interactionWorkflow) {
		this.workflowAbort = abortWorkflow;
		this.workflowInteraction = interactionWorkflow;
	}

}
