/*
 * Reports how provisioning of an accessory ended: a failure carries the accessory and the error,
 * and a success carries the provisioned accessory.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Listener for accessory provisioning results.
 */
public interface AccessoryProvisionListener extends MposListener {
    void onAccessoryProvisionFailure(Accessory accessory, MposError mposError);

    void onAccessoryProvisionSuccess(Accessory provisionedAccessory);

}
