/*
 * Callback interface for an accessory battery query: update passes interim readings, success the
 * final state and level as an int, and failure an MposError instead of a state.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.errors.MposError;

public interface AccessoryBatteryStatusUpdateListener {

    void update(Accessory accessory, AccessoryBatteryState state, int level);
    void success(Accessory accessory, AccessoryBatteryState state, int batteryLevel);
    void failure(Accessory accessory, MposError error);

}
