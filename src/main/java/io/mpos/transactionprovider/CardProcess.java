package io.mpos.transactionprovider;

import io.mpos.transactions.CardDetails;

/**
 * Handle to a card reading process, which exposes the card details that were read.
 */
public interface CardProcess {
    /**
     * Requests the abort. Returns if the abort was successfully triggered. This is only true if the current process
     * state is capable of aborting the process. See {@link #canBeAborted()}
     * @return successful triggering the abort process or not
     */
    boolean requestAbort();

    /**
     * Indicates that the abort can be requested successfully in this moment. This depends on the details state of the
     * process.
     * @return if the process can be aborted or not
     */
    boolean canBeAborted();

    CardDetails getCardDetails();
}
