/*
 * Display update support that also exposes PIN information alongside accessory and transaction.
 */
package io.mpos.accessories.displayupdate;

import io.mpos.paymentdetails.PinInformation;

public interface PINDisplayUpdateSupport extends DisplayUpdateSupport {
    public PinInformation getPinInformation();
}
