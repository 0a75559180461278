/*
 * Receives status and completion events for an accessory connection process.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryConnectListener extends GenericProcessListener<AccessoryProcess, Accessory, AccessoryProcessDetails> {

}
