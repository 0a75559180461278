package io.mpos.transactions;

/**
 * Lifecycle statuses of a transaction, with isFinal separating terminal outcomes from states still
 * in progress.
 */
public enum TransactionStatus {
    UNKNOWN,
    
    INITIALIZED,
    PENDING,
    ACCEPTED,
    APPROVED,
    DECLINED,
    ERROR,
    ABORTED,
    INCONCLUSIVE;

    /**
     * Returns true for APPROVED, ACCEPTED, DECLINED, ERROR, ABORTED and INCONCLUSIVE; UNKNOWN,
     * INITIALIZED and PENDING reach the default branch and return false.
     */
    public boolean isFinal() {
        switch (this) {
            case APPROVED:
                return true;
            case ACCEPTED:
                return true;
            case DECLINED:
                return true;
            case ERROR:
                return true;
            case ABORTED:
                return true;
            case INCONCLUSIVE:
                return true;
            default:
                return false;
        }
    }
}
