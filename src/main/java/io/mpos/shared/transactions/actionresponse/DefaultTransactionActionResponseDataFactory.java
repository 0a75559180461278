/*
 * Builds the concrete response objects a caller hands back when a transaction asks for an action.
 * Each kind of prompt maps to one response class in this package. The two signature variants
 * differ only in the flags they pass to the same class.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;

public class DefaultTransactionActionResponseDataFactory implements TransactionActionResponseFactory {

    @Override
    public TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation applicationInformation) {
        return new TransactionActionApplicationSelectionResponse(applicationInformation);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithCredit() {
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.CREDIT);
    }

    @Override
    public TransactionActionResponse createResponseForCreditDebitSelectionWithDebit() {
        return new TransactionActionCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse.Type.DEBIT);
    }

    @Override
    public TransactionActionResponse createResponseForIdentificationAction(boolean isVerified) {
        return new TransactionActionCustomerIdentificationResponse(isVerified);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureAction(byte[] signatureSvg, boolean isVerified) {
        // A captured signature is marked as not on the receipt. The constructor throws
        // IllegalArgumentException if signatureSvg is null while isVerified is true.
        return new TransactionActionCustomerSignatureResponse(signatureSvg, isVerified, false);
    }

    @Override
    public TransactionActionResponse createResponseForSignatureOnReceiptAction() {
        // Signing on the paper receipt carries no image and is always marked verified. The
        // on-receipt flag makes the constructor skip its signature-required check.
        return new TransactionActionCustomerSignatureResponse(null, true, true);
    }
}
