/*
 * Outcome of fetchPaymentRequirements: success gives the WhitelistAccessoryRequirement list and
 * failure an MposError. Both name a PaymentAccessory rather than a plain Accessory.
 */
package io.mpos.operations.listeners;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface PaymentRequirementsListener {
    void success(PaymentAccessory paymentAccessory, List<WhitelistAccessoryRequirement> whitelistAccessoryReqs);

    void failure(PaymentAccessory paymentAccessory, MposError error);
}
