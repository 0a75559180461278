/*
 * Builds the two fragments of a payment run by passing the same transaction, workflow context and
 * listener straight to their constructors. Each call returns a new instance, so one fragment is
 * never handed out twice.
 */
package io.mpos.workflow.factory;

import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.workflow.fragment.FinalizeFragment;

public class DefaultWorkflowFactory implements WorkflowFactory {

    @Override
    public ExecuteFragment createPrimaryWorkflow(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new ExecuteFragment(transaction, context, listener);
    }

    @Override
    public FinalizeFragment createSecondaryWorkflow(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new FinalizeFragment(transaction, context, listener);
    }
}
