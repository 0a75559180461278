/*
 * Turns a transaction's coarse customer-verification value into the detailed verification enum.
 * Most values map one-to-one, but PIN and PIN_AND_SIGNATURE are resolved from the ARQC data of the
 * payment details via EmvHelper. Any unlisted value yields UNKNOWN.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class PaymentDetailsCustomerVerificationHelper {

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed(Transaction transaction) {
        // Both the transaction and its payment details are dereferenced below, so null is rejected
        // up front with IllegalArgumentException.
        if (transaction == null || transaction.getPaymentDetails() == null) {
            throw new IllegalArgumentException("transaction/paymentDetails cannot be null");
        }

        switch (transaction.getPaymentDetails().getCustomerVerification()) {
            case CUSTOMER_DEVICE:
                return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
            case NONE:
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            // PIN_AND_SIGNATURE falls through to PIN, so both are decided from the ARQC data read
            // through the ICC wrapper rather than from this enum value.
            case PIN_AND_SIGNATURE:
            case PIN: {
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
                return EmvHelper.getCustomerVerificationDetailedFromArqc(Arrays.asList(wrapper.getDataArqc()));
            }
            case SIGNATURE:
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            default:
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
    }
}
