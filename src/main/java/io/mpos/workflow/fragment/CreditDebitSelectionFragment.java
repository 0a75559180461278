/*
 * Asks the workflow context for a credit-or-debit choice and passes the answer to a two-way
 * listener. start sends the request, and the answer is handled later by handleAction, which drops
 * any response for another action or of another class. A credit answer calls onFirstAction and any
 * other answer calls onSecondAction. Each step returns early once the inherited status is ABORT,
 * so an answer that arrives after an abort fires no callback.
 */
package io.mpos.workflow.fragment;

import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.PairActionListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class CreditDebitSelectionFragment extends WorkflowFragment {

    /**
     * Receives the selected outcome; when null, the selection is still consumed but nobody is
     * told.
     */
    private PairActionListener creditDebitListener;

    public CreditDebitSelectionFragment(DefaultTransaction intialTransaction, final AbstractPaymentWorkflow context, PairActionListener creditDebitListener, DefaultPaymentListener listener) {
        super(intialTransaction, context, listener);
        this.creditDebitListener = creditDebitListener;
    }

    @Override
    public void start() {
        requestCreditDebitSelection();
    }

    private void handleSelectionResponse(TransactionAction action, TransactionActionResponse actionResponse) {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (action != TransactionAction.CREDIT_DEBIT_SELECTION) {
            return;
        }
        if (!(actionResponse instanceof TransactionActionCreditDebitSelectionResponse)) {
            return;
        }
        TransactionActionCreditDebitSelectionResponse selectionResponse = (TransactionActionCreditDebitSelectionResponse) actionResponse;
        // Only CREDIT counts as credit; every other type, null included, goes down the debit path.
        if (selectionResponse.getType() == TransactionActionCreditDebitSelectionResponse.Type.CREDIT) {
            notifyCredit();
        } else {
            notifyDebit();
        }
    }

    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse actionResponse) {
        handleSelectionResponse(action, actionResponse);
    }

    private void requestCreditDebitSelection() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // No parameters are sent with the request, and the reply comes back through handleAction
        // instead of a return value.
        getContext().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    private void notifyCredit() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (creditDebitListener != null) {
            creditDebitListener.onFirstAction();
        }
    }

    private void notifyDebit() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (creditDebitListener != null) {
            creditDebitListener.onSecondAction();
        }
    }
}
