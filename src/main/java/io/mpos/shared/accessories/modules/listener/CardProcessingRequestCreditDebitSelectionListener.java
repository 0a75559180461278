/*
 * Callback interface for a credit or debit choice on a payment accessory; the choice comes as a
 * call to creditRequested or debitRequested, with aborted and failure as the other outcomes.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;

public interface CardProcessingRequestCreditDebitSelectionListener {

    void creditRequested(PaymentAccessory paymentAccessory);
    void debitRequested(PaymentAccessory paymentAccessory);
    void aborted(PaymentAccessory paymentAccessory);
    void failure(PaymentAccessory paymentAccessory, MposError error);

}
