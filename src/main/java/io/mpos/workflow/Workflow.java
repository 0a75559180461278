package io.mpos.workflow;

import io.mpos.magstripe.workflow.TransactionWorkflowListener;
import io.mpos.shared.workflows.WorkflowInteraction;

/**
 * A payment workflow for one transaction: it can be aborted, takes action responses while running
 * and reports its outcome to the listener given at start.
 */
public interface Workflow extends WorkflowAbort, WorkflowInteraction {

    /**
     * start returns nothing. The outcome arrives later through this listener.
     */
    void start(TransactionWorkflowListener listener);
}
