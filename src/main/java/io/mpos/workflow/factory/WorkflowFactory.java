/*
 * Declares how a payment workflow obtains its fragments: a primary ExecuteFragment and a secondary
 * FinalizeFragment, both built from the same transaction, workflow context and listener.
 */
package io.mpos.workflow.factory;

import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.workflow.fragment.FinalizeFragment;

public interface WorkflowFactory {
    ExecuteFragment createPrimaryWorkflow(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener);
    FinalizeFragment createSecondaryWorkflow(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener);
}
