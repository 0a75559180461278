/*
 * Carries a key event from an accessory and hands it, together with the accessory, to an
 * AccessoryComponentListener's key callback.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryKeyPressedBusEvent extends AccessoryComponentEvent {
    Accessory mAccessory;
    AccessoryKeyEvent mAccessoryKeyEvent;

    public AccessoryKeyPressedBusEvent(final Accessory accessory, final AccessoryKeyEvent accessoryKeyEvent) {
        mAccessory = accessory;
        mAccessoryKeyEvent = accessoryKeyEvent;
    }


    @Override
    public void dispatch(AccessoryComponentListener listener) {
        // Nothing happens without a listener; otherwise the stored values are forwarded unchanged.
        if (listener != null) {
            listener.onAccessoryKeyEvent(mAccessory, mAccessoryKeyEvent);
        }
    }

}
