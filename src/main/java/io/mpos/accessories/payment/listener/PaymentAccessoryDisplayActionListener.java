package io.mpos.accessories.payment.listener;

import io.mpos.errors.MposError;

/**
 * Receives the result of a display action on a payment accessory.
 */
public interface PaymentAccessoryDisplayActionListener {

    void success();

    /**
     * Receives the MposError that describes why the display action failed.
     */
    void failure(MposError error);
}
