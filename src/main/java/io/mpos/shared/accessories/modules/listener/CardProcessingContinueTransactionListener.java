/*
 * Callback interface for continuing a transaction on a payment accessory, shaped like the abort
 * listener: success and failure both carry the transaction.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface CardProcessingContinueTransactionListener {
    void success(PaymentAccessory paymentAccessory, Transaction transaction);
    void failure(PaymentAccessory paymentAccessory, Transaction transaction, MposError error);
}
