/*
 * Callback interface for accessory state changes: update passes the new AccessoryState, success
 * passes only the accessory, and failure passes an MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.errors.MposError;

public interface AccessoryStatusUpdateListener {

    void update(Accessory accessory, AccessoryState state);
    void success(Accessory accessory);
    void failure(Accessory accessory, MposError error);

}
