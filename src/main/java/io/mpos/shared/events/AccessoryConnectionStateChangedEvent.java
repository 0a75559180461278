/*
 * Mutable event pairing an accessory with its connection state; setters can replace either value
 * after construction.
 */
package io.mpos.shared.events;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.shared.accessories.AbstractAccessory;

public class AccessoryConnectionStateChangedEvent {
    AccessoryConnectionState mConnectionState;
    AbstractAccessory mAccessory;

    public AccessoryConnectionStateChangedEvent(final AbstractAccessory accessory, final AccessoryConnectionState connectionState) {
        mAccessory = accessory;
        mConnectionState = connectionState;
    }

    public AbstractAccessory getAbstractAccessory() {
        return mAccessory;
    }

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * No null checks are made, so either field can be set to null.
     */
    public void setAccessory(final AbstractAccessory accessory) {
        mAccessory = accessory;
    }

    public void setConnectionState(final AccessoryConnectionState connectionState) {
        mConnectionState = connectionState;
    }
}
