/*
 * Coarse stages of a printing process, from creation through sending.
 */
package io.mpos.transactionprovider;

public enum PrintingProcessDetailsState {
    CREATED,
    FETCHING_TRANSACTION,
    CONNECTING_TO_PRINTER,
    SENDING_TO_PRINTER,
    SENT_TO_PRINTER,
    ABORTED,
    FAILED
}
