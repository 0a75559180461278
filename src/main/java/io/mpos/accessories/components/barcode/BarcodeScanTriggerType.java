package io.mpos.accessories.components.barcode;

/**
 * What starts a scan.
 */
public enum BarcodeScanTriggerType {
    /**
     * Start the barcode scan after a press of a button
     */
    BUTTON_PRESSED,

    /**
     * Start the barcode scan continuously
     */
    ALWAYS_ON
}
