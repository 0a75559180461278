package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;

/**
 * Listener for accessory component events.
 */
public interface AccessoryComponentListener extends MposListener {

    /**
     * Event for updates to the state of the accessory battery.
     *
     * @param accessory      {@link io.mpos.accessories.Accessory}
     * @param batteryState   {@link io.mpos.accessories.AccessoryBatteryState}
     * @param batteryPercent the battery fill level percent
     */
    void onAccessoryBatteryEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryPercent);

    /**
     * Event for accessory card events.
     *
     * @param accessory          {@link io.mpos.accessories.Accessory}
     * @param accessoryCardEvent {@link io.mpos.accessories.events.AccessoryCardEvent}
     */
    void onAccessoryCardEvent(Accessory accessory, AccessoryCardEvent accessoryCardEvent);

    /**
     * Event for accessory key events.
     *
     * @param accessory         {@link io.mpos.accessories.Accessory}
     * @param accessoryKeyEvent {@link io.mpos.accessories.events.AccessoryKeyEvent}
     */
    void onAccessoryKeyEvent(Accessory accessory, AccessoryKeyEvent accessoryKeyEvent);
}
