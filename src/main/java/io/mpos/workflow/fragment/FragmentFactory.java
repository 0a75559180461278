/*
 * Builds each workflow fragment from the transaction, the workflow context and the payment
 * listener, plus the extra listener or flag that some fragments need. It holds no state, and each
 * call returns a new fragment. The methods are non-final instance methods, so a subclass can
 * override any of them to supply a different fragment.
 */
package io.mpos.workflow.fragment;

import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.PairActionListener;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.transactions.DefaultTransaction;

public class FragmentFactory {

    public ExecuteFragment createExecuteFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new ExecuteFragment(transaction, context, listener);
    }

    /**
     * allowPinBypass is kept by the fragment and forwarded with its PIN request to the card
     * processing module.
     */
    public OnlinePinFragment createOnlinePinFragment(final DefaultTransaction transaction, final AbstractPaymentWorkflow context, boolean allowPinBypass, DefaultPaymentListener listener) {
        return new OnlinePinFragment(transaction, context, allowPinBypass, listener);
    }

    /**
     * For credit, creditDebitListener gets onFirstAction; for any other answer it gets
     * onSecondAction. It may be null.
     */
    public CreditDebitSelectionFragment createCreditDebitSelectionFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, PairActionListener creditDebitListener, DefaultPaymentListener listener) {
        return new CreditDebitSelectionFragment(transaction, context, creditDebitListener, listener);
    }

    /**
     * booleanSuccessListener is handed to the fragment unchanged along with the usual arguments.
     */
    public SignatureVerificationFragment createSignatureFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, BooleanSuccessListener booleanSuccessListener, DefaultPaymentListener listener) {
        return new SignatureVerificationFragment(transaction, context, booleanSuccessListener, listener);
    }

    public FinalizeFragment createFinalizeFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new FinalizeFragment(transaction, context, listener);
    }

    public CustomerIdentificationFragment createIdentificationFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, BooleanSuccessListener booleanSuccessListener, DefaultPaymentListener listener) {
        return new CustomerIdentificationFragment(transaction, context, booleanSuccessListener, listener);
    }

    public AbortFragment createAbortFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new AbortFragment(transaction, context, listener);
    }

    /**
     * Voiding runs as a completion: the processor voids the transaction and the result is shown.
     */
    public VoidFragment createVoidFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new VoidFragment(transaction, context, listener);
    }

    public OutcomeFragment createOutcomeFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new OutcomeFragment(transaction, context, listener);
    }

    public StatusFragment createStatusFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        return new StatusFragment(transaction, context, listener);
    }

}
