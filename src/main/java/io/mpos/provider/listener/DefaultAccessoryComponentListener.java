/*
 * Implements every AccessoryComponentListener callback as an empty method, so a subclass can
 * override only the battery, card or key events it needs. Any event that is not overridden is
 * discarded.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;

public class DefaultAccessoryComponentListener implements AccessoryComponentListener {

    @Override
    public void onAccessoryBatteryEvent(Accessory paySDKAccessory, AccessoryBatteryState accessoryBatteryState, int batteryPercent) {

    }

    @Override
    public void onAccessoryCardEvent(Accessory paySDKAccessory, AccessoryCardEvent accessoryCardEvent) {

    }

    @Override
    public void onAccessoryKeyEvent(Accessory paySDKAccessory, AccessoryKeyEvent accessoryKeyEvent) {

    }

}
