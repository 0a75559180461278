/*
 * Callback interface for key events on an accessory: only update carries an AccessoryKeyEvent,
 * success passes just the accessory, and failure adds an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.errors.MposError;

public interface AccessoryKeyUpdateListener {

    void update(Accessory accessory, AccessoryKeyEvent payload);
    void success(Accessory accessory);
    void failure(Accessory accessory, MposError error);

}
