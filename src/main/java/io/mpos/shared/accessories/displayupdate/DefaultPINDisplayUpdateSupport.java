package io.mpos.shared.accessories.displayupdate;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.paymentdetails.PinInformation;

/**
 * Display update data for PIN entry updates: the accessory and the PIN entry progress.
 */
public class DefaultPINDisplayUpdateSupport extends DefaultDisplayUpdateSupport implements PINDisplayUpdateSupport {

    private final PinInformation mPinInformation;

    public DefaultPINDisplayUpdateSupport(Accessory accessory, PinInformation pinInformation) {
        super(accessory);
        // Stored as given and returned unchanged; the accessory and the null transaction come from
        // the plain text support.
        mPinInformation = pinInformation;
    }

    @Override
    public PinInformation getPinInformation() {
        return mPinInformation;
    }
}
