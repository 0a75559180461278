package io.mpos.transactionprovider;

/**
 * Coarse transaction states; isFinal identifies the states that end the process.
 */
public enum TransactionProcessDetailsState {
    CREATED,

    CONNECTING_TO_ACCESSORY,

    PREPARING,

    /**
     * Initialize the transaction
     */
    INITIALIZING_TRANSACTION,

    /**
     * Present the card
     */
    WAITING_FOR_CARD_PRESENTATION,

    /**
     * Enter credit card data
     */
    WAITING_FOR_CARD_DATA_INPUT,

    /**
     * Enter address data.
     */
    WAITING_FOR_ADDRESS_INPUT,

    /**
     * Queries the user for confirmation of the verification data.
     */
    WAITING_FOR_VERIFICATION_DATA_CONFIRMATION,

    /**
     * Waiting for the card to be removed.
     */
    WAITING_FOR_CARD_REMOVAL,

    /**
     * The transaction is processing.
     */
    PROCESSING,

    /**
     * The transaction has been approved.
     */
    APPROVED,

    /**
     * The transaction has been accepted
     */
    ACCEPTED,

    /**
     * The transaction has been declined
     */
    DECLINED,

    /**
     * Please refer to the details in {@link TransactionProcessDetails#getError()} for additional
     * information why the operation was aborted.
     */
    ABORTED,

    /**
     * Please refer to the details in {@link TransactionProcessDetails#getError()} for additional
     * information why the operation failed.
     */
    FAILED,

    /**
     * The transaction can not be refunded
     */
    NOT_REFUNDABLE,

    /**
     * The transaction outcome is inconclusive.
     */
    INCONCLUSIVE;

    
    /**
     * True for the outcome states from APPROVED through INCONCLUSIVE; any new terminal state must
     * be added here, or the process will look as if it is still running.
     */
    public boolean isFinal() {
        switch(this) {
            case APPROVED:
            case ACCEPTED:
            case DECLINED:
            case ABORTED:
            case FAILED:
            case NOT_REFUNDABLE:
            case INCONCLUSIVE:
                return true;
            default:
                return false;
        }
    }
}
