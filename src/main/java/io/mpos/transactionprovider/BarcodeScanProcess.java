/*
 * Handle for a barcode scan, exposing abort control, process details, the scanned barcode details
 * and the accessory used.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.barcode.BarcodeDetails;

public interface BarcodeScanProcess {
    boolean requestAbort();
    boolean canBeAborted();
    BarcodeScanProcessDetails getDetails();
    BarcodeDetails getBarcodeDetails();
    Accessory getAccessory();
}
