/*
 * Callback interface for a PIN request during card processing; every outcome, including bypass,
 * carries the DefaultTransaction.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

public interface CardProcessingRequestPINListener {

    /**
     * Success hands over the account number, PIN bubble, PIN block and KSN as raw byte arrays.
     */
    void success(PaymentAccessory paymentAccessory, DefaultTransaction transaction, byte[] accountNumberBytes, byte[] pinBubbleBytes, byte[] pinBlockBytes, byte[] pinKsnBytes);
    void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error);
    void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction);
    void bypass(PaymentAccessory paymentAccessory, DefaultTransaction transaction);

}
