/*
 * Contract for a workflow step: start begins it, handleAction receives action responses, and
 * release ends it.
 */
package io.mpos.workflow.fragment;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public abstract class WorkflowState {
    public abstract void start();

    public abstract void handleAction(TransactionAction action, TransactionActionResponse arguments);

    public abstract void release();
}
