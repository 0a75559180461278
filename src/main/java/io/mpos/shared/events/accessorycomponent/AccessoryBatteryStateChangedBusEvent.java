/*
 * Carries an accessory's battery state and level and delivers them to an
 * AccessoryComponentListener through its battery callback.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryBatteryStateChangedBusEvent extends AccessoryComponentEvent {
    Accessory mAccessory;
    AccessoryBatteryState mBatteryState;
    int mBatteryLevel;

    public AccessoryBatteryStateChangedBusEvent(final Accessory accessory, final AccessoryBatteryState batteryState, final int batteryLevel) {
        mAccessory = accessory;
        mBatteryState = batteryState;
        mBatteryLevel = batteryLevel;
    }


    @Override
    public void dispatch(AccessoryComponentListener listener) {
        // A null listener is skipped, so dispatch can be called even when no listener is present.
        if (listener != null) {
            listener.onAccessoryBatteryEvent(mAccessory, mBatteryState, mBatteryLevel);
        }
    }
}
