/*
 * Callback interface for PIN entry on an accessory; update passes each AccessoryPinEvent with the
 * maximum PIN length, success carries no PIN data, and failure carries an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.events.AccessoryPinEvent;

public interface AccessoryPinUpdateListener {

    void update(Accessory accessory, AccessoryPinEvent payload, int maxPinLength);
    void success(Accessory accessory);
    void failure(Accessory accessory, MposError error);

}
