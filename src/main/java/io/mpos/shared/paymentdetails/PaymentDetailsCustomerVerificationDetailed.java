/*
 * Gives the detailed ways a cardholder can be verified and maps each one onto the coarser public
 * `PaymentDetailsCustomerVerification` value. Several detailed entries share one coarse value; for
 * example, all three PIN-only variants map to `PIN`. The two query methods answer from the
 * detailed entry alone, so callers can tell offline from online PIN and see whether a signature is
 * needed.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;

public enum PaymentDetailsCustomerVerificationDetailed {
    UNKNOWN(PaymentDetailsCustomerVerification.UNKNOWN),
    NONE(PaymentDetailsCustomerVerification.NONE),
    SIGNATURE(PaymentDetailsCustomerVerification.SIGNATURE),
    PIN_OFFLINE_PLAINTEXT(PaymentDetailsCustomerVerification.PIN),
    PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE),
    PIN_OFFLINE_ENCIPHERED(PaymentDetailsCustomerVerification.PIN),
    PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE),
    PIN_ONLINE(PaymentDetailsCustomerVerification.PIN),
    CUSTOMER_DEVICE(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE);

    /**
     * Set once per constant by the constructor; it is the coarse value that callers outside this
     * package see.
     */
    private PaymentDetailsCustomerVerification customerVerification;

    PaymentDetailsCustomerVerificationDetailed(PaymentDetailsCustomerVerification customerVerification) {
        this.customerVerification = customerVerification;
    }

    public PaymentDetailsCustomerVerification getCustomerVerification() {
        return customerVerification;
    }

    /**
     * True only for the four offline PIN variants, plaintext or enciphered and with or without
     * signature; `PIN_ONLINE` maps to `PIN` too but returns false.
     */
    public boolean isOfflinePin() {
        switch (this) {
            case UNKNOWN:
            case NONE:
            case SIGNATURE:
            case PIN_ONLINE:
            case CUSTOMER_DEVICE:
                return false;
            case PIN_OFFLINE_PLAINTEXT:
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for `SIGNATURE` and the two offline-PIN-plus-signature variants; the default branch
     * also returns false, so a new constant needs signature unless it is added here.
     */
    public boolean requiresSignature() {
        switch (this) {
            case UNKNOWN:
            case NONE:
            case PIN_ONLINE:
            case CUSTOMER_DEVICE:
            case PIN_OFFLINE_PLAINTEXT:
            case PIN_OFFLINE_ENCIPHERED:
                return false;
            case SIGNATURE:
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                return true;
            default:
                return false;
        }
    }
}
