package io.mpos.transactions;

/**
 * Outcome of looking up whether DCC can be offered for a card.
 */
public enum DccLookupStatus {
    UNKNOWN,

    /**
     *  DCC available for latest configured transaction
     */
    SUCCESSFUL,

    /**
     * Retrieved BIN is valid but is resolved to same currency
     */
    SAME_CURRENCY,

    /**
     * DCC lookup was not possible
     */
    NOT_SUCCESSFUL,
}
