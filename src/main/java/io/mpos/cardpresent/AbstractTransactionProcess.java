/*
 * Serves as the base for transaction processes that never reach the card-flow steps. Every
 * continue callback throws an MposRuntimeException of type PARAMETER_INVALID. Subclasses fill in
 * the rest of StartableTransactionProcess.
 */
package io.mpos.cardpresent;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactionprovider.StartableTransactionProcess;

/**
 * Base of the processes that run without card interaction: every continue method throws, since no
 * card flow ever asks for it.
 */
public abstract class AbstractTransactionProcess implements StartableTransactionProcess {

    /**
     * Returns the exception, not throws it, so each caller writes throw notCalled(...) and its
     * method visibly ends there. getClass gives the runtime subclass. For a subclass named
     * RefundProcess, the message reads "Method continueWithCustomerSignature() should not be
     * called in RefundProcess."
     */
    private MposRuntimeException notCalled(String method) {
        return new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method " + method + "() should not be called in " + getClass().getSimpleName() + ".");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean approved) {
        throw notCalled("continueWithCustomerSignature");
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw notCalled("continueWithCustomerSignatureOnReceipt");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw notCalled("continueWithSelectedApplication");
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        throw notCalled("continueCreditDebitSelectionWithCredit");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw notCalled("continueCreditDebitSelectionWithDebit");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean successful) {
        throw notCalled("continueWithCustomerIdentityVerified");
    }
}
