package io.mpos.paymentdetails;

/**
 * Describes the means of payment used for a transaction.
 */
public interface PaymentDetails {

    PaymentDetailsScheme getScheme();

    /**
     * PaymentDetailsSource groups these values into EMV and magnetic stripe reads.
     */
    PaymentDetailsSource getSource();

    /**
     * @return how the customer was verified, or null if not known
     */
    PaymentDetailsCustomerVerification getCustomerVerification();

    /**
     * @return the account number with all but a few digits masked, or null if not known
     */
    String getMaskedAccountNumber();
}
