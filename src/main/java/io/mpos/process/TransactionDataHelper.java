/*
 * Static checks on whether a transaction's payment details came from manual entry or its
 * parameters select the MOTO workflow, plus a helper that marks the payment details as manual.
 */
package io.mpos.process;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionDataHelper {

    public static boolean isManualSource(Transaction transaction) {
        // A null transaction or null payment details count as not manual. Payment details of any
        // other class than DefaultPaymentDetails throw ClassCastException at the cast.
        if (transaction == null) {
            return false;
        }
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        if (paymentDetails == null) {
            return false;
        }
        return paymentDetails.getSource() == PaymentDetailsSource.MANUAL;
    }

    public static boolean isMotoWorkflow(TransactionParameters parameters) {
        // Null parameters count as not MOTO.
        return (parameters != null && parameters.getWorkflow() == TransactionWorkflowType.MOTO);
    }

    public static void markAsManual(Transaction transaction) {
        // Null or other payment details types are rejected as INTERNAL_INCONSISTENCY before the
        // cast, so the cast below cannot fail.
        if (transaction == null || transaction.getPaymentDetails() == null || !(transaction.getPaymentDetails() instanceof DefaultPaymentDetails)) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Cannot set moto transaction payment details source.");
        }
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MANUAL);
    }
}
