/*
 * Callback interface for aborting a transaction on a payment accessory; both outcomes pass the
 * accessory and transaction, and failure adds an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface CardProcessingAbortTransactionListener {
    void success(PaymentAccessory paymentAccessory, Transaction transaction);
    void failure(PaymentAccessory paymentAccessory, Transaction transaction, MposError error);
}
