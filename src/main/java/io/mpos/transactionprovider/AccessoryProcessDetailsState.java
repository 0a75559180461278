/*
 * Coarse lifecycle states of an accessory process, from creation to outcome.
 */
package io.mpos.transactionprovider;

public enum AccessoryProcessDetailsState {

    CREATED,
    CONNECTING_TO_ACCESSORY,
    UPDATING_ACCESSORY,
    DISCONNECTING_FROM_ACCESSORY,
    COMPLETED,
    FAILED,
    ABORTED
}
