/*
 * Fine-grained card process steps, where the connecting phase is split into waiting for the
 * reader, checking for an update and updating.
 */
package io.mpos.transactionprovider;

public enum CardProcessDetailsStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
    CONNECTING_TO_ACCESSORY,
    CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE,
    CONNECTING_TO_ACCESSORY_UPDATING,

    /**
     * Waiting for card to be presented
     */
    WAITING_FOR_CARD_PRESENTATION,

    COMPLETED,
    FAILED,
    ABORTED
}
