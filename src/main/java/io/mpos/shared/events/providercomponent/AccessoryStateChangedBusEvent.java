/*
 * Carries an accessory's new state to a ProviderComponentListener and also exposes that state
 * through a getter, so code can read it from the event directly.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.provider.listener.ProviderComponentListener;

public final class AccessoryStateChangedBusEvent extends ProviderComponentEvent {
    Accessory mAccessory;
    AccessoryState mAccessoryState;

    public AccessoryStateChangedBusEvent(final Accessory accessory, final AccessoryState accessoryState) {
        mAccessory = accessory;
        mAccessoryState = accessoryState;
    }

    @Override
    public void dispatch(ProviderComponentListener listener) {
        // A null listener is ignored, which makes dispatch a no-op.
        if (listener != null) {
            listener.onAccessoryStateChange(mAccessory, mAccessoryState);
        }
    }

    public AccessoryState getAccessoryState() {
        return mAccessoryState;
    }
}
