package io.mpos.workflow.fragment;

import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.PairActionListener;
import io.mpos.core.workflow.support.ITransactionManager;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Builds workflow fragments so callers can substitute them. Each method forwards its arguments
 * unchanged to the matching constructor.
 */
public class FragmentFactory {

    public ExecuteFragment createExecuteFragment(DefaultTransaction transaction, ITransactionManager transactionManager, DefaultPaymentListener listener) {
        return new ExecuteFragment(transaction, transactionManager, listener);
    }

    /**
     * The boolean is passed on as the fragment's pinRequired flag, even though the parameter here
     * is named incorrectPinRetry.
     */
    public OnlinePinFragment createOnlinePinFragment(final DefaultTransaction transaction, final ITransactionManager transactionManager, boolean incorrectPinRetry, DefaultPaymentListener listener) {
        return new OnlinePinFragment(transaction, transactionManager, incorrectPinRetry, listener);
    }

    public CreditDebitSelectionFragment createCreditDebitFragment(DefaultTransaction transaction, ITransactionManager transactionManager, PairActionListener creditDebitListener, DefaultPaymentListener listener) {
        return new CreditDebitSelectionFragment(transaction, transactionManager, creditDebitListener, listener);
    }

    /**
     * Despite its name, this returns a SignatureVerificationFragment.
     */
    public SignatureVerificationFragment createRoutedFragment(DefaultTransaction transaction, ITransactionManager transactionManager, BooleanSuccessListener booleanSuccessListener, DefaultPaymentListener listener) {
        return new SignatureVerificationFragment(transaction, transactionManager, booleanSuccessListener, listener);
    }

    public FinalizeFragment createFinalizeFragment(DefaultTransaction transaction, ITransactionManager transactionManager, DefaultPaymentListener listener) {
        return new FinalizeFragment(transaction, transactionManager, listener);
    }

    /**
     * Despite its name, this returns an OnlinePinFragment2.
     */
    public OnlinePinFragment2 createRoutedFinalizeFragment(DefaultTransaction transaction, ITransactionManager transactionManager, BooleanSuccessListener booleanSuccessListener, DefaultPaymentListener listener) {
        return new OnlinePinFragment2(transaction, transactionManager, booleanSuccessListener, listener);
    }

    public OutcomeFragment createOutcomeFragment(DefaultTransaction transaction, ITransactionManager transactionManager, DefaultPaymentListener listener) {
        return new OutcomeFragment(transaction, transactionManager, listener);
    }

    public StatusFragment createStatusFragment(DefaultTransaction transaction, ITransactionManager transactionManager, DefaultPaymentListener listener) {
        return new StatusFragment(transaction, transactionManager, listener);
    }

}
