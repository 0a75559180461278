package io.mpos.paymentdetails;

/**
 * How the means of payment was read.
 */
public enum PaymentDetailsSource {
    UNKNOWN,
    /** The chip of the card. */
    ICC,
    MAGNETIC_STRIPE,
    /** The magnetic stripe, after reading the chip failed. */
    MAGNETIC_STRIPE_FALLBACK,
    /** Contactless, in chip mode. */
    NFC_ICC,
    /** Contactless, in magnetic stripe mode. */
    NFC_MAGSTRIPE,
    /** Card data entered by hand. */
    MANUAL,
    BARCODE,
    QR_CODE;

    /**
     * @return true for the sources read through the EMV kernel, contact and contactless
     */
    public boolean isEmv() {
        // NFC_MAGSTRIPE counts as EMV, and isMagstripe leaves it out.
        return this == ICC || this == NFC_ICC || this == NFC_MAGSTRIPE;
    }

    /**
     * @return true for the sources read from the magnetic stripe
     */
    public boolean isMagstripe() {
        // MANUAL, BARCODE, QR_CODE and UNKNOWN match neither this nor isEmv.
        return this == MAGNETIC_STRIPE || this == MAGNETIC_STRIPE_FALLBACK;
    }
}
