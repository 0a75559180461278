package io.mpos.paymentdetails;

/**
 * How the customer was verified during a payment.
 */
public enum PaymentDetailsCustomerVerification {
    /**
     * UNKNOWN means no information; NONE that no verification took place.
     */
    UNKNOWN,
    NONE,
    SIGNATURE,
    PIN,
    PIN_AND_SIGNATURE,
    /** The customer was verified on their own device, e.g. a phone. */
    CUSTOMER_DEVICE
}
