/*
 * Fine-grained steps of an accessory process, adding retrying, update-check and provisioning
 * phases to the coarse states.
 */
package io.mpos.transactionprovider;

public enum AccessoryProcessDetailsStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_RETRYING,
    CHECKING_FOR_UPDATE,
    UPDATING_ACCESSORY,
    PROVISIONING_ACCESSORY,
    DISCONNECTING_FROM_ACCESSORY,
    COMPLETED,
    FAILED,
    ABORTED
}
