package io.mpos.transactionprovider;

/**
 * Finer barcode scan states; each one must have a case in BarcodeScanState.fromDetails.
 */
public enum BarcodeScanStateDetails {
    INITIALIZED,
    CONNECTING_TO_ACCESSORY_WAITING_FOR_READER,
    CONNECTING_TO_ACCESSORY,
    /**
     * Barcode reader is ready for scanning.
     */
    WAITING_FOR_SCAN,
    FAILED,
    ABORTED,
    COMPLETED
}
