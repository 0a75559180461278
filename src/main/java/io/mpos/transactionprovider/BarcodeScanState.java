/*
 * Coarse barcode scan states, with fromDetails reducing a fine-grained BarcodeScanStateDetails
 * value to one of them.
 */
package io.mpos.transactionprovider;

public enum BarcodeScanState {
    CREATED,
    CONNECTING_TO_ACCESSORY,
    /**
     * Barcode reader is ready for scanning.
     */
    WAITING_FOR_SCAN,
    FAILED,
    ABORTED,
    COMPLETED;

    public static BarcodeScanState fromDetails(BarcodeScanStateDetails details) {
        switch (details) {
            case INITIALIZED:
                return CREATED;
            case CONNECTING_TO_ACCESSORY:
            // Both connecting details map to one coarse state, so
            // CONNECTING_TO_ACCESSORY_WAITING_FOR_READER yields CONNECTING_TO_ACCESSORY.
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return CONNECTING_TO_ACCESSORY;
            case ABORTED:
                return ABORTED;
            case FAILED:
                return FAILED;
            case COMPLETED:
                return COMPLETED;
            case WAITING_FOR_SCAN:
                return WAITING_FOR_SCAN;
        }
        // Each details constant shown has a case above, so only a constant without a case reaches
        // this fallback; a null argument throws NullPointerException at the switch.
        return CREATED;
    }
}
