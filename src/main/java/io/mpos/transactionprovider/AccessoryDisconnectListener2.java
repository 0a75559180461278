/*
 * Disconnect listener that gets the process, the accessory and the details on each status change
 * and on completion.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryDisconnectListener2 extends GenericProcessListener<AccessoryProcess, Accessory, AccessoryProcessDetails> {
}
