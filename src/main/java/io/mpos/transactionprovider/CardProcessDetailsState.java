package io.mpos.transactionprovider;

/**
 * Coarse card process states; COMPLETED, FAILED and ABORTED are terminal.
 */
public enum CardProcessDetailsState {

    /**
     * Initialized, nothing done up to this point
     */
    CREATED,

    /**
     * Connecting to the accessory
     */
    CONNECTING_TO_ACCESSORY,

    /**
     * Waiting for card to be presented
     */
    WAITING_FOR_CARD_PRESENTATION,

    /**
     * The process has successfully completed
     */
    COMPLETED,

    /**
     * An error occured. Check the details for the error
     */
    FAILED,

    /**
     * The process was aborted
     */
    ABORTED
}
