/*
 * Provides a listener whose ten callbacks, covering abort, approval, decline, failure, required
 * actions, fallback, alternative cards and start-over, all have empty bodies. It can be passed
 * wherever a TransactionWorkflowListener is required and nothing should happen on any event.
 */
package io.mpos.magstripe.workflow;

import io.mpos.errors.MposError;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * The class is not final, so a subclass can override only the callbacks it needs and keep the
 * no-op bodies for the rest.
 */
public class EmptyTransactionListener implements TransactionWorkflowListener {
    @Override
    public void onTransactionAbortFailure(Transaction result, MposError error) {
    }

    @Override
    public void onTransactionAbortSuccess(Transaction result) {
    }

    @Override
    public void onTransactionAborted(Transaction result) {
    }

    @Override
    public void onTransactionActionRequired(Transaction result, TransactionAction action, TransactionActionSupport actionSupport) {
    }

    @Override
    public void onTransactionAlternativeCardPresented(PaymentDetails details) {
    }

    @Override
    public void onTransactionApproved(Transaction result) {
    }

    @Override
    public void onTransactionDeclined(Transaction result) {
    }

    @Override
    public void onTransactionFailure(Transaction result, MposError error) {
    }

    @Override
    public void onTransactionFallback(Transaction result, CardResolutionState state) {
    }

    @Override
    public void onTransactionStartOver(Transaction result) {
    }
}
