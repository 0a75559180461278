/*
 * Declares one creation method per kind of transaction action answer, each returning a
 * TransactionActionResponse; the concrete subclass, and how arguments such as signature bytes or
 * the chosen application are stored, is left to implementations.
 */
package io.mpos.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;

public interface TransactionActionResponseFactory {

    TransactionActionResponse createResponseForIdentificationAction(boolean accepted);

    TransactionActionResponse createResponseForSignatureOnReceiptAction();

    TransactionActionResponse createResponseForCreditDebitSelectionWithDebit();

    TransactionActionResponse createResponseForCreditDebitSelectionWithCredit();

    TransactionActionResponse createResponseForSignatureAction(byte[] signatureData, boolean applicationGivesStarOnReceipt);

    TransactionActionResponse createResponseForApplicationSelection(ApplicationInformation appInfo);
}
