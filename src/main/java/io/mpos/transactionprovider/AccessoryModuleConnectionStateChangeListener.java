/*
 * Notified with the affected accessory when its connection state changes.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryModuleConnectionStateChangeListener {
    void onAccessoryConnectionStateChanged(Accessory accessory);
}
