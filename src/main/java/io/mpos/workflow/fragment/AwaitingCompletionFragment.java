/*
 * Drives the closing step of a payment workflow. When started, it marks the transaction as
 * awaiting completion and asks the transaction processor for the final result through
 * refundTransaction. Both callback paths merge the processor's transaction into the fragment's own
 * before anything is reported. The outcome then leaves once, through the succeed or handleFailure
 * inherited from WorkflowFragment.
 */
package io.mpos.workflow.fragment;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;

/**
 * Moves the transaction to AWAITING_COMPLETION and asks the transaction processor, through
 * refundTransaction, for the final state.
 */
public class AwaitingCompletionFragment extends WorkflowFragment {

    public AwaitingCompletionFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    private void awaitCompletion() {
        // A fragment that is already aborted neither changes the state nor calls the processor, so
        // start has no effect on it.
        if (status == FragmentState.ABORT) {
            return;
        }
        // The state change is sent before the request, so observers see AWAITING_COMPLETION for as
        // long as the query runs.
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        getTransactionProcessor().refundTransaction(transaction, getLocale(), new RefundListener() {
            @Override
            public void failure(Transaction transaction, MposError error) {
                // The result is merged before reporting, so the listener sees the processor's
                // latest data even on failure.
                AwaitingCompletionFragment.this.transaction.mergeWithTransaction(transaction);
                handleFailure(error);
            }

            @Override
            public void success(Transaction transaction) {
                // The merge must come first, because the status check below reads the fragment's
                // own transaction and not the callback argument.
                AwaitingCompletionFragment.this.transaction.mergeWithTransaction(transaction);
                // Only DECLINED or ERROR count as completed here. Any other merged status is
                // reported as TRANSACTION_ERROR.
                if (AwaitingCompletionFragment.this.transaction.getStatus() == TransactionStatus.DECLINED || AwaitingCompletionFragment.this.transaction.getStatus() == TransactionStatus.ERROR) {
                    succeed();
                } else {
                    handleFailure(new DefaultMposError(ErrorType.TRANSACTION_ERROR));
                }
            }
        });
    }

    @Override
    public void start() {
        awaitCompletion();
    }
}
