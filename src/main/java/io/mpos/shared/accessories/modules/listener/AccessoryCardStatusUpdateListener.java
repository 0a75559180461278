/*
 * Callback interface for card status on an accessory; update and success both deliver an
 * AccessoryCardEvent payload, while failure delivers an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.errors.MposError;

public interface AccessoryCardStatusUpdateListener {
    
    void update(Accessory accessory, AccessoryCardEvent payload);
    void success(Accessory accessory, AccessoryCardEvent payload);
    void failure(Accessory accessory, MposError error);

}
