package io.mpos.paymentdetails;

/**
 * Describes the progress of a PIN entry.
 */
public interface PinInformation {

    /**
     * @return the number of digits entered so far
     */
    int getDigits();

    /**
     * Returns a single PinInformationStatus value describing where the entry stands.
     */
    PinInformationStatus getStates();
}
