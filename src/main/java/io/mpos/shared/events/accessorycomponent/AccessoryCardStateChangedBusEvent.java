/*
 * Carries an accessory card event and delivers it, together with the accessory, to an
 * AccessoryComponentListener's card callback; a null listener receives nothing.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryCardStateChangedBusEvent extends AccessoryComponentEvent {
    Accessory mAccessory;
    AccessoryCardEvent mAccessoryCardEvent;

    public AccessoryCardStateChangedBusEvent(final Accessory accessory, final AccessoryCardEvent accessoryCardEvent) {
        mAccessory = accessory;
        mAccessoryCardEvent = accessoryCardEvent;
    }


    @Override
    public void dispatch(AccessoryComponentListener listener) {
        // Both stored values are passed on as they are, with no null check on the accessory or the
        // card event.
        if (listener != null) {
            listener.onAccessoryCardEvent(mAccessory, mAccessoryCardEvent);
        }
    }
}
