/*
 * Callback interface for updating a PIN display; success passes the PinInformation and the text
 * lines, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformation;

public interface DisplayPinUpdateListener {

    void success(Accessory accessory, PinInformation pinInformation, String[] lines);
    void failure(Accessory accessory, MposError error);

}
