/*
 * Callback interface for card detection on a payment accessory, with three outcomes: success,
 * failure and cancel.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

public interface CardProcessingDetectCardListener {

    /**
     * Reports the detected CardType together with MagstripeInformation, so the card kind and its
     * magstripe data arrive in one call.
     */
    void success(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);
    void failure(PaymentAccessory paymentAccessory, MposError error);
    void cancel(PaymentAccessory paymentAccessory, AbstractCardProcessingModule.CancelReason reason);

}
