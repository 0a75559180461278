package io.mpos.shared.accessories;

/**
 * Special handling a payment accessory needs from the workflows.
 */
public enum PaymentAccessoryRequirement {
    /**
     * No special handling; the accessory fits the default workflows.
     */
    NONE,
    AMOUNT_CONFIRMATION,
    AUTHENTICATE_BEFORE_UPDATE,
    MANUAL_NFC_ACTIVATION,
    CONTACTLESS_ONLY_WORKAROUND,
    NO_NFC_START_DISPLAY
}
