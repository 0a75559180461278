/*
 * Carries the result of either an update check or an update for one accessory. The constructor
 * used decides which of the two it is, since only the constructors that take a requirement set the
 * check flag. Dispatch then picks one of four callbacks by that flag and by whether an error is
 * present.
 */
package io.mpos.shared.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.AccessoryUpdateListener;

/**
 * Result of an update check (built with a requirement) or of an update (built without one); an
 * error makes it the failure callback.
 */
public class AccessoryUpdateStateChangedInternalEvent extends ListenerDispatcher<AccessoryUpdateListener> {

    /**
     * Defaults to false, so the constructors without a requirement produce an update event rather
     * than a check event.
     */
    boolean mCheck;
    AccessoryUpdateRequirement mRequirement;
    Accessory mAccessory;
    MposError mError;

    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory) {
        mCheck = true;
        mRequirement = requirement;
        mAccessory = accessory;
    }

    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory, MposError error) {
        this(requirement, accessory);
        mError = error;
    }

    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory) {
        mAccessory = accessory;
    }

    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory, MposError error) {
        this(accessory);
        mError = error;
    }

    @Override
    public void dispatch(AccessoryUpdateListener listener) {
        if (mCheck) {
            if (mError != null) {
                listener.onAccessoryCheckUpdateFailure(mAccessory, mError);
            } else {
                // Only a successful check passes the requirement on; the failure callback gets
                // just the accessory and the error.
                listener.onAccessoryCheckUpdateSuccess(mAccessory, mRequirement);
            }
        } else if (mError != null) {
            listener.onAccessoryUpdateFailure(mAccessory, mError);
        } else {
            listener.onAccessoryUpdateSuccess(mAccessory);
        }
    }
}
