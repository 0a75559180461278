package io.mpos.accessories.payment;

/**
 * The features a payment accessory offers.
 */
public enum PaymentAccessoryFeatures {
    /**
     * NONE is a member too, so a set may hold it beside other features.
     */
    NONE,
    DISPLAY,
    KEYPAD,
    MAGNETIC_STRIPE,
    ICC,
    NFC,
    /** The accessory runs the EMV kernel itself. */
    EMV_KERNEL,
    OFFLINE_PIN,
    PIN_ENCRYPTION,
    /** Secure reading and exchange of data: card data leaves the accessory encrypted. */
    SRED_ENCRYPTION,
    ONLINE_TRANSACTIONS,
    REFUND
}
