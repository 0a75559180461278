/*
 * Callback interface for setting software on a payment accessory; unlike the configuration
 * listener, failure also passes the WhitelistAccessoryRequirement list alongside the MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

public interface SystemSetSoftwareListener {

    void success(PaymentAccessory paymentAccessory, List<WhitelistAccessoryRequirement> requirements, boolean changed);
    void failure(PaymentAccessory paymentAccessory, List<WhitelistAccessoryRequirement> requirements, MposError error);

}
