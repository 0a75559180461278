/*
 * Reports the results of two separate operations on an accessory: checking whether an update is
 * needed, and performing that update. Each has its own success and failure callback, and the
 * failures carry an MposError.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;

/**
 * Listener for accessory update checks and updates.
 */
public interface AccessoryUpdateListener extends MposListener {

    void onAccessoryCheckUpdateSuccess(Accessory untouchedAccessory, AccessoryUpdateRequirement requirement);

    void onAccessoryCheckUpdateFailure(Accessory untouchedAccessory, MposError mposError);

    void onAccessoryUpdateSuccess(Accessory updatingAccessory);

    void onAccessoryUpdateFailure(Accessory updatingAccessory, MposError mposError);

}
