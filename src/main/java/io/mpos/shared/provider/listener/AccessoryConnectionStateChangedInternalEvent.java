/*
 * Records the outcome of an accessory connect, disconnect or connect cancellation and turns it
 * into one listener callback in dispatch. The cancel flag is set after construction and is checked
 * first, overriding the connect flag. Then the connect flag chooses between connect and
 * disconnect, and a non-null error picks the failure callback in each case.
 */
package io.mpos.shared.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.provider.listener.AccessoryConnectionStateListener;

/**
 * Result of a connect, disconnect or cancelled connect; an error makes it the failure callback.
 */
public class AccessoryConnectionStateChangedInternalEvent extends ListenerDispatcher<AccessoryConnectionStateListener> {

    // true for a connect, false for a disconnect or a cancelled connect
    boolean mConnect;
    /**
     * False unless setCancelConnect is called, and it only takes effect if it is set before
     * dispatch runs.
     */
    boolean mCancelConnect;
    Accessory mAccessory;
    MposError mError;

    public AccessoryConnectionStateChangedInternalEvent(boolean connect, Accessory accessory) {
        mConnect = connect;
        mAccessory = accessory;
    }

    public AccessoryConnectionStateChangedInternalEvent(boolean connect, Accessory accessory, MposError error) {
        this(connect, accessory);
        mError = error;
    }

    /**
     * Leaves the accessory null; the connect failure callback takes only the error, while the
     * other callbacks pass this null accessory on.
     */
    public AccessoryConnectionStateChangedInternalEvent(boolean connect, MposError error) {
        this(connect, null, error);
    }

    public void setCancelConnect(boolean cancelConnect) {
        mCancelConnect = cancelConnect;
    }

    @Override
    public void dispatch(AccessoryConnectionStateListener listener) {
        if (mCancelConnect) {
            if (mError != null) {
                listener.onAccessoryCancelConnectFailure(mAccessory, mError);
            } else {
                listener.onAccessoryCancelConnectSuccess(mAccessory);
            }
        } else if (mConnect) {
            if (mError != null) {
                // Unlike the other failure callbacks, a failed connect does not pass the
                // accessory, only the error.
                listener.onAccessoryConnectFailure(mError);
            } else {
                listener.onAccessoryConnectSuccess(mAccessory);
            }
        } else if (mError != null) {
            listener.onAccessoryDisconnectFailure(mAccessory, mError);
        } else {
            listener.onAccessoryDisconnectSuccess(mAccessory);
        }
    }
}
