package io.mpos.paymentdetails;

/**
 * The states of a PIN entry.
 */
public enum PinInformationStatus {
    /**
     * Reported through PinInformation.getStates along with the digit count.
     */
    STARTED,
    UPDATED,
    INCORRECT,
    LAST_TRY,
    COMPLETED
}
