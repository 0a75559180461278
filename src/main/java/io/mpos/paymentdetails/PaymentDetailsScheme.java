/*
 * Lists card schemes and groups them into brand families and debit schemes by fixed sets of
 * constants. The groups overlap: MAESTRO counts as both Mastercard family and debit, and UNKNOWN
 * is in none of them.
 */
package io.mpos.paymentdetails;

/**
 * The card scheme of a means of payment.
 */
public enum PaymentDetailsScheme {
    UNKNOWN,
    VISA,
    VISA_ELECTRON,
    VISA_COMMON_DEBIT,
    VISA_INTERLINK,
    MASTERCARD,
    MASTERCARD_COMMON_DEBIT,
    MAESTRO,
    AMERICAN_EXPRESS,
    DINERS,
    DISCOVER,
    DISCOVER_COMMON_DEBIT,
    JCB,
    UNION_PAY,
    UNION_PAY_COMMON_DEBIT,
    GH_LINK;

    /**
     * Exactly these four Visa constants count; VISA_ELECTRON and VISA_INTERLINK are also debit.
     */
    public boolean isVisaFamily() {
        return this == VISA || this == VISA_ELECTRON || this == VISA_COMMON_DEBIT || this == VISA_INTERLINK;
    }

    /**
     * MAESTRO is counted as Mastercard family alongside both Mastercard constants.
     */
    public boolean isMastercardFamily() {
        return this == MASTERCARD || this == MASTERCARD_COMMON_DEBIT || this == MAESTRO;
    }

    /**
     * @return true for the debit schemes
     */
    public boolean isDebit() {
        // Every constant not listed here, UNKNOWN included, falls to false.
        switch (this) {
            case VISA_ELECTRON:
            case VISA_COMMON_DEBIT:
            case VISA_INTERLINK:
            case MASTERCARD_COMMON_DEBIT:
            case MAESTRO:
            case DISCOVER_COMMON_DEBIT:
            case UNION_PAY_COMMON_DEBIT:
            case GH_LINK:
                return true;
            default:
                return false;
        }
    }
}
