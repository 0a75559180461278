/*
 * Base for a transport to an accessory: subclasses supply connect, disconnect and sendData, while
 * this class keeps the connection state, connection type and accessory parameters. A subclass
 * records the delegate with setCommunicationDelegate, and each later setConnectionState call
 * stores the new state and forwards it to that delegate when one is set.
 */
package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;

public abstract class CommunicationModule {

    /**
     * Starts as UNKNOWN and changes only when a subclass calls setConnectionState.
     */
    protected AccessoryConnectionState mConnectionState = AccessoryConnectionState.UNKNOWN;
    protected AccessoryConnectionType mConnectionType = AccessoryConnectionType.UNKNOWN;
    protected AccessoryParameters mAccessoryParameters;

    protected CommunicationDelegate mDelegate;

    public CommunicationModule(AccessoryParameters accessoryParameters) {
        mAccessoryParameters = accessoryParameters;
    }

    public abstract void connect(CommunicationDelegate delegate, SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener listener);

    public AccessoryParameters getAccessoryParameters() {
        return mAccessoryParameters;
    }

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public AccessoryConnectionType getConnectionType() {
        return mConnectionType;
    }

    public abstract void sendData(byte[] data);

    /**
     * The wait flag is ignored here and the data goes to the one-argument sendData; subclasses
     * override this to use it.
     */
    public void sendData(byte[] data, boolean waitWithSending) {
        this.sendData(data);
    }

    protected void setCommunicationDelegate(CommunicationDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The state is stored before the delegate is told, so a delegate reading getConnectionState
     * inside its callback sees the new value; with no delegate set, the change is only stored.
     */
    protected void setConnectionState(AccessoryConnectionState connectionState) {
        mConnectionState = connectionState;

        if (mDelegate != null) {
            mDelegate.connectionStateChanged(mConnectionState);
        }
    }

    public void accessorySetupCompleted() {
        // default implementation does nothing
    }
}
