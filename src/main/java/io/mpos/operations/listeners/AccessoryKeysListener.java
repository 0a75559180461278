/*
 * Outcome of a keys request: success hands over AccessoryKeys, failure an MposError, and both name
 * the Accessory.
 */
package io.mpos.operations.listeners;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryKeys;

public interface AccessoryKeysListener {
    void success(Accessory paymentAccessory, AccessoryKeys keys);
    void failure(Accessory paymentAccessory, MposError error);
}
