package io.mpos.transactionprovider.processparameters.steps;

public enum ProcessStepParametersType {
    /**
     * Ask for a tip amount to be added to the transaction amount.
     */
    TIPPING,

    /**
     * No parameters class shown here returns this type; TippingProcessStepParameters always
     * reports TIPPING.
     */
    SCAN_CODE
}
