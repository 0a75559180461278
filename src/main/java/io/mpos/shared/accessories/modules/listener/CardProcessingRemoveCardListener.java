/*
 * Callback interface for card removal on a payment accessory; success passes only the accessory,
 * failure an MposError, and cancel a CancelReason from AbstractCardProcessingModule.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

public interface CardProcessingRemoveCardListener {

    void success(PaymentAccessory paymentAccessory);
    void failure(PaymentAccessory paymentAccessory, MposError error);
    void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason reason);

}
