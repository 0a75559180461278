/*
 * Settles a transaction from the processor's own record. start() returns at once after an abort;
 * otherwise it asks the inherited transaction processor for the transaction by its identifier, and
 * the asynchronous listener picks the result. A lookup failure goes to handleFailure with the
 * processor's error unchanged.
 */
package io.mpos.workflow.fragment;

import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

/**
 * Looks up the transaction's current status at the processor, merges it into the transaction and
 * reports approved, pending or declined. Any other status is an invalid server response.
 */
public class StatusFragment extends WorkflowFragment {

    public StatusFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    @Override
    public void start() {
        if (status == FragmentState.ABORT) {
            return;
        }
        getTransactionProcessor().fetchTransactionById(transaction.getIdentifier(), new TransactionIdListener() {
            @Override
            public void success(String requestedIdentifier, Transaction fetched, String additionalInformation) {
                // The merge must come first, because the switch reads the local transaction.
                // Without it, the status tested would be the one held before the lookup, not the
                // processor's.
                transaction.mergeWithTransaction(fetched);
                switch (transaction.getStatus()) {
                    // APPROVED and ACCEPTED both count as approval.
                    case APPROVED:
                    case ACCEPTED:
                        approve();
                        break;
                    case PENDING:
                        markPending();
                        break;
                    case DECLINED:
                        decline();
                        break;
                    default:
                        // Any status other than the four handled becomes a SERVER_INVALID_RESPONSE
                        // error whose message names that status, so it fails the workflow rather
                        // than being treated as approved.
                        handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "unexpected transaction status " + transaction.getStatus()));
                }
            }

            @Override
            public void failure(String requestedIdentifier, MposError error) {
                handleFailure(error);
            }
        });
    }
}
