package io.mpos.transactions;

/**
 * Direction and timing of the funds movement for a transaction.
 */
public enum TransactionType {
    UNKNOWN,

    /**
     * Indicates whether the ledger immediately demands the issuer of the instrument involved in the transaction to credit
     * the merchant for the amount stated by the transacting instrument. <b>Implies immediate customer charge.</b>
     */
    CHARGE,

    /**
     * Indicates whether the ledger immediately instructs the merchant to deliver the amount stated by the transacting
     * instrument to the customer.
     */
    REFUND,

    /**
     * Indicates whether the ledger does not transfer funds from the issuer of the transacting instrument immediately but
     * a transfer of the funds is expected to take place at a later stage.
     */
    PREAUTHORIZE,

    /**
     * Indicates whether the ledger immediately instructs the merchant to deliver the amount stated by the transacting
     * instrument to the customer.
     */
    CREDIT;

    /**
     * True only for REFUND. CREDIT also pays the customer but returns false here.
     */
    public boolean isRefund() {
        switch (this) {
            case UNKNOWN:
            case PREAUTHORIZE:
            case CREDIT:
            case CHARGE:
                return false;
            case REFUND:
                return true;
            // Reachable only for constants added later, which are then treated as not refunds.
            default:
                return false;
        }
    }
}
