package io.mpos.transactions;

/**
 * Enum that describes the notification status of a DCC payment
 */
public enum DccStatus {
    /**
     * DCC information is not available
     */
    NOT_AVAILABLE,

    /**
     * DCC has been applied
     */
    APPLIED,

    /**
     * DCC has not been applied
     */
    NOT_APPLIED,

    /**
     * An error occurred during DCC processing
     */
    ERROR;

    /**
     * Collapses the detailed DCC status into the four coarse values that notifications carry.
     */
    public static DccStatus fromStatusDetails(final DccStatusDetails detailedStatus) {
        // Switching on an enum throws NullPointerException for a null argument, so callers must
        // pass a value.
        switch (detailedStatus) {
            case APPLIED:
                return APPLIED;
            // Every reason DCC was not applied, including a shopper refusal and a matching
            // currency, maps to NOT_APPLIED.
            case NOT_APPLIED:
                // fall through
            case NOT_APPLIED_BY_SHOPPER:
                // fall through
            case NOT_APPLIED_SAME_CURRENCY:
                return NOT_APPLIED;
            case ERROR_DCC_QUERY_CLIENT:
                // fall through
            case ERROR_DCC_QUERY_SERVER:
                return ERROR;
            case NOT_AVAILABLE:
                return NOT_AVAILABLE;
            // Any constant added to DccStatusDetails later falls back to NOT_AVAILABLE until it is
            // mapped here.
            default:
                return NOT_AVAILABLE;
        }
    }
}
