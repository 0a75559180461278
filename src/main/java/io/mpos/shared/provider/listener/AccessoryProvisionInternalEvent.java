/*
 * Carries the result of provisioning one accessory and reports it through a single listener
 * callback. It reports failure when an error was given and success otherwise, and it passes the
 * accessory in both cases.
 */
package io.mpos.shared.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.AccessoryProvisionListener;

/**
 * Result of an accessory provisioning; an error makes it the failure callback.
 */
public class AccessoryProvisionInternalEvent extends ListenerDispatcher<AccessoryProvisionListener> {

    Accessory mAccessory;
    MposError mError;

    public AccessoryProvisionInternalEvent(Accessory accessory) {
        mAccessory = accessory;
    }

    public AccessoryProvisionInternalEvent(Accessory accessory, MposError error) {
        // Passing a null error here gives the same result as the one-argument constructor.
        this(accessory);
        mError = error;
    }

    @Override
    public void dispatch(AccessoryProvisionListener listener) {
        if (mError != null) {
            listener.onAccessoryProvisionFailure(mAccessory, mError);
        } else {
            listener.onAccessoryProvisionSuccess(mAccessory);
        }
    }
}
