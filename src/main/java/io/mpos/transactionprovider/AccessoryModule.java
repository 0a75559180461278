/*
 * Entry point for accessory operations: connecting, disconnecting, updating and listing connected
 * accessories. Connect, disconnect and update each return an AccessoryProcess handle, and the
 * given listener reports that process's progress. The deprecated methods are older forms that
 * return no process handle.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.List;

public interface AccessoryModule {

    AccessoryProcess connectToAccessory(AccessoryParameters accessoryParameters, AccessoryConnectListener connectListener);
    AccessoryProcess disconnectFromAccessory(Accessory accessory, AccessoryDisconnectListener2 listener);

    AccessoryProcess updateAccessory(Accessory accessory, AccessoryUpdateListener listener);

    List<Accessory> getConnectedAccessories();

    void setConnectionStateChangeListener(AccessoryModuleConnectionStateChangeListener connectionStateChangeListener);

    @Deprecated
    boolean isConnected();

    @Deprecated
    void disconnectFromAccessory(AccessoryDisconnectListener accessoryDisconnectListener);
}
