/*
 * Outcome of fetchPaymentWhitelist: success delivers the set of WhitelistAccessory entries and
 * failure an MposError. Both echo the PaymentAccessory.
 */
package io.mpos.operations.listeners;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

public interface PaymentWhitelistListener {

    void success(PaymentAccessory paymentAccessory, Set<WhitelistAccessory> whitelist);

    void failure(PaymentAccessory paymentAccessory, MposError error);

}
