/*
 * Turns an abort reason into a status and a status-details code, written straight onto the given
 * transaction.
 */
package io.mpos.processing;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public final class AbortReasonMapper {
    /**
     * Sets both the status and the details code. A merchant abort becomes ABORTED, while the two
     * accessory reasons become ERROR, each with its own code. Any other reason leaves the
     * transaction unchanged, because the switch has no default. A null reason throws
     * NullPointerException at the switch.
     */
    public static void applyAbort(AbortReason reason, DefaultTransaction transaction) {
        switch (reason) {
            case MERCHANT_ABORTED:
                transaction.setStatus(TransactionStatus.ABORTED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                break;
            case ACCESSORY_ERROR:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                break;
            case ACCESSORY_NOT_WHITELISTED:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT);
                break;
        }
    }
}
