/*
 * Workflow contract for starting a transaction from a template with a listener, combined with
 * abort and user-action interaction.
 */
package io.mpos.workflow.transaction;

import io.mpos.workflow.WorkflowAbort;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;

public interface TransactionWorkflow extends WorkflowAbort, WorkflowInteraction {
	void start(DefaultTransaction transactionTemplate, TransactionListener transactionListener);
}
