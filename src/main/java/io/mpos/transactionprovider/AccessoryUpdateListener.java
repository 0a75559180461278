/*
 * Receives status and completion events for an accessory update process.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryUpdateListener extends GenericProcessListener<AccessoryProcess, Accessory, AccessoryProcessDetails> {
}
